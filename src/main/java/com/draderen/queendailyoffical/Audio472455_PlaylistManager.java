/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread,
 * choosing the work by the intent action, and reports each outcome as a local broadcast. Every
 * step writes a PlaylistStatus to a field and to private shared preferences, so other components
 * can check progress through the static getStatus helpers without binding to the service. A load
 * reads a stored playlist and can reject it by age. An expand rebuilds the current playlist from
 * four string-array resources and can then save it. A save writes the current playlist to a file.
 * The result of a load or expand lives in a static field, so expand and save rely on an earlier
 * load or a setCurrentPlaylist call.
 */
package com.draderen.queendailyoffical;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService hands each queued start intent to onHandleIntent on one worker thread, so only one
 * request runs at a time, while onStartCommand and onDestroy run on the main thread and touch the
 * same fields.
 */
public class Audio472455_PlaylistManager extends IntentService {

    /**
     * Mirrors the last value given to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The expander and loader in use are kept in fields so the main-thread cancel paths can reach
     * them; each load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistStore;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a cancel intent and never cleared in this instance, so every later load or
     * expand this instance handles ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance: the service stops once its queue is empty,
     * and the next instance still sees the last loaded or expanded playlist.
     */
    private static Playlist currentPlaylist;

    public Audio472455_PlaylistManager() {
        super("Audio472455_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist is
     * accepted whatever its timestamp; without this extra, onHandleIntent would default to one
     * day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.example.queendailyoffical.Audio472455.PlaylistManager.action.LOAD", null, context, Audio472455_PlaylistManager.class);
        intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness or I/O error, with the status already set for
     * every case except cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A fresh loader for each load means a cancel arriving during this read flags this loader
        // and not an older one.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore == null) {
            return null;
        }
        try {
            // The current time is taken before the read, so the time spent reading does not count
            // toward the playlist's age.
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistStore.read(this, filename);
            // A cancelled read returns null without setting a status, leaving LOADING for
            // onHandleIntent to replace with CANCELLED_LOADING.
            if (this.playlistStore.isCancelled() || this.playlistStore.isFailed()) {
                if (this.playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Taken after the read so the age check uses the stored timestamp, not the read time.
            long timestamp = this.playlistStore.timestamp;
            // a positive max age rejects cached playlists that are too old or dated in the future
            if (0 < maxAgeMillis && ((currentTimeMillis - timestamp < 0) || currentTimeMillis - timestamp > maxAgeMillis)) {
                // With a max age of 86400000, a timestamp 90000000 ms before now exceeds the limit
                // and is STALE, and a timestamp 5000 ms after now gives a negative difference and
                // is also STALE.
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.playlistStore.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // The audio service is notified here, before onHandleIntent stores the playlist as
            // current and sends PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Reads the status that setStatus persisted, from any context such as an activity, and returns
     * UNKNOWN if none was ever written; valueOf throws IllegalArgumentException if the stored text
     * is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.example.queendailyoffical.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            return playlistStatus;
        }
        return PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return "com.example.queendailyoffical.Audio472455.PlaylistManager.";
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE work on without loading one
     * first.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or an empty or null filename fails at once with ERROR_SAVING; otherwise the
     * playlist is wrapped in a new loader, written, and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the write, so onDestroy, which skips cancelling while the status is
        // SAVING, lets a write in progress finish.
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) {
            return;
        }
        try {
            this.playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction("com.example.queendailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so a getStatus call from another component right after this
     * returns sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.example.queendailyoffical.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The status extra carries the current field, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.queendailyoffical.Audio472455.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.STATUS", this.status.name());
        // A null filename or id is left out, so receivers find no extra at all rather than a null
        // one.
        if (filename != null) {
            intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they report the last state written even after
     * the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast from onHandleIntent has a
        // manager.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Reads and writes in progress are cancelled when the service is destroyed, except while
        // the status is SAVING; an expansion that has started is cancelled too.
        if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isReading() || this.playlistStore.isWriting())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistBuilder != null && (this.playlistBuilder.isStarted() || this.playlistBuilder.isExpanding())) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.queendailyoffical.Audio472455.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME");
                // Intents without this extra default to one day (86400000 ms), while
                // createLoadIntent always sets 0.
                long longExtra = intent.getLongExtra("com.example.queendailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(stringExtra, longExtra);
                // Cancellation outranks the result: even when a playlist was read, a cancel flag
                // set by onStartCommand turns the outcome into CANCELLED_LOADING, and an expander
                // left cancelled by an earlier EXPAND in this instance counts as well.
                if (this.cancelled || ((this.playlistStore != null && this.playlistStore.isCancelled()) || (this.playlistBuilder != null && this.playlistBuilder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.example.queendailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The playlist is stored before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new one.
                        currentPlaylist = loadPlaylist;
                        loadedIntent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME", stringExtra);
                        loadedIntent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // Sent instead of the ERROR broadcast, so receivers can tell a playlist that
                    // was not loaded from a bad request or a cancel.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.example.queendailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Here the status is STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the
                    // reasons apart.
                    notLoadedIntent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if ("com.example.queendailyoffical.Audio472455.PlaylistManager.action.EXPAND".equals(action)) {
                // This status stays in place until the expansion ends, and isExpanding and the
                // other helpers report it meanwhile.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each extra names a string-array resource, and the four arrays are handed to
                    // addTracks together.
                    int intExtra = intent.getIntExtra("com.example.queendailyoffical.PlaylistManager.extra.FILES_RES_ID", 0);
                    int intExtra2 = intent.getIntExtra("com.example.queendailyoffical.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int intExtra3 = intent.getIntExtra("com.example.queendailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int intExtra4 = intent.getIntExtra("com.example.queendailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String stringExtra2 = intent.getStringExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a filename that is not empty; a null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(stringExtra2) && intent.getBooleanExtra("com.example.queendailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist2;
                    // A cancel that arrived before the build starts skips the resource reads and
                    // reports CANCELLED_EXPANDING with the playlist id.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        playlist2 = null;
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistBuilder != null) {
                                String[] stringArray = resources.getStringArray(intExtra);
                                String[] stringArray2 = resources.getStringArray(intExtra2);
                                String[] stringArray3 = resources.getStringArray(intExtra3);
                                String[] stringArray4 = resources.getStringArray(intExtra4);
                                // The expanded playlist takes its id and title through the
                                // constructor and copies the remaining metadata from the current
                                // playlist.
                                this.playlistBuilder.description = playlist.description;
                                this.playlistBuilder.language = playlist.language;
                                this.playlistBuilder.coverImage = playlist.coverImage;
                                this.playlistBuilder.genre = playlist.genre;
                                playlist2 = this.playlistBuilder.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                            } else {
                                playlist2 = null;
                            }
                        } else {
                            playlist2 = null;
                        }
                    } else {
                        playlist2 = null;
                    }
                    // A cancel during building outranks any result the builder returned.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist2 != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service gets the expanded playlist before it replaces the
                        // current one and PLAYLIST_EXPANDED goes out.
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist2 != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.example.queendailyoffical.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist2;
                            expandedIntent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
                            this.broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The save runs on the same worker thread after the EXPANDED broadcast,
                        // moving the status to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist2, stringExtra2);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding with no current playlist fails at once, and the error broadcast
                    // carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.example.queendailyoffical.Audio472455.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again unless it rejects its input, in which case the
                // status becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME"));
            } else {
                "com.example.queendailyoffical.Audio472455.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the request in progress; other intents go
        // straight to the queue.
        if (intent == null || !"com.example.queendailyoffical.Audio472455.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            return super.onStartCommand(intent, flags, startId);
        }
        // These flags are read by the worker thread, which checks them once the current load or
        // build returns.
        this.cancelled = true;
        if (this.playlistStore != null) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistBuilder != null) {
            this.playlistBuilder.cancel();
        }
        // stopSelf leads to onDestroy, which checks the loader and expander again; the cancel
        // intent itself is still queued by the call below.
        stopSelf();
        return super.onStartCommand(intent, flags, startId);
    }
}
