/*
 * Runs playlist jobs on an IntentService worker thread and reports each outcome through local
 * broadcasts. The jobs are loading from a file, expanding the current playlist with tracks from
 * string-array resources, and saving it. The result of a load or expand is kept in a static field.
 * EXPAND and SAVE read that field, so a playlist must be loaded or set first. Every step is
 * written to SharedPreferences by setStatus, and the static readStatus checks read it back from
 * any context. CANCEL is acted on in onStartCommand on the main thread, where it sets flags that
 * the worker checks between steps.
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

public class Audio471013_PlaylistManager
  extends IntentService
{
  /**
   * Mirrored to SharedPreferences by setStatus. Error and not-loaded broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * volatile because onStartCommand and onDestroy write these fields on the main thread while
   * onHandleIntent reads them on the worker thread. Once set, cancelled is never cleared for the
   * life of this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it is shared with other components through getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  
  public Audio471013_PlaylistManager()
  {
    super(
      "Audio471013_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
   * accepted.
   */
  static Intent buildLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.draderen.queendailyoffical.Audio471013.PlaylistManager.action.LOAD", null, 
      context, Audio471013_PlaylistManager.class);
    intent.putExtra(
      "com.draderen.queendailyoffical.PlaylistManager.extra.FILENAME", 
      filename);
    intent.putExtra(
      "com.draderen.queendailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 
      0L);
    return intent;
  }
  
  /**
   * Returns null when loading is cancelled or fails, when the file is stale, or when the file is
   * missing. The status set here tells these cases apart for the broadcast in onHandleIntent.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs)
  {
    Playlist playlist = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        long now = System.currentTimeMillis();
        loader.read(this, 
          filename);
        if ((loader.isCancelled()) || (loader.isFailed())) {
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return playlist;
        }
        // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms old, the file is
        // STALE. A timestamp in the future gives a negative age and is also STALE.
        long ageMs = now - loader.timestamp;
        if ((maxAgeMs > 0L) && ((ageMs < 0L) || (ageMs > maxAgeMs)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.toPlaylist(this);
        
        setStatus(PlaylistStatus.FRESH);
        
        // AudioService is told before onHandleIntent sends the PLAYLIST_LOADED broadcast.
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }
  
  /**
   * Reads the status written by setStatus, so it works from any context, not only this service. It
   * returns UNKNOWN when no status has been stored yet.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // The preferences file name is the action prefix without its trailing dot, matching setStatus.
    SharedPreferences settings = contextWrapper.getSharedPreferences(
      getActionPrefix().substring(0, 
      getActionPrefix().length() - 1), 
      Context.MODE_PRIVATE);
    if (settings != null) {
      String name = settings.getString(
        "STATUS", 
        PlaylistStatus.UNKNOWN.name());
      if ((name != null) && (settings.contains("STATUS"))) {
        status = PlaylistStatus.valueOf(name);
      }
    }
    
    return status;
  }
  
  public static String getActionPrefix()
  {
    return "com.draderen.queendailyoffical.Audio471013.PlaylistManager.";
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException during write all lead to
   * ERROR_SAVING and an error broadcast. Only a successful write returns early with SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.write(this, 
          filename);
        
        setStatus(PlaylistStatus.SAVED);
        
        Intent broadcast = new Intent();
        broadcast.setAction(
          getActionPrefix() + 
          "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra(
          "com.draderen.queendailyoffical.PlaylistManager.extra.FILENAME", 
          filename);
        
        broadcastManager.sendBroadcast(broadcast);
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    
    SharedPreferences settings = getSharedPreferences(
      getActionPrefix().substring(0, 
      getActionPrefix().length() - 1), 
      Context.MODE_PRIVATE);
    if (settings != null) {
      android.content.SharedPreferences.Editor e = settings.edit();
      if (e != null) {
        e.putString("STATUS", status.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        e.commit();
      }
    }
  }
  
  /**
   * The current status name is always attached, so receivers can tell which step failed. The
   * filename and playlist id are added only when known.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(
      getActionPrefix() + 
      "broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra(
      "com.draderen.queendailyoffical.PlaylistManager.extra.STATUS", 
      status.name());
    if (filename != null) {
      broadcast.putExtra(
        "com.draderen.queendailyoffical.PlaylistManager.extra.FILENAME", 
        filename);
    }
    if (playlistId != null) {
      broadcast.putExtra(
        "com.draderen.queendailyoffical.PlaylistManager.extra.PLAYLIST_ID", 
        playlistId);
    }
    
    broadcastManager.sendBroadcast(broadcast);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    if (status == PlaylistStatus.EXPANDING) {
      return true;
    }
    return false;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    if ((status == PlaylistStatus.LOADING) || 
      (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus status = readStatus(contextWrapper);
    if ((status == PlaylistStatus.SAVING) || 
      (status == PlaylistStatus.EXPANDING)) {
      return true;
    }
    return false;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
    
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While the status is SAVING, the loader is not marked cancelled, so a running write is left
    // to continue.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && ((loader.isReading() || (loader.isWriting())))) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    
    if ((expander != null) && ((expander.isStarted()) || (expander.isExpanding())))
    {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.draderen.queendailyoffical.Audio471013.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        
        String filename = intent.getStringExtra(
          "com.draderen.queendailyoffical.PlaylistManager.extra.FILENAME");
        // When the extra is absent, the default is 86,400,000 ms (24 hours). buildLoadIntent
        // always passes 0 instead.
        long maxAgeMilliSecs = intent.getLongExtra(
          "com.draderen.queendailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 
          86400000L);
        
        if ((filename == null) || ("".equals(filename))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          
          broadcastError(filename, null);
          return;
        }
        
        Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
        
        // Checked after the load returns, so a CANCEL that arrived during the read ends as
        // CANCELLED_LOADING even if a playlist was read.
        if ((cancelled) || (
          ((loader != null) && (loader.isCancelled())) || (
          (expander != null) && (expander.isCancelled())))) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          
          broadcastError(filename, null);
          return;
        }
        
        if (playlist != null)
        {
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(
              getActionPrefix() + 
              "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(
              "android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            broadcast.putExtra(
              "com.draderen.queendailyoffical.PlaylistManager.extra.FILENAME", 
              filename);
            broadcast.putExtra(
              "com.draderen.queendailyoffical.PlaylistManager.extra.PLAYLIST_ID", 
              playlist.id);
            
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          Intent broadcast = new Intent();
          broadcast.setAction(
            getActionPrefix() + 
            "broadcast.PLAYLIST_NOT_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          broadcast.putExtra(
            "com.draderen.queendailyoffical.PlaylistManager.extra.STATUS", 
            status.name());
          broadcast.putExtra(
            "com.draderen.queendailyoffical.PlaylistManager.extra.FILENAME", 
            filename);
          
          broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if ("com.draderen.queendailyoffical.Audio471013.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist playlist = null;
        // Expanding needs a playlist already held in currentPlaylist from a load, an earlier
        // expand or setCurrentPlaylist.
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          
          broadcastError(null, null);
          return;
        }
        
        String originalPlaylistId = originalPlaylist.id;
        int filesResId = intent.getIntExtra(
          "com.draderen.queendailyoffical.PlaylistManager.extra.FILES_RES_ID", 
          0);
        int titlesResId = intent.getIntExtra(
          "com.draderen.queendailyoffical.PlaylistManager.extra.TITLES_RES_ID", 
          0);
        int descriptionsResId = intent.getIntExtra(
          "com.draderen.queendailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
          0);
        int trackTypesResId = intent.getIntExtra(
          "com.draderen.queendailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
          0);
        
        String filename = intent.getStringExtra(
          "com.draderen.queendailyoffical.PlaylistManager.extra.FILENAME");
        // An empty filename turns off saving. A null filename keeps the flag, and savePlaylist
        // then reports ERROR_SAVING.
        boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(
          "com.draderen.queendailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
          false));
        
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          
          broadcastError(null, originalPlaylist.id);
          return;
        }
        else if (originalPlaylist != null) {
          Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.PlaylistExpander(originalPlaylist.id, 
              originalPlaylist.title);
            if (expander != null) {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(
                descriptionsResId);
              String[] trackTypes = resources.getStringArray(
                trackTypesResId);
              expander.description = originalPlaylist.description;
              expander.language = originalPlaylist.language;
              expander.coverImage = originalPlaylist.coverImage;
              expander.genre = originalPlaylist.genre;
              playlist = expander.addTracks(files, titles, 
                descriptions, trackTypes).build();
            }
          }
        }
        
        // The expander may have been cancelled from onStartCommand while build ran.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          
          broadcastError(null, originalPlaylistId);
          return;
        }
        
        if (playlist != null) {
          // Order: status, AudioService, then currentPlaylist is replaced before the broadcast, so
          // receivers calling getCurrentPlaylist get the expanded playlist. The optional save runs
          // last.
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(
              getActionPrefix() + 
              "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(
              "android.intent.category.DEFAULT");
            currentPlaylist = playlist;
            broadcast.putExtra(
              "com.draderen.queendailyoffical.PlaylistManager.extra.PLAYLIST_ID", 
              playlist.id);
            
            broadcastManager.sendBroadcast(broadcast);
          }
          
          if (saveAfterExpanding) {
            savePlaylist(playlist, filename);
          }
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          
          broadcastError(null, originalPlaylistId);
        }
        
      }
      else if ("com.draderen.queendailyoffical.Audio471013.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(
          "com.draderen.queendailyoffical.PlaylistManager.extra.FILENAME");
        // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      }
      // Cancelling is handled in onStartCommand
      else if ("com.draderen.queendailyoffical.Audio471013.PlaylistManager.action.CANCEL".equals(action));
    }
  }
  
  /**
   * Runs on the main thread as soon as an intent arrives, unlike onHandleIntent, which waits for
   * earlier intents to finish. CANCEL sets the flags, cancels any running loader or expander, and
   * asks the service to stop. The intent is still passed to super, which queues it for
   * onHandleIntent.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.draderen.queendailyoffical.Audio471013.PlaylistManager.action.CANCEL".equals(action))
      {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    
    return super.onStartCommand(intent, flags, startId);
  }
}
