/*
 * Builds what the screen and manager tests feed the app, and the probes they read back. mp3
 * returns tagged bytes in memory, and Server publishes such bytes over HTTP on loopback until it
 * is closed. Recorder collects the local broadcasts of chosen actions from the moment it is built.
 */
package com.draderen.queendailyoffical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test data and probes: tagged MP3 files, an HTTP server on this machine, and a recorder of local
 * broadcasts.
 */
final class Fixtures {

    /**
     * The constructor is private, so the class is used only through its static members and nested
     * types.
     */
    private Fixtures() {
    }

    /**
     * An MPEG-1 Layer III stream (128 kbps, 44.1 kHz, silent frames) behind an ID3v2.4 tag.
     */
    static byte[] mp3(final String artist, final String album, final String year, final String publisher) throws Exception {
        // Only the four given fields are set on the tag, and the tag bytes come first in the
        // output.
        final ID3v24Tag tag = new ID3v24Tag();
        tag.setArtist(artist);
        tag.setAlbum(album);
        tag.setYear(year);
        tag.setPublisher(publisher);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(tag.toBytes());
        // Forty frames of 417 bytes each add 16680 bytes after the tag; only the four header bytes
        // of each frame are set and the rest stay zero.
        for (int i = 0; i < 40; i++) {
            final byte[] frame = new byte[417];
            frame[0] = (byte)0xFF;
            frame[1] = (byte)0xFB;
            frame[2] = (byte)0x90;
            frame[3] = (byte)0x44;
            bytes.write(frame);
        }
        return bytes.toByteArray();
    }

    /** Serves paths on 127.0.0.1 at any free port; an unknown path answers 404. */
    static final class Server implements AutoCloseable {
        private final HttpServer server;
        private final Map<String, String> types = new ConcurrentHashMap<>();
        private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

        Server() throws Exception {
            // Port 0 lets the system choose any free port, and url reads the port actually bound.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A single context covers every path, and the handler looks the path up in bodies when
            // each request arrives, so paths added later through serve are found.
            server.createContext("/", exchange -> {
                final String path = exchange.getRequestURI().getPath();
                final byte[] body = bodies.get(path);
                if (body == null) {
                    // A length of -1 means the response has no body.
                    exchange.sendResponseHeaders(404, -1);
                }
                else {
                    exchange.getResponseHeaders().set("Content-Type", types.get(path));
                    // The exact body length is sent as a fixed-length response.
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(body);
                    }
                }
                // The exchange is closed in both branches, including the 404 that wrote nothing.
                exchange.close();
            });
            server.start();
        }

        /** Serves the body at the path and returns its URL. */
        String serve(final String path, final String type, final byte[] body) {
            // The maps are concurrent because the handler reads them on the server's threads while
            // the test writes them; serve always fills both, so a known body always has its type.
            types.put(path, type);
            bodies.put(path, body);
            return url(path);
        }

        String url(final String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        @Override
        public void close() {
            // Stops at once, with no delay for exchanges still in flight.
            server.stop(0);
        }
    }

    /** Records the local broadcasts of the given actions, in order. */
    static final class Recorder extends BroadcastReceiver {
        final List<Intent> intents = new ArrayList<>();

        Recorder(final Context context, final String... actions) {
            final IntentFilter filter = new IntentFilter();
            for (final String action : actions) {
                filter.addAction(action);
            }
            // Intents that carry no categories still match a filter that has one.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Host resets this manager's instance for each test, so receivers from earlier tests
            // are no longer reached.
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Intents are kept in arrival order, which lets last search backwards.
            intents.add(intent);
        }

        /** The last recorded intent of the action, or null. */
        Intent last(final String action) {
            // Scans from the newest, so for a repeated action the latest intent is returned; null
            // when nothing matches.
            for (int i = intents.size() - 1; i >= 0; i--) {
                if (action.equals(intents.get(i).getAction())) {
                    return intents.get(i);
                }
            }
            return null;
        }
    }
}
