/*
 * Reads an MP3 file with mp3agic into display strings. Stream facts come first, then artist, album
 * and year from the ID3v2 tag, or from the ID3v1 tag when there is no ID3v2 tag.
 */
package com.draderen.queendailyoffical;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;
import java.util.Locale;

/**
 * The tags and stream facts of a downloaded MP3 file. The label is the ID3v2 publisher.
 */
public class TrackInfo {
    /**
     * Every field starts empty, so a missing tag or tag value leaves an empty string rather than
     * null.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    public String label = "";
    public String mimeType = "";
    public String bitrate = "";
    public String duration = "";

    /**
     * Returns null when the file can't be read as MP3.
     */
    public static TrackInfo read(final String path) {
        try {
            final Mp3File mp3 = new Mp3File(path);
            final TrackInfo info = new TrackInfo();
            info.mimeType = "audio/mpeg";
            info.bitrate = mp3.getBitrate() + " kbps";
            final long seconds = mp3.getLengthInSeconds();
            // Minutes and zero-padded seconds, so 185 seconds gives 185 / 60 = 3 and 185 % 60 = 5,
            // shown as 3:05.
            info.duration = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
            // The ID3v2 tag is used through the ID3v1 type, so one set of calls serves both kinds,
            // and the null check covers a file with no tag.
            final ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            if (tag != null) {
                info.artist = orEmpty(tag.getArtist());
                info.album = orEmpty(tag.getAlbum());
                info.year = orEmpty(tag.getYear());
            }
            // Publisher is read only from an ID3v2 tag, so a file with only ID3v1 keeps an empty
            // label.
            if (mp3.hasId3v2Tag()) {
                info.label = orEmpty(mp3.getId3v2Tag().getPublisher());
            }
            return info;
        }
        catch (IOException | UnsupportedTagException | InvalidDataException e) {
            // Failures to open or parse the file are all swallowed here, so callers can tell
            // failure only by the null.
            return null;
        }
    }

    private static String orEmpty(final String value) {
        return value != null ? value : "";
    }
}
