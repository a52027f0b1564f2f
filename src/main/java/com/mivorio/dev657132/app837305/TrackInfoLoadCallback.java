package com.mivorio.dev657132.app837305;

final class TrackInfoLoadCallback implements OnTaskComplete {
	
	final Audio502140 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio502140 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
		
	/** The tags an AssetInfoTask or RemoteInfoTask read: trackInfo is null when there are none. */
	@Override
	public final void onTaskComplete(AudioItem trackInfo, Object data) {
    	// The progress dialog is removed first so it is not left behind the track info dialog.
    	owner.removeDialog(Audio502140.DIALOG_GETTING_TRACK_DATA);
    	owner.trackInfoTask = null;
    	owner.gettingTrackInfoItem = null;
    	owner.trackInfoTitle = item.title;
    	if (trackInfo != null) {
    		owner.trackInfoArtist = trackInfo.artist;
    		owner.trackInfoAlbum = trackInfo.album;
    		owner.trackInfoYear = trackInfo.year;
    	} else {
    		// Without track info only the item's own title and description are shown; the other
    		// fields are blanked.
    		owner.trackInfoArtist = "";
    		owner.trackInfoAlbum = "";
    		owner.trackInfoYear = "";
    	}
    	owner.trackInfoShoutcast = "";
    	owner.trackInfoDescription = item.description;
    	owner.trackInfoScrollY = 0;
    	owner.showingTrackInfo = true;
    	// onPrepareDialog fills the dialog from the fields when showDialog shows it
    	owner.showDialog(Audio502140.DIALOG_TRACK_DATA);
	}

}
