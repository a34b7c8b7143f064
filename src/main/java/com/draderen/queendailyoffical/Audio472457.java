package com.draderen.queendailyoffical;

import android.content.Intent;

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
        return Audio472457_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472457_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio472457_PlaylistManager.isLoading(this);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(final AudioItem item) {
        return new Audio472457$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(final AudioItem item) {
        return new Audio472457$17(this, item);
    }

    @Override
    Runnable createInfoFallback(final AudioItem item) {
        return new Audio472457$18(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new Audio472457$19(this);
    }
}
