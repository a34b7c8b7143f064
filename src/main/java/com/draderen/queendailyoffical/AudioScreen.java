/*
 * Base activity for one audio screen. On create it registers for its playlist manager's
 * broadcasts, binds AudioCacheService and asks the manager to load the screen's playlist file. If
 * the manager reports no file, the screen sets a new empty playlist and asks the manager to expand
 * one from its four resource arrays and save it. A loaded or expanded playlist refills the track
 * list. Action and extra names are built from the screen's two prefixes, so each screen talks only
 * to its own manager class. Cache status changes redraw the rows, and handleTrackResult stores a
 * downloaded path and has the manager save the playlist.
 */
package com.draderen.queendailyoffical;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * What the six audio screens share: the playlist a screen's own manager loads, or expands from
 * the screen's arrays, shown as a track list under a cover; downloads into the cache through the
 * bound AudioCacheService; and the track info dialog. A screen supplies its manager, its arrays
 * and its callback classes.
 */
public abstract class AudioScreen extends Activity {

    /**
     * Dialog ids are passed to showDialog and onCreateDialog. Menu ids are the item ids matched in
     * onContextItemSelected.
     */
    static final int DIALOG_INFO = 2;
    static final int DIALOG_PROGRESS = 3;
    static final int MENU_INFO = 1;
    static final int MENU_CANCEL = 2;
    static final int MENU_DELETE = 3;

    /** The message of the last failed download, shown when its result comes. */
    String errorMessage;
    /**
     * Cleared when the info dialog is dismissed.
     */
    boolean showingInfo;
    /**
     * The info fields are read by updateTrackInfo in the order of the info_labels array. An empty
     * or null field is left out of the dialog text.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoLabel = "";
    String infoYear = "";
    String infoMimeType = "";
    String infoBitrate = "";
    String infoDuration = "";
    String infoComment = "";
    String infoDescription = "";
    String infoUri = "";
    String infoPath = "";
    /**
     * Read only when dialog 2 is created. That dialog is removed on dismiss, so the next showing
     * rebuilds it with the current text.
     */
    private String infoText = "";

    /**
     * The service that receives this screen's EXPAND, SAVE and CANCEL intents, addressed
     * explicitly by createManagerIntent.
     */
    private final Class<?> managerClass;
    /**
     * Prepended to manager actions and broadcast names. For example, "action.SAVE" becomes
     * actionPrefix + "action.SAVE".
     */
    private final String actionPrefix;
    private final String extraPrefix;
    /**
     * Indices 0 to 3 hold files, titles, descriptions and track types, and all four are read when
     * the playlist file is missing.
     */
    private final int[] trackArrays;
    private ArrayAdapter<AudioItem> adapter;
    /**
     * Null until the service connects and again after it disconnects, so each use checks it first.
     */
    private AudioCacheApi cacheService;
    /**
     * The one running tag read, if any. It is cancelled on destroy or when the progress dialog is
     * cancelled.
     */
    private TrackInfoTask trackInfoTask;

    /**
     * @param trackArrays the resource ids of the screen's files, titles, descriptions and track
     * types arrays
     */
    AudioScreen(final Class<?> managerClass, final String actionPrefix, final String extraPrefix, final int... trackArrays) {
        this.managerClass = managerClass;
        this.actionPrefix = actionPrefix;
        this.extraPrefix = extraPrefix;
        this.trackArrays = trackArrays;
    }

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract boolean isLoadingOrExpanding();

    abstract TrackDownloader.DownloadListener createDownloadListener(AudioItem item);

    abstract InfoCallback createInfoCallback(AudioItem item);

    /** Shows the item's own fields, for a track that has no downloaded file. */
    abstract Runnable createInfoFallback(AudioItem item);

    /** Tells that there is no track to show info of. */
    abstract Runnable createInfoError();

