/*
 * Reads the tags of the first asset descriptor passed in: MediaMetadataRetriever reads that
 * descriptor's byte range, and readTags turns the result into completedItem, which is also
 * returned. A RuntimeException leaves completedItem null.
 */
package com.mivorio.dev657132.app837305;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a file in the app's assets. */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(OnTaskComplete listener) {
        super(listener);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An asset can sit inside a larger packed file, so the start offset and length limit
            // the read to this asset's bytes.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            completedItem = readTags("", retriever);
        } catch (RuntimeException e) {
            completedItem = null; // unreadable file: no tags
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (java.io.IOException e) {
                // nothing left to free
            }
        }
        return completedItem;
    }
}
