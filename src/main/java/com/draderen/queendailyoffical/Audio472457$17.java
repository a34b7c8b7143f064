package com.draderen.queendailyoffical;

final class Audio472457$17 implements InfoCallback {
    final Audio472457 activity;
    final AudioItem item;

    Audio472457$17(Audio472457 audio472457, AudioItem audioItem) {
        this.activity = audio472457;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes the progress dialog and stops the info task before filling the info fields, so a
        // late result cannot run twice.
        this.activity.removeDialog(3);
        this.activity.cancelTrackInfoTask();
        this.activity.infoTitle = this.item.title;
        // A null result still opens the info dialog, showing just the title and URI with empty
        // artist, album and year.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoUri = this.item.uri;
        // The fields are set before updateTrackInfo and showDialog(2) so the dialog renders the
        // new values.
        this.activity.updateTrackInfo();
        this.activity.showingInfo = true;
        this.activity.refreshControls();
        this.activity.showDialog(2);
    }
}
