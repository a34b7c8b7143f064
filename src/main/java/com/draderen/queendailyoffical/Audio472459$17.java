package com.draderen.queendailyoffical;

final class Audio472459$17 implements InfoCallback {
    final Audio472459 audio;
    final AudioItem val$item;

    Audio472459$17(Audio472459 audio, AudioItem audioItem) {
        this.audio = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is closed before the track fields are filled, then dialog 2 shows them.
        this.audio.removeDialog(3);
        this.audio.cancelTrackInfoTask();
        this.audio.infoTitle = this.val$item.title;
        if (info != null) {
            this.audio.infoArtist = info.artist;
            this.audio.infoAlbum = info.album;
            this.audio.infoYear = info.year;
        } else {
            // With no info the fields are set to empty strings rather than left null, so the
            // details dialog still opens.
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoPath = this.val$item.path;
        this.audio.updateTrackInfo();
        this.audio.showingInfo = true;
        this.audio.refreshControls();
        this.audio.showDialog(2);
    }
}
