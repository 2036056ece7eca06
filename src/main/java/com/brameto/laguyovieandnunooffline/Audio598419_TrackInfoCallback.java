package com.brameto.laguyovieandnunooffline;

/**
 * Fills the activity's track fields for one item from fetched info.
 */
final class Audio598419_TrackInfoCallback implements TrackInfoCallback {

	final Audio598419 audio;

	final AudioItem item;

	Audio598419_TrackInfoCallback(final Audio598419 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Clears the progress dialog and old info before filling in new values; marks the item loaded
	 * before preparing playback, then shows the track info dialog.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo source) {
		this.audio.removeDialog(Audio598419.DIALOG_PROGRESS);
		Audio598419.clearTrackInfo(this.audio);
		this.audio.itemId = this.item.id;
		// A null result leaves artist, album and genre as empty strings rather than null.
		if (source != null) {
			// Fields are copied as given, so a null field in the source stays null.
			this.audio.artist = source.artist;
			this.audio.album = source.album;
			this.audio.genre = source.genre;
		} else {
			this.audio.artist = "";
			this.audio.album = "";
			this.audio.genre = "";
		}
		// Extra is always cleared; fetched info never fills it.
		this.audio.extra = "";
		// The thumbnail always comes from the item, never from the fetched info.
		this.audio.thumbnail = this.item.thumbnail;
		Audio598419.updateDisplay(this.audio);
		this.audio.loaded = true;
		Audio598419.prepareForPlayback(this.audio);
		this.audio.showDialog(Audio598419.DIALOG_TRACK_INFO);
	}
}
