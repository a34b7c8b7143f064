package com.draderen.queendailyoffical;

final class Audio472457$16 implements TrackDownloader.DownloadListener {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457$16(Audio472457 audio472457, AudioItem audioItem) {
        this.activity = audio472457;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult trackResult) {
        this.activity.handleTrackResult(this.item, trackResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Keeps the message only for the status codes -3 and -1; other codes are ignored.
        if (i == -3 || i == -1) {
            this.activity.errorMessage = str;
        }
    }
}
