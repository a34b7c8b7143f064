/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step writes a PlaylistStatus
 * both to a field and to private shared preferences, so static helpers such as isLoading can query
 * progress from any context. A loaded or expanded playlist is kept in a static field, and EXPAND
 * and SAVE work on whatever that field holds, so a LOAD or a setLoadedPlaylist call must come
 * first. CANCEL is acted on in onStartCommand on the main thread, where it flags the running
 * loader or expander instead of waiting in the queue.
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

public class Audio472459_PlaylistManager extends IntentService {
	
	/**
	 * Obtained in onCreate; every broadcast helper uses it, and the service lifecycle runs
	 * onCreate before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives one service instance; it is the input for EXPAND and SAVE and changes
	 * only through setLoadedPlaylist, which the loaded and expanded broadcasts call.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onHandleIntent assigns these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the last status written by updateStatus; broadcasts put its name in their
	 * STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Audio472459_PlaylistManager() {
		super("Audio472459_PlaylistManager");
	}

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	/**
	 * The field is set first so broadcasts sent next carry the new status; commit stores
	 * synchronously, so a readStatus call made right after sees it too.
	 */
	private void updateStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	
	@Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.queendailyoffical.Audio472459.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag catches a cancel that arrives before the loader or expander exists;
				// onHandleIntent checks it after loading and before expanding.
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
	
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isWriting() || loader.isReading()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isExpanding() || expander.isStarted()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.example.queendailyoffical.Audio472459.PlaylistManager.action.LOAD".equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.example.queendailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS",
						MAX_AGE_MILLISECS_DEFAULT);
				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((filename != null) && (!"".equals(filename))) {
					// This local shadows the static field; the static one is updated only inside
					// broadcastPlaylistLoaded.
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over any result: a playlist read before the cancel is
					// dropped and CANCELLED_LOADING is reported.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (loadedPlaylist != null) {
							broadcastPlaylistLoaded(filename, loadedPlaylist);
						}
						else {
							// The broadcast carries whatever status loadPlaylist left, such as
							// STALE or NOT_FOUND, in its STATUS extra.
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.example.queendailyoffical.Audio472459.PlaylistManager.action.EXPAND".equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				// Expands the static playlist; without a prior load there is nothing to expand and
				// ERROR_EXPANDING is reported with no id.
				final Playlist playlistToExpand = loadedPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// The four ids name string-array resources read below; each defaults to 0 when
					// its extra is absent.
					final int res_files_id = intent.getIntExtra("com.example.queendailyoffical.PlaylistManager.extra.FILES_RES_ID", 0);
					final int res_titles_id = intent.getIntExtra("com.example.queendailyoffical.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int res_descs_id = intent.getIntExtra("com.example.queendailyoffical.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int res_types_id = intent.getIntExtra("com.example.queendailyoffical.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME");
					// An empty filename rules out a save, but a null filename still honours the
					// flag and then ends in ERROR_SAVING inside savePlaylist.
					final boolean saveAfterExpanding =
							("".equals(filename) ? false
									: intent.getBooleanExtra("com.example.queendailyoffical.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					else if ((playlistToExpand != null)) {
						final Resources resources = this.getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(
											playlistToExpand.id,
											playlistToExpand.title
									   );
							if (expander != null) {
								String[] filesArray = resources.getStringArray(res_files_id);
								String[] titlesArray = resources.getStringArray(res_titles_id);
								String[] descriptionsArray = resources.getStringArray(res_descs_id);
								String[] typesArray = resources.getStringArray(res_types_id);
								// Id and title go to the constructor, the other metadata is copied
								// here, and the tracks come from the four resource arrays.
								expander.description = playlistToExpand.description;
								expander.language = playlistToExpand.language;
								expander.coverImage = playlistToExpand.coverImage;
								expander.genre = playlistToExpand.genre;
								expandedPlaylist = expander.addTracks(
															filesArray,
															titlesArray,
															descriptionsArray,
															typesArray
														  ).build();
							}
						}
					}
					// Checked before the result so a cancel during build() is reported as
					// cancelled, even when a playlist came back.
					if (expander != null && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the broadcast goes out, and any requested
						// save runs only after both.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(expandedPlaylist);
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.example.queendailyoffical.Audio472459.PlaylistManager.action.SAVE".equals(action)) {
				// Set here and again inside savePlaylist when its arguments are valid; invalid
				// arguments turn it into ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.example.queendailyoffical.Audio472459.PlaylistManager.action.CANCEL".equals(action)) {
				//handled in onStartCommand()
			}
		}
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * MAX_AGE_MILLISECS_DEFAULT applies only to LOAD intents built without this extra.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent("com.example.queendailyoffical.Audio472459.PlaylistManager.action.LOAD", null, context, Audio472459_PlaylistManager.class);
		intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Treats EXPANDING as loading as well; the status comes from shared preferences, so no service
	 * instance is needed.
	 */
	static boolean isLoading(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns a playlist only when the read succeeds and is fresh enough, and null otherwise; a
	 * cancelled read sets no status here, leaving LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is sampled before reading, so time spent in read does not count toward
				// the file's age.
				final long now = System.currentTimeMillis();
				loader.read(this, filename);

				if (!loader.isCancelled() && !loader.isFailed()) {

        				final long lmt = loader.timestamp;
        				final long ageMillis = now - lmt;
        
        				// Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms
        				// old, the file is STALE and no playlist is built; a timestamp in the
        				// future also counts as stale, and a max age of 0 or less skips the check.
        				if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
        					updateStatus(PlaylistStatus.STALE);
        				}
        				else {
        					playlist = loader.toPlaylist(this);
        					updateStatus(PlaylistStatus.FRESH);
        					// AudioService hears of the playlist before onHandleIntent broadcasts
        					// it.
        					AudioService.onPlaylistLoaded(playlist);
        				}
                        } 
				else if (loader.isFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
                        
			}
			catch (final FileNotFoundException fnfex) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException ioex) {
				ioex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, as with SAVE before any load, or a null or empty filename skips writing
		// and falls through to the error report.
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			updateStatus(PlaylistStatus.SAVING);
			// Replacing the loader field with a writer means a CANCEL during the write marks this
			// writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.write(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				}
				catch (final IOException ioex) {
					ioex.printStackTrace();
				}
			}
			else {
				return;
			}
		}
		// Reached when the arguments are invalid or write() throws.
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist loadedPlaylist) {
		final Intent intent = new Intent();
		intent.setAction("com.example.queendailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The playlist is stored before sending, so a receiver can fetch it with
		// getLoadedPlaylist; the intent carries only its id and the filename.
		Audio472459_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
		intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.example.queendailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.example.queendailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Like the loaded broadcast, this replaces the static playlist, so a later SAVE or
			// EXPAND uses the expanded version.
			Audio472459_PlaylistManager.setLoadedPlaylist(playlist);
			intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.example.queendailyoffical.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction("com.example.queendailyoffical.Audio472459.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is read from the field, so updateStatus must be called before this for
		// the broadcast to give the right reason.
		intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.example.queendailyoffical.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private static final String PREF_FILE = "com.example.queendailyoffical.Audio472459.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	private static final long MAX_AGE_MILLISECS_DEFAULT = 1000 * 60 * 60 * 24; /* 24 hours */
	/**
	 * Common prefix of the action and broadcast strings used in this class.
	 */
	public static String getActionPrefix() {
		return "com.example.queendailyoffical.Audio472459.PlaylistManager.";
	}
}
