package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} loads, expands and saves Playlists.
 * The expanding operation builds the Items of a Playlist from parallel
 * string array resources.
 * All work is done off the UI thread. Control is provided via a set of
 * action Intents and local broadcasts are sent to notify the results of the processing.
 */
public class Radio16244_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix returns it so
     * receivers can match them.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.";
	/**
	 * Status is stored in this preferences file so that readStatus works from other components and
	 * after this service instance is gone.
	 */
	private static final String SHARED_PREFERENCES_ID = "com.mivorio.dev130378.app230055.Radio16244.PlaylistManager";

    /** Intent action used in Intents to load a playlist by filename. **/
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Intent action used in Intents to save the current playlist to the file named in
     * EXTRA_FILENAME.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    /** Intent action used in Intents to cancel the current work. **/
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /** Intent action used in Intents to expand the current playlist. **/
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    /** Failure receiver Intent action. **/
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /** Success receiver Intent actions. **/
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** Extras used to pass arguments. **/
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
    /**
     * A load Intent without this extra gets one day as its maximum age, not MAX_AGE_DO_NOT_RELOAD.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Max age value for EXTRA_MAX_AGE_MILLISECS; zero or less means a loaded playlist is never stale. **/
    public static final long MAX_AGE_DO_NOT_RELOAD = 0l;

    /**
     * This is static so it outlives one service instance. It is read by every handler and by the
     * static accessors, and it is replaced when a load or expansion succeeds.
     */
    private static Playlist currentPlaylist;
    /**
     * This is set in onStartCommand on the main thread and read on the worker thread. Nothing sets
     * it back to false, so it affects every later intent this instance handles.
     */
    private volatile boolean cancelled;
    /**
     * This holds the last status in memory; setStatus also writes it to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, before any intent is handled.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /** When loading or saving a playlist, this manages progress. */
    private volatile Playlist.PlaylistLoader storage;
    /** When expanding a playlist, this manages progress. */
    private volatile Playlist.PlaylistBuilder expander;


    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Radio16244_PlaylistManager() {
        super("Radio16244_PlaylistManager");
    }


    /**
     * Creates a new Intent to load a playlist from a specified file.
     * @param context context used to target this service
     * @param playlistFileName local file name of the xml playlist file to load.
     * @return the load Intent
     */
	static Intent createLoadIntent(Context context, final String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio16244_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// zero means the loaded playlist is accepted whatever its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DO_NOT_RELOAD);
		return intent;
	}

    /**
     * Loads a playlist but does not expand it into a list of Items.
     * @param playlistFileName - file containing data to load.
     * @param maxAgeMilliSecs - how old the loaded playlist can be. If older (or dated in the future),
     * it is stale and is not used. Zero or less accepts any age.
	 * @return the loaded playlist, or null if it was stale, cancelled, failed or not found.
     */
	private Playlist loadPlaylist(final String playlistFileName, final long maxAgeMilliSecs) {
        Playlist newlyLoaded = null;

        // storage is replaced on every load, so onDestroy and ACTION_CANCEL act on the newest
        // loader.
        storage = new Playlist.PlaylistLoader();
        if (storage == null) {
            return newlyLoaded;
        }

        try {
            // The time is read before loading, so the age check does not count how long the load
            // took.
            long nowMilliSecs = System.currentTimeMillis();
            storage.load(this, playlistFileName);

            if (!storage.isCancelled() && !storage.isFailed()) {
                // check the timestamp before building any items
                final long lastModified = storage.timestamp;
				// For example, now 1,000,000 and timestamp 400,000 give a delta of 600,000.
				// That is accepted for a maxAge of 600,000 and stale for 599,999. A negative delta
				// means a timestamp in the future, which is stale unless maxAge is zero or less.
				long deltaMilliSecs = nowMilliSecs - lastModified;
				if (maxAgeMilliSecs <= MAX_AGE_DO_NOT_RELOAD ||
					(deltaMilliSecs >= 0 && deltaMilliSecs <= maxAgeMilliSecs)) {
					newlyLoaded = storage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent sends the loaded
					// broadcast.
					AudioService.onPlaylistLoaded(newlyLoaded);
				} else {
					newlyLoaded = null;
					setStatus(PlaylistStatus.STALE);
				}
            } else if (storage.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This catch must stay ahead of the IOException catch. FileNotFoundException is a
            // subclass, so it would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
		}

        return newlyLoaded;
	}

    /**
     * Saves progress in shared preferences so later instances of this class can check it.
     * @param status the new status
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so readStatus elsewhere sees the new value once
                // this returns.
                editor.commit();
            }
        }
    }

    /**
     * Reads progress from shared prefs so this task can be shared across activity/process lifecycles.
     * @return The current state as stored in Shared Prefs, if any, else default.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_ID, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored text names no PlaylistStatus
            // constant.
            returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
		return returnStatus;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist current) {
        currentPlaylist = current;
    }

    private void savePlaylist(final Playlist saveList, final String outputFilename) {
        // A null playlist or a null or empty filename ends as ERROR_SAVING without creating a
        // saver.
        if (saveList == null || outputFilename == null || "".equals(outputFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputFilename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // onDestroy checks this saver, but it leaves it alone while status is SAVING.
        storage = new Playlist.PlaylistLoader(saveList);
        if (storage != null) {
            try {
                storage.save(this, outputFilename);
                setStatus(PlaylistStatus.SAVED);
                Intent finished = new Intent();
                finished.setAction(BROADCAST_PLAYLIST_SAVED);
                finished.addCategory(Intent.CATEGORY_DEFAULT);
                finished.putExtra(EXTRA_FILENAME, outputFilename);
                broadcastManager.sendBroadcast(finished);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(outputFilename, null);
            }
        }
    }
    /**
     * The error broadcast carries the current status name, so setStatus must be called before
     * this.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        Intent finished = new Intent();
        finished.setAction(BROADCAST_ERROR);
        finished.addCategory(Intent.CATEGORY_DEFAULT);
        finished.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            finished.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            finished.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(finished);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These read the stored status, so they reflect the last status any instance wrote, even if no
     * work is running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
	 * Captures the local broadcast manager once for this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy; loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && storage != null &&
				(storage.isPending() || storage.isRunning())) {
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {

		if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored first, so isLoadingOrExpanding is true for the whole load,
            // including the filename check.
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }

            Playlist loaded = loadPlaylist(fileName, maxAgeMilliSecs);
			// The result also ends as CANCELLED_LOADING when the loader was cancelled, or when
			// an earlier expansion was cancelled.
			if (!cancelled && !(storage != null && storage.isCancelled()) &&
                    !(expander != null && expander.isCancelled())) {
                if (loaded != null) {
                    Intent finished = new Intent();
                    finished.setAction(BROADCAST_PLAYLIST_LOADED);
                    finished.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before its id is read for the broadcast.
                    currentPlaylist = loaded;
                    finished.putExtra(EXTRA_FILENAME, fileName);
                    finished.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                    broadcastManager.sendBroadcast(finished);
                } else {
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // status holds STALE, NOT_FOUND or ERROR_LOADING.
                    notLoaded.putExtra(EXTRA_STATUS, status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(notLoaded);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist current = getCurrentPlaylist();
            if (current == null) { // nothing to do
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String currentPlaylistId = current.id;
            Playlist expanded = null;
            boolean saveExpandedPlaylist = false;

            // All four arrays are read. A missing extra leaves 0, and getStringArray throws
            // Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename also passes this test, and savePlaylist then reports ERROR_SAVING.
            if (!"".equals(outputFilename)) {
                saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, current.id);
                return;
            } else if (current != null) {
                Resources res = getResources();
                if (res != null) {
                    // Kept in a field so ACTION_CANCEL and onDestroy can cancel it while it
                    // builds.
                    expander = new Playlist.PlaylistBuilder(current.id, current.title);
                    if (expander != null) {
                        expander.path = current.folder;
                        // with the complete list, can expand the playlist data into array of audio items.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        // the builder does not get these from its constructor
                        expander.files = current.files;
                        expander.titles = current.titles;
						expander.descriptions = current.descriptions;
						expander.trackTypes = current.trackTypes;
                        // The arrays are parallel: index i of each describes the same item.
                        expanded = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // Cancellation is checked before the result, so a cancelled build reports
            // CANCELLED_EXPANDING even if it returned a playlist.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
            } else if (expanded != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // This runs before currentPlaylist is replaced and before the expanded broadcast.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent finished = new Intent();
                    finished.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    finished.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    finished.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                    broadcastManager.sendBroadcast(finished);
                }
                // The save comes after the expanded broadcast, so receivers see EXPANDED first and
                // then SAVED or an error.
                if (saveExpandedPlaylist) {
                    savePlaylist(expanded, outputFilename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set here and again in savePlaylist. A null current playlist ends as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist current = getCurrentPlaylist();
            final String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(current, outputFilename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }


    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with earlier work. The cancel intent is queued too and does
     * nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag is set first, so the worker sees it as soon as its current step
                // returns.
                cancelled = true;
                // stop any loader or builder that is already running
                if (storage != null) { storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                // Stopping leads to onDestroy, which again cancels any loader or builder still
                // active.
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent and chooses the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
