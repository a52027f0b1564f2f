/*
 * On the background thread, opens the uri with a MediaMetadataRetriever and turns it into tags
 * through readTags. The tags become completedItem, which is null when the retriever throws.
 */
package com.mivorio.dev657132.app837305;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file. */
final class RemoteInfoTask extends TrackInfoTask<String> {
    RemoteInfoTask(OnTaskComplete listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(String... uris) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Uses the overload that takes request headers, which the retriever uses for network
            // uris; the map here is empty.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            completedItem = readTags(uris[0], retriever);
        } catch (RuntimeException e) {
            completedItem = null; // unreadable file: no tags
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
        return completedItem;
    }
}
