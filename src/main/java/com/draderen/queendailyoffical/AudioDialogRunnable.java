/*
 * Opens the track info dialog without fetched metadata: it closes the progress dialog, stops any
 * info task, keeps only title and path, and blanks the other fields before showing it.
 */
package com.draderen.queendailyoffical;

final class AudioDialogRunnable implements Runnable {
	final Audio472461 outer;final AudioItem item;
	AudioDialogRunnable(Audio472461 outer,AudioItem item) {
		this.outer = outer;this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(AudioScreen.DIALOG_PROGRESS);
		outer.cancelTrackInfoTask();
		outer.refreshControls();
		outer.infoTitle = item.title;
		outer.infoMimeType = "";
		outer.infoBitrate = "";
		outer.infoDuration = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		outer.updateTrackInfo();
		outer.showingInfo = true;
		outer.showDialog(AudioScreen.DIALOG_INFO);
	}
}
