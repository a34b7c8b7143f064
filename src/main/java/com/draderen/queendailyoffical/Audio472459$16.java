package com.draderen.queendailyoffical;

final class Audio472459$16 implements TrackDownloader.DownloadListener {
    final Audio472459 audio;
    final AudioItem val$item;

    Audio472459$16(Audio472459 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        this.audio.handleTrackResult(this.val$item, result);
    }

    @Override
    public final void onStatus(String message, int status) {
        // Only statuses -3 and -1 keep the message; every other error status is dropped.
        switch (status) {
            case -3:
            case -1:
            this.audio.errorMessage = message;
        }
    }
}
