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
 * IntentService handling load, expand, save and cancel requests one at a time on a worker thread;
 * status goes to shared preferences so other components can read it without binding.
 */
public class Audio472452_PlaylistManager extends IntentService {

    /* Constants */
    private final static String PREFS_NAME = "com.draderen.queendailyoffical.Audio472452.PlaylistManager";
    
    // Actions
    
    private final static String ACTION_PREFIX =
            "com.draderen.queendailyoffical.Audio472452.PlaylistManager.";
    
    /**
     * Action strings pair with intents built by this class; onHandleIntent dispatches on them by
     * exact match, so changing a value breaks intents already built.
     */
    final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * Cancel is acted on in onStartCommand, on the calling thread, because onHandleIntent would
     * only see it after the running job finishes.
     */
    final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    // Broadcasts
    
    private final static String ACTION_PLAYLIST_EXPANDED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    
    /**
     * Sent when a load ends without a playlist; the extra carries the status, such as STALE,
     * NOT_FOUND or ERROR_LOADING.
     */
    private final static String ACTION_PLAYLIST_NOT_LOADED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_PLAYLIST_LOADED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_PLAYLIST_SAVED = 
            ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    
    /**
     * Generic failure broadcast; receivers read the status extra to tell which job failed.
     */
    private final static String ACTION_ERROR =
            ACTION_PREFIX + "broadcast.ERROR";
    
    // Intent extras and extra keys.
    private final static String EXTRA_PREFIX =
            "com.draderen.queendailyoffical.PlaylistManager.";
    
    /**
     * Extras use a different prefix from actions; senders must use these constants and not rebuild
     * the keys from the action prefix.
     */
    private final static String EXTRA_FILE_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    
    private final static String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Absent from the intent, the load handler assumes 86400000 ms (24 hours); createLoadIntent
     * always sends 0, which accepts any age.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
      
    private final static String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    
    private final static String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private final static String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    
    /* Fields */
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes from the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set once by a cancel request and never reset, so every later job this instance runs ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    
    /**
     * Kept in fields so a cancel request on the main thread can reach the job running on the
     * worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    // Current in-memory playlist shared with other components.
    private static Playlist sharedPlaylist;
    
    /**
     * The name passed to super names the worker thread.
     */
    public Audio472452_PlaylistManager() {
        super(Audio472452_PlaylistManager.class.getSimpleName());
    }

    /**
     * Obtain the last-set status of this Service. 
     * 
     * @return {@link PlaylistStatus} the most recent set status of this Service 
     * instance. Prior to the first background activity, this will be 
     * {@link PlaylistStatus#UNKNOWN}
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = 
                cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((sharedPrefs == null) || ! sharedPrefs.contains("STATUS")) {
            return status;
        }
        // valueOf throws IllegalArgumentException if the stored name is no longer a PlaylistStatus
        // constant.
        status = PlaylistStatus.valueOf(
                sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    /**
     * Returns the current playlist, if any.
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }
    
    /**
     * Returns true if an expansion job is in progress.
     * @param cw Context wrapper to fetch last Service status from persistent storage.
     * @return true if an expansion job is in progress.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if all or part of a playlist loading or expansion job 
     * is in progress.
     * @param cw Context wrapper to fetch last Service status from persistent storage.
     * @return true if all or part of a playlist loading or expansion job 
     * is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || 
                (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns true if all or part of a playlist saving or expansion job 
     * is in progress.
     * @param cw Context wrapper to fetch last Service status from persistent storage.
     * @return true if all or part of a playlist saving or expansion job 
     * is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING));
    }
    
    /**
     * Returns this service's action prefix.
     * 
     * @return action prefix
     */
    public static String getActionPrefix() {
        return Audio472452_PlaylistManager.ACTION_PREFIX;
    }
    
    /**
     * Create an {@link Intent} to load a playlist asynchronously. 
     * @param context context used to address this service.
     * @param filename name of the file from which to load the playlist.
     * @return intent to trigger an asynchronous load of a <code>Playlist</code>.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                            Audio472452_PlaylistManager.ACTION_LOAD,
                            null, context, Audio472452_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so a saved playlist of any age is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Internal method to load a playlist from a resource file.
     * 
     * @param filename Fully-qualified name of the file from which to 
     * load the <code>Playlist</code>.
     * @param maxAgeMillis maximum accepted age of the saved playlist; 
     * zero or less accepts any age.
     * @return The loaded playlist or null if playlist had errors, was stale
     * or was not present.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
            	// Time is taken before the read, so a slow read does not count toward the
            	// playlist's age.
            	long timeNow = System.currentTimeMillis();
                loader.read(this, filename);
                // Cancelled reads return null without setting a status; the caller then checks for
                // cancellation.
                if (loader.isCancelled() || loader.isFailed()) {
                	if (loader.isFailed()) {
                	    this.setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                	return playlist;
                }
                long ageMillis = timeNow - loader.timestamp;
                // A save time later than now (negative age) is also stale, so a clock set backward
                // cannot make an old file look new. Example: maxAge 86400000, age 90000000 gives
                // STALE.
                if ((maxAgeMillis > 0L) && 
                		((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
	        	    this.setStatus(PlaylistStatus.STALE);
	        	    return null;
                }
                playlist = loader.toPlaylist(this);
	        	this.setStatus(PlaylistStatus.FRESH);
	        	// Only reached for a playlist that passed the age check.
	        	AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                playlist = null;
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                playlist = null;
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }    
      
    /**
     * Set the current in-memory playlist; will replace any existing 
     * playlist.
     * @param playlist The playlist that should replace 
     * any existing in-memory playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }   
    
    /**
     * Internal method to save a playlist to a file.
     * @param playlist
     */ 
    private void savePlaylist(Playlist playlist, String filename) {
        boolean err = false;
        // An empty or null filename fails at once with ERROR_SAVING and never writes.
        if ((playlist == null) ||
                (filename == null) || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so a cancel during the save reaches this writer and not an
        // earlier reader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, filename);   
        } catch (IOException e) {
            e.printStackTrace();
            err = true;
        }
        if (err) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }
    
