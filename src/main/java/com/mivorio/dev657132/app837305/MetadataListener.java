package com.mivorio.dev657132.app837305;

final class MetadataListener implements OnTaskComplete {
	
	final Audio502140 owner;
	final AudioItem item;
	
	MetadataListener(Audio502140 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A MetadataTask's result: the stream's status, or DownloadResult.none() when its status page
	 * could not be read.
	 */
	@Override
	public final void onTaskComplete(AudioItem completedItem, Object data) {
		DownloadResult result = (DownloadResult) data;
		// remember a stream whose status page could not be read
		if (result == null || result == DownloadResult.none()) {
			onDownloadError(item.uri, -1);
		}
		onDownloadComplete(result);
	}

	public final void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	public final void onDownloadError(String html, int fetchStatus) {
		// Keep the returned content for these error codes
		if (fetchStatus == -3 || fetchStatus == -1) {
			owner.lastBadHtml = html;
		}
	}

}
