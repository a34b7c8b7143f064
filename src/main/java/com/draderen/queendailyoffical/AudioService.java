package com.draderen.queendailyoffical;

/**
 * The playback side that the playlist managers tell about playlists. It keeps the playlist it is
 * handed; no player is written here.
 */
public class AudioService {
    /**
     * Volatile, so a playlist set on one thread is seen on others. Loading and expanding both
     * replace it outright.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(final Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(final Playlist expanded) {
        playlist = expanded;
    }
}
