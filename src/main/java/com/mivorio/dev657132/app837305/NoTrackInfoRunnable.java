package com.mivorio.dev657132.app837305;

final class NoTrackInfoRunnable implements Runnable {
	
	final Audio502140 owner;
	final AudioItem item;
	
	NoTrackInfoRunnable(Audio502140 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
		
	@Override
	public final void run() {
		// Same display as a missing TrackInfo in TrackInfoLoadCallback.
		owner.removeDialog(Audio502140.DIALOG_GETTING_TRACK_DATA);
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
		// The dialog is prepared by onPrepareDialog when showDialog shows it, after the fields
		// below are filled.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(Audio502140.DIALOG_TRACK_DATA);
	}
}
