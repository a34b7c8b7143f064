package com.draderen.queendailyoffical;

import android.content.Intent;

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
        return Audio472459_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio472459_PlaylistManager.isLoading(this);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(final AudioItem item) {
        return new Audio472459$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(final AudioItem item) {
        return new Audio472459$17(this, item);
    }

    @Override
    Runnable createInfoFallback(final AudioItem item) {
        return new Audio472459$18(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audio472459$19(this);
    }
}
