/*
 * Closes dialog 3, clears the pending track-info request and fills the track-info fields from the
 * item alone, leaving artist, album, year and stream blank, then shows dialog 2.
 */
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
        audio.infoTask = null;
        audio.gettingTrackInfoItem = null;
        // onPrepareDialog fills the dialog from the fields below when showDialog shows it.
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        // Set before showDialog, which may prepare the dialog.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
