/*
 * Binds AudioScreen to one playlist: the constructor passes the manager class, its action prefix,
 * a fixed string prefix and this playlist's array resources, and the load, playlist and busy
 * overrides call static methods of Audio472455_PlaylistManager. The factory overrides return
 * ItemDownloadListener, ItemInfoCallback, ItemDialogRunnable and ErrorToastRunnable objects, each
 * built with this activity.
 */
package com.draderen.queendailyoffical;

import android.content.Intent;

/**
 * The audio screen of playlist Audio472455, whose playlist Audio472455_PlaylistManager loads or expands.
 */
public class Audio472455 extends AudioScreen {

    public Audio472455() {
        super(Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(), "com.example.queendailyoffical.PlaylistManager.",
                R.array.audio472455_files, R.array.audio472455_titles, R.array.audio472455_descriptions, R.array.audio472455_track_types);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472455_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio472455_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(final AudioItem item) {
        // A new listener is built on each call, tied to the one item passed in.
        return new ItemDownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(final AudioItem item) {
        return new ItemInfoCallback(this, item);
    }

    @Override
    Runnable createInfoFallback(final AudioItem item) {
        // The fallback also gets the item, while the error runnable below gets only the activity.
        return new ItemDialogRunnable(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new ErrorToastRunnable(this);
    }
}
