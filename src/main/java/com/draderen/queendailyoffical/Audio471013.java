package com.draderen.queendailyoffical;

import android.content.Intent;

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
        return new Audio471013$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(final AudioItem item) {
        return new Audio471013$17(this, item);
    }

    @Override
    Runnable createInfoFallback(final AudioItem item) {
        return new Audio471013$18(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audio471013$19(this);
    }
}