    /**
     * Use this Service instance's shared preferences to record 
     * a status of interest for the UI or other users of 
     * the Service data or state. 
     * @param status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs == null) {
            return;
        }
        SharedPreferences.Editor edit = sharedPrefs.edit();
        if (edit == null) {
            return;
        }
        // commit() is synchronous, so readStatus from another component sees the new value as soon
        // as setStatus returns.
        edit.putString("STATUS", status.name());
        // Commit value to preferences immediately.
        edit.commit();
    }  
    
    /**
     * Broadcast an error intent along with the last-set status so other 
     * components of this application can react to it.
     * @param filename
     */
    private void broadcastError(String filename, String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the last status set, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);    	
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// Stop a running loader unless a save is in progress.
    	if (this.status != PlaylistStatus.SAVING) {
    		if ((this.loader != null) && 
        			(this.loader.isReading() || this.loader.isWriting()) ) {
    			// Cancels by setting state directly; the reader is expected to poll it.
    			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
    	}
    	
        if ((this.expander != null) && 
        		(this.expander.isStarted() || this.expander.isExpanding()) ) {
        	this.expander.cancel();
        } 	
    	
        super.onDestroy();
    }

    @Override
    // This method is called by the Android framework on a background worker
    // thread, not on the application's main thread.
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (Audio472452_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default of 24 hours applies only when the extra is absent; see createLoadIntent.
            final long maxAgeMillis = intent.getLongExtra(
            		EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // LOADING is already stored before this check, so the status passes from LOADING to
            // ERROR_LOADING.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns, because a cancel from onStartCommand may arrive
            // mid-read.
            if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
                			    		 || (expander != null) && expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
            	if (playlist != null) {
		            Intent playlistLoadedIntent = new Intent();
		            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
		            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            // Share a reference to the newly loaded and ready in-memory 
		            // playlist
		            Audio472452_PlaylistManager.sharedPlaylist = playlist;
		            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            broadcastManager.sendBroadcast(playlistLoadedIntent);
            	}
            } else {
                Intent errorIntent = new Intent();
                errorIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                errorIntent.putExtra(EXTRA_STATUS, status.name());
                errorIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(errorIntent);
            }
            
        } else if (Audio472452_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            
            // Expansion works on the playlist a previous load or expand published; with none, it
            // fails straight away.
            Playlist playlist = sharedPlaylist;
            Playlist newPlaylist = null;
            
            if (playlist == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = playlist.id;
            // Zero is what getIntExtra returns for a missing extra, so getStringArray below throws
            // Resources.NotFoundException.
            final int filesResId = intent.getIntExtra(EXTRA_FILE_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(
                                                EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename still passes here; savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = "".equals(filename) ? 
                    false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist.id);
                newPlaylist = null;  
                return;
            } else if (playlist != null) {
                // Expand the playlist already loaded and shared by this service
                final Resources res = this.getResources();
                if (res == null) {
                    newPlaylist = null;
                } else {
                    this.expander = 
                            new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (this.expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(
                                                            descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // Copies metadata the expander's constructor does not take, so the
                        // expanded playlist keeps it.
                        expander.description = playlist.description;
                        expander.language    = playlist.language;
                        expander.coverImage  = playlist.coverImage;
                        expander.genre       = playlist.genre;
                        newPlaylist = this.expander.addTracks(files, titles, 
                                                              descriptions, 
                                                              trackTypes)
                                                  .build();
                    }
                }
            }
            if ((this.expander != null) && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(newPlaylist);
                if (newPlaylist != null) {
                    Intent intent2 = new Intent();
                    intent2.setAction(ACTION_PLAYLIST_EXPANDED);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    // Share a reference to the in-memory expanded playlist
                    Audio472452_PlaylistManager.sharedPlaylist = newPlaylist;
                    intent2.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(intent2);
                }
                // Save runs on this worker thread after the expanded broadcast, so listeners get
                // EXPANDED and then SAVED or an error.
                if (saveAfterExpanding) {
                	this.savePlaylist(newPlaylist, filename); 
                	return;
                }
            } else {
            	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        
        } else if (Audio472452_PlaylistManager.ACTION_SAVE.equals(action)) {
        	setStatus(PlaylistStatus.SAVING);
            // Saves whatever is shared now; if nothing is shared, savePlaylist reports
            // ERROR_SAVING.
            this.savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            return;
        
        } else if (Audio472452_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
            return;
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }    	
            if (this.expander != null) {
                this.expander.cancel();
            }
            // stopSelf ends the service once the running job returns; onDestroy also cancels a
            // running loader or expander.
            this.stopSelf(); 
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
