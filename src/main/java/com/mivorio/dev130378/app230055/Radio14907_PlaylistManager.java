/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and also in a private SharedPreferences file, so the static readStatus and is... helpers
 * can query progress from any context. The static currentPlaylist holds the shared result. A
 * successful load or expand replaces it before its broadcast goes out, and expand and save read
 * from it, so a playlist must be loaded or set with setCurrentPlaylist before those actions have
 * anything to work on. A cancel intent is handled in onStartCommand on the main thread, which
 * flags and cancels the active loader or builder while the worker is still busy.
 */
package com.mivorio.dev130378.app230055;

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio14907_PlaylistManager extends IntentService {

    public Radio14907_PlaylistManager() {
        super(Radio14907_PlaylistManager.class.getSimpleName());
    }

    /**
     * Holds the last status set by setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it. Its name is also the STATUS extra sent in
     * ERROR and NOT_LOADED broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only a cancel intent in onStartCommand sets this, and nothing in this class clears it. Every
     * later load or expand handled by the same instance therefore reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Because it is static, all instances of the service share it and it outlives each one.
     * Successful loads, successful expands and setCurrentPlaylist write it; expand and save read
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Holds the loader of the current load or save. It is volatile so the main thread can mark it
     * CANCELLED from onStartCommand or onDestroy while the worker runs it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the builder of the current expand, which the main thread cancels the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * This is the prefix of every action and broadcast name. With its trailing dot removed, it
     * also names the SharedPreferences file that holds the status.
     */
    private static final String PLAYLIST_ACTION_PREFIX = "com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.";

    public static String getActionPrefix() {
        return PLAYLIST_ACTION_PREFIX;
    }

    // Task Constants
    private static final int MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24; // 24 hours
    private static final String ACTION_LOAD =
            PLAYLIST_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PLAYLIST_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PLAYLIST_ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PLAYLIST_ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";

    // Broadcast Constants
    private static final String ACTION_PLAYLIST_LOADED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            PLAYLIST_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            PLAYLIST_ACTION_PREFIX + "broadcast.ERROR";

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Config Constants
    private static final String PREFS_NAME = PLAYLIST_ACTION_PREFIX.substring(0, PLAYLIST_ACTION_PREFIX.length() - 1);
    /**
     * This is the key under which setStatus stores the PlaylistStatus name and readStatus looks it
     * up.
     */
    public static final String PREF_STATUS = "STATUS";

    /**
     * Creates an intent that makes this service load the given playlist file,
     * regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Passing 0 as the maximum age makes loadPlaylist skip the age check, so the file is used
        // however old it is.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio14907_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The STATUS extra carries the current status name, so receivers can tell a cancel, a missing
     * input or an I/O failure apart. The filename and playlist id extras are added only when they
     * are known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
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
     * Returns whatever was last stored, which is null before any load, expand or
     * setCurrentPlaylist call.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status rather than the field, so callers need no reference
     * to the running service. They reflect the last value written, which stays in preferences
     * after the service stops.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING
                || playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns null when the file is missing, unreadable or older than maxAgeMillis, or when the
     * loader was cancelled or failed. A cancelled load leaves the status unchanged, normally
     * LOADING; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // The new loader replaces any previous one in the field, so a cancel from onStartCommand
        // or onDestroy reaches this load.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before loading, so the age is measured from when the
                // request began, not from when loading finished.
                final long startMillis = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the 24-hour default of 86,400,000 ms and a timestamp 25 hours
                    // before the start, ageMillis is 90,000,000. That is above the limit, so the
                    // status becomes STALE and null is returned. A timestamp later than the start
                    // gives a negative age, which is also treated as stale.
                    final long ageMillis = startMillis - loader.timestamp;
                    if (maxAgeMillis <= 0L
                            || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it as currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass, and Java rejects the reverse order as unreachable. A missing file is
                // reported to receivers as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Uses the same preferences file and key as setStatus, and returns UNKNOWN when nothing has
     * been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        final SharedPreferences sharedPreferences =
                contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Enum valueOf throws IllegalArgumentException if the stored string is not a
        // PlaylistStatus name.
        return (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS))
                ? PlaylistStatus
                .valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()))
                : PlaylistStatus.UNKNOWN;
    }

    /**
     * Writes the playlist through a new loader and broadcasts SAVED with the filename. A null
     * playlist or a null or empty filename instead sets ERROR_SAVING and broadcasts an error
     * without writing anything.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null
                || filename == null
                || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the loader in the field makes it visible to the main thread, but onDestroy does
        // not cancel it while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is set before the broadcast, so a receiver that calls readStatus sees the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, then persists the name so other components can read it through
     * readStatus.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        final SharedPreferences sharedPreferences =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // current before the next step or broadcast.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Use the local broadcast manager to see messages only within this process
        broadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Stop loading immediately - unless saving.
        if (status != PlaylistStatus.SAVING) {
            // A loader is cancelled by setting its state field directly, while the expander below
            // has its own cancel method.
            if (loader != null
                    && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // Always stop expanding.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on a single worker thread with one intent at a time, so loads,
        // expands and saves in one instance never overlap.
        String filename;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so even an invalid request
                // passes through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the 24-hour MAX_AGE_MILLISECS applies. Intents from
                // createLoadIntent carry 0, and zero or less accepts any age.
                long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filename == null
                        || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel that arrives while loadPlaylist runs is reported here as
                    // CANCELLED_LOADING even if a playlist was returned, and that playlist is not
                    // stored.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // Broadcast not loaded.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                Playlist newPlaylist = null;
                // The static field is read once, so the whole expand works on the same base
                // playlist even if setCurrentPlaylist replaces it meanwhile.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = basePlaylist.id;
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean autoSave = (!"".equals(filename)
                            && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder starts from the base playlist's id, title, folder and
                            // existing track arrays. addTracks then receives the four string
                            // arrays read from the given resource ids.
                            expander = new Playlist.PlaylistBuilder(
                                    basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                expander.path = basePlaylist.folder;
                                final String[] files =
                                        resources.getStringArray(filesResId);
                                final String[] titles =
                                        resources.getStringArray(titlesResId);
                                final String[] descriptions =
                                        resources.getStringArray(descriptionsResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypesResId);
                                expander.files = basePlaylist.files;
                                expander.titles = basePlaylist.titles;
                                expander.descriptions = basePlaylist.descriptions;
                                expander.trackTypes = basePlaylist.trackTypes;
                                newPlaylist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Cancellation is checked after building, so a cancel during the build takes
                    // precedence over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist changes and before the
                        // EXPANDED broadcast is sent.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // An auto-save runs in the same worker call and moves the status on from
                        // EXPANDED to SAVED or ERROR_SAVING, with its own broadcast.
                        if (autoSave) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. If no playlist is loaded or the filename is null
                // or empty, it sets ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // No action required (cancellation triggered by onStartCommand).
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, before the superclass queues it. A
        // cancel therefore reaches the loader or builder of the request the worker is running now.
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel immediately.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf with no start id asks to stop the whole service, not only this request, so
            // requests still queued may not be handled.
            stopSelf();
        }
        // The cancel intent is still passed to the superclass, which queues it, and onHandleIntent
        // takes no action for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
