package com.mivorio.dev657132.app837305;

final class Audio502125DownloadListener implements ServerDownload.DownloadListener {
	final Audio502125 audio;
    final AudioItem item;

	Audio502125DownloadListener(final Audio502125 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onError(String message, int result_code) {
        // Only codes -3 and -1 store the message; any other code is dropped without effect.
        if (result_code == -3 || result_code == -1) {
            audio.errorMessage = message;
        }
    }

    @Override
    public void onResult(DownloadResult result) {
        // Every result, success or not, is passed to the activity with the item it belongs to.
        audio.handleDownloadResult(item, result);
    }
}
