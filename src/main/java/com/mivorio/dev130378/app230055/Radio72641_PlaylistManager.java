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
 * Background service for loading, saving and expanding Playlist objects;
 * Most work is done on a separated thread, to avoid blocking the UI thread;
 * Progress status is reported passively through a short status code (which
 * is set on shared preferences and may be retrieved by checking 'isBusy')
 * and actively by sending out broadcast notifications.
 *
 */
public class Radio72641_PlaylistManager extends IntentService {

    // Constants
    private static final long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000L; // 24 hours
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app230055.Radio72641.PlaylistManager.";
    private static final String ACTION_CAT = "action.";
    private static final String ACTION_LOAD = ACTION_PREFIX + ACTION_CAT + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ACTION_CAT + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + ACTION_CAT + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ACTION_CAT + "CANCEL";
    private static final String PREFS_NAME = "com.mivorio.dev130378.app230055.Radio72641.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app230055.PlaylistManager.extra.";

    // Intent Actions
    public static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent Extras
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Static field for the last published playlist
    private static Playlist currentPlaylist;

    // Flag to cancel any active save/load/expand processes and/or the service itself
    private volatile boolean cancelled;

    // Current playlist save/load operation object reference
    private volatile Playlist.PlaylistLoader storage;

    // Current expand operation object reference
    private volatile Playlist.PlaylistBuilder expander;

    // We will get hold of a LocalBroadcastManager instance,
    // to send notifications inside this app
    private LocalBroadcastManager broadcastManager;

