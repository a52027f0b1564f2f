package com.mivorio.dev657132.app837305;

final class TrackInfoLoadCallback implements LoadCallback {
	
	final Audio502140 owner;
	final AudioItem item;
	
	TrackInfoLoadCallback(Audio502140 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
		
	@Override
	public final void onLoaded(TrackInfo trackInfo) {
    	// The progress dialog is removed first so it is not left behind the track info dialog.
    	owner.removeDialog(3);
    	owner.clearTrackInfo();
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
    	owner.refreshTrackInfoView();
    	owner.showingTrackInfo = true;
    	owner.prepareTrackInfoDialog();
    	owner.showDialog(2);
	}

}
