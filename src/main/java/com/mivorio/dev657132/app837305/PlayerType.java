package com.mivorio.dev657132.app837305;

/** How the player plays a track. */
enum PlayerType {
    /**
     * The only value, and the default of the player_type setting.
     */
    STREAM
}
