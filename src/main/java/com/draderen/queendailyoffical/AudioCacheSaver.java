package com.draderen.queendailyoffical;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under the FILENAME extra to the app-private
 * file of that name, and broadcasts SAVED or ERROR. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification that the saver and the updater show while they work, on the channel that
     * AudioCacheService creates.
     */
    static Notification buildNotification(final Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Called on every start, before the intent is queued, so the notification is up before any
        // work runs.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.FILENAME");
        // The map is taken from AudioCacheService's memory, not read from disk. A missing map is
        // reported as ERROR like a failed write.
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "SAVED";
        try {
            if (map == null) {
                throw new IOException("No cache map for " + filename);
            }
            map.write(this, filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // Sent in every case. FILENAME is echoed so a receiver can tell which file was saved; it
        // is null if the request had none.
        final Intent broadcastIntent = new Intent("com.draderen.queendailyoffical.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
