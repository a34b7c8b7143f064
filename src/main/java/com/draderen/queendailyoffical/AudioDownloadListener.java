package com.draderen.queendailyoffical;

final class AudioDownloadListener implements TrackDownloader.DownloadListener {
	final Audio472461 outer;final AudioItem item;
	AudioDownloadListener(Audio472461 outer, AudioItem item) {
		this.outer = outer;this.item = item;
	}
	@Override
	public final void onResult(TrackResult trackResult) {
		outer.handleTrackResult(item,trackResult);
	}

	@Override
	public final void onStatus(String message, int errorType) {
		// Only error types -3 and -1 carry a message; other types pass the track URI, which is
		// ignored.
		switch (errorType) {
		case -3: /* fall through */
		case -1:
			outer.errorMessage = message;
			break;
		default:
			break;
		}
	}
}
