/*
 * Binds AudioScreen to one playlist: the constructor passes the manager class, the manager's
 * package prefix, a fixed string prefix and this playlist's array resources, and the load,
 * playlist and busy overrides call static methods of Audio472461_PlaylistManager. The factory
 * overrides return AudioDownloadListener, AudioInfoCallback, AudioDialogRunnable and
 * TrackInfoErrorRunnable objects built with this activity.
 */
package com.draderen.queendailyoffical;

import android.content.Intent;

/**
 * The audio screen of playlist Audio472461, whose playlist Audio472461_PlaylistManager loads or expands.
 */
public class Audio472461 extends AudioScreen {

    public Audio472461() {
        // The second argument comes from getPackagePrefix rather than an action-prefix getter.
        super(Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getPackagePrefix(), "com.example.queendailyoffical.PlaylistManager.",
                R.array.audio472461_files, R.array.audio472461_titles, R.array.audio472461_descriptions, R.array.audio472461_track_types);
    }

    @Override
    Intent createLoadIntent(final String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(final Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    boolean isLoadingOrExpanding() {
        return Audio472461_PlaylistManager.isLoadingOrExpanding(this);
    }

    @Override
    TrackDownloader.DownloadListener createDownloadListener(final AudioItem item) {
        // A fresh listener is made per call, tied to the item passed in.
        return new AudioDownloadListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(final AudioItem item) {
        return new AudioInfoCallback(this, item);
    }

    @Override
    Runnable createInfoFallback(final AudioItem item) {
        return new AudioDialogRunnable(this, item);
    }

    @Override
    Runnable createInfoError() {
        return new TrackInfoErrorRunnable(this);
    }
}
