package com.draderen.queendailyoffical;

final class Audio472459$18 implements Runnable {
    final Audio472459 audio;
    final AudioItem val$item;

    Audio472459$18(Audio472459 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as a null info in the info callback, except the track state is cleared
        // before the fields are set rather than after.
        this.audio.removeDialog(3);
        this.audio.cancelTrackInfoTask();
        this.audio.refreshControls();
        this.audio.infoTitle = this.val$item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.val$item.path;
        this.audio.updateTrackInfo();
        this.audio.showingInfo = true;
        this.audio.showDialog(2);
    }
}