    /**
     * Static method to create a load intent
     * @param context Any context, to create the intent
     * @param playlistFileName Playlist file name
     * @return An intent to be passed to startService
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio72641_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);

        // Load regardless of the playlist's age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Static method to read the status of this service from
     * some context outside of here;
     * extracted from reading the shared preferences file
     * @param context Any ContextWrapper
     * @return The current playlist status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has ever been written to the preferences file.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
            // constant name. The value survives in the preferences file, so it is whatever the
            // last setStatus call wrote, even from an earlier run of the service.
            status = PlaylistStatus.valueOf(prefs
                    .getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Static method to tell whether the playlist is currently being expanded or not
     * @param context Any ContextWrapper
     * @return Expansion status
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Static method to tell whether the playlist is currently being loaded or not
     * @param context Any ContextWrapper
     * @return Loading status
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * Static method to tell whether the playlist service is currently busy or not
     * @param context Any ContextWrapper
     * @return Whether busy or not
     */
    static boolean isBusy(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // Only SAVING and EXPANDING count as busy; LOADING does not.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Static method for sharing a common prefix constant value
     * @return The prefix value used for the action names of this service
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Static method for setting the current playlist from some context
     * @param playlist Current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Static method for getting the current playlist
     * @return Current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Radio72641_PlaylistManager() {
        super("Radio72641_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Intercept onDestroy to cancel any ongoing save/load/expand processes
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish. Only a pending or running load, or an expansion,
        // is cancelled here.
        if (status != PlaylistStatus.SAVING
                && storage != null && (storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Method executed on the working thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Intents are handled one at a time on the single worker thread, so LOAD, EXPAND and
            // SAVE never overlap, and each waits for the one before it.
            if (ACTION_LOAD.equals(action)) {

                // Report activity on this background thread
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent
                        .getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE);

                // Check filename
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Load playlist
                Playlist pl = loadPlaylist(fileName, maxAge);

                // Check for cancellation
                if (cancelled
                        || (storage != null && storage.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // Broadcast reception of new playlist
                if (pl != null) {
                    if (pl != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers calling
                        // getCurrentPlaylist already see the new playlist.
                        currentPlaylist = pl;
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                } else {
                    Intent localIntent = new Intent();
                    localIntent.setAction(ACTION_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Holds the reason for the failure: NOT_FOUND, STALE or ERROR_LOADING.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(localIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Report activity on this background thread
                setStatus(PlaylistStatus.EXPANDING);

                // Verify that the playlist can be expanded
                Playlist playlist;
                if ((playlist = currentPlaylist) == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Read the resource ids and options from the intent
                final String playlistId = playlist.id;
                // All four ids are needed. A missing extra gives id 0, which getStringArray
                // rejects with Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES, 0);
                final boolean saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                final String futureFileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null file name still counts as savable here. savePlaylist then rejects it with
                // ERROR_SAVING and an error broadcast.
                final boolean willSave = (!"".equals(futureFileName) && saveAfter == true);

                // Attempt to expand the playlist
                Playlist pl;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    pl = null;
                    return;
                } else {
                    pl = (playlist != null) ? expandPlaylist(playlist, filesResId,
                                    titlesResId, descsResId, typesResId) : null;
                }

                // Check for cancellation
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (pl != null) {

                    // Report status
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service
                    AudioService.onPlaylistExpanded(pl);

                    // Broadcast reception of expanded playlist
                    if (pl != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(ACTION_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the one that was expanded, before
                        // receivers are told.
                        currentPlaylist = pl;
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }

                    // Optionally save the playlist
                    if (willSave) {
                        // Runs on the same worker thread after EXPANDED has been broadcast, so the
                        // status then moves on to SAVING and then SAVED or ERROR_SAVING.
                        savePlaylist(pl, futureFileName);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                // Report activity on this background thread
                setStatus(PlaylistStatus.SAVING);

                // Attempt to write the playlist file
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this intent is processed, not when it
                // was queued. A null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Method to be called from the main thread to cancel / finish the service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, before the intent is queued. That lets CANCEL take effect
        // at once, instead of waiting behind queued work.
        if (intent != null) {
            String action = intent.getAction();
            if (Radio72641_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // onDestroy follows and cancels any loader or expander that is still pending or
                // running.
                stopSelf();
            }
        }
        // Every intent is queued, CANCEL included. CANCEL then does nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Auxiliary method to load the playlist (on background thread)
     * @param filename The file name to load the playlist from
     * @param maxAge Maximum age of the playlist in milliseconds; 0 for no limit
     * @return The playlist object; null if not found, stale or unable to load
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // Create storage to handle the read process
        storage = new Playlist.PlaylistLoader();

        // Skip the remaining checks if loading was cancelled or failed
        if (storage == null) {
            return playlist;
        }
        try {
            // The time is taken before the read, so the time spent loading does not add to the
            // playlist's age.
            long now = System.currentTimeMillis();
            storage.load(this, filename);
            if (storage.isCancelled() || storage.isFailed()) {
                if (storage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            }
            long age = now - storage.timestamp;
            // A timestamp in the future counts as stale. With the default max age of 86,400,000
            // ms, a file saved 90,000,000 ms ago is rejected as STALE.
            if (maxAge > 0L && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = storage.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);

            // Notify the audio service
            AudioService.onPlaylistLoaded(playlist);

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Auxiliary method to fill out the secondary track info if missing
     * @param playlist Playlist to complete
     * @param files String array res with the track files
     * @param titles String array res with the track titles
     * @param descs String array res with the track descriptions
     * @param types String array res with the track types
     * @return Completed playlist
     */
    private Playlist expandPlaylist(Playlist playlist, int files, int titles, int descs, int types) {

        Playlist pl = null;

        // Get string resources containing the secondary track info
        Resources res = getResources();
        if (res == null) {
            return null;
        }

        // Create processing object
        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
        expander.path = playlist.folder;
        if (expander == null)  {
            return null;
        }
        String[] trackFiles = res.getStringArray(files);
        String[] trackTitles = res.getStringArray(titles);
        String[] trackDescs = res.getStringArray(descs);
        String[] trackTypes = res.getStringArray(types);
        Playlist.PlaylistBuilder builder = expander;
        // The entries come from the current playlist; the string array resources' tracks are
        // added after them.
        builder.files = playlist.files;
        builder.titles = playlist.titles;
        builder.descriptions = playlist.descriptions;
        builder.trackTypes = playlist.trackTypes;
        pl = builder
                .addTracks(trackFiles, trackTitles, trackDescs, trackTypes) // expanded playlist
                .build();
        return pl;
    }

    /**
     * Helper method to save the current playlist
     *
     * @param playlist Playlist to save
     * @param fileName File name
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Write the playlist file
        storage = new Playlist.PlaylistLoader(playlist);
        if (storage == null) {
            return;
        }
        try {
            storage.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent localIntent = new Intent();
            localIntent.setAction(ACTION_SAVED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(localIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Helper method to report changes in playlist service status,
     * through both persistent and volatile variables
     * @param status New service status
     */
    private void setStatus(PlaylistStatus status) {
        // Report status
        this.status = status;

        // Also save to shared preferences
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a readStatus from elsewhere sees the new value
                // as soon as this returns. Its result is ignored.
                editor.commit();
            }
        }
    }

    /**
     * Auxiliary method for reporting errors
     * @param fileName File name (if applicable)
     * @param playlistId Playlist ID (if applicable)
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers get the status that was set just before the call, such as ERROR_LOADING or
        // CANCELLED_EXPANDING.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }
}
