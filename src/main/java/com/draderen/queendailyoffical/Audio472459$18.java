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
        Audio472459.dismissLoadingState(this.audio);
        Audio472459.clearTrackState(this.audio);
        this.audio.trackTitle = this.val$item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackComment = "";
        this.audio.trackPath = this.val$item.path;
        Audio472459.showTrackFields(this.audio);
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
