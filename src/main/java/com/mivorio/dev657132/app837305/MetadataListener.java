package com.mivorio.dev657132.app837305;

final class MetadataListener implements Downloader.PlaylistListener {
	
	final Audio502140 owner;
	final AudioItem item;
	
	MetadataListener(Audio502140 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String result, int fetchStatus) {
		// Keep the returned content for these error codes
		if (fetchStatus == -3 || fetchStatus == -1) {
			owner.lastBadHtml = result;
		}
	}

}
