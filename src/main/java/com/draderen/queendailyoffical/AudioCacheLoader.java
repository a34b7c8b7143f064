/*
 * Runs each load on the IntentService worker thread, one intent at a time, then reports the
 * outcome by local broadcast.
 */
package com.draderen.queendailyoffical;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file named by the FILENAME extra, publishes the map under that name
 * through AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR, echoing
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent produces neither a load nor a broadcast.
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.FILENAME");
        // LOADED stands only if both the read and putCacheMap return normally; a failed read
        // publishes no map.
        String result = "LOADED";
        try {
            AudioCacheService.putCacheMap(filename, AudioCacheMap.read(this, filename));
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The outcome becomes the action's last segment; a missing file, for example, gives an
        // action ending in broadcast.FILE_NOT_FOUND.
        final Intent broadcastIntent = new Intent("com.draderen.queendailyoffical.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.FILENAME", filename);
        broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.draderen.queendailyoffical.extra.MERGE_AND_DELETE", false));
        // LocalBroadcastManager delivers only to receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
