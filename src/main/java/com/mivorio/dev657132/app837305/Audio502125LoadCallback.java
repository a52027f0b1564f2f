package com.mivorio.dev657132.app837305;

final class Audio502125LoadCallback implements OnTaskComplete {
	final Audio502125 audio;
    final AudioItem item;

	Audio502125LoadCallback(final Audio502125 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /** A file's tags read by an AssetInfoTask or RemoteInfoTask: trackInfo is null when there are none. */
    @Override
    public void onTaskComplete(AudioItem trackInfo, Object data) {
        // Dialog 3 is closed before dialog 2 is shown with the new track details.
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.gettingTrackInfoItem = null;
        audio.trackInfoTitle = item.title;
        // Null track info still shows dialog 2, using the item title and description with empty
        // tag fields.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before the dialog is prepared, which may read it.
        audio.showingTrackInfo = true;
        // onPrepareDialog fills the dialog from the fields when showDialog shows it
        audio.showDialog(2);
    }
}
