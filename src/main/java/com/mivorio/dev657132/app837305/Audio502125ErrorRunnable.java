/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev657132.app837305;

import android.widget.Toast;

final class Audio502125ErrorRunnable implements Runnable {
	final Audio502125 audio;
	Audio502125ErrorRunnable(final Audio502125 audio) {
        this.audio = audio;
    }
    @Override
    public void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
