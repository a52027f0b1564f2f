package com.mivorio.dev657132.app837305;

final class Audio502125RefreshRunnable implements Runnable {
	final Audio502125 audio;
    final AudioItem item;

	Audio502125RefreshRunnable(final Audio502125 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        audio.updateTrackView();
        audio.trackInfoAvailable = true;
        audio.showDialog(2);
    }
}
