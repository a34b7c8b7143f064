package com.draderen.queendailyoffical;

final class Audio472457$18 implements Runnable {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457$18(Audio472457 audio472457, AudioItem audioItem) {
        this.activity = audio472457;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback for when info can't be fetched: the dialog still opens with only the title and
        // URI, and every other field is cleared.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTask();
        this.activity.refreshControls();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoUri = this.item.uri;
        this.activity.updateTrackInfo();
        this.activity.showingInfo = true;
        this.activity.showDialog(2);
    }
}
