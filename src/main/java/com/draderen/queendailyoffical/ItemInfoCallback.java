/*
 * Fills the screen's info fields for one item from the fetched track info and shows the info
 * dialog, after closing the progress dialog and cancelling the info task.
 */
package com.draderen.queendailyoffical;

final class ItemInfoCallback implements InfoCallback {

	final Audio472455 audio;
	final AudioItem item;
	
	ItemInfoCallback(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(AudioScreen.DIALOG_PROGRESS);
		this.audio.cancelTrackInfoTask();
		this.audio.infoTitle = item.title;
		if (info != null) {
			this.audio.infoArtist = info.artist;
			this.audio.infoAlbum = info.album;
			this.audio.infoYear = info.year;
		} else {
			this.audio.infoArtist = "";
			this.audio.infoAlbum = "";
			this.audio.infoYear = "";
		}
		this.audio.infoComment = "";
		this.audio.infoDescription = item.description;
		this.audio.updateTrackInfo();
		this.audio.showingInfo = true;
		this.audio.refreshControls();
		this.audio.showDialog(AudioScreen.DIALOG_INFO);
	}
}
