package com.draderen.queendailyoffical;

final class Audio472459$17 implements InfoCallback {
    final Audio472459 audio;
    final AudioItem val$item;

    Audio472459$17(Audio472459 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onInfo(TrackInfo info) {
        // Dialog 3 is closed before the track fields are filled, then dialog 2 shows them.
        this.audio.removeDialog(3);
        Audio472459.dismissLoadingState(this.audio);
        this.audio.trackTitle = this.val$item.title;
        if (info != null) {
            this.audio.trackArtist = info.artist;
            this.audio.trackAlbum = info.album;
            this.audio.trackYear = info.year;
        } else {
            // With no info the fields are set to empty strings rather than left null, so the
            // details dialog still opens.
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";
        }
        this.audio.trackComment = "";
        this.audio.trackPath = this.val$item.path;
        Audio472459.showTrackFields(this.audio);
        this.audio.trackInfoReady = true;
        Audio472459.clearTrackState(this.audio);
        this.audio.showDialog(2);
    }
}
