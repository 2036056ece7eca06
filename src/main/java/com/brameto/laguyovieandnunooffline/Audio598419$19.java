package com.brameto.laguyovieandnunooffline;

import android.widget.Toast;

final class Audio598419$19 implements Runnable {

	final Audio598419 audio;

	Audio598419$19(final Audio598419 audio) {
		this.audio = audio;
	}

	/**
	 * Dismisses dialog 3 and tells the user track info could not be fetched.
	 */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
