/*
 * Each test starts intents at a playlist manager service, lets Host run them to completion, then
 * checks the broadcasts the Recorder caught, the status the manager stored and its static
 * playlist. The Audio471013 manager is tested case by case for load, expand, save and cancel.
 * expandSaveLoad then runs one round trip over each of the other managers, which differ in package
 * base and in the names of their playlist accessors.
 */
package com.draderen.queendailyoffical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The playlist managers as the screens drive them: intents started through the Host, outcomes read
 * from their local broadcasts, stored status and static playlist.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Two package bases are used: the 471013 and 472452 managers are addressed under DR and the
     * others under EX, for both actions and extras.
     */
    private static final String DR = "com.draderen.queendailyoffical.";
    private static final String EX = "com.example.queendailyoffical.";
    /**
     * Actions are P plus action.NAME, and broadcasts are P plus broadcast.NAME.
     */
    private static final String P = DR + "Audio471013.PlaylistManager.";
    /**
     * Extra keys share one prefix per base rather than one per screen.
     */
    private static final String X = DR + "PlaylistManager.extra.";

    private final Host host = new Host();
    /**
     * Built together with the Host for each test instance, so it is registered on that Host's
     * fresh broadcast manager before any intent starts.
     */
    private final Fixtures.Recorder rec = new Fixtures.Recorder(host.app, P + "broadcast.PLAYLIST_LOADED",
            P + "broadcast.PLAYLIST_NOT_LOADED", P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED", P + "broadcast.ERROR");

    @Before
    public void reset() {
        // The current playlist is static, so it is cleared before each test to keep earlier tests
        // from leaking into it.
        Audio471013_PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(final String action) {
        // Carries both an action and an explicit component; Host picks the service by the
        // component's class name.
        return new Intent(P + "action." + action, null, host.app, Audio471013_PlaylistManager.class);
    }

    private Intent load(final String filename, final long maxAge) {
        // The saved file must not be older than MAX_AGE_MILLISECS; the stale test shows a 1 ms
        // limit against a 20 ms old file.
        return intent("LOAD").putExtra(X + "FILENAME", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAge);
    }

    private String[] array(final String screen, final String kind) {
        // Looks an array up by name, for example audio471013_files; an id of 0 means there is no
        // such resource and fails with that name.
        final int id = host.app.getResources().getIdentifier("audio" + screen + "_" + kind, "array", host.app.getPackageName());
        assertNotEquals("audio" + screen + "_" + kind, 0, id);
        return host.app.getResources().getStringArray(id);
    }

    private Playlist saved(final String filename) throws Exception {
        // Built from the 471013 arrays under the id PL-1, which the load test then expects in the
        // PLAYLIST_ID extra.
        final Playlist playlist = new Playlist.PlaylistExpander("PL-1", "Saved").addTracks(array("471013", "files"),
                array("471013", "titles"), array("471013", "descriptions"), array("471013", "track_types")).build();
        new Playlist.PlaylistLoader(playlist).write(host.app, filename);
        return playlist;
    }

    private static String[] uris(final Playlist playlist) {
        return playlist.tracks.stream().map(t -> t.uri).toArray(String[]::new);
    }

    private static String[] titles(final Playlist playlist) {
        return playlist.tracks.stream().map(t -> t.title).toArray(String[]::new);
    }

    /**
     * Asserts that the broadcast was recorded before reading its STATUS extra, and lists every
     * recorded intent on failure.
     */
    private String status(final String broadcast) {
        final Intent intent = rec.last(P + "broadcast." + broadcast);
        assertNotNull(broadcast + " not sent; got " + rec.intents, intent);
        return intent.getStringExtra(X + "STATUS");
    }

    @Test
    public void loadOfSavedFileIsFreshAndBecomesCurrent() throws Exception {
        final Playlist playlist = saved("fresh.json");
        // A max age of 60000 ms on a file just written, so it loads as fresh.
        host.app.startService(load("fresh.json", 60000L));
        host.run();
        final Intent loaded = rec.last(P + "broadcast.PLAYLIST_LOADED");
        assertNotNull("got " + rec.intents, loaded);
        assertEquals("PL-1", loaded.getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio471013_PlaylistManager.readStatus(host.app));
        assertArrayEquals(uris(playlist), uris(Audio471013_PlaylistManager.getCurrentPlaylist()));
        assertArrayEquals(titles(playlist), titles(Audio471013_PlaylistManager.getCurrentPlaylist()));
    }

    @Test
    public void loadOfMissingFileIsNotFound() throws Exception {
        // No file exists and the max age is 0; the expected status is NOT_FOUND, not STALE.
        host.app.startService(load("missing.json", 0L));
        host.run();
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));
        assertNull(Audio471013_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadOfFileOlderThanMaxAgeIsStale() throws Exception {
        saved("old.json");
        // The 20 ms sleep makes the file older than the 1 ms max age used below.
        Thread.sleep(20);
        host.app.startService(load("old.json", 1L));
        host.run();
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.STALE, Audio471013_PlaylistManager.readStatus(host.app));
        assertNull(Audio471013_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandWithSaveBuildsTracksFromArraysAndWritesThem() throws Exception {
        // Expand fills the current playlist, so one is set with the manager's own id and no
        // tracks.
        Audio471013_PlaylistManager.setCurrentPlaylist(new Playlist("Audio471013", "T"));
        host.app.startService(intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.audio471013_files)
                .putExtra(X + "TITLES_RES_ID", R.array.audio471013_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.audio471013_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.audio471013_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true).putExtra(X + "FILENAME", "expanded.json"));
        host.run();
        // Exactly two broadcasts, in this order: expanded, then saved.
        assertEquals(Arrays.asList(P + "broadcast.PLAYLIST_EXPANDED", P + "broadcast.PLAYLIST_SAVED"),
                rec.intents.stream().map(Intent::getAction).collect(java.util.stream.Collectors.toList()));
        assertEquals("Audio471013", rec.last(P + "broadcast.PLAYLIST_EXPANDED").getStringExtra(X + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio471013_PlaylistManager.readStatus(host.app));
        assertArrayEquals(array("471013", "files"), uris(Audio471013_PlaylistManager.getCurrentPlaylist()));
        // The expanded tracks also reach AudioService's static playlist.
        assertArrayEquals(array("471013", "files"), uris(AudioService.playlist));
        final Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.read(host.app, "expanded.json");
        final Playlist file = reader.toPlaylist(host.app);
        assertEquals("Audio471013", file.id);
        assertArrayEquals(array("471013", "files"), uris(file));
        assertArrayEquals(array("471013", "titles"), titles(file));
    }

    @Test
    public void expandWithoutCurrentPlaylistIsErrorExpanding() throws Exception {
        // reset left no current playlist, so this expand is expected to fail with ERROR_EXPANDING.
        host.app.startService(intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.audio471013_files));
        host.run();
        assertEquals("ERROR_EXPANDING", status("ERROR"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio471013_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void saveWithoutFileNameIsErrorSaving() throws Exception {
        Audio471013_PlaylistManager.setCurrentPlaylist(new Playlist("Audio471013", "T"));
        // SAVE is sent without a FILENAME extra.
        host.app.startService(intent("SAVE"));
        host.run();
        assertEquals("ERROR_SAVING", status("ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio471013_PlaylistManager.readStatus(host.app));
        assertNull(rec.last(P + "broadcast.PLAYLIST_SAVED"));
    }

    @Test
    public void cancelDeliveredBeforeTheLoadRunsCancelsIt() throws Exception {
        saved("cancel.json");
        host.app.startService(load("cancel.json", 0L));
        // Both intents are started before the run, and Host's deliver hands each one to
        // onStartCommand while the worker looper is paused, so CANCEL is seen before the load does
        // its work.
        host.app.startService(intent("CANCEL"));
        host.run();
        assertEquals("CANCELLED_LOADING", status("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio471013_PlaylistManager.readStatus(host.app));
        assertNull(rec.last(P + "broadcast.PLAYLIST_LOADED"));
        assertNull(Audio471013_PlaylistManager.getCurrentPlaylist());
    }

    /** Expands the screen's arrays without saving, saves, then loads the file back into an empty manager. */
    private void expandSaveLoad(final String base, final String screen, final Class<?> manager,
            final Consumer<Playlist> set, final Supplier<Playlist> get) throws Exception {
        // p and x follow the same pattern as P and X, built from the given base and screen.
        final String p = base + "Audio" + screen + ".PlaylistManager.";
        final String x = base + "PlaylistManager.extra.";
        final Fixtures.Recorder r = new Fixtures.Recorder(host.app, p + "broadcast.PLAYLIST_EXPANDED",
                p + "broadcast.PLAYLIST_SAVED", p + "broadcast.PLAYLIST_LOADED", p + "broadcast.PLAYLIST_NOT_LOADED", p + "broadcast.ERROR");
        // Gives expand a non-null current playlist that carries the screen's id.
        set.accept(new Playlist("Audio" + screen, "T"));
        final Intent expand = new Intent(p + "action.EXPAND", null, host.app, manager);
        // Resource ids are looked up from names such as audio472455_titles; unlike array(), a
        // missing array silently yields id 0 here.
        for (final String kind : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
            expand.putExtra(x + kind + "_RES_ID", host.app.getResources().getIdentifier(
                    "audio" + screen + "_" + kind.toLowerCase(), "array", host.app.getPackageName()));
        }
        host.app.startService(expand);
        host.run();
        assertNotNull("EXPANDED not sent; got " + r.intents, r.last(p + "broadcast.PLAYLIST_EXPANDED"));
        assertArrayEquals(array(screen, "files"), uris(AudioService.playlist));
        // No SAVE_AFTER_EXPANDING extra was sent, so no save may follow the expand.
        assertNull("saved without being asked", r.last(p + "broadcast.PLAYLIST_SAVED"));
        host.app.startService(new Intent(p + "action.SAVE", null, host.app, manager).putExtra(x + "FILENAME", screen + ".json"));
        host.run();
        assertNotNull("SAVED not sent; got " + r.intents, r.last(p + "broadcast.PLAYLIST_SAVED"));
        // Clearing the current playlist shows that the non-null value checked later came from the
        // file.
        set.accept(null);
        // This load is sent without a MAX_AGE extra.
        host.app.startService(new Intent(p + "action.LOAD", null, host.app, manager).putExtra(x + "FILENAME", screen + ".json"));
        host.run();
        assertNotNull("LOADED not sent; got " + r.intents, r.last(p + "broadcast.PLAYLIST_LOADED"));
        assertEquals("Audio" + screen, r.last(p + "broadcast.PLAYLIST_LOADED").getStringExtra(x + "PLAYLIST_ID"));
        assertNotNull(get.get());
        assertArrayEquals(array(screen, "files"), uris(get.get()));
    }

    @Test
    public void audio472452ExpandSaveLoad() throws Exception {
        expandSaveLoad(DR, "472452", Audio472452_PlaylistManager.class, Audio472452_PlaylistManager::setCurrentPlaylist, Audio472452_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio472455ExpandSaveLoad() throws Exception {
        expandSaveLoad(EX, "472455", Audio472455_PlaylistManager.class, Audio472455_PlaylistManager::setCurrentPlaylist, Audio472455_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void audio472457ExpandSaveLoad() throws Exception {
        // These managers name their accessors setLoadedPlaylist and getLoadedPlaylist.
        expandSaveLoad(EX, "472457", Audio472457_PlaylistManager.class, Audio472457_PlaylistManager::setLoadedPlaylist, Audio472457_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void audio472459ExpandSaveLoad() throws Exception {
        expandSaveLoad(EX, "472459", Audio472459_PlaylistManager.class, Audio472459_PlaylistManager::setLoadedPlaylist, Audio472459_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void audio472461ExpandSaveLoad() throws Exception {
        // The manager's own prefix must match the EX-based names that this test builds.
        assertEquals(EX + "Audio472461.PlaylistManager.", Audio472461_PlaylistManager.getPackagePrefix());
        expandSaveLoad(EX, "472461", Audio472461_PlaylistManager.class, Audio472461_PlaylistManager::setCurrentPlaylist, Audio472461_PlaylistManager::getCurrentPlaylist);
    }
}
