/*
 * Fills the info fields from a fetched TrackInfo, closes the progress dialog and shows the info
 * dialog, with every field set before updateTrackInfo runs.
 */
package com.draderen.queendailyoffical;

final class AudioInfoCallback implements InfoCallback {
	final Audio472461 outer;final AudioItem item;
	AudioInfoCallback(Audio472461 outer,AudioItem item) {
		this.outer = outer;this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
		outer.cancelTrackInfoTask();
		outer.infoTitle = item.title;
		// A null result still opens the dialog, with blank type, bitrate and duration.
		if (trackInfo != null) {
			outer.infoMimeType = trackInfo.mimeType;
			outer.infoBitrate = trackInfo.bitrate;
			outer.infoDuration = trackInfo.duration;
		}
		else {
			outer.infoMimeType = "";
			outer.infoBitrate = "";
			outer.infoDuration = "";
		}
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.updateTrackInfo();
		outer.showingInfo = true;
		outer.refreshControls();
		outer.showDialog(AudioScreen.DIALOG_INFO);
	}
}
