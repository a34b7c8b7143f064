/*
 * Shows the info dialog for one item from its title and description alone, after clearing the
 * progress dialog and any running track-info task.
 */
package com.draderen.queendailyoffical;

final class ItemDialogRunnable implements Runnable {

	final Audio472455 audio;
	final AudioItem item;
	
	ItemDialogRunnable(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(AudioScreen.DIALOG_PROGRESS);
		this.audio.cancelTrackInfoTask();
		this.audio.refreshControls();
		this.audio.infoTitle = item.title;
		// Artist, album, year and comment are blanked so values left from an earlier item are not
		// shown.
		this.audio.infoArtist = "";
		this.audio.infoAlbum = "";
		this.audio.infoYear = "";
		this.audio.infoComment = "";
		this.audio.infoDescription = item.description;
		this.audio.updateTrackInfo();
		this.audio.showingInfo = true;
		this.audio.showDialog(AudioScreen.DIALOG_INFO);
	}
}
