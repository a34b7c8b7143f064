/*
 * Marks one item as downloaded in a named cache map, saves that map on IntentService's worker
 * thread, then reports the result by local broadcast. The map is taken from AudioCacheService's
 * memory first, then from its file, and otherwise a new empty map is used. The broadcast echoes
 * the request's key, path and autoplay extras so a receiver can act on the finished download.
 */
package com.draderen.queendailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished after its cache file stopped being current (SET_DOWNLOADED):
 * marks the item downloaded in that file's map, in memory if AudioCacheService still holds it,
 * saves the file, and broadcasts SAVED or ERROR with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT. It
 * is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs for every start, before the intent is queued to the worker thread, so the service
        // is in the foreground while a save is pending. It uses the same notification id and
        // builder as AudioCacheSaver.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null || !"com.draderen.queendailyoffical.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.draderen.queendailyoffical.extra.KEY");
        final String path = intent.getStringExtra("com.draderen.queendailyoffical.extra.PATH");
        String result = "SAVED";
        try {
            // Changing the in-memory map changes the very object the service holds, so the service
            // sees the new status without rereading the file.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                }
                catch (FileNotFoundException e) {
                    // With no file yet, an empty map still lets the item be recorded and written.
                    // Any other read failure goes to the ERROR branch.
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path element is stored. For example, "/data/cache/a.mp3" becomes
            // "a.mp3".
            map.setFileName(key, new File(path).getName());
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is written back under the same filename, whichever of the three sources it
            // came from.
            map.write(this, filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcastIntent = new Intent("com.draderen.queendailyoffical.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.KEY", key);
        broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.PATH", path);
        broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.AUTOPLAY",
                intent.getBooleanExtra("com.draderen.queendailyoffical.extra.AUTOPLAY", false));
        // The cast picks the Parcelable overload of putExtra for the generic getParcelableExtra
        // result. A missing extra is passed on as null.
        broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.AUTOPLAY_INTENT",
                (Parcelable)intent.getParcelableExtra("com.draderen.queendailyoffical.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
