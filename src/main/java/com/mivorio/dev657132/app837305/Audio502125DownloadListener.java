package com.mivorio.dev657132.app837305;

final class Audio502125DownloadListener implements OnTaskComplete {
	final Audio502125 audio;
    final AudioItem item;

	Audio502125DownloadListener(final Audio502125 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /** A MetadataTask's result: a stream's status, or DownloadResult.none() when its page could not be read. */
    @Override
    public void onTaskComplete(AudioItem completedItem, Object data) {
        DownloadResult result = (DownloadResult) data;
        if (result == null || result == DownloadResult.none()) {
            onError(item.uri, -1);
        }
        onResult(result);
    }

    public void onError(String uri, int result_code) {
        // Only codes -3 and -1 store the uri; any other code is dropped without effect.
        if (result_code == -3 || result_code == -1) {
            audio.lastBadHtml = uri;
        }
    }

    public void onResult(DownloadResult result) {
        // Every result, success or not, is passed to the activity with the item it belongs to.
        audio.showTrackInfo(item, result);
    }
}
