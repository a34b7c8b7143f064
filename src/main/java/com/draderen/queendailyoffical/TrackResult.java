package com.draderen.queendailyoffical;

/**
 * Where a downloaded track now is.
 */
public class TrackResult {
    public final String uri;
    /**
     * The local file path. The uri is where the track was fetched from.
     */
    public final String path;

    public TrackResult(final String uri, final String path) {
        this.uri = uri;
        this.path = path;
    }
}
