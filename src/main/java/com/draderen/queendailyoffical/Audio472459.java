/*
 * Binds AudioScreen to one playlist, with load intents, the current playlist and the busy check
 * handled by static methods of Audio472459_PlaylistManager. Its callback classes write into the
 * activity's info fields: title, artist, album and year, plus infoPath taken from the item's path,
 * and then open the details dialog. TrackInfoCallback takes artist, album and year from fetched
 * info, TrackInfoFallback leaves them empty, and TrackInfoError shows a toast instead.
 */
package com.draderen.queendailyoffical;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen of playlist Audio472459, whose playlist Audio472459_PlaylistManager loads or expands.
 */
public class Audio472459 extends AudioScreen {

    public Audio472459() {
        super(Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getActionPrefix(), "com.example.queendailyoffical.PlaylistManager.",
                R.array.audio472459_files, R.array.audio472459_titles, R.array.audio472459_descriptions, R.array.audio472459_track_types);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // Reading uses the manager's getLoadedPlaylist and storing below uses setLoadedPlaylist.
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        // The manager's isLoading answers the busy check for this activity.
        return Audio472459_PlaylistManager.isLoading(this);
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
     * Created for one item, so each download result is passed on with the item it was created for.
     */
    static final class TrackDownloadListener implements TrackDownloader.DownloadListener {
        final Audio472459 audio;
        final AudioItem item;

        TrackDownloadListener(Audio472459 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onResult(TrackResult result) {
            this.audio.handleTrackResult(this.item, result);
        }

        @Override
        public final void onStatus(String message, int status) {
            // Statuses -3 and -1 store the message in errorMessage; any other status leaves it
            // unchanged.
            switch (status) {
                case -3:
                case -1:
                    this.audio.errorMessage = message;
            }
        }
    }

    static final class TrackInfoCallback implements InfoCallback {
        final Audio472459 audio;
        final AudioItem item;

        TrackInfoCallback(Audio472459 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed and the info task cancelled before the fields change.
            this.audio.removeDialog(DIALOG_PROGRESS);
            this.audio.cancelTrackInfoTask();
            this.audio.infoTitle = this.item.title;
            // A null info still opens the dialog, with artist, album and year empty.
            if (info != null) {
                this.audio.infoArtist = info.artist;
                this.audio.infoAlbum = info.album;
                this.audio.infoYear = info.year;
            } else {
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
                this.audio.infoYear = "";
            }
            // infoComment is always cleared and infoPath always comes from the item, not from
            // info.
            this.audio.infoComment = "";
            this.audio.infoPath = this.item.path;
            this.audio.updateTrackInfo();
            // showingInfo is true before refreshControls runs, so the refresh sees the details as
            // showing.
            this.audio.showingInfo = true;
            this.audio.refreshControls();
            this.audio.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Opens the details dialog with the item's title and path only, all other info fields empty.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio472459 audio;
        final AudioItem item;

        TrackInfoFallback(Audio472459 audio, AudioItem audioItem) {
            this.audio = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(DIALOG_PROGRESS);
            this.audio.cancelTrackInfoTask();
            // Controls are refreshed here before showingInfo is set to true.
            this.audio.refreshControls();
            this.audio.infoTitle = this.item.title;
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
            this.audio.infoComment = "";
            this.audio.infoPath = this.item.path;
            this.audio.updateTrackInfo();
            this.audio.showingInfo = true;
            this.audio.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Leaves every info field and showingInfo as they were.
     */
    static final class TrackInfoError implements Runnable {
        final Audio472459 audio;

        TrackInfoError(Audio472459 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(DIALOG_PROGRESS);
            // Only the loading dialog is closed and no details dialog follows.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
