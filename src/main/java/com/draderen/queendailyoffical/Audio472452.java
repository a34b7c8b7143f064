package com.draderen.queendailyoffical;

import android.content.Intent;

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
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472452_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio472452_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(final AudioItem item) {
        return new Audio472452$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(final AudioItem item) {
        return new Audio472452$17(this, item);
    }

    @Override
    Runnable createInfoFallback(final AudioItem item) {
        return new Audio472452$18(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audio472452$19(this);
    }
}
