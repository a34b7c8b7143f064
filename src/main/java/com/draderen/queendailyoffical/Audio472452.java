/*
 * Binds AudioScreen to one playlist by passing the manager class, the manager's action prefix, a
 * fixed string prefix and four array resources to the superclass. Loading, the current playlist
 * and the loading-or-expanding check are all answered by static methods of
 * Audio472452_PlaylistManager. The remaining overrides hand out callback objects that keep a
 * reference to this activity and, when called, update its error message, its info fields and its
 * progress and info dialogs.
 */
package com.draderen.queendailyoffical;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen of playlist Audio472452, whose playlist Audio472452_PlaylistManager loads or expands.
 */
public class Audio472452 extends AudioScreen {

    public Audio472452() {
        super(Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getActionPrefix(), "com.draderen.queendailyoffical.PlaylistManager.",
                R.array.audio472452_files, R.array.audio472452_titles, R.array.audio472452_descriptions, R.array.audio472452_track_types);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        // The manager's createLoadIntent gets this activity and the file name unchanged.
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        // Stores through the manager; getCurrentPlaylist above reads back from the same manager.
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio472452_PlaylistManager.isLoadingOrExpanding(this);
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
     * Bound to a single item at creation, so handleTrackResult always gets the item this download
     * was started for.
     */
    static final class TrackDownloadListener implements TrackDownloader.DownloadListener {
        final Audio472452 activity;
        final AudioItem audioItem;

        TrackDownloadListener(Audio472452 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onResult(TrackResult result)
        {
            activity.handleTrackResult(audioItem, result);
        }

        @Override
        public final void onStatus(String message, int status)
        {
            // Only -3 and -1 record the message, replacing any earlier errorMessage; other
            // statuses change nothing.
            switch (status) {
                case -3:
                case -1:
                    activity.errorMessage = message;
                    break;
            }
        }
    }

    static final class TrackInfoCallback implements InfoCallback {
        final Audio472452 activity;
        final AudioItem audioItem;

        TrackInfoCallback(Audio472452 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // Closing the progress dialog and cancelling the info task come before the fields are
            // written.
            activity.removeDialog(DIALOG_PROGRESS);

            activity.cancelTrackInfoTask();

            activity.infoTitle = audioItem.title;
            // When info is null, artist, album and label become empty strings and the dialog still
            // opens.
            if (info != null) {
                activity.infoArtist = info.artist;
                activity.infoAlbum = info.album;
                activity.infoLabel = info.label;
            } else {
                activity.infoArtist = "";
                activity.infoAlbum = "";
                activity.infoLabel = "";
            }
            activity.infoComment = "";
            // The description always comes from the item, not from the fetched info, and the
            // comment is always emptied.
            activity.infoDescription = audioItem.description;
            activity.updateTrackInfo();

            // showingInfo must be true before refreshControls runs so the controls see the details
            // as shown.
            activity.showingInfo = true;
            activity.refreshControls();
            activity.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Shows the details dialog with only the item's title and description, every other info field
     * empty.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio472452 activity;
        final AudioItem audioItem;

        TrackInfoFallback(Audio472452 activity, AudioItem audioItem) {
            this.activity = activity;
            this.audioItem = audioItem;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(DIALOG_PROGRESS);
            activity.cancelTrackInfoTask();
            // Here the controls are refreshed before showingInfo is set to true.
            activity.refreshControls();
            activity.infoTitle = audioItem.title;
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoLabel = "";
            activity.infoComment = "";
            activity.infoDescription = audioItem.description;
            activity.updateTrackInfo();

            activity.showingInfo = true;
            activity.showDialog(DIALOG_INFO);
        }
    }

    static final class TrackInfoError implements Runnable {
        final Audio472452 activity;

        TrackInfoError(Audio472452 activity) {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            // No info field changes; the user sees only the long toast.
            activity.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
