/*
 * Keeps an in-memory map of audio cache items for one selected cache file and drives separate
 * loader, saver, updater and downloader services by intents, reacting to their local broadcasts
 * through the four inner receivers. Maps are also kept by cache file name in a static table;
 * startSaver stores the map there before passing only the name to the saver. Every status change
 * stamps lastChangeTime and a confirmed save of savingFileName stamps lastSaveTime, and "save if
 * changed" compares the two. Queued downloads raise activeDownloads and join a pending-key set
 * while the service runs in the foreground. Each finish, cancel or error for a counted key lowers
 * the counter, and at zero the map is saved if changed and the notification removed.
 */
package com.draderen.queendailyoffical;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, where onStartCommand handles action intents, and as a bound
 * one, where onBind hands out a ServiceBinder. The AudioCacheApi methods read and change the
 * current map held in cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {


    /**
     * Stores map under key in the shared static table, creating the table on first use. A null map
     * removes the key instead, and a null or empty key is ignored. The table is static, so its
     * maps outlive any one service instance.
     */
    public static void putCacheMap(final String key, final AudioCacheMap map) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(key, map);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty key, before any map was ever put, or when nothing is stored
     * under the key. switchToFile treats null as "not loaded yet" and starts a load.
     */
    public static AudioCacheMap getCacheMap(final String key) {
        if (key != null && key.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(key);
        }
        return null;
    }


    /**
     * Saves only when a status change or load is newer than the last confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // Saves the current map under currentFileName. startSaver ignores an empty name, so
            // nothing is saved before a file has been selected.
            startSaver(currentFileName, cache);
        }
    }


    /**
     * Records in this service's private preferences, under "notfound_" plus the name, that the
     * file is gone; mergeCacheFile reads the flag and skips such files. apply writes to disk
     * asynchronously, so the call returns at once.
     */
    private static void markFileNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }


    private void startSaver(final String filename, final AudioCacheMap map) {
        // Skips a save while one for the same name is in flight: savingFileName holds that name
        // until a SAVED, CANCELLED or ERROR broadcast for it clears it. A save for a different
        // name replaces savingFileName, so only the latest save's broadcasts are acted on.
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFileName)) {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is published under the file name before the saver starts, because only the
            // name travels in the intent.
            putCacheMap(filename, map);
            intent.putExtra("com.draderen.queendailyoffical.extra.FILENAME", filename);
            savingFileName = filename;
            // ContextCompat calls startForegroundService on API 26 and later and plain
            // startService before that.
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }


    /**
     * Given to every map this service builds or adopts. It turns a map's delete result into a
     * DELETED broadcast, or into an item ERROR broadcast with a formatted message naming the file.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleted(final String itemKey, final String filename, final boolean success) {
            if (success) {
                broadcastDeleted(itemKey, filename);
            }
            else {
                broadcastItemError(itemKey, getString(R.string.unable_to_delete_file, filename));
            }
        }
    };


    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which keeps
     * hasUnsavedChanges true until the next confirmed save. It then sends a STATUS_CHANGE
     * broadcast with the status name and key, and finally calls the bound client's listener if one
     * is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

        @Override
        public final void onStatusChanged(final String itemKey, final CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("com.draderen.queendailyoffical.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.draderen.queendailyoffical.extra.STATUS", newStatus.name());
            intent.putExtra("com.draderen.queendailyoffical.extra.FILE", itemKey);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(itemKey, newStatus);
            }
        }
    };


    /**
     * With no in-memory map for the file, a fresh empty map becomes current at once (with merge
     * set, the current map stays) and the real contents load asynchronously. The LOADED broadcast
     * then calls this again with merge set to true. When a map exists it is adopted and gets this
     * service's listeners. With merge set, entries of the outgoing cache are folded into it first.
     */
    private void switchToFile(final String filename, final boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            // Example: selectFile with no current file calls this with merge true, so the default
            // map built when the service was created becomes the new file's map and keeps its
            // entries while the real contents load.
            if (!merge || cache == null) {
                cache = new AudioCacheMap(deleteListener);
            }
            // Set on both paths, so a kept map and a freshly built one both report status changes.
            cache.statusListener = statusListener;
            // Published before loading starts, so the name already resolves to this map while the
            // loader runs.
            putCacheMap(filename, cache);
            // startLoading skips the request if this same name is already being loaded.
            startLoading(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = statusListener;
            // Entries of the outgoing map are folded in only when merging and only when the two
            // are different objects; a map is never merged into itself.
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        // Set last, once the map is in place; the receivers compare incoming file names against it
        // to decide whether a broadcast belongs to the current map.
        currentFileName = filename;
    }


    /**
     * Both stamps start at 0, so a fresh service has no unsaved changes until the first status
     * change or load. Wall-clock millis are compared, so a change and a save stamped in the same
     * millisecond count as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }


    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Built once on the "audio_cache" channel created in onCreate and reused. Callers set
            // the text and progress on this shared builder before each build, so settings from an
            // earlier build stay unless overwritten.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }


    /**
     * Saves regardless of the change stamps; the SAVE_CACHE action applies its ONLY_IF_CHANGED
     * check before calling this.
     */
    private void requestSave(final String filename) {
        final AudioCacheMap cacheMap = cache;
        startSaver(filename, cacheMap);
    }


    /**
     * The set is created on first use, and the receivers set it back to null once it empties, so
     * null and empty both mean no pending downloads. Adding a key that is already present changes
     * nothing.
     */
    private void addPendingDownload(final String filename) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }

        pendingDownloads.add(filename);
    }


    /**
     * Generic ERROR broadcast with an empty FILE extra and no message, used when no item key or
     * text is known. It shares its action with broadcastItemError.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.draderen.queendailyoffical.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.queendailyoffical.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }


    final void startLoading(final String filename) {
        // Ignores null or empty names and a name already being loaded. loadingFileName is cleared
        // on LOADED for the current file and on CANCELLED, FILE_NOT_FOUND or ERROR for the same
        // name.
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.draderen.queendailyoffical.extra.FILENAME", filename);
                loadingFileName = filename;
                // Plain startService, unlike the saver, which is started as a foreground service.
                startService(intent);
                // A name that was waiting in pendingFileName stops waiting once its load has
                // started.
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }


    /**
     * The current map. Field initializers run in textual order and deleteListener is declared
     * above, so it is already set here. onCreate adds the status listener, and onDestroy sets this
     * to null, which is why the item methods check it.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    /**
     * Set in onCreate; every broadcast this service sends or receives goes through it, so they
     * stay inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;


    /**
     * Name of the cache file the current map belongs to; empty until selectFile picks one.
     */
    private String currentFileName = "";
    /**
     * Name currently being loaded, used to avoid starting the loader twice for it; set to empty in
     * onCreate and onDestroy.
     */
    private String loadingFileName;
    /**
     * Name currently being saved; only saver broadcasts carrying this name are acted on.
     */
    private String savingFileName;
    /**
     * Read by the saver receiver, which starts loading it once a save ends, and cleared by
     * startLoading and the LOADED handler.
     */
    private String pendingFileName = "";
    /**
     * Keys of downloads queued here or reported as downloading by the downloader.
     */
    private Set<String> pendingDownloads;

    /**
     * Stamped on each status change, on a finished load and on a finished merge.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver confirms a save of savingFileName.
     */
    private long lastSaveTime;

    /**
     * Optional bound client listener; statusListener calls it after sending its broadcast.
     */
    private AudioCacheApi.StatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Shared by every instance and by static callers; null until the first putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised on every download that queueDownload really queues. Lowered only for
     * downloads of the current file or pending ones, and never below 0.
     */
    private int activeDownloads; // number of active (or newly queued) downloads


    /**
     * A bound client's listener, told of every status change in the current map.
     */
    public final void setStatusListener(final AudioCacheApi.StatusListener listener) {
        // Passing null detaches the client; statusListener checks for null before calling it.
        this.listener = listener;
    }


    public final void updateProgress(final String itemKey, final int progress) {
        // Forwards to the current map; ignored once onDestroy has cleared it.
        if (cache != null) {
            cache.setProgress(itemKey, progress);
        }
    }


    public final void setItemStatus(final String itemKey, final CacheItem.Status status) {
        // Changing the status here fires statusListener, so it also marks the cache as changed and
        // sends STATUS_CHANGE.
        if (cache != null) {
            cache.setStatus(itemKey, status);
        }
    }


    public final void setItemCached(final String itemKey, final boolean cached) {
        // Forwards the cached flag to the current map; ignored once onDestroy has cleared it.
        if (cache != null) {
            cache.setCached(itemKey, cached);
        }
    }


    /**
     * Reports a finished download with its source URI and destination path; also sent when the
     * updater confirms a download for another cache file.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.draderen.queendailyoffical.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.queendailyoffical.extra.FROM_URI", fromUri);
        intent.putExtra("com.draderen.queendailyoffical.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Reuses the FROM_URI and TO_PATH extras of DOWNLOADED for the item key and the deleted path,
     * so listeners read both broadcasts with the same extra names.
     */
    final void broadcastDeleted(final String itemKey, final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.draderen.queendailyoffical.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.queendailyoffical.extra.FROM_URI", itemKey);
        intent.putExtra("com.draderen.queendailyoffical.extra.TO_PATH", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Same action as broadcastError, but carries the item key in FILE and a readable message.
     */
    final void broadcastItemError(final String itemKey, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("com.draderen.queendailyoffical.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.queendailyoffical.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.draderen.queendailyoffical.extra.FILE", itemKey);
        localBroadcastManager.sendBroadcast(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. This one is low importance, silent,
        // without lights or badge and hidden on the lock screen; its id matches the one
        // getNotificationBuilder uses.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Rebuilds the map if it is null or the shared EMPTY instance, so the status listener
        // below is not attached to EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered at most once per instance, and onDestroy unregisters it and
        // sets it back to null.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.draderen.queendailyoffical.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.draderen.queendailyoffical.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.draderen.queendailyoffical.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.draderen.queendailyoffical.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.draderen.queendailyoffical.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.draderen.queendailyoffical.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.draderen.queendailyoffical.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.draderen.queendailyoffical.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Gives the in-flight name an empty value when the receiver that clears it is
                // registered.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.draderen.queendailyoffical.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.draderen.queendailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.draderen.queendailyoffical.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.draderen.queendailyoffical.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same for loads: startLoading compares against this name.
                loadingFileName = "";
            }
        }

        // The updater receiver settles downloads finished for cache files other than the current
        // one.
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.draderen.queendailyoffical.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.draderen.queendailyoffical.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.draderen.queendailyoffical.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the saver receiver is gone, so the SAVED broadcast of this last save does not
        // move lastSaveTime here. savingFileName was just set to empty, so startSaver is not
        // blocked, and the map stays in the static table for the saver.
        saveIfChanged();

        // Detaching the listeners keeps the map, still reachable through the static table, from
        // calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }


    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Expects a non-null intent with an action. START_NOT_STICKY below means the system does
        // not restart the service with a null intent after killing it.
        final String action = intent.getAction();

        // START only needs the service to be created; SET_ITEM has no handling here either.
        if (action.equals("com.draderen.queendailyoffical.AudioCache.action.START")) {
        }
        else {
            if (action.equals("com.draderen.queendailyoffical.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.FILENAME");
                // A missing or empty FILENAME falls back to the current file; if both are empty,
                // startSaver ignores the request.
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                // Without ONLY_IF_CHANGED every SAVE_CACHE saves; with it, only a change newer
                // than the last confirmed save triggers one.
                final boolean save = !intent.getBooleanExtra("com.draderen.queendailyoffical.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges();

                if (save) {
                    requestSave(filename);
                }
            }
            else if (action.equals("com.draderen.queendailyoffical.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                    filename = currentFileName;
                }
                // Like a save, a load falls back to the current file; startLoading ignores empty
                // names and names already loading.
                startLoading(filename);
            }
            else if (action.equals("com.draderen.queendailyoffical.AudioCache.action.SET_ITEM")) {
            }
            else {
                if (action.equals("com.draderen.queendailyoffical.AudioCache.action.DOWNLOAD")) {
                    final String fromUri = intent.getStringExtra("com.draderen.queendailyoffical.extra.FROM_URI");
                    final boolean overwrite = intent.getBooleanExtra("com.draderen.queendailyoffical.extra.OVERWRITE", false);
                    final boolean autoplay = intent.getBooleanExtra("com.draderen.queendailyoffical.extra.AUTOPLAY", false);
                    // AUTOPLAY_INTENT is optional; a missing extra gives null, which queueDownload
                    // leaves out of the downloader request.
                    final PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.queendailyoffical.extra.AUTOPLAY_INTENT");
                    queueDownload(fromUri, overwrite, autoplay, autoplayIntent);
                }
                else {
                    if (action.equals("com.draderen.queendailyoffical.AudioCache.action.DELETE")) {
                        final String fromUri = intent.getStringExtra("com.draderen.queendailyoffical.extra.FROM_URI");
                        // The boolean result is dropped; callers learn the outcome from DELETED or
                        // ERROR broadcasts.
                        deleteCachedFile(fromUri);
                    }
                }
            }
        }

        return START_NOT_STICKY;
    }


    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }


    @Override
    public boolean onUnbind(final Intent intent) {
        return true; // i.e., allow onRebind()
    }


    // Asks the loader to merge another cache file into the current one and delete it afterwards
    public final void mergeCacheFile(final String filename) {
        // Expects a non-null name. Files flagged by markFileNotFound and the current file itself
        // are skipped, so a file already merged or missing is not requested again.
        if (filename.length() > 0) {
            boolean notFound = false;
            final SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFileName)) {
                final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.draderen.queendailyoffical.extra.FILENAME", filename);
                // The loader receiver reads MERGE_AND_DELETE from the loader's broadcasts to tell
                // merge loads from ordinary loads. loadingFileName is not set for merges.
                intent.putExtra("com.draderen.queendailyoffical.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }


    public final void selectFile(final String filename) {
        // Expects a non-null name; an empty one does nothing, and re-selecting the current file
        // returns at once.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFileName)) {
                    return;
                }
                // Before leaving a named file, its map is republished under that name and saved
                // even if unchanged; the new file is then switched to without merging.
                if (currentFileName != null && currentFileName.length() > 0) {
                    putCacheMap(currentFileName, cache);
                    requestSave(currentFileName);
                }
                else {
                    // With no current file yet, the default map is carried over into the first
                    // selected file.
                    switchToFile(filename, true);
                    return;
                }
            }
            // Also reached when cache is null after onDestroy; a fresh empty map is built if none
            // is registered under the name.
            switchToFile(filename, false);
        }
    }


    final boolean isPendingDownload(final String filename) {
        // Safe for a null set and a null name.
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }


    public final boolean download(final String fromUri) {
        // Plain download: no overwrite, no autoplay and no autoplay intent.
        return queueDownload(fromUri, false, false, null);
    }


    public final void cancelDownload(String fromUri) {
        if (cache != null) {
            if (fromUri != null && fromUri.length() > 0) {
                final CacheItem.Status itemStatus = cache.getStatus(fromUri);
                // Only queued or downloading items get a cancel request. The map's status is not
                // changed here; the downloader's CANCELLED broadcast sets it later.
                if (itemStatus == CacheItem.Status.QUEUED || itemStatus == CacheItem.Status.DOWNLOADING) {
                    final Intent intent = new Intent("com.draderen.queendailyoffical.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.draderen.queendailyoffical.extra.FROM_URI", fromUri);
                    intent.putExtra("com.draderen.queendailyoffical.extra.TIMESTAMP", System.currentTimeMillis());
                    // The cache file name goes with the cancel as it does with the download
                    // request, so the reply can be matched to currentFileName.
                    intent.putExtra("com.draderen.queendailyoffical.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    startService(intent);
                }
            }
        }
    }


    /**
     * A key that is already pending returns true without queueing it again or counting it again.
     * The foreground notification starts and the counter rises only when a download is really
     * queued. It returns false when the cache is null, the URI is empty or storage is unavailable.
     */
    public final boolean queueDownload(final String fromUri, boolean overwrite, boolean autoplay, final PendingIntent autoplayIntent) {
        // Checked before the null checks, because isPendingDownload itself handles a null URI.
        if (isPendingDownload(fromUri)) return true;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // A cached item whose file still exists is marked READY and reported as
            // ALREADY_IN_CACHE without touching the counter or the notification. If the file is
            // gone, it falls through and is downloaded again.
            if (!overwrite && cache.isCached(fromUri)) {
                final String cachedPath = cache.getPath(fromUri);
                if (new File(cachedPath).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    final Intent intent = new Intent();
                    intent.setAction("com.draderen.queendailyoffical.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.draderen.queendailyoffical.extra.FROM_URI", fromUri);
                    intent.putExtra("com.draderen.queendailyoffical.extra.TO_PATH", cachedPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (StorageHelper.isStorageAvailable()) {
                // Marked QUEUED first, so listeners hear of the queued state before the downloader
                // starts.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);

                final String dir = cache.getDirectory();
                // The mkdirs result is ignored; it also returns false when the directory already
                // exists.
                new File(dir).mkdirs();
                // The target name is made and stored on the item before cache.getPath is read for
                // TO_PATH, so the path sent uses this name.
                String filename = cache.makeFileName(fromUri);
                cache.setFileName(fromUri, filename);
                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.draderen.queendailyoffical.extra.FROM_URI", fromUri);
                intent.putExtra("com.draderen.queendailyoffical.extra.TO_PATH", cache.getPath(fromUri));
                intent.putExtra("com.draderen.queendailyoffical.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.draderen.queendailyoffical.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file; FileDownloaderReceiver compares
                // this tag with currentFileName to tell whether the result belongs to the current
                // map.
                intent.putExtra("com.draderen.queendailyoffical.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.draderen.queendailyoffical.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.draderen.queendailyoffical.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cached check above is skipped;
                // the downloader request always carries OVERWRITE false.
                intent.putExtra("com.draderen.queendailyoffical.extra.OVERWRITE", false);

                // Specify that audio file should not accept text/html MIME type:
                final ArrayList<String> mimeTypes = new ArrayList<>();
                // Putting text/html in the list tells the downloader not to accept an HTML reply
                // as the audio file.
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.draderen.queendailyoffical.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                final Notification notification = getNotificationBuilder().setContentText("").build();
                // Counted before going foreground; the matching decrement comes from the finish,
                // cancel or error handler for this key, which finds it in the pending set.
                activeDownloads++;
                // The same notification id is reused on every call, so all downloads share one
                // foreground notification.
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // Added last, so a repeat call for the same URI returns true at the top without
                // counting it again.
                addPendingDownload(fromUri);
                return true;
            }
        }

        return false;
    }


    public final boolean deleteCachedFile(final String itemKey) {
        // Returns false for a null map, an empty key, unavailable storage or an item not marked
        // cached; otherwise true, even when it only clears the cached flag.
        if (cache != null && itemKey != null && itemKey.length() > 0) {
            if (StorageHelper.isStorageAvailable()) {
                if (cache.isCached(itemKey)) {
                    final String filename = cache.getPath(itemKey);

                    // A null or empty path skips both branches below but still returns true.
                    if (filename != null && filename.length() > 0) {
                        final File file = new File(filename);
                        // An existing file is deleted asynchronously by FileDeleteTask and the map
                        // is updated in the callback only on success. A missing file just has its
                        // item reset to not cached and READY at once, with no broadcast.
                        if (file.exists()) {
                            // Copied into a local, because onDestroy sets cache to null.
                            final AudioCacheMap cacheMap = cache;
                            final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public final void onFinished(final boolean success) {
                                    if (success) {
                                        cacheMap.setCached(itemKey, false);
                                        cacheMap.setStatus(itemKey, CacheItem.Status.READY);
                                        broadcastDeleted(itemKey, filename);
                                    }
                                    else {
                                        // A failed delete leaves the item marked cached and sends
                                        // an item ERROR naming the path.
                                        broadcastItemError(itemKey, getString(R.string.unable_to_delete_file, filename));
                                    }
                                }
                            });
                            deleteTask.execute(filename);
                            return true;
                        }
                        else {
                            cache.setCached(itemKey, false);
                            cache.setStatus(itemKey, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * After onDestroy this returns CacheItem.empty() rather than null.
     */
    public final CacheItem getCacheItem(final String itemKey) {
        if (cache != null) {
            return cache.getItem(itemKey);
        }
        return CacheItem.empty();
    }


    public final boolean hasItem(final String itemKey) {
        // False once the map is gone, as for isCached below.
        if (cache != null) {
            return cache.contains(itemKey);
        }
        return false;
    }


    public final boolean isCached(final String itemKey) {
        if (cache != null) {
            return cache.isCached(itemKey);
        }
        return false;
    }


    /**
     * Returns an empty string, not null, once the map is gone.
     */
    public final String getCachedPath(final String itemKey) {
        if (cache != null) {
            return cache.getPath(itemKey);
        }
        return "";
    }


    /**
     * Sent after an ordinary load of the current file and after a merge, in both cases with the
     * loaded file's name.
     */
    final void broadcastLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.draderen.queendailyoffical.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.queendailyoffical.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Used for both cancelled loads and cancelled saves, carrying only the file name.
     */
    final void broadcastCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.draderen.queendailyoffical.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.draderen.queendailyoffical.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Handles downloader broadcasts. A result counts for the current map when its tag equals
     * currentFileName or the map already holds the key. On DOWNLOADED, results tagged with another
     * cache file are also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.AUDIO_CACHE_FILENAME");
            // A null tag never matches, so untagged results are handled only when the map holds
            // the key.
            final boolean isCurrentFile = filename != null && filename.equals(currentFileName);

            // This test is a plain if rather than else-if, but the actions differ, so only one
            // branch runs per broadcast.
            if ("com.draderen.queendailyoffical.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.draderen.queendailyoffical.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    final String toPath = intent.getStringExtra("com.draderen.queendailyoffical.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // A download reported here joins the pending set without raising
                    // activeDownloads; the clamp at 0 in the finish handlers keeps the counter
                    // from going negative.
                    addPendingDownload(fromUri);

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.draderen.queendailyoffical.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                }
            }

            if ("com.draderen.queendailyoffical.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.draderen.queendailyoffical.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.draderen.queendailyoffical.extra.TO_PATH");
                        // The cached flag is set before the status, so by the time listeners hear
                        // DOWNLOADED the item is already marked cached.
                        cache.setCached(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        final boolean autoplay = intent.getBooleanExtra("com.draderen.queendailyoffical.extra.AUTOPLAY", false);
                        if (autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.queendailyoffical.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored; the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // Read before the key leaves the pending set below, since afterwards
                        // isPendingDownload would be false.
                        boolean decrementActiveDownloads = isCurrentFile || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (decrementActiveDownloads) {
                            activeDownloads--;
                            // Example: two queued downloads make the counter 2; the first finish
                            // leaves 1 and the notification stays; the second brings it to 0,
                            // saves if changed and removes the notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true); // true = remove associated notification
                            }
                        }
                    }

                    // Runs whether or not the block above handled the key. A result tagged with
                    // another cache file is passed to AudioCacheUpdater with the original extras
                    // plus file name, key and path, started as a foreground service.
                    if (!isCurrentFile) {
                        final String toPath = intent.getStringExtra("com.draderen.queendailyoffical.extra.TO_PATH");
                        // Untagged results, or ones missing a key or path, are not forwarded.
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            final Intent intentUpdater = new Intent("com.draderen.queendailyoffical.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                intentUpdater.putExtras(intent.getExtras());
                            }
                            intentUpdater.putExtra("com.draderen.queendailyoffical.extra.AUDIO_CACHE_FILENAME", filename);
                            intentUpdater.putExtra("com.draderen.queendailyoffical.extra.KEY", fromUri);
                            intentUpdater.putExtra("com.draderen.queendailyoffical.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                        }
                    }
                }
            }
            else if ("com.draderen.queendailyoffical.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.draderen.queendailyoffical.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    final long progress = intent.getLongExtra("com.draderen.queendailyoffical.extra.PROGRESS_BYTES", 0L);
                    final long total = intent.getLongExtra("com.draderen.queendailyoffical.extra.TOTAL_BYTES", 0L);

                    final String toPath = intent.getStringExtra("com.draderen.queendailyoffical.extra.TO_PATH");
                    String label = "";
                    if (toPath != null) {
                        // The label is the text after the last '/', else after the last '\', else
                        // the whole path; for "a/b/c.mp3" it is "c.mp3".
                        final int sepIndex = toPath.lastIndexOf('/');
                        if (sepIndex >= 0) {
                            label = toPath.substring(sepIndex + 1);
                        }
                        else {
                            final int winSepIndex = toPath.lastIndexOf('\\');
                            if (winSepIndex >= 0) {
                                label = toPath.substring(winSepIndex + 1);
                            }
                            else {
                                label = toPath;
                            }
                        }
                    }

                    // The long byte counts are cast to int for setProgress, and the shared builder
                    // is re-posted under the foreground notification's id, updating it in place.
                    final Notification notification = getNotificationBuilder().setContentText(label).setProgress((int)total, (int)progress, false).build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.draderen.queendailyoffical.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.draderen.queendailyoffical.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    // The status changes even for keys that were never counted; the pending set
                    // and counter change only for the current file or a pending key, as in
                    // DOWNLOADED.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // true = remove associated notification
                        }
                    }
                }
            }
            else if ("com.draderen.queendailyoffical.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.draderen.queendailyoffical.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || cache.contains(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    final String errorMsg = intent.getStringExtra("com.draderen.queendailyoffical.extra.ERROR_MESSAGE");
                    // A downloader message is passed on with the key; without one, a generic error
                    // with an empty FILE goes out.
                    if (errorMsg != null && errorMsg.length() > 0) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.draderen.queendailyoffical.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.ERROR_MESSAGE", errorMsg);
                        broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastError();
                    }

                    // Settled like a cancel: the key leaves the pending set and the counter drops,
                    // clamped at 0.
                    if (isCurrentFile || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // true = remove associated notification
                        }
                    }
                }
            }
        }
    }


    /**
     * Acts only on broadcasts for savingFileName, so results of an older save replaced by a newer
     * one are ignored. Every outcome clears savingFileName and then starts loading pendingFileName
     * if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.draderen.queendailyoffical.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a confirmed save moves lastSaveTime; cancelled or failed saves leave
                    // the changes counted as unsaved.
                    lastSaveTime = System.currentTimeMillis();

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.draderen.queendailyoffical.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.draderen.queendailyoffical.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoading clears pendingFileName itself when it starts a load; the
                        // assignment after it also clears the name when startLoading skipped it as
                        // already loading.
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.draderen.queendailyoffical.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.draderen.queendailyoffical.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Tells merge loads from ordinary loads by the MERGE_AND_DELETE extra; ordinary results are
     * matched against currentFileName or loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.draderen.queendailyoffical.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.queendailyoffical.extra.MERGE_AND_DELETE", false);
                    // The other file's map, when found by name, absorbs the current entries,
                    // becomes the current map and is registered under currentFileName. Its file is
                    // deleted and flagged not found, so mergeCacheFile skips it later.
                    if (mergeAndDelete) {
                        String path = "";
                        boolean mergeAndDeleted = false;

                        if (filename.length() > 0) {
                            if (!filename.equals(currentFileName)) {
                                AudioCacheMap otherCache = getCacheMap(filename);
                                if (otherCache != null) {
                                    if (otherCache != null) {
                                        otherCache.deleteListener = deleteListener;
                                        otherCache.statusListener = statusListener;
                                        if (otherCache != cache && cache != null) {
                                            otherCache.merge(cache);
                                        }
                                        // Replaces the current map without detaching listeners
                                        // from the outgoing one.
                                        cache = otherCache;
                                        putCacheMap(currentFileName, cache);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the delete result is ignored.
                                    final File file = getFileStreamPath(filename);
                                    path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        final FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {

                                            @Override
                                            public final void onFinished(final boolean success) {
                                            }
                                        });
                                        deleteTask.execute(path);
                                    }

                                    // Flagged whether or not the file existed.
                                    markFileNotFound(AudioCacheService.this, filename);
                                    mergeAndDeleted = true;

                                    if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                        // Its entry leaves the static table, so the merged file's
                                        // name no longer resolves to what is now the current map.
                                        cacheMaps.remove(filename);
                                    }
                                }
                            }
                        }
                        // Stamping the change makes the merged entries count as unsaved. With no
                        // map found for the name, nothing is stamped or broadcast.
                        if (mergeAndDeleted) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A finished ordinary load for a name other than the current file is
                        // ignored here.
                        if (filename.equals(currentFileName)) {
                            // With merge true, switchToFile adopts the map registered under the
                            // name and folds the in-memory entries into it when it is a different
                            // object.
                            switchToFile(filename, true);
                            if (filename.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            // A load counts as a change, so the next only-if-changed save writes
                            // the loaded contents.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.draderen.queendailyoffical.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ("com.draderen.queendailyoffical.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.queendailyoffical.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only flagged, so mergeCacheFile stops asking for it;
                // loadingFileName is not involved, since merges do not set it.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.draderen.queendailyoffical.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.draderen.queendailyoffical.extra.FILENAME");
                final boolean mergeAndDelete = intent.getBooleanExtra("com.draderen.queendailyoffical.extra.MERGE_AND_DELETE", false);
                // Errors of merge loads are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Handles results for downloads whose cache file was not current. Key and counter bookkeeping
     * follows FileDownloaderReceiver, but only a key still pending lowers the counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.draderen.queendailyoffical.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.draderen.queendailyoffical.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.draderen.queendailyoffical.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.draderen.queendailyoffical.extra.AUTOPLAY", false);
                    if (autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.draderen.queendailyoffical.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }

                    // If FileDownloaderReceiver already settled the key because the current map
                    // held it, the key is no longer pending and only the broadcast goes out;
                    // otherwise it is still pending and is settled here, so the download is not
                    // counted down twice.
                    boolean decrementActiveDownloads = isPendingDownload(key);
                    if (decrementActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true); // true = remove associated notification
                        }
                    }
                    else {
                        // The DOWNLOADED broadcast goes out either way, so clients hear of every
                        // confirmed update.
                        broadcastDownloaded(key, path); // DON'T DECREMENT activeDownloads
                    }
                }
            }
            else if ("com.draderen.queendailyoffical.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.draderen.queendailyoffical.extra.KEY");
                // Cancelled and failed updates settle only pending keys and send no broadcast of
                // their own.
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); // true = remove associated notification
                    }
                }
            }
            else if ("com.draderen.queendailyoffical.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.draderen.queendailyoffical.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true); // true = remove associated notification
                    }
                }
            }
        }
    }
}
