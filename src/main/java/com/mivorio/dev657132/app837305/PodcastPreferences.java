/*
 * Reads the player type stored as player_type in the default shared preferences, giving STREAM
 * when unset; a stored value must be the name of a PlayerType constant.
 */
package com.mivorio.dev657132.app837305;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
