/*
 * Runs playlist jobs on the IntentService worker thread: a LOAD intent reads a playlist file and
 * checks its age, an EXPAND intent rebuilds the loaded playlist with tracks from four string-array
 * resources, and a SAVE intent writes the loaded playlist to a file. Each outcome is sent as a
 * local broadcast. Each step records a PlaylistStatus both in a field and in shared preferences,
 * so static helpers can query it from other components. The static loadedPlaylist is set by
 * successful load and expand broadcasts, so EXPAND and SAVE act on whatever the last LOAD or
 * EXPAND left there. A CANCEL intent is caught in onStartCommand, ahead of the queue, and flags
 * the running loader or expander.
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

public class Audio472457_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts share this prefix, which getActionPrefix exposes so other classes can
	 * build the same names.
	 */
	private static final String ACTION_PREFIX = "com.example.queendailyoffical.Audio472457" + ".PlaylistManager.";
	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.example.queendailyoffical.PlaylistManager.";
	/**
	 * setStatus writes this preferences file and readStatus reads it, so both must use the same
	 * name for status queries to work.
	 */
	private static final String PREFS_NAME = "com.example.queendailyoffical.Audio472457.PlaylistManager";
	private static final String ACTION_LOAD = Audio472457_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = Audio472457_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = Audio472457_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = Audio472457_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
	/**
	 * Every outgoing broadcast action is the action prefix followed by "broadcast." and a suffix.
	 */
	private static final String ACTION_BASE_BROADCAST = Audio472457_PlaylistManager.ACTION_PREFIX + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = Audio472457_PlaylistManager.ACTION_BASE_BROADCAST + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = Audio472457_PlaylistManager.ACTION_BASE_BROADCAST + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = Audio472457_PlaylistManager.ACTION_BASE_BROADCAST + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = Audio472457_PlaylistManager.ACTION_BASE_BROADCAST + "PLAYLIST_SAVED";
	private static final String ACTION_ERROR = Audio472457_PlaylistManager.ACTION_BASE_BROADCAST + "ERROR";
	/**
	 * The LOAD branch reads this; when the extra is absent the default is one day, while
	 * createLoadIntent sets it to 0, which turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = Audio472457_PlaylistManager.EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = Audio472457_PlaylistManager.EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILENAME = Audio472457_PlaylistManager.EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = Audio472457_PlaylistManager.EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = Audio472457_PlaylistManager.EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = Audio472457_PlaylistManager.EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = Audio472457_PlaylistManager.EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = Audio472457_PlaylistManager.EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = Audio472457_PlaylistManager.EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives this service instance. It is set when a load or expand broadcast
	 * succeeds and is read by EXPAND, by SAVE and by other classes through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * The loader and expander are volatile because onStartCommand and onDestroy run on the main
	 * thread and flag them while the worker thread is using them.
	 */
	private volatile com.draderen.queendailyoffical.Playlist.PlaylistLoader loader;
	private volatile com.draderen.queendailyoffical.Playlist.PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets this; it is checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast send
	 * its name, so a status must be set before either is called.
	 */
	private volatile com.draderen.queendailyoffical.PlaylistStatus status = com.draderen.queendailyoffical.PlaylistStatus.UNKNOWN;
	public Audio472457_PlaylistManager() { super("Audio472457_PlaylistManager"); }
	public static String getActionPrefix() { return Audio472457_PlaylistManager.ACTION_PREFIX; }
	@Override public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	/**
	 * While the status is SAVING the loader is left alone, so a write in progress is not marked
	 * cancelled. In any other status a reading or writing loader is cancelled, and so is a started
	 * or expanding expander.
	 */
	@Override public void onDestroy() {
		if (this.status != com.draderen.queendailyoffical.PlaylistStatus.SAVING) {
			if (this.loader != null && (this.loader.isReading() || this.loader.isWriting()))
				this.loader.state = com.draderen.queendailyoffical.Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isStarted() || this.expander.isExpanding()))
			this.expander.cancel();
		super.onDestroy();
	}
	/**
	 * onStartCommand runs on the main thread before the intent is queued for onHandleIntent, so
	 * CANCEL takes effect while an earlier job is still running instead of waiting behind it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) { if (com.draderen.queendailyoffical.Audio472457_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
		{
			this.cancelled = true;
			if (this.loader != null)
				this.loader.state = com.draderen.queendailyoffical.Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.expander != null)
				this.expander.cancel();
			// Stopping the service leads to onDestroy, which repeats these cancellations for
			// whatever is still active.
			this.stopSelf();
		}
		}  return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Builds an explicit LOAD intent for this service. The max age of 0 makes loadPlaylist skip
	 * the staleness check, so any readable file is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(com.draderen.queendailyoffical.Audio472457_PlaylistManager.ACTION_LOAD, null, context, com.draderen.queendailyoffical.Audio472457_PlaylistManager.class);
		intent.putExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Handles one intent at a time on the worker thread. Each branch first sets an in-progress
	 * status, then ends by broadcasting either its result or an error.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String action = intent.getAction();
		if (com.draderen.queendailyoffical.Audio472457_PlaylistManager.ACTION_LOAD.equals(action))
		{
			this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_FILENAME);
			long maxAgeMilliSecs = intent.getLongExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						android.text.format.DateUtils.DAY_IN_MILLIS);
			// A missing or empty file name fails before any loader is created; the error broadcast
			// carries ERROR_LOADING, with a filename extra only when the name is not null.
			if (filename == null || "".equals(filename)) {
				this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.ERROR_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			Playlist playlist = null;
			playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
			// Cancellation, whether from a CANCEL intent or from a flagged loader or expander,
			// overrides the load result. Nothing is broadcast as loaded and loadedPlaylist keeps
			// its old value, although loadPlaylist may already have passed a playlist to
			// AudioService.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))
			{
				this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
				return;
			}
			// A null playlist here means the file was not found, stale or unreadable; the
			// not-loaded broadcast reports which through the status set in loadPlaylist.
			this.broadcastPlaylistLoadedOrNot(filename, playlist);
		}
		else if (com.draderen.queendailyoffical.Audio472457_PlaylistManager.ACTION_EXPAND.equals(action))
		{
			this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.EXPANDING);
			// Expansion starts from the static playlist left by the last successful load or
			// expand, not from anything carried in the intent.
			Playlist loadedPlaylist = com.draderen.queendailyoffical.Audio472457_PlaylistManager.loadedPlaylist;
			if (loadedPlaylist == null)
			{
				this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, null);
				return;
			}
			String playlistId = loadedPlaylist.id;
			Playlist expandedPlaylist = null;
			// Each resource ID defaults to 0 when its extra is missing. All four are passed to
			// getStringArray below, so each must name a string-array resource.
			int filesResId = intent.getIntExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
						0);
			int trackTypesResId = intent.getIntExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_FILENAME);
			boolean fSaveAfterExpanding = false;
			// A null filename passes this test, so the save flag is still read, and savePlaylist
			// then rejects the null name with ERROR_SAVING; only an empty name keeps the flag
			// false.
			if (!"".equals(filename))
				fSaveAfterExpanding = intent.getBooleanExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
								false);
			if (this.cancelled)
			{
				this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, loadedPlaylist.id);
				expandedPlaylist = null;
				return;
			}
			else if (loadedPlaylist != null)
			{
				Resources res = this.getResources();
				if (res != null)
				{
					// A new expander is made for each EXPAND intent and kept in the field, so a
					// CANCEL or onDestroy can reach it while addTracks runs.
					this.expander =
						new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
					if (this.expander != null)
					{
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						// The description, language, cover image and genre are copied so the
						// expanded playlist keeps the loaded one's metadata.
						this.expander.description = loadedPlaylist.description;
						this.expander.language = loadedPlaylist.language;
						this.expander.coverImage = loadedPlaylist.coverImage;
						this.expander.genre = loadedPlaylist.genre;
						// addTracks receives the four arrays side by side, and build produces the
						// playlist that will replace the loaded one.
						expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			else
				expandedPlaylist = null;
				// The else above covers only the assignment, so these checks run after either
				// branch. A cancelled expander takes precedence over a null result.
				if ((this.expander != null && this.expander.isCancelled()))
				{
					this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				// A null result also arises when getResources returns null, because no expander is
				// built in that case.
				if (expandedPlaylist == null)
				{
					this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.EXPANDED);
				// AudioService is told before the broadcast. The broadcast then stores the
				// expanded playlist as loadedPlaylist, so a save requested here and any later SAVE
				// intent both write the expanded version.
				AudioService.onPlaylistExpanded(expandedPlaylist);
			this.broadcastPlaylistExpanded(expandedPlaylist);
			if (fSaveAfterExpanding)
				this.savePlaylist(expandedPlaylist, filename);
		}
		else if (com.draderen.queendailyoffical.Audio472457_PlaylistManager.ACTION_SAVE.equals(action))
		{
			this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds at this moment; with nothing loaded or no
				// filename extra, savePlaylist reports ERROR_SAVING.
				this.savePlaylist(com.draderen.queendailyoffical.Audio472457_PlaylistManager.loadedPlaylist, intent
						.getStringExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_FILENAME));
		}
		else if (com.draderen.queendailyoffical.Audio472457_PlaylistManager.ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand
			;
		}
	}
	/**
	 * Writes the playlist through a loader built from it and leaves the status at SAVED or
	 * ERROR_SAVING. The loader is kept in the field, but onDestroy skips it while the status is
	 * SAVING, so a service shutdown does not flag the write.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}
		this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null)
			return;
		try
		{
			// Only an IOException is caught; the SAVED status and the saved broadcast follow only
			// a write that returns normally.
			this.loader.write(this, filename);
			this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	/**
	 * Reads the file with a new loader and returns the playlist, or null when the read fails, is
	 * cancelled or is stale, or when the file is missing. Every null path except cancellation
	 * first sets a status that explains it. A successful load sets FRESH and notifies AudioService
	 * before returning.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
			try
			{
				long timeBefore = System.currentTimeMillis();
				this.loader.read(this, filename);
				if (this.loader.isCancelled() || this.loader.isFailed())
				{
					if (this.loader.isFailed())
						this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Age is measured from the moment before the file was opened
				long actualAgeMilliSecs = timeBefore - this.loader.timestamp;
				// A positive limit enables the check, and a timestamp in the future (a negative
				// age) also counts as stale. For example, a timeBefore of 10,000 and a loader
				// timestamp of 4,000 give an age of 6,000, which is STALE under a limit of 5,000
				// and FRESH under 8,000.
				if ((maxAgeMilliSecs > 0)
						&& (actualAgeMilliSecs < 0 || actualAgeMilliSecs > maxAgeMilliSecs))
				{
					this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.STALE);
					return null;
				}
				playlist = this.loader.toPlaylist(this);
				this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException notFoundException)
			{
				// A missing file is reported as NOT_FOUND rather than as a load error, and no
				// stack trace is printed.
				this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.NOT_FOUND);
				return playlist;
			}
			catch (IOException ioException)
			{
				ioException.printStackTrace();
				this.setStatus(com.draderen.queendailyoffical.PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
		}
		return playlist;
	}
	/**
	 * On success the playlist becomes the static loadedPlaylist before the broadcast is sent, so a
	 * receiver of PLAYLIST_LOADED that calls getLoadedPlaylist finds it. On failure the broadcast
	 * carries the status name instead of a playlist ID.
	 */
	private void broadcastPlaylistLoadedOrNot(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent notifyIntent = new Intent();
			notifyIntent.setAction(com.draderen.queendailyoffical.Audio472457_PlaylistManager.ACTION_PLAYLIST_LOADED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			com.draderen.queendailyoffical.Audio472457_PlaylistManager.loadedPlaylist = playlist;
			notifyIntent.putExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
			notifyIntent.putExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(notifyIntent);
		}
		else
		{
			Intent notifyIntent = new Intent();
			notifyIntent.setAction(com.draderen.queendailyoffical.Audio472457_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			notifyIntent.putExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_STATUS, status.name());
			notifyIntent.putExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(notifyIntent);
		}
	}
	/**
	 * For a non-null playlist, the expanded playlist replaces loadedPlaylist before receivers are
	 * notified with its ID; a null playlist sends nothing.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent notifyIntent = new Intent();
			notifyIntent.setAction(com.draderen.queendailyoffical.Audio472457_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
			notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
			com.draderen.queendailyoffical.Audio472457_PlaylistManager.loadedPlaylist = playlist;
			notifyIntent.putExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(notifyIntent);
		}
	}
	private void broadcastPlaylistSaved(String filename)
	{
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(com.draderen.queendailyoffical.Audio472457_PlaylistManager.ACTION_PLAYLIST_SAVED);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notifyIntent);
	}
	/**
	 * Carries the current status name, plus the filename and the playlist ID only when each is
	 * non-null, so receivers must treat both extras as optional.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(com.draderen.queendailyoffical.Audio472457_PlaylistManager.ACTION_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			notifyIntent.putExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			notifyIntent.putExtra(com.draderen.queendailyoffical.Audio472457_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(notifyIntent);
	}
	static Playlist getLoadedPlaylist()
	{
		return com.draderen.queendailyoffical.Audio472457_PlaylistManager.loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist)
	{
		com.draderen.queendailyoffical.Audio472457_PlaylistManager.loadedPlaylist = playlist;
	}
	/**
	 * Reads the status stored in preferences, so it works from any component without a reference
	 * to the running service; EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper ctx)
	{
		com.draderen.queendailyoffical.PlaylistStatus status = com.draderen.queendailyoffical.Audio472457_PlaylistManager.readStatus(ctx);
		if (status == com.draderen.queendailyoffical.PlaylistStatus.LOADING || status == com.draderen.queendailyoffical.PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	/**
	 * EXPANDING also counts as saving, since an expand can end with a save when the
	 * save-after-expanding flag is set.
	 */
	static boolean isSaving(ContextWrapper ctx)
	{
		com.draderen.queendailyoffical.PlaylistStatus status = com.draderen.queendailyoffical.Audio472457_PlaylistManager.readStatus(ctx);
		if (status == com.draderen.queendailyoffical.PlaylistStatus.SAVING || status == com.draderen.queendailyoffical.PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	static boolean isExpanding(ContextWrapper ctx)
	{
		com.draderen.queendailyoffical.PlaylistStatus status = com.draderen.queendailyoffical.Audio472457_PlaylistManager.readStatus(ctx);
		if (status == com.draderen.queendailyoffical.PlaylistStatus.EXPANDING)
			return true;
		else
			return false;
	}
	/**
	 * Updates the field and writes the status name under the key STATUS. commit writes
	 * synchronously, so a readStatus right after this call returns the new value.
	 */
	private void setStatus(com.draderen.queendailyoffical.PlaylistStatus status)

	{
		this.status = status;
		SharedPreferences preferences =
				this.getSharedPreferences(com.draderen.queendailyoffical.Audio472457_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored name is turned back into the enum
	 * with valueOf, so it must match a PlaylistStatus constant.
	 */
	static com.draderen.queendailyoffical.PlaylistStatus readStatus(ContextWrapper ctx)
	{
		com.draderen.queendailyoffical.PlaylistStatus status = com.draderen.queendailyoffical.PlaylistStatus.UNKNOWN;
		SharedPreferences preferences =
					ctx.getSharedPreferences(com.draderen.queendailyoffical.Audio472457_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains("STATUS"))
			{
				status =
							PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}


}
