package com.draderen.queendailyoffical;

/**
 * One track of a playlist. The uri is where the file is served; path is the local file once it
 * has been downloaded, empty before.
 */
public class AudioItem {
    public String title;
    public String description;
    public String uri;
    /**
     * Empty rather than null, because AudioScreen and the playlist file test path.length().
     */
    public String path = "";
    public String trackType;

    public AudioItem(final String uri, final String title, final String description, final String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
