/*
 * Binds AudioScreen to one playlist whose load intents, current playlist and busy state are
 * handled by static methods of Audio472457_PlaylistManager. The callback classes fill the
 * activity's info fields with title, artist, album, year and the item's URI, then open the details
 * dialog; the download listener keeps only error messages. TrackInfoCallback fills artist, album
 * and year from fetched info, TrackInfoFallback leaves them empty, and TrackInfoError only shows a
 * toast.
 */
package com.draderen.queendailyoffical;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen of playlist Audio472457, whose playlist Audio472457_PlaylistManager loads or expands.
 */
public class Audio472457 extends AudioScreen {

    public Audio472457() {
        super(Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getActionPrefix(), "com.example.queendailyoffical.PlaylistManager.",
                R.array.audio472457_files, R.array.audio472457_titles, R.array.audio472457_descriptions, R.array.audio472457_track_types);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The playlist is read through the manager's getLoadedPlaylist, and setCurrentPlaylist
        // below stores through setLoadedPlaylist.
        return Audio472457_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472457_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        // The busy check is answered by the manager's isLoading, given this activity.
        return Audio472457_PlaylistManager.isLoading(this);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(final AudioItem item) {
        return new TrackDownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(final AudioItem item) {
        return new TrackInfoCallback(this, item);
    }

    @Override
    Runnable createInfoFallback(final AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new TrackInfoError(this);
    }

    /**
     * Made per item, so each download result reaches handleTrackResult paired with its own item.
     */
    static final class TrackDownloadListener implements TrackDownloader.DownloadListener {
        final Audio472457 activity;
        final AudioItem item;

        TrackDownloadListener(Audio472457 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackResult trackResult) {
            this.activity.handleTrackResult(this.item, trackResult);
        }

        @Override
        public final void onStatus(String message, int status) {
            // Only statuses -3 and -1 keep the message, replacing any earlier errorMessage; every
            // other status is ignored.
            if (status == -3 || status == -1) {
                this.activity.errorMessage = message;
            }
        }
    }

    static final class TrackInfoCallback implements InfoCallback {
        final Audio472457 activity;
        final AudioItem item;

        TrackInfoCallback(Audio472457 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog goes first and the info task is cancelled before any field is
            // written.
            this.activity.removeDialog(DIALOG_PROGRESS);
            this.activity.cancelTrackInfoTask();
            this.activity.infoTitle = this.item.title;
            // With null info the dialog still opens, showing the item's title and URI with artist,
            // album and year empty.
            if (trackInfo != null) {
                this.activity.infoArtist = trackInfo.artist;
                this.activity.infoAlbum = trackInfo.album;
                this.activity.infoYear = trackInfo.year;
            } else {
                this.activity.infoArtist = "";
                this.activity.infoAlbum = "";
                this.activity.infoYear = "";
            }
            // infoComment is always emptied, and infoUri always comes from the item, never from
            // trackInfo.
            this.activity.infoComment = "";
            this.activity.infoUri = this.item.uri;
            // The fields are set before updateTrackInfo and showDialog(DIALOG_INFO) so the dialog
            // renders the new values.
            this.activity.updateTrackInfo();
            this.activity.showingInfo = true;
            this.activity.refreshControls();
            this.activity.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Fills the same fields as TrackInfoCallback with null info, using only the item's title and
     * URI.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio472457 activity;
        final AudioItem item;

        TrackInfoFallback(Audio472457 activity, AudioItem audioItem) {
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.activity.removeDialog(DIALOG_PROGRESS);
            this.activity.cancelTrackInfoTask();
            // refreshControls runs here before showingInfo is set, whereas TrackInfoCallback runs
            // it after.
            this.activity.refreshControls();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoComment = "";
            this.activity.infoUri = this.item.uri;
            this.activity.updateTrackInfo();
            this.activity.showingInfo = true;
            this.activity.showDialog(DIALOG_INFO);
        }
    }

    static final class TrackInfoError implements Runnable {
        final Audio472457 activity;

        TrackInfoError(Audio472457 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Only the progress dialog closes; the info fields and showingInfo keep their previous
            // values.
            this.activity.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
