package com.draderen.queendailyoffical;

final class AudioDialogRunnable implements Runnable {
	final Audio472461 outer;final AudioItem item;
	AudioDialogRunnable(Audio472461 outer,AudioItem item) {
		this.outer = outer;this.item = item;
	}
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio472461.access$5300(outer);
		Audio472461.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoMimeType = "";
		outer.infoBitrate = "";
		outer.infoDuration = "";
		outer.infoComment = "";
		outer.infoPath = item.path;
		Audio472461.access$5100(outer);
		outer.showingInfo = true;
		outer.showDialog(2);
	}
}
