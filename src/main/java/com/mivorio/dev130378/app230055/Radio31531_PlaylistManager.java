/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file with an optional age limit. EXPAND builds a larger playlist from the current one
 * plus string-array resources and can then save it. SAVE writes the current playlist. Each step
 * records a PlaylistStatus in a field and in SharedPreferences, so other components can poll it
 * through the static helpers, and outcomes go out as local broadcasts. The static current playlist
 * is the input to EXPAND and SAVE, while CANCEL is handled on the main thread in onStartCommand.
 */
package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio31531_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix; the extras use a different prefix
     * that lacks the Radio31531 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.";
    }

    /**
     * Actions dispatched in onHandleIntent; CANCEL is also intercepted earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /* Broadcasts */
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    /**
     * All broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
     * this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /* Extras */
    private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
    /**
     * Milliseconds. A value of 0 or less disables the age check in loadPlaylist, and LOAD uses one
     * day when the extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras carry string-array resource ids that EXPAND reads; absent ones default to
     * 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
    /**
     * Read only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The loader, builder, cancelled flag and status are written from the main thread in
     * onStartCommand and onDestroy and read on the worker thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives each service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE take it as input.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled = false;
    /**
     * One preferences file holding the single key STATUS, written by setStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app230055.Radio31531.PlaylistManager";
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio31531_PlaylistManager() {
        super("Radio31531_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast below goes through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While the status is SAVING the loader is left alone, so a save in progress is not marked
        // cancelled on destroy; a running or pending builder is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or throws; the status records which
     * case applied. A maxAgeMillisecs of 0 or less disables the age check. Example: timestamp
     * 1,000,000, startTime 2,800,000 and a limit of 3,600,000 give an age of 1,800,000, so the
     * playlist is FRESH. A negative age counts as STALE unless the limit is disabled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) { return playlist; }
        try {
            // Taken before the load, so the age is measured from when loading began.
            final long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null without setting a status; onHandleIntent then records
            // CANCELLED_LOADING.
            if (loader.isCancelled() || loader.isFailed()) {
                if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            final long ageMillisecs = startTime - loader.timestamp;
            if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told only about a fresh playlist; a stale one is neither
                // returned nor passed on.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                setStatus(PlaylistStatus.STALE);
            }
        } catch(FileNotFoundException nfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING.
        if (playlist != null && (filename != null && !"".equals(filename))) {
            // Set before the write so that onDestroy leaves this loader running while it saves.
            setStatus(PlaylistStatus.SAVING);
            // Wraps the given playlist in a new loader, replacing any loader left from an earlier
            // load.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps the success path from reaching the error status below.
                return;
            } catch(IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The error broadcast carries the filename, which may be null or empty here.
        broadcastError(filename, null);
    }

    /**
     * Updates the in-memory status used by the broadcasts and persists its enum name so readStatus
     * works from other components. commit writes synchronously, and every call site runs on the
     * worker thread.
     */
    private void setStatus(PlaylistStatus newValue) {
        status = newValue;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers read EXTRA_STATUS to tell which failure happened, so the caller must set the
     * status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns UNKNOWN when nothing was ever stored; otherwise it maps the stored name back through
     * valueOf. Any ContextWrapper works, because the state lives in shared preferences rather than
     * in the service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            storedStatus = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return storedStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both this and the next helper judge only the last persisted status, not whether the service
     * is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Null until a LOAD or EXPAND succeeds or setCurrentPlaylist stores a playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the loader or
        // builder while the worker is still busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            // The super call below still queues the cancel intent, and onHandleIntent then ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio31531_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check, unlike the one-day default used when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before validation so readStatus reports LOADING for the whole attempt.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // Load the playlist
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load because a cancel can arrive from the main thread at any
                // point during it. A cancelled builder left from an earlier EXPAND on this
                // instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // After loading, notify listeners it is available
                if (playlist != null) {
                    // Notify listeners
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers calling getCurrentPlaylist
                        // already see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why the load failed: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set in loadPlaylist.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied to a local, so the whole expansion uses one source even if the static
                // field is replaced meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist playlistBuilt = null;
                    final String currentPlaylistId = sourcePlaylist.id;
                    // Each of the four ids must name a string-array resource; the default 0 names
                    // none.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filenameNew = intent.getStringExtra(EXTRA_FILENAME);
                    boolean savePlaylistAfter = false;
                    // A null filename passes this test, so the flag is read and savePlaylist then
                    // reports ERROR_SAVING; only an empty string turns saving off.
                    if (!("".equals(filenameNew))) {
                        savePlaylistAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Expand the resource data into an in-memory Playlist
                    if (cancelled) {
                        // A cancel that arrived before building skips all resource work.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Seeded with the source's id and title, and below with its folder as
                            // the path.
                            builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if (builder != null) {
                                builder.path = sourcePlaylist.folder;
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder only receives id and title, so the source's entries
                                // are copied over.
                                builder.files = sourcePlaylist.files;
                                builder.titles = sourcePlaylist.titles;
                                builder.descriptions = sourcePlaylist.descriptions;
                                builder.trackTypes = sourcePlaylist.trackTypes;
                                playlistBuilt = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                            }
                        }
                    }

                    // Checked after build because onStartCommand or onDestroy may cancel the
                    // builder while it runs; the cancel outweighs a built result.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    // Broadcast a completion notification
                    if (playlistBuilt != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService learns of the expanded playlist before any broadcast
                        // receiver does.
                        AudioService.onPlaylistExpanded(playlistBuilt);
                        // Notify listeners
                        if (playlistBuilt != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, so receivers and a later SAVE see the
                            // expanded playlist.
                            currentPlaylist = playlistBuilt;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistBuilt.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Save the expanded playlist if requested
                        if (savePlaylistAfter) {
                            // Runs on this same worker thread, so the save status and broadcast
                            // follow EXPANDED directly.
                            savePlaylist(playlistBuilt, filenameNew);
                            // Status will have been set at end of savePlaylist
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand from, so no playlist id is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist, so the status is SAVING even before that
                // method checks its arguments.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist LOAD or EXPAND left in the static field; a null one
                // leads to ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

}
