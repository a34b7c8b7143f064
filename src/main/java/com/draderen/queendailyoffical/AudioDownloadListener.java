package com.draderen.queendailyoffical;

final class AudioDownloadListener implements TrackDownloader.DownloadListener {
	final Audio472461 outer;final AudioItem item;
	AudioDownloadListener(Audio472461 outer, AudioItem item) {
		this.outer = outer;this.item = item;
	}
	@Override
	public final void onTrackResult(TrackResult trackResult) {
		Audio472461.access$3300(outer,item,trackResult);
	}

	@Override
	public final void onError(String messageOrVideoId, int errorType) {
		// Only error types -3 and -1 carry a message; other types pass a video id, which is
		// ignored.
		switch (errorType) {
		case -3: /* fall through */
		case -1:
			final String message = messageOrVideoId;
			outer.lastErrorMessage = message;
			break;
		default:
			break;
		}
	}
}
