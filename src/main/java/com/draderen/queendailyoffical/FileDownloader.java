/*
 * Runs downloads one at a time on IntentService's worker thread. Each file is written to a ".part"
 * file beside TO_PATH and renamed only when complete. Cancellation works by time: onStartCommand
 * records a CANCEL's timestamp per URI at once, and the worker compares each request's TIMESTAMP
 * with it before connecting and before every read. Responses other than 200, or with a listed MIME
 * type, count as errors. Every outcome goes out as a local broadcast built by broadcastIntent.
 */
package com.draderen.queendailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, one download at a time, and reports through
 * local broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED. A failed or
 * cancelled download leaves no file behind.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.draderen.queendailyoffical.extra.";

    /** Per URI, the time of the last CANCEL: a download queued before then is cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is acted on here at once, because onHandleIntent only reaches it after the running
     * download.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.draderen.queendailyoffical.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (fromUri != null) {
                // A CANCEL without a TIMESTAMP uses the current time, which cancels every request
                // for that URI stamped at or before it.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A CANCEL was already recorded in onStartCommand. Here it is only skipped in the queue.
        if (intent == null || "com.draderen.queendailyoffical.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        final File partFile = new File(file.getPath() + ".part");
        // Checked before connecting. For example, a request stamped 1000 with a CANCEL at 1500
        // gets CANCELLED and no connection is made.
        if (isCancelled(intent)) {
            send(broadcastIntent("CANCELLED", intent));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails, with a message such as "404 Not Found".
                throw new IOException(code + " " + connection.getResponseMessage());
            }
            final String type = connection.getContentType();
            final List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Parameters are cut off and the type is lowercased before the lookup. For example,
            // "Audio/MPEG; charset=x" is looked up as "audio/mpeg", so list entries must be
            // lowercase with no parameters.
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException(type);
            }
            // DOWNLOADING is sent only after the response has been accepted.
            send(broadcastIntent("DOWNLOADING", intent));

            // This is -1 when the server sends no length, and it is passed on as is in
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long done = 0;
            long lastReport = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The cancel check runs before each read, so a cancel takes effect within one
                // 8192-byte buffer. The assignment records whether the loop stopped for a cancel
                // or at end of stream.
                while (!(cancelled = isCancelled(intent)) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Since lastReport starts at 0, the first chunk always reports. After that, at
                    // most one PROGRESS is sent per 500 ms, so the final count may never appear in
                    // a PROGRESS before DOWNLOADED.
                    if (System.currentTimeMillis() - lastReport >= 500) {
                        lastReport = System.currentTimeMillis();
                        send(broadcastIntent("PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Both streams are closed by the try before the part file is deleted or renamed.
            if (cancelled) {
                partFile.delete();
                send(broadcastIntent("CANCELLED", intent));
                return;
            }
            // A failed rename becomes an IOException, so the part file is deleted and ERROR is
            // sent.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + file);
            }
            send(broadcastIntent("DOWNLOADED", intent)
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable)intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        }
        catch (IOException e) {
            // Every IOException lands here, including the status and MIME type failures thrown
            // above. The part file is deleted whether or not it was created.
            partFile.delete();
            send(broadcastIntent("ERROR", intent)
                    .putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, fromUri, e.getMessage())));
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(final Intent intent) {
        final Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // A request with no TIMESTAMP reads as 0 and is cancelled by any CANCEL for its URI. A
        // request stamped 2000 is not cancelled by a CANCEL recorded at 1500.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0L);
    }

    /**
     * Each broadcast echoes FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so AudioCacheService can
     * match it to the item and to the cache file it was queued under.
     */
    private Intent broadcastIntent(final String result, final Intent request) {
        final Intent intent = new Intent("com.draderen.queendailyoffical.FileDownloader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        return intent;
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
