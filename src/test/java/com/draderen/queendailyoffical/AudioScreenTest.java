/*
 * Drives the audio screens under Robolectric, with a Host that runs the services they start. Each
 * test launches a screen activity and lets the Host run what it started. It then checks the track
 * list, the saved playlist file, local broadcasts, dialogs and toasts. Playlists can be written
 * beforehand through PlaylistExpander and PlaylistLoader so that a screen loads them instead of
 * its resource arrays, and a local Fixtures.Server serves tagged MP3 bytes for downloads.
 * Context-menu actions go straight to onContextItemSelected, with a menu item that reports a
 * chosen list position.
 */
package com.draderen.queendailyoffical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    /**
     * Broadcast actions of the Audio472457 playlist manager are this prefix plus a name such as
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private static final String PREFIX = "com.example.queendailyoffical.Audio472457.PlaylistManager.broadcast.";
    /**
     * Each test instance gets its own Host, and its constructor clears LocalBroadcastManager and
     * the cache service's static maps, so no receivers or cached items carry over from an earlier
     * test.
     */
    private final Host host = new Host();
    /**
     * Holds the most recently launched activity, so a test can tear it down and launch again.
     */
    private ActivityController<? extends AudioScreen> controller;

    private <T extends AudioScreen> T launch(final Class<T> screenClass) throws Exception {
        // setup() takes the activity through create, start and resume, and host.run() then
        // delivers the services it started and waits for their workers and broadcasts, so the list
        // is filled before the screen is returned.
        controller = Robolectric.buildActivity(screenClass, new Intent(Intent.ACTION_MAIN).setClass(host.app, screenClass)).setup();
        host.run();
        return screenClass.cast(controller.get());
    }

    /**
     * Reads the items from the ListView's adapter, so the result is what the list shows; it is an
     * empty list when the adapter has no items.
     */
    private static List<AudioItem> tracks(final AudioScreen screen) {
        final ListView list = screen.findViewById(R.id.tracks);
        final List<AudioItem> tracks = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            tracks.add((AudioItem)list.getItemAtPosition(i));
        }
        return tracks;
    }

    private static void select(final AudioScreen screen, final int menuId, final int position) {
        // The anonymous RoboMenuItem reports an AdapterContextMenuInfo whose position and id both
        // equal the given position, and whose target view is null.
        screen.onContextItemSelected(new RoboMenuItem(menuId) {

            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        });
    }

    /**
     * Fails unless the most recent dialog is still showing, then returns the text of its standard
     * message view.
     */
    private static String dialogText() {
        final AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return ((TextView)dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** A saved playlist of the screen whose first track is served by the test. */
    private void savePlaylist(final String screen, final String url) throws Exception {
        // Writes two tracks: the given URL titled Song, and the same URL with 2 appended titled
        // Other. The file is saved as <screen>.playlist in app storage, the name the first test
        // shows a launch creates and then reloads.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander(screen, screen)
                .addTracks(new String[] { url, url + "2" }, new String[] { "Song", "Other" }, new String[] { "About", "More" },
                        new String[] { "mp3", "mp3" })
                .build()).write(host.app, screen + ".playlist");
    }

    @Test
    public void firstLaunchListsTheArraysAndSavesThemSecondLoadsTheFile() throws Exception {
        // The recorder is registered before the launch so that it catches the broadcasts sent
        // during the first run.
        final Fixtures.Recorder recorder = new Fixtures.Recorder(host.app, PREFIX + "PLAYLIST_LOADED", PREFIX + "PLAYLIST_EXPANDED");
        List<AudioItem> tracks = tracks(launch(Audio472457.class));
        // The URIs must equal the resource array in order; both lists are compared through their
        // toString forms.
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.audio472457_files)).toString(),
                tracks.stream().map(item -> item.uri).toList().toString());
        assertEquals("Track 1", tracks.get(0).title);
        // No playlist file exists yet, so the manager expands the arrays, and the file assertion
        // below shows that it saved them.
        assertNotNull(recorder.last(PREFIX + "PLAYLIST_EXPANDED"));
        assertTrue(host.app.getFileStreamPath("Audio472457.playlist").exists());

        controller.pause().stop().destroy();
        // Clearing the recorded intents lets the next assertions speak for the second launch
        // alone.
        recorder.intents.clear();
        tracks = tracks(launch(Audio472457.class));
        assertNotNull(recorder.last(PREFIX + "PLAYLIST_LOADED"));
        assertNull(recorder.last(PREFIX + "PLAYLIST_EXPANDED"));
        // The second launch reads back the file written by the first, and that file yields three
        // tracks.
        assertEquals(3, tracks.size());
    }

    @Test
    public void clickDownloadsTheTrackAndTrackInfoReadsItsTags() throws Exception {
        try (Fixtures.Server server = new Fixtures.Server()) {
            // The first track points at the test server, so the download receives the tagged bytes
            // built here.
            savePlaylist("Audio472457", server.serve("/song.mp3", "audio/mpeg", Fixtures.mp3("Singer", "Record", "2001", "Press")));
            final Audio472457 screen = launch(Audio472457.class);
            final ListView list = screen.findViewById(R.id.tracks);
            // Clicking the first row starts its download, and host.run lets the cache service
            // finish it and deliver the result to the screen.
            shadowOf(list).performItemClick(0);
            host.run();

            final AudioItem item = tracks(screen).get(0);
            assertTrue(new File(item.path).exists());
            final Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
            saved.read(host.app, "Audio472457.playlist");
            // The local path of the download is also written back into the playlist file.
            assertEquals(item.path, saved.toPlaylist(host.app).tracks.get(0).path);
            // A freshly built row view shows the download status in its second text line.
            assertEquals("DOWNLOADED", ((TextView)list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2)).getText());

            // MENU_INFO on a downloaded track shows tag fields read from the local file; host.run
            // waits for that work before the dialog is checked.
            select(screen, AudioScreen.MENU_INFO, 0);
            host.run();
            final String text = dialogText();
            assertTrue(text, text.contains("Artist: Singer") && text.contains("Album: Record") && text.contains("Year: 2001"));
        }
    }

    @Test
    public void trackInfoFallsBackWithoutAFileAndToastsWithoutAnItem() throws Exception {
        // Nothing listens at this URL and no track is clicked, so neither track has a local file
        // and the dialog shows playlist fields.
        savePlaylist("Audio472457", "http://localhost:8000/a.mp3");
        final Audio472457 screen = launch(Audio472457.class);
        select(screen, AudioScreen.MENU_INFO, 0);
        assertTrue(dialogText().contains("Title: Song"));
        // Dismissed so that the isShowing check in dialogText applies to the next dialog.
        ShadowDialog.getLatestDialog().dismiss();
        host.run();
        select(screen, AudioScreen.MENU_INFO, 1);
        final String text = dialogText();
        // The second track's URI is the first one plus 2, which gives a.mp32.
        assertTrue(text, text.contains("Title: Other") && text.contains("URI: http://localhost:8000/a.mp32"));
        // The second track's dialog shows no tag lines and none of the first track's title.
        assertFalse(text, text.contains("Artist") || text.contains("Song"));

        // Position 9 is past the two tracks, so there is no item and a toast replaces the dialog.
        select(screen, AudioScreen.MENU_INFO, 9);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuCancelsAndDeletesDownloads() throws Exception {
        try (Fixtures.Server server = new Fixtures.Server()) {
            final String url = server.serve("/song.mp3", "audio/mpeg", Fixtures.mp3("Singer", "Record", "2001", "Press"));
            savePlaylist("Audio472457", url);
            final Audio472457 screen = launch(Audio472457.class);
            final ListView list = screen.findViewById(R.id.tracks);
            shadowOf(list).performItemClick(0);
            // deliver only hands the started intents to onStartCommand, without idling workers or
            // waiting for AsyncTasks, so the cancel arrives before the download is waited on.
            host.deliver();
            select(screen, AudioScreen.MENU_CANCEL, 0);
            host.run();
            // The cancelled URL stays known to the cache with status CANCELLED but does not count
            // as cached.
            assertEquals(CacheItem.Status.CANCELLED, host.cacheService().getCacheItem(url).status);
            assertFalse(host.cacheService().isCached(url));

            // Clicking again after the cancel downloads the track again, this time with a full run
            // so that the file exists.
            shadowOf(list).performItemClick(0);
            host.run();
            final File file = new File(tracks(screen).get(0).path);
            assertTrue(file.exists());
            // MENU_DELETE removes both the file and the cache entry.
            select(screen, AudioScreen.MENU_DELETE, 0);
            host.run();
            assertFalse(file.exists());
            assertFalse(host.cacheService().isCached(url));
        }
    }

    /** The screen lists its own arrays, and its info dialog shows the fields its callbacks set. */
    private void checkScreen(final Class<? extends AudioScreen> screenClass, final int titles, final String infoLine) throws Exception {
        final AudioScreen screen = launch(screenClass);
        final List<AudioItem> tracks = tracks(screen);
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(titles)).toString(),
                tracks.stream().map(item -> item.title).toList().toString());
        // Pointing the first track's path at a tagged file in app storage lets the info dialog
        // read tags without a download.
        final File mp3 = new File(host.app.getFilesDir(), "tagged.mp3");
        try (FileOutputStream out = new FileOutputStream(mp3)) {
            out.write(Fixtures.mp3("Singer", "Record", "2001", "Press"));
        }
        tracks.get(0).path = mp3.getPath();
        select(screen, AudioScreen.MENU_INFO, 0);
        host.run();
        final String text = dialogText();
        // $PATH in the expected line is replaced with the file's path, for screens whose dialog
        // prints it.
        assertTrue(text, text.contains(infoLine.replace("$PATH", mp3.getPath())));
    }

    @Test
    public void audio471013() throws Exception {
        checkScreen(Audio471013.class, R.array.audio471013_titles, "Label: Press");
    }

    @Test
    public void audio472452() throws Exception {
        checkScreen(Audio472452.class, R.array.audio472452_titles, "Label: Press");
    }

    @Test
    public void audio472455() throws Exception {
        // For this screen the expected line comes from its description array, not from the tags.
        checkScreen(Audio472455.class, R.array.audio472455_titles, "Description: Audio 472455, track 1");
    }

    @Test
    public void audio472459() throws Exception {
        checkScreen(Audio472459.class, R.array.audio472459_titles, "Year: 2001\nFile: $PATH");
    }

    @Test
    public void audio472461() throws Exception {
        // 128 kbps matches the bitrate that Fixtures.mp3 builds its stream with.
        checkScreen(Audio472461.class, R.array.audio472461_titles, "Type: audio/mpeg\nBitrate: 128 kbps");
    }
}
