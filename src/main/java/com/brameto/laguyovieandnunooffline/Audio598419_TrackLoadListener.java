/*
 * Passes a track load result with the stored item to Audio598419.handleTrackResult; onPath keeps a
 * path as pending only for codes -3 and -1.
 */
package com.brameto.laguyovieandnunooffline;

final class Audio598419_TrackLoadListener implements TrackLoader.LoadListener {

	final Audio598419 audio;

	final AudioItem item;

	Audio598419_TrackLoadListener(final Audio598419 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackResult source) {
		Audio598419.handleTrackResult(this.audio, this.item, source);
	}

	@Override
	public final void onPath(final String path, final int what) {
		// Any other code leaves pendingPath unchanged.
		switch (what) {
		case -3:
		case -1:
			this.audio.pendingPath = path;
			break;
		default:
		}
	}
}
