package com.mivorio.dev657132.app837305;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A background task that reads a track's info and hands it to an OnTaskComplete. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
    /**
     * Called from onPostExecute, so on the main thread.
     */
    private final OnTaskComplete listener;
    /** The item holding the tags read, handed to the listener with the result. */
    AudioItem completedItem;

    TrackInfoTask(OnTaskComplete listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(Object data) {
        // completedItem is null unless the subclass set it before doInBackground returned.
        listener.onTaskComplete(completedItem, data);
    }

    /** An item with the title, artist, album and year tags of the retriever's source. */
    static AudioItem readTags(String uri, MediaMetadataRetriever retriever) {
        // Each tag stays null where the source has none; only the title goes through the
        // constructor.
        AudioItem tags = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                null, null);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }
}
