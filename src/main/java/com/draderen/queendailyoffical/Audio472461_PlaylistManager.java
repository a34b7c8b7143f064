/*
 * Runs playlist work in the background as an IntentService and reports the results through local
 * broadcasts. Each queued LOAD, EXPAND or SAVE intent is handled one at a time on the worker
 * thread. LOAD reads a file through a PlaylistLoader and checks its age, EXPAND adds tracks from
 * resource arrays to the current playlist through a PlaylistExpander, and SAVE writes the current
 * playlist back. The loaded or expanded playlist is kept in a static field that outlives any one
 * service instance. Each step is recorded through writeStatus, both in a field and in shared
 * preferences, so other components can poll it with readStatus and the is... helpers while
 * broadcasts carry the outcome.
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

public class Audio472461_PlaylistManager extends IntentService {

  public static final String PREFS_NAME = "com.example.queendailyoffical.Audio472461.PlaylistManager";

  /**
   * Each action and broadcast name starts with PREFS_NAME plus a dot, which is what
   * getPackagePrefix returns; the EXTRA_ keys use a different prefix.
   */
  public static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";

  public static final String ACTION_LOAD = PREFS_NAME + ".action.LOAD";
  public static final String ACTION_EXPAND = PREFS_NAME + ".action.EXPAND";
  public static final String ACTION_SAVE = PREFS_NAME + ".action.SAVE";
  public static final String ACTION_CANCEL = PREFS_NAME + ".action.CANCEL";

  public static final String EXTRA_STATUS = "com.example.queendailyoffical.PlaylistManager.extra.STATUS";
  public static final String EXTRA_FILENAME = "com.example.queendailyoffical.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.queendailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.example.queendailyoffical.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_FILES_RES_ID = "com.example.queendailyoffical.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.example.queendailyoffical.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.queendailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.queendailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.queendailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so a playlist set by one service instance stays visible to later instances and to
   * getCurrentPlaylist for as long as the process lives.
   */
  private static Playlist currentPlaylist;
  /**
   * Marked volatile because onStartCommand and onDestroy run on the main thread and may cancel
   * these objects while onHandleIntent is using them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistExpander playlistExpander;
  /**
   * Nothing resets this flag once it is set, so it stays true for the rest of this instance's
   * life. A new instance starts again with false.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio472461_PlaylistManager() {
    super("Audio472461_PlaylistManager");
  }

  public static String getPackagePrefix() {
    return PREFS_NAME + ".";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action;
    if (null != intent) {
      action = intent.getAction();
      if (Audio472461_PlaylistManager.ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (null != playlistStore) {
          playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (null != playlistExpander) {
          playlistExpander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    // A save in progress is left running so the file write is not cut off. Otherwise a loader that
    // is still reading or writing is marked cancelled.
    if (status != PlaylistStatus.SAVING
        && null != playlistStore
        && (playlistStore.isWriting() || playlistStore.isReading())) {
      playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (null != playlistExpander
        && (playlistExpander.isExpanding() || playlistExpander.isStarted())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String action;
    Playlist playlist, playlist2;
    String fileName, fileName2;
    String playlistId;
    Intent notLoadedIntent, loadedIntent, expandedIntent;
    Resources resources;
    int filesResId, titlesResId, descriptionsResId, trackTypesResId;
    String[] files, titles, descriptions, trackTypes;
    long maxAgeMilliSecs;
    boolean saveAfterExpanding;
    if (null != intent) {
      action = intent.getAction();
      if (Audio472461_PlaylistManager.ACTION_LOAD.equals(action)) {
        writeStatus(PlaylistStatus.LOADING);
        fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Load the playlist from the given file, accepting it only up to the maximum age:
        maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // Default: 1 day...
        if (null == fileName || "".equals(fileName)) {
          writeStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
          return;
        } else {
          playlist = loadPlaylist(fileName, maxAgeMilliSecs);
        }
        // The loader being cancelled is treated as a cancellation here, the same as the cancel
        // flag or a cancelled expander. A playlist returned in that case is dropped without a
        // LOADED broadcast.
        if (cancelled
            || (null != playlistStore && playlistStore.isCancelled())
            || (null != playlistExpander && playlistExpander.isCancelled())) {
          writeStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(fileName, null);
          return;
        }
        // The status sent here is whatever loadPlaylist last wrote: STALE, NOT_FOUND or
        // ERROR_LOADING.
        if (null == playlist) { // The playlist loading failed, notify client...:
          notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(notLoadedIntent);
        } else if (null != playlist) {
          loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // currentPlaylist is set before the broadcast so that receivers calling
          // getCurrentPlaylist see the new playlist.
          currentPlaylist = playlist;
          loadedIntent.putExtra(EXTRA_FILENAME, fileName);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(loadedIntent);
        }
      } else if (Audio472461_PlaylistManager.ACTION_EXPAND.equals(action)) {
        writeStatus(PlaylistStatus.EXPANDING);
        playlist = null;
        // Expansion works on the playlist from an earlier LOAD or from setCurrentPlaylist. Without
        // one, the action fails at once with ERROR_EXPANDING.
        playlist2 = currentPlaylist;
        if (null == playlist2) {
          writeStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        playlistId = playlist2.id;
        // Expand the current playlist from the supplied resource arrays:
        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        fileName2 = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty name turns saving off. A null name still lets it through, and savePlaylist
        // then rejects it with ERROR_SAVING.
        saveAfterExpanding =
            !"".equals(fileName2)
                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        if (cancelled) {
          writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlist2.id);
          return;
        } else if (null != playlist2) {
          resources = getResources();
          if (null != resources) {
            // The expander takes the id and title through its constructor. The other metadata is
            // copied field by field below, so the built playlist keeps the current playlist's
            // identity.
            this.playlistExpander =
                new Playlist.PlaylistExpander(playlist2.id, playlist2.title);
            if (null != playlistExpander) {
              files = resources.getStringArray(filesResId);
              titles = resources.getStringArray(titlesResId);
              descriptions = resources.getStringArray(descriptionsResId);
              trackTypes = resources.getStringArray(trackTypesResId);
              playlistExpander.description = playlist2.description;
              playlistExpander.language = playlist2.language;
              playlistExpander.coverImage = playlist2.coverImage;
              playlistExpander.genre = playlist2.genre;
              playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // The expander is checked for cancellation after build(), so a cancel that arrives during
        // addTracks throws away whatever was built.
        if (null != playlistExpander && playlistExpander.isCancelled()) {
          writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        } else {
          if (null != playlist) {
            // The expansion completed, notify receivers:
            writeStatus(PlaylistStatus.EXPANDED);
            // AudioService is told about the new playlist before the broadcast goes out and before
            // currentPlaylist is replaced.
            AudioService.onPlaylistExpanded(playlist);
            // Notify any interested receiver of the expanded playlist:
            if (null != playlist) {
              expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // Write the expanded playlist to file if requested:
            if (saveAfterExpanding) {
              // Saving moves the status on from EXPANDED to SAVING, and then to SAVED or
              // ERROR_SAVING.
              savePlaylist(playlist, fileName2);
            }
          } else {
            writeStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (Audio472461_PlaylistManager.ACTION_SAVE.equals(action)) {
        writeStatus(PlaylistStatus.SAVING);
        fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A null currentPlaylist or an empty file name ends in ERROR_SAVING and an error
        // broadcast.
        savePlaylist(currentPlaylist, fileName);
      } else if (Audio472461_PlaylistManager.ACTION_CANCEL.equals(action)) {
        // Don't do anything.  The cancellation is handled in onStartCommand...
      }
    }
  }

  /**
   * Returns null when the file is stale, missing, unreadable or cancelled, and the reason is left
   * in status. A cancelled loader that has not failed writes nothing, so the status stays LOADING
   * and the caller's cancel check handles it.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
    Playlist playlist;
    long currentTimeMilliSecs, lastLoadMilliSecs, ageMilliSecs;
    playlist = null;
    boolean expired;
    // Replacing playlistStore here means that a cancel arriving from onStartCommand or onDestroy
    // reaches this read.
    playlistStore = new Playlist.PlaylistLoader();
    if (null != playlistStore) {
      try {
        // The time is taken before read(), so the age does not include how long the read itself
        // takes.
        currentTimeMilliSecs = System.currentTimeMillis();
        playlistStore.read(this, fileName);
        if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
          lastLoadMilliSecs = playlistStore.timestamp;
          // The age is measured from timestamp, as reported by the loader, up to a time taken just
          // before read() ran.
          ageMilliSecs = currentTimeMilliSecs - lastLoadMilliSecs;
          // A max age of 0 or less turns the expiry check off. A negative age, meaning timestamp
          // lies after the time taken above, counts as expired. Example: with the one-day default
          // of 86,400,000 ms, a file loaded 90,000,000 ms earlier is reported STALE and gives no
          // playlist.
          expired =
              (maxAgeMilliSecs > 0L
                  && (ageMilliSecs < 0L || ageMilliSecs > maxAgeMilliSecs));
          if (expired) {
            // error - the playlist file has become too old...:
            writeStatus(PlaylistStatus.STALE);
            playlist = null;
          } else {
            playlist = playlistStore.toPlaylist(this);
            writeStatus(PlaylistStatus.FRESH);
            // AudioService gets the playlist before the LOADED broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
          }
        } else {
          playlist = null;
          if (playlistStore.isFailed()) {
            writeStatus(PlaylistStatus.ERROR_LOADING);
          }
        }
      } catch (FileNotFoundException fe) {
        writeStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException io) {
        io.printStackTrace();
        writeStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Broadcasts PLAYLIST_SAVED only after write() returns. A null playlist, an empty or null name,
   * or an IOException all fall through to ERROR_SAVING, along with an error broadcast that names
   * the file.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    Intent savedIntent;
    if (null != playlist && null != fileName && !"".equals(fileName)) {
      // The SAVING status is what keeps onDestroy from cancelling this write.
      writeStatus(PlaylistStatus.SAVING);
      playlistStore = new Playlist.PlaylistLoader(playlist);
      if (null != playlistStore) {
        try {
          playlistStore.write(this, fileName);
          writeStatus(PlaylistStatus.SAVED);
          savedIntent = new Intent();
          savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(savedIntent);
          return;
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      } else {
        return;
      }
    }
    writeStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit() writes synchronously, so readStatus in another component sees the new value as soon
   * as this returns. The field is set first so that broadcastError can use it.
   */
  private void writeStatus(PlaylistStatus status) {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    this.status = status;
    prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (null != prefs) {
      editor = prefs.edit();
      if (null != editor) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. A stored name that matches no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status;
    SharedPreferences prefs;
    status = PlaylistStatus.UNKNOWN;
    prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (null != prefs) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  /**
   * Names the service class explicitly and sets a max age of 0, so a load started with this intent
   * never reports STALE.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent;
    intent = new Intent(Audio472461_PlaylistManager.ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
    intent.putExtra(Audio472461_PlaylistManager.EXTRA_FILENAME, fileName);
    intent.putExtra(Audio472461_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * The file name and playlist id extras are added only when they are non-null. Receivers read the
   * reason from EXTRA_STATUS.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent errorIntent = new Intent();
    errorIntent.setAction(BROADCAST_ERROR);
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra(EXTRA_STATUS, status.name());
    if (null != fileName) {
      errorIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (null != playlistId) {
      errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }

  /**
   * Reads the stored status rather than the field, so it works from any context. If the process
   * dies in the middle of a task, the stored LOADING or EXPANDING stays until the next
   * writeStatus.
   */
  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    boolean isLoadingOrExpanding;
    PlaylistStatus status;
    status = readStatus(cw);
    isLoadingOrExpanding =
        status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    return isLoadingOrExpanding;
  }

  static boolean isExpanding(ContextWrapper cw) {
    boolean isExpanding;
    PlaylistStatus status;
    status = readStatus(cw);
    isExpanding = status == PlaylistStatus.EXPANDING;
    return isExpanding;
  }

  /**
   * During an EXPAND that also saves, this stays true from EXPANDING through SAVING, and turns
   * false at SAVED or at an error.
   */
  static boolean isSavingOrExpanding(ContextWrapper cw) {
    boolean isSavingOrExpanding;
    PlaylistStatus status;
    status = readStatus(cw);
    isSavingOrExpanding =
        status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    return isSavingOrExpanding;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Lets a caller provide the playlist that EXPAND and SAVE work on without running a LOAD first.
   */
  static void setCurrentPlaylist(Playlist currentPlaylist) {
    Audio472461_PlaylistManager.currentPlaylist = currentPlaylist;
  }
}
