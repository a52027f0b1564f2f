package com.mivorio.dev657132.app837305;

/** Receives a track-info task's result on the main thread. */
interface OnTaskComplete {
    /**
     * completedItem holds the tags a file's task read (null when none could be read, and for a
     * stream's status); data is the task's result (a DownloadResult for a stream's status).
     */
    void onTaskComplete(AudioItem completedItem, Object data);
}
