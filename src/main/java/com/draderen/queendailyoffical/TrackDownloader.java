/*
 * Runs one track download through AudioCacheService and turns the service's local broadcasts into
 * listener calls. download checks storage, stores the URI, registers the receiver and only then
 * starts the service. The receiver ignores broadcasts about other tracks. finish unregisters it
 * before the listener hears the outcome, which is null for anything but success.
 */
package com.draderen.queendailyoffical;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks AudioCacheService to download one track and follows its broadcasts for that track until
 * the result. Status codes: 1 downloading, -1 error, -2 cancelled, -3 storage not available.
 */
public class TrackDownloader {

    public interface DownloadListener {
        void onResult(TrackResult result);

        void onStatus(String message, int status);
    }

    private static final String BROADCAST = "com.draderen.queendailyoffical.AudioCache.broadcast.";
    private static final String EXTRA = "com.draderen.queendailyoffical.extra.";

    private final Context context;
    private final DownloadListener listener;
    private String uri;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // DOWNLOADING, DOWNLOADED and ALREADY_IN_CACHE name the track under FROM_URI, while
            // ERROR and STATUS_CHANGE name it under FILE, so each branch compares the field
            // against the extra its broadcast uses.
            if ((BROADCAST + "DOWNLOADING").equals(action) && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                listener.onStatus(uri, 1);
            }
            else if (((BROADCAST + "DOWNLOADED").equals(action) || (BROADCAST + "ALREADY_IN_CACHE").equals(action))
                    && uri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
                // A fresh download and a track already in the cache end the same way: success with
                // the path taken from TO_PATH.
                finish(new TrackResult(uri, intent.getStringExtra(EXTRA + "TO_PATH")));
            }
            else if ((BROADCAST + "ERROR").equals(action) && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                // Here the message is the service's error text, while the other statuses pass the
                // URI itself as the message.
                listener.onStatus(intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), -1);
                finish(null);
            }
            else if ((BROADCAST + "STATUS_CHANGE").equals(action) && uri.equals(intent.getStringExtra(EXTRA + "FILE"))
                    && CacheItem.Status.CANCELLED.name().equals(intent.getStringExtra(EXTRA + "STATUS"))) {
                // Only a change to CANCELLED ends the download; any other status change for this
                // track is ignored, and the receiver stays registered.
                listener.onStatus(uri, -2);
                finish(null);
            }
        }
    };

    public TrackDownloader(final Context context, final DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * When storage is not mounted, nothing is registered or started, so the listener is told
     * directly instead of through finish.
     */
    public void download(final String uri) {
        if (!StorageHelper.isStorageAvailable()) {
            listener.onStatus(context.getString(R.string.storage_not_available), -3);
            listener.onResult(null);
            return;
        }
        // Set before registering, because the receiver compares every incoming broadcast against
        // this field.
        this.uri = uri;
        final IntentFilter filter = new IntentFilter(BROADCAST + "DOWNLOADING");
        filter.addAction(BROADCAST + "DOWNLOADED");
        filter.addAction(BROADCAST + "ALREADY_IN_CACHE");
        filter.addAction(BROADCAST + "ERROR");
        filter.addAction(BROADCAST + "STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        // The service starts only after the receiver is in place, so a DOWNLOADED or
        // ALREADY_IN_CACHE broadcast sent at once is not missed.
        context.startService(new Intent("com.draderen.queendailyoffical.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", uri));
    }

    /**
     * Unregisters before notifying, so a listener that calls download again from onResult
     * registers a fresh receiver that this call will not then remove.
     */
    private void finish(final TrackResult result) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        listener.onResult(result);
    }
}
