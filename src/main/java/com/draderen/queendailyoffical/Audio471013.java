package com.draderen.queendailyoffical;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen of playlist Audio471013, whose playlist Audio471013_PlaylistManager loads or expands.
 */
public class Audio471013 extends AudioScreen {

    public Audio471013() {
        super(Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(), "com.draderen.queendailyoffical.PlaylistManager.",
                R.array.audio471013_files, R.array.audio471013_titles, R.array.audio471013_descriptions, R.array.audio471013_track_types);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio471013_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio471013_PlaylistManager.isLoadingOrExpanding(this);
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
     * Download listener that forwards the result for the captured item to the activity.
     */
    static final class TrackDownloadListener implements TrackDownloader.DownloadListener {
        final Audio471013 this$0;
        final AudioItem audioItem;

        TrackDownloadListener(Audio471013 paramAudio471013, AudioItem paramAudioItem) {
            this$0 = paramAudio471013;
            audioItem = paramAudioItem;
        }

        @Override
        public final void onResult(TrackResult paramTrackResult)
        {
            this$0.handleTrackResult(audioItem, paramTrackResult);
        }

        @Override
        public final void onStatus(String paramString, int paramInt)
        {
            // Only status codes -3 and -1 keep their message; every other status is ignored.
            switch (paramInt) {
                case -3:
                case -1:
                    this$0.errorMessage = paramString;
                    break;
            }
        }
    }

    /**
     * Fills the info fields from looked-up track data and shows dialog 2.
     */
    static final class TrackInfoCallback implements InfoCallback {
        final Audio471013 this$0;
        final AudioItem audioItem;

        TrackInfoCallback(Audio471013 paramAudio471013, AudioItem paramAudioItem) {
            this$0 = paramAudio471013;
            audioItem = paramAudioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo paramTrackInfo)
        {
            // Dialog 3 is dismissed before the info dialog so both are never shown together.
            this$0.removeDialog(3);

            this$0.cancelTrackInfoTask();

            this$0.infoTitle = audioItem.title;
            // A null result still shows the dialog, with empty artist, album and label.
            if (paramTrackInfo != null) {
                this$0.infoArtist = paramTrackInfo.artist;
                this$0.infoAlbum = paramTrackInfo.album;
                this$0.infoLabel = paramTrackInfo.label;
            } else {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoLabel = "";
            }
            this$0.infoComment = "";
            this$0.infoDescription = audioItem.description;
            this$0.updateTrackInfo();

            // The flag is set before showDialog so the dialog build can see the request.
            this$0.showingInfo = true;
            this$0.refreshControls();
            this$0.showDialog(2);
        }
    }

    /**
     * Fallback that shows the info dialog with only the item's own title and description.
     */
    static final class TrackInfoFallback implements Runnable {
        final Audio471013 this$0;
        final AudioItem audioItem;

        TrackInfoFallback(Audio471013 paramAudio471013, AudioItem paramAudioItem) {
            this$0 = paramAudio471013;
            audioItem = paramAudioItem;
        }

        @Override
        public final void run()
        {
            this$0.removeDialog(3);
            this$0.cancelTrackInfoTask();
            this$0.refreshControls();
            this$0.infoTitle = audioItem.title;
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoLabel = "";
            this$0.infoComment = "";
            this$0.infoDescription = audioItem.description;
            this$0.updateTrackInfo();

            this$0.showingInfo = true;
            this$0.showDialog(2);
        }
    }

    /**
     * Dismisses dialog 3 and shows a long toast when track info cannot be fetched.
     */
    static final class TrackInfoError implements Runnable {
        final Audio471013 this$0;

        TrackInfoError(Audio471013 paramAudio471013) {
            this$0 = paramAudio471013;
        }

        @Override
        public final void run()
        {
            // removeDialog also drops the saved dialog, so it is rebuilt next time.
            this$0.removeDialog(3);
            Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
        }
    }
}
