/*
 * Closes the Audio502140 track-data progress dialog and shows a long toast saying the track
 * information could not be obtained.
 */
package com.mivorio.dev657132.app837305;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

	final Audio502140 owner;
	
	TrackInfoFailedRunnable(Audio502140 owner) {
		this.owner = owner;
	}
		
	@Override
	public final void run() {
		owner.removeDialog(Audio502140.DIALOG_GETTING_TRACK_DATA);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