    /**
     * Both names come from the concrete subclass, so each screen has its own files. For example, a
     * class named X uses "X.playlist" and "X.cache".
     */
    String getPlaylistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    String getCacheFileName() {
        return getClass().getSimpleName() + ".cache";
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Both broadcasts refill the list from getCurrentPlaylist rather than from the intent.
            // The subclass must therefore have set its current playlist by then; with none, the
            // list stays empty.
            if ((actionPrefix + "broadcast.PLAYLIST_LOADED").equals(action) || (actionPrefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                adapter.clear();
                if (getCurrentPlaylist() != null) {
                    adapter.addAll(getCurrentPlaylist().tracks);
                }
            }
            else if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // The id is the class simple name, the same one the file names use, and the title
                // is the activity title.
                setCurrentPlaylist(new Playlist(AudioScreen.this.getClass().getSimpleName(), getTitle().toString()));
                // SAVE_AFTER_EXPANDING makes the manager write the expanded playlist to this
                // screen's file, so the next launch loads it instead of expanding again.
                startService(createManagerIntent("action.EXPAND")
                        .putExtra(extraPrefix + "extra.FILES_RES_ID", trackArrays[0])
                        .putExtra(extraPrefix + "extra.TITLES_RES_ID", trackArrays[1])
                        .putExtra(extraPrefix + "extra.DESCRIPTIONS_RES_ID", trackArrays[2])
                        .putExtra(extraPrefix + "extra.TRACK_TYPES_RES_ID", trackArrays[3])
                        .putExtra(extraPrefix + "extra.SAVE_AFTER_EXPANDING", true)
                        .putExtra(extraPrefix + "extra.FILENAME", getPlaylistFileName()));
            }
            else if ((actionPrefix + "broadcast.ERROR").equals(action)) {
                Toast.makeText(AudioScreen.this, getString(R.string.playlist_error, intent.getStringExtra(extraPrefix + "extra.STATUS")),
                        Toast.LENGTH_LONG).show();
            }
        }
    };

    private final AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

        @Override
        public void onStatusChanged(final String itemKey, final CacheItem.Status newStatus) {
            // A download recorded in another cache file reports from a worker thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Redrawing the rows makes TrackAdapter.getView read each item's cache status
                    // again.
                    refreshControls();
                }
            });
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {

        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is cast to ServiceBinder, whose service is then used only through
            // AudioCacheApi.
            cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
            // The cache file is selected before the listener is set and the rows are redrawn. Rows
            // drawn before the connection show descriptions rather than statuses.
            cacheService.selectFile(getCacheFileName());
            cacheService.setStatusListener(statusListener);
            refreshControls();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_screen);
        // The adapter is created before the receiver is registered, because the receiver fills it.
        adapter = new TrackAdapter();
        final ListView tracks = findViewById(R.id.tracks);
        tracks.setAdapter(adapter);
        tracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final AudioItem item = adapter.getItem(position);
                // Each tap starts a new TrackDownloader for the item's uri, with a listener
                // supplied by the subclass.
                new TrackDownloader(AudioScreen.this, createDownloadListener(item)).download(item.uri);
            }
        });
        registerForContextMenu(tracks);

        final IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix + "broadcast.ERROR");
        // Adding CATEGORY_DEFAULT lets broadcasts that carry that category, as the services here
        // add, still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        // The load is started after the receiver is registered, so its result broadcast cannot be
        // missed.
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        cancelTrackInfoTask();
        // The manager is told to cancel only while it reports a load or expansion in progress.
        if (isLoadingOrExpanding()) {
            startService(createManagerIntent("action.CANCEL"));
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        if (cacheService != null) {
            // The listener is cleared before unbinding, so the service stops calling into this
            // destroyed activity.
            cacheService.setStatusListener(null);
        }
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.add(0, MENU_INFO, 0, R.string.track_info);
        menu.add(0, MENU_CANCEL, 0, R.string.cancel_download);
        menu.add(0, MENU_DELETE, 0, R.string.delete_download);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
        // The position is checked because the list may have been cleared and refilled since the
        // menu opened. A null item means the info error is shown and cancel and delete do nothing.
        final AudioItem item = menuInfo != null && menuInfo.position < adapter.getCount() ? adapter.getItem(menuInfo.position) : null;
        switch (menuItem.getItemId()) {
            case MENU_INFO:
                showTrackInfo(item);
                return true;
            case MENU_CANCEL:
                if (item != null && cacheService != null) {
                    cacheService.cancelDownload(item.uri);
                }
                return true;
            case MENU_DELETE:
                if (item != null) {
                    // DELETE is sent as a started intent straight to AudioCacheService, so it
                    // works even while the screen is not bound.
                    startService(new Intent("com.draderen.queendailyoffical.AudioCache.action.DELETE", null, this, AudioCacheService.class)
                            .putExtra("com.draderen.queendailyoffical.extra.FROM_URI", item.uri));
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Reads a downloaded track's tags in the background behind dialog 3.
     */
    void showTrackInfo(final AudioItem item) {
        // There are three cases. No item shows an error. An empty path (the AudioItem default) or
        // a missing file shows the item's own fields. Otherwise the file's tags are read.
        if (item == null) {
            createInfoError().run();
        }
        else if (item.path.length() == 0 || !new File(item.path).exists()) {
            createInfoFallback(item).run();
        }
        else {
            // The progress dialog stays up until the subclass's callback, run in onPostExecute,
            // replaces it.
            showDialog(DIALOG_PROGRESS);
            trackInfoTask = new TrackInfoTask(createInfoCallback(item));
            trackInfoTask.execute(item.path);
        }
    }

    void handleTrackResult(final AudioItem item, final TrackResult result) {
        // A result stores the new local path in the item and asks the manager to save the playlist
        // file, so the path survives a restart.
        if (result != null) {
            item.path = result.path;
            startService(createManagerIntent("action.SAVE").putExtra(extraPrefix + "extra.FILENAME", getPlaylistFileName()));
            refreshControls();
        }
        else if (errorMessage != null) {
            // With no result, a pending error is shown once and then cleared, so a later empty
            // result does not repeat it.
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            errorMessage = null;
        }
    }

    void cancelTrackInfoTask() {
        if (trackInfoTask != null) {
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, so the
            // callback is never told.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    }

    /**
     * Lists the info fields that are not empty, for dialog 2.
     */
    void updateTrackInfo() {
        // Labels are indexed by each value's position, so info_labels needs at least twelve
        // entries in this order. For example, if only infoTitle and infoYear are set, the text has
        // two lines, under labels[0] and labels[4].
        final String[] labels = getResources().getStringArray(R.array.info_labels);
        final String[] values = { infoTitle, infoArtist, infoAlbum, infoLabel, infoYear, infoMimeType, infoBitrate,
                infoDuration, infoComment, infoDescription, infoUri, infoPath };
        final StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        // trim drops the newline after the last line.
        infoText = text.toString().trim();
    }

    void refreshControls() {
        adapter.notifyDataSetChanged();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        if (id == DIALOG_PROGRESS) {
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.loading_track_info));
            dialog.setIndeterminate(true);
            // Backing out of the progress dialog stops the tag read, so no info dialog follows.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(final DialogInterface dialog) {
                    cancelTrackInfoTask();
                }
            });
            return dialog;
        }
        if (id == DIALOG_INFO) {
            final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(final DialogInterface dialog) {
                    showingInfo = false;
                    // Removing the dialog discards the cached instance, so the next
                    // showDialog(DIALOG_INFO) runs onCreateDialog with fresh infoText.
                    removeDialog(DIALOG_INFO);
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private Intent createManagerIntent(final String action) {
        return new Intent(actionPrefix + action, null, this, managerClass);
    }

    /**
     * A row: the title and, under it, the item's cache status, else its description.
     */
    private class TrackAdapter extends ArrayAdapter<AudioItem> {

        TrackAdapter() {
            super(AudioScreen.this, android.R.layout.simple_list_item_2);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // A recycled row view is reused, and only its two texts are reset.
            final View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            final AudioItem item = getItem(position);
            ((TextView)view.findViewById(android.R.id.text1)).setText(item.title);
            ((TextView)view.findViewById(android.R.id.text2)).setText(cacheService != null && cacheService.hasItem(item.uri)
                    ? cacheService.getCacheItem(item.uri).status.name() : item.description);
            return view;
        }
    }

    private static class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
        private final InfoCallback callback;

        TrackInfoTask(final InfoCallback callback) {
            this.callback = callback;
        }

        @Override
        protected TrackInfo doInBackground(final String... paths) {
            // Only the first path is read, and showTrackInfo passes exactly one.
            return TrackInfo.read(paths[0]);
        }

        @Override
        protected void onPostExecute(final TrackInfo info) {
            // Runs on the main thread. The info is null when the file could not be read.
            callback.onTrackInfo(info);
        }
    }
}
