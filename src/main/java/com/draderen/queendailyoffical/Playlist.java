/*
 * Holds a playlist's metadata and tracks, along with two ways of producing one. PlaylistLoader
 * reads and writes a JSON file holding a timestamp, the metadata fields and a tracks array of uri,
 * title, description, path and trackType. PlaylistExpander assembles a playlist from parallel
 * string arrays. Both keep volatile state so another thread can cancel them midway: a read
 * cancelled while text is coming in leaves no parsed JSON, and a cancelled expansion keeps the
 * tracks added so far.
 */
package com.draderen.queendailyoffical;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. It is kept as JSON in an app-private file by PlaylistLoader and built
 * from the screens' resource arrays by PlaylistExpander.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description = "";
    public String language = "";
    public String coverImage = "";
    public String genre = "";
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(final String id, final String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist file and writes one. Another thread may set state to CANCELLED to stop a
     * read.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by the read loop.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was written, in wall-clock milliseconds. */
        public long timestamp;
        /**
         * Set by the constructor, or rebuilt by toPlaylist after a successful read. write needs it
         * to be non-null.
         */
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read or parsed.
         */
        public void read(final Context context, final String filename) throws IOException {
            state = LoaderState.READING;
            final StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename);
                 Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                final char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // A cancel makes read return early with json left null and state kept as
                    // CANCELLED, so toPlaylist then returns the earlier playlist.
                    if (state == LoaderState.CANCELLED) {
                        return;
                    }
                    text.append(buffer, 0, count);
                }
                json = new JSONObject(text.toString());
                // A missing or non-numeric timestamp throws JSONException, which becomes an
                // IOException, so such a file counts as unreadable.
                timestamp = json.getLong("timestamp");
            }
            catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
            // DONE is set only if no cancel arrived after the loop ended.
            if (state == LoaderState.READING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * The playlist that was read, or the one this loader was made with.
         */
        public Playlist toPlaylist(final Context context) {
            // Each call builds a new Playlist from the parsed JSON. Without a successful read, the
            // playlist given to the constructor (or null) is returned.
            if (json != null) {
                playlist = new Playlist(json.optString("id"), json.optString("title"));
                playlist.description = json.optString("description");
                playlist.language = json.optString("language");
                playlist.coverImage = json.optString("coverImage");
                playlist.genre = json.optString("genre");
                final JSONArray tracks = json.optJSONArray("tracks");
                for (int i = 0; tracks != null && i < tracks.length(); i++) {
                    final JSONObject track = tracks.optJSONObject(i);
                    final AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                            track.optString("description"), track.optString("trackType"));
                    // optString gives "" for a missing path, which the screens read as not
                    // downloaded.
                    item.path = track.optString("path");
                    playlist.tracks.add(item);
                }
            }
            return playlist;
        }

        /**
         * Writes the playlist with the current time as its timestamp.
         */
        public void write(final Context context, final String filename) throws IOException {
            state = LoaderState.WRITING;
            // MODE_PRIVATE replaces any earlier file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                // The timestamp is taken before the JSON is built, and it stays set even if the
                // write then fails.
                timestamp = System.currentTimeMillis();
                final JSONArray tracks = new JSONArray();
                for (final AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("path", item.path)
                            .put("trackType", item.trackType));
                }
                final JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("language", playlist.language).put("coverImage", playlist.coverImage)
                        .put("genre", playlist.genre).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException)e : new IOException(e);
            }
            state = LoaderState.DONE;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id, title and metadata from parallel arrays of track files,
     * titles, descriptions and types. Adding stops when it is cancelled.
     */
    public static class PlaylistExpander {
        private enum Stage { STARTED, EXPANDING, BUILT, CANCELLED }

        public String description = "";
        public String language = "";
        public String coverImage = "";
        public String genre = "";
        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Volatile, so cancel from another thread stops the adding loop at its next check.
         */
        private volatile Stage stage = Stage.STARTED;

        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes) {
            // Only the first call moves the stage to EXPANDING, while later calls just append more
            // tracks.
            if (stage == Stage.STARTED) {
                stage = Stage.EXPANDING;
            }
            // The files array sets the count, so the other three arrays must be at least as long.
            // Index i of each array makes one AudioItem.
            for (int i = 0; i < files.length && stage != Stage.CANCELLED; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            final Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.language = language;
            playlist.coverImage = coverImage;
            playlist.genre = genre;
            // The new playlist gets its own list, but it shares the AudioItem objects, so build
            // can be called again.
            playlist.tracks.addAll(tracks);
            // A cancelled expander still builds what it added, but its stage stays CANCELLED.
            if (stage != Stage.CANCELLED) {
                stage = Stage.BUILT;
            }
            return playlist;
        }

        public void cancel() {
            stage = Stage.CANCELLED;
        }

        public boolean isCancelled() {
            return stage == Stage.CANCELLED;
        }

        public boolean isStarted() {
            return stage == Stage.STARTED;
        }

        public boolean isExpanding() {
            return stage == Stage.EXPANDING;
        }
    }
}
