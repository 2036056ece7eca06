/*
 * Shows the track info dialog for an item with no metadata: it removes the progress dialog,
 * prepares playback, blanks artist, album, genre and extra, and keeps the item's id and thumbnail.
 */
package com.brameto.laguyovieandnunooffline;

final class Audio598419_BlankTrackInfo implements Runnable {

	final Audio598419 audio;

	final AudioItem item;

	Audio598419_BlankTrackInfo(final Audio598419 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(Audio598419.DIALOG_PROGRESS);
		Audio598419.clearTrackInfo(this.audio);
		Audio598419.prepareForPlayback(this.audio);
		this.audio.itemId = this.item.id;
		this.audio.artist = "";
		this.audio.album = "";
		this.audio.genre = "";
		this.audio.extra = "";
		this.audio.thumbnail = this.item.thumbnail;
		Audio598419.updateDisplay(this.audio);
		// loaded is set after the display update and before the dialog opens.
		this.audio.loaded = true;
		this.audio.showDialog(Audio598419.DIALOG_TRACK_INFO);
	}
}
