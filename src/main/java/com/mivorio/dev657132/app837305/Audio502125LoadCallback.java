package com.mivorio.dev657132.app837305;

final class Audio502125LoadCallback implements LoadCallback {
	final Audio502125 audio;
    final AudioItem item;

	Audio502125LoadCallback(final Audio502125 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo tinf) {
        // Dialog 3 is closed before dialog 2 is shown with the new track details.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackTitle = item.title;
        // Null track info still shows dialog 2, using the item title and description with empty
        // tag fields.
        if (tinf != null) {
            audio.trackArtist = tinf.artist;
            audio.trackAlbum = tinf.album;
            audio.trackYear = tinf.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackView();
        // Set after the view update and before the dialog is prepared, which may read it.
        audio.trackInfoAvailable = true;
        audio.prepareDialog();
        audio.showDialog(2);
    }
}
