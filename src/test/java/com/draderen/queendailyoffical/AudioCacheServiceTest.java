/*
 * Drives AudioCacheService end to end. Each test selects its own cache file name and serves audio
 * from a local HTTP server. It calls the service directly or through start commands, then runs the
 * host. It checks broadcasts, files on disk, saved cache maps and the foreground notification.
 * Recorders are made before the host runs, so broadcasts sent during the run are caught.
 */
package com.draderen.queendailyoffical;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioCacheService driven through Host: downloads from a local HTTP server, cache files saved,
 * loaded, updated and merged, and the foreground notification.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix for the service's broadcast actions; tests append the action name, as in B +
     * "DOWNLOADED".
     */
    private static final String B = "com.draderen.queendailyoffical.AudioCache.broadcast.";
    /**
     * Prefix for intent extra keys, as in X + "FROM_URI".
     */
    private static final String X = "com.draderen.queendailyoffical.extra.";

    private Host host;
    private Application app;
    private AudioCacheService service;
    private Fixtures.Server server;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        app = host.app;
        service = host.cacheService();
        server = new Fixtures.Server();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Every selection is followed by a host run, so checks such as hasItem come only after that
     * run.
     */
    private void select(final String cacheName) throws Exception {
        service.selectFile(cacheName);
        host.run();
    }

    private String serveMp3(final String path) throws Exception {
        // The request path doubles as the album tag, so files served at different paths have
        // different bytes.
        return server.serve(path, "audio/mpeg", Fixtures.mp3("Singer", path, "2001", "Press"));
    }

    /** Downloads the URI in the current file and returns the DOWNLOADED broadcast. */
    private Intent download(final String uri) throws Exception {
        // The recorder exists before download is called, so no DOWNLOADED broadcast can be missed.
        final Fixtures.Recorder recorder = new Fixtures.Recorder(app, B + "DOWNLOADED");
        assertTrue(service.download(uri));
        host.run();
        final Intent done = recorder.last(B + "DOWNLOADED");
        assertNotNull(done);
        assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
        return done;
    }

    /**
     * Sends an action the way Android would, through startService with one string extra; the
     * caller must still run the host.
     */
    private Intent startCommand(final String action, final String extra, final String value) {
        final Intent intent = new Intent("com.draderen.queendailyoffical.AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(X + extra, value);
        app.startService(intent);
        return intent;
    }

    @Test
    public void downloadSavesFileAndCacheAndTellsListener() throws Exception {
        select("t1.cache");
        final List<String> heard = new ArrayList<>();
        // Collects each status reported for a key, so the order QUEUED, DOWNLOADING, DOWNLOADED
        // can be checked.
        service.setStatusListener((key, status) -> heard.add(key + " " + status));
        final byte[] bytes = Fixtures.mp3("Singer", "Record", "2001", "Press");
        final String uri = server.serve("/t1.mp3", "audio/mpeg", bytes);

        assertTrue(service.download(uri));
        // The foreground notification is up as soon as download returns, before the host has run.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Made after download but before host.run, which is early enough because DOWNLOADED only
        // arrives during the run.
        final Fixtures.Recorder recorder = new Fixtures.Recorder(app, B + "DOWNLOADED");
        host.run();

        final Intent done = recorder.last(B + "DOWNLOADED");
        assertNotNull(done);
        assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
        final File file = new File(done.getStringExtra(X + "TO_PATH"));
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getCachedPath(uri));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem(uri).status);

        // The map is also saved under the selected file name, and reading it back finds the entry
        // cached.
        assertTrue(app.getFileStreamPath("t1.cache").exists());
        assertTrue(AudioCacheMap.read(app, "t1.cache").isCached(uri));

        // Once the download ends, the notification is gone and foreground is stopped.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertTrue(shadowOf(service).isForegroundStopped());

        final List<String> expected = new ArrayList<>();
        for (final CacheItem.Status status : new CacheItem.Status[] {
                CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING, CacheItem.Status.DOWNLOADED }) {
            expected.add(uri + " " + status);
        }
        assertEquals(expected, heard);
    }

    @Test
    public void alreadyCachedItemStartsNoDownloadAndNoNotification() throws Exception {
        select("t2.cache");
        final String uri = server.url("/t2.mp3");
        // Marks the entry cached by hand and writes a three-byte file at its path, so a cached
        // file exists without any download.
        service.cache.setFileName(uri, service.cache.makeFileName(uri));
        service.setItemCached(uri, true);
        final File file = new File(service.getCachedPath(uri));
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        final Fixtures.Recorder recorder = new Fixtures.Recorder(app, B + "ALREADY_IN_CACHE");

        assertTrue(service.download(uri));
        // An item already cached neither shows a notification nor starts the service, yet its
        // answer still arrives as a broadcast during host.run.
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).getNextStartedService());
        host.run();

        final Intent already = recorder.last(B + "ALREADY_IN_CACHE");
        assertNotNull(already);
        assertEquals(uri, already.getStringExtra(X + "FROM_URI"));
        assertEquals(file.getPath(), already.getStringExtra(X + "TO_PATH"));
        // Such an item ends READY, not DOWNLOADED.
        assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void notFoundAndHtmlAnswersEndInItemErrors() throws Exception {
        select("t3.cache");
        // No content is served at this path, unlike the HTML answer below.
        final String missing = server.url("/t3-missing.mp3");
        final String html = server.serve("/t3.html", "text/html; charset=utf-8", "<html></html>".getBytes("UTF-8"));
        final Fixtures.Recorder recorder = new Fixtures.Recorder(app, B + "ERROR");

        // Both downloads are queued before a single host run, so their ERROR broadcasts are
        // matched by the FILE extra rather than by position.
        assertTrue(service.download(missing));
        assertTrue(service.download(html));
        host.run();

        for (final String uri : new String[] { missing, html }) {
            Intent error = null;
            // The last ERROR that names this URI is the one checked.
            for (final Intent intent : recorder.intents) {
                if (uri.equals(intent.getStringExtra(X + "FILE"))) {
                    error = intent;
                }
            }
            assertNotNull("no ERROR with FILE " + uri + " in " + recorder.intents, error);
            final String message = error.getStringExtra(X + "ERROR_MESSAGE");
            assertTrue(message != null && message.length() > 0);
            assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
            assertFalse(service.isCached(uri));
            assertFalse(new File(service.getCachedPath(uri)).exists());
            // Neither the final file nor its .part file may be left behind after a failure.
            assertFalse(new File(service.getCachedPath(uri) + ".part").exists());
        }
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelBeforeStartEndsCancelledWithoutFile() throws Exception {
        select("t4.cache");
        final String uri = serveMp3("/t4.mp3");
        final Fixtures.Recorder recorder = new Fixtures.Recorder(app, B + "STATUS_CHANGE", B + "DOWNLOADED");

        assertTrue(service.download(uri));
        // Cancelled before the host has run, so the checks below expect a CANCELLED status change
        // and no DOWNLOADED broadcast or file.
        service.cancelDownload(uri);
        host.run();

        final Intent last = recorder.last(B + "STATUS_CHANGE");
        assertNotNull(last);
        assertEquals(uri, last.getStringExtra(X + "FILE"));
        assertEquals(CacheItem.Status.CANCELLED.name(), last.getStringExtra(X + "STATUS"));
        assertNull(recorder.last(B + "DOWNLOADED"));
        assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(uri).status);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getCachedPath(uri)).exists());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void deleteCommandRemovesDownloadedFile() throws Exception {
        select("t5.cache");
        final String uri = serveMp3("/t5.mp3");
        final File file = new File(download(uri).getStringExtra(X + "TO_PATH"));
        assertTrue(file.exists());
        final Fixtures.Recorder recorder = new Fixtures.Recorder(app, B + "DELETED");

        // DELETE arrives as a start command through startService, not as a direct method call.
        startCommand("DELETE", "FROM_URI", uri);
        host.run();

        final Intent deleted = recorder.last(B + "DELETED");
        assertNotNull(deleted);
        assertEquals(uri, deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteEndingAfterTheServiceIsDestroyedIsStillRecorded() throws Exception {
        select("t5b.cache");
        final String uri = serveMp3("/t5b.mp3");
        final File file = new File(download(uri).getStringExtra(X + "TO_PATH"));
        // The map is taken before onDestroy, so the check below has it whatever destroy does to
        // the service's field.
        final AudioCacheMap map = service.cache;
        final Fixtures.Recorder recorder = new Fixtures.Recorder(app, B + "DELETED");

        assertTrue(service.deleteCachedFile(uri));
        // The service is destroyed with no host run after the delete starts; the checks after
        // settle show the delete still completes and is broadcast.
        service.onDestroy();
        host.settle();

        assertFalse(file.exists());
        assertFalse(map.isCached(uri));
        assertNotNull(recorder.last(B + "DELETED"));
    }

    @Test
    public void entriesHeldBeforeAFileIsSelectedAreMergedIntoIt() throws Exception {
        final String held = server.url("/t6c.mp3");
        final String saved = server.url("/t6d.mp3");
        // A map built outside the service marks saved READY and is written as t6c.cache before any
        // file is selected.
        final AudioCacheMap file = new AudioCacheMap(null);
        file.setStatus(saved, CacheItem.Status.READY);
        file.write(app, "t6c.cache");
        // No file is selected yet, so held exists only in the service until selecting t6c.cache
        // merges both entries.
        service.setItemStatus(held, CacheItem.Status.READY);

        select("t6c.cache");

        assertTrue(service.hasItem(held));
        assertTrue(service.hasItem(saved));
    }

    @Test
    public void savedCacheFileLoadsBackTheSameEntries() throws Exception {
        select("t6a.cache");
        final String uri = serveMp3("/t6.mp3");
        final String path = download(uri).getStringExtra(X + "TO_PATH");

        // Switching files drops the entry from the service, while t6a.cache on disk keeps it with
        // the same path.
        select("t6b.cache");
        assertFalse(service.hasItem(uri));
        final AudioCacheMap saved = AudioCacheMap.read(app, "t6a.cache");
        assertTrue(saved.isCached(uri));
        assertEquals(path, saved.getPath(uri));

        // As after a restart: the map is no longer in memory and must come from the file.
        AudioCacheService.putCacheMap("t6a.cache", null);
        final Fixtures.Recorder recorder = new Fixtures.Recorder(app, B + "LOADED");
        // Reselecting now has to read the file, and the LOADED broadcast carrying FILENAME
        // confirms it.
        select("t6a.cache");

        final Intent loaded = recorder.last(B + "LOADED");
        assertNotNull(loaded);
        assertEquals("t6a.cache", loaded.getStringExtra(X + "FILENAME"));
        assertTrue(service.isCached(uri));
        assertEquals(path, service.getCachedPath(uri));
    }

    @Test
    public void downloadEndingAfterFileSwitchIsRecordedInItsOwnFile() throws Exception {
        select("t7a.cache");
        final String uri = serveMp3("/t7.mp3");
        final Fixtures.Recorder recorder = new Fixtures.Recorder(app, B + "DOWNLOADED");

        assertTrue(service.download(uri));
        // The switch comes before the host runs the download, so the download finishes while
        // t7b.cache is selected.
        service.selectFile("t7b.cache");
        host.run();

        final Intent done = recorder.last(B + "DOWNLOADED");
        assertNotNull(done);
        assertEquals(uri, done.getStringExtra(X + "FROM_URI"));
        final String path = done.getStringExtra(X + "TO_PATH");
        assertTrue(new File(path).exists());
        // The result is recorded in t7a.cache, the file selected when download was called, and not
        // in the current one.
        final AudioCacheMap own = AudioCacheMap.read(app, "t7a.cache");
        assertTrue(own.isCached(uri));
        assertEquals(path, own.getPath(uri));
        assertFalse(service.isCached(uri));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void mergeCacheFileFoldsInDeletesAndIsNotRepeated() throws Exception {
        select("t8d.cache");
        final String uri = server.url("/t8.mp3");
        final AudioCacheMap other = new AudioCacheMap(null);
        // The other map gets a cached entry with its own file name and is saved as t8c.cache.
        other.setFileName(uri, other.makeFileName(uri));
        other.setCached(uri, true);
        other.write(app, "t8c.cache");
        assertTrue(app.getFileStreamPath("t8c.cache").exists());
        final Fixtures.Recorder recorder = new Fixtures.Recorder(app, B + "LOADED");

        // Merging copies the entry with the other map's path, deletes t8c.cache and broadcasts
        // LOADED with that name.
        service.mergeCacheFile("t8c.cache");
        host.run();

        assertTrue(service.hasItem(uri));
        assertTrue(service.isCached(uri));
        assertEquals(other.getPath(uri), service.getCachedPath(uri));
        assertFalse(app.getFileStreamPath("t8c.cache").exists());
        final Intent loaded = recorder.last(B + "LOADED");
        assertNotNull(loaded);
        assertEquals("t8c.cache", loaded.getStringExtra(X + "FILENAME"));

        // A second merge of the same name starts no service, since the file it would read was
        // deleted by the first.
        service.mergeCacheFile("t8c.cache");
        assertNull(shadowOf(app).getNextStartedService());
    }
}
