/*
 * Passes a download result for one item on to the screen, and keeps the message sent with status
 * -3 or -1 as the screen's error message.
 */
package com.draderen.queendailyoffical;

final class ItemDownloadListener implements TrackDownloader.DownloadListener {

	final Audio472455 audio;
	final AudioItem item;
	
	ItemDownloadListener(Audio472455 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onResult(TrackResult result) {
		this.audio.handleTrackResult(this.item, result);
	}

	@Override
	public final void onStatus(String message, int status) {
		switch (status) {
		// Both codes share one branch; any other status is ignored.
		case -3:
		case -1:
			// Record the error message.
			this.audio.errorMessage = message;
		}
	}
}
