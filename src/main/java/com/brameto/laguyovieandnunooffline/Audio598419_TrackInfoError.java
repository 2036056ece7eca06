package com.brameto.laguyovieandnunooffline;

import android.widget.Toast;

/**
 * Failure path. No track field changes; only the progress dialog goes and a long toast shows.
 */
final class Audio598419_TrackInfoError implements Runnable {

	final Audio598419 audio;

	Audio598419_TrackInfoError(final Audio598419 audio) {
		this.audio = audio;
	}

	/**
	 * Dismisses the progress dialog and tells the user track info could not be fetched.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(Audio598419.DIALOG_PROGRESS);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
