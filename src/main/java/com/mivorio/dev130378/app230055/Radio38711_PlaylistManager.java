/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports the outcome of each as a local broadcast. Every step records a PlaylistStatus both
 * in a volatile field and in a private shared-preferences file, which the static status queries
 * read back from other components. A successful load or expansion replaces the static current
 * playlist that later expand and save requests work on, so those requests succeed only after a
 * load or a setCurrentPlaylist call. A cancel request is acted on in onStartCommand, which marks
 * the active loader and builder cancelled and stops the service; the worker checks those flags
 * after loading or building to choose a cancelled outcome.
 */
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
 * PlaylistManager is a Service used to manage loading, expanding, and saving Playlists.
 * Results are sent as local broadcasts.
 *
 * NOTE: This class uses a shared preference to store the status of the PlaylistManager's work queue.
 * Therefore, do not modify the contents of this shared preference file!
 */
public class Radio38711_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the private request actions and the public broadcast actions;
     * getActionPrefix returns it so receivers can recognise this service's broadcasts.
     */
    private static final String PLAYLIST_MANAGER_ACTION_BASE = "com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.";

    private static final String PLAYLIST_MANAGER_ACTION_LOAD = PLAYLIST_MANAGER_ACTION_BASE + "action.LOAD";
    private static final String PLAYLIST_MANAGER_ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_BASE + "action.EXPAND";
    private static final String PLAYLIST_MANAGER_ACTION_SAVE = PLAYLIST_MANAGER_ACTION_BASE + "action.SAVE";
    private static final String PLAYLIST_MANAGER_ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_BASE + "action.CANCEL";

    /**
     * Every result broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered with the local manager in this process get it.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_ACTION_BASE + "broadcast.ERROR";

    /**
     * Request extras are read in onHandleIntent; FILENAME, PLAYLIST_ID and STATUS are also put on
     * result broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the last status name under PREF_STATUS, written by
     * setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app230055.Radio38711.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
     * onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus mPlaylistStatus = PlaylistStatus.UNKNOWN;
    private android.support.v4.content.LocalBroadcastManager mLocalBroadcastManager;
    private volatile Playlist.PlaylistLoader mLoader;
    private volatile Playlist.PlaylistBuilder mBuilder;
    private volatile boolean mCancelled;

    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; expand and save requests read it.
     */
    private static Playlist mCurrentPlaylist;

    public Radio38711_PlaylistManager() {
        super("Radio38711_PlaylistManager");
    }

    /**
     * Builds the intent to load a playlist. The playlist loading runs in an IntentService;
     * the result is sent as a local broadcast whose action is either
     * {@link #BROADCAST_PLAYLIST_LOADED} or {@link #BROADCAST_PLAYLIST_NOT_LOADED}.
     * Playlists that are successfully loaded are kept as the current playlist.
     * @param context The Context used to start the service.
     * @param playlistSourceUri The file name to load the playlist from.
     * @return The Intent that starts the service.
     */
    static Intent createLoadIntent(Context context, String playlistSourceUri) {
        // The explicit class routes the intent to this service, and the action selects the branch
        // in onHandleIntent.
        Intent intent = new Intent(PLAYLIST_MANAGER_ACTION_LOAD, null, context, Radio38711_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistSourceUri);
        // A max age of 0 turns off the staleness check in loadPlaylist, so loads started with this
        // intent use the file whatever its age instead of the one-day default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads from the given source with a new loader kept in mLoader, so a cancel can reach it.
     * Returns the playlist and sets FRESH only when loading succeeds and the age check passes;
     * otherwise returns null with status ERROR_LOADING, STALE or NOT_FOUND, or, when cancelled,
     * with the status left as it was.
     */
    private Playlist loadPlaylist(String playlistSourceUri,
                                  long maxAgeMillis) {

        Playlist playlist = null;
        PlaylistStatus status;
        mLoader = new Playlist.PlaylistLoader();
        if (mLoader == null) {
            return null;
        }
        try {
            // The time is taken before loading, so time spent reading the file does not add to its
            // age.
            long now = System.currentTimeMillis();
            mLoader.load(this, playlistSourceUri);
            // A failed load sets ERROR_LOADING; a cancelled one returns without a status.
            // onHandleIntent checks the loader's cancelled flag next and picks the outcome.
            if (mLoader.isCancelled() || mLoader.isFailed()) {
                if (mLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: maxAgeMillis 86,400,000 and a file timestamp two days old give an age of
            // 172,800,000, which is over the limit, so the playlist is rejected as STALE; a
            // timestamp later than now gives a negative age and is also STALE.
            long ageOfPlaylistFile = now - mLoader.timestamp;
            if (maxAgeMillis > 0 && (ageOfPlaylistFile < 0 || ageOfPlaylistFile > maxAgeMillis)) {
                // File is too old, reject it
                status = PlaylistStatus.STALE;
            } else {
                playlist = mLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist here; onHandleIntent makes it the
                // current playlist afterwards.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the broader IOException, so a missing file is
            // reported as NOT_FOUND rather than ERROR_LOADING.
            status = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(status);
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. The stored string is a name() written by
     * setStatus, so valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PLAYLIST_MANAGER_ACTION_BASE;
    }

    /**
     * Lets callers supply the playlist that later expand and save requests work on, without a
     * load.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        mCurrentPlaylist = playlist;
    }

    /**
     * Saves through a loader wrapping the playlist and broadcasts BROADCAST_PLAYLIST_SAVED with
     * the file name. A null playlist, a null or empty URL, or an IOException from the save all end
     * in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String playlistUrl) {
        if (playlist != null && playlistUrl != null &&
                !"".equals(playlistUrl)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in mLoader so onDestroy can see it; onDestroy leaves the loader alone while the
            // status is SAVING.
            mLoader = new Playlist.PlaylistLoader(playlist);
            try {
                if (mLoader == null) {
                    return;
                }
                mLoader.save(this, playlistUrl);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, playlistUrl);
                mLocalBroadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // else
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistUrl, null);
    }

    /**
     * Keeps the in-memory status and the stored copy in step; commit writes synchronously, so the
     * new status is stored before any broadcast sent after this call and readStatus callers see
     * it.
     */
    private void setStatus(PlaylistStatus status) {
        mPlaylistStatus = status;
        // Write the status to shared preferences.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status set just before the call as EXTRA_STATUS, so callers must call setStatus
     * first; the file name and playlist id are added only when not null.
     */
    private void broadcastError(String playlistUrl, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, mPlaylistStatus.name());
        if (playlistUrl != null) {
            intent.putExtra(EXTRA_FILENAME, playlistUrl);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mLocalBroadcastManager.sendBroadcast(intent);
	}

    /**
     * Accessor for the current playlist.
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return mCurrentPlaylist;
    }

    /**
     * Queries the status of the PlaylistManager's work queue.
     * @param context Context in which to query.
     * @return Whether playlist expansion is currently underway.
     */
    static boolean isExpanding(ContextWrapper context) {
        // The answer comes from the stored status, so it reflects the last setStatus call rather
        // than whether the worker thread is busy at this moment.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Queries the status of the PlaylistManager's work queue.
     * @param context Context in which to query.
     * @return Whether playlist loading or expansion is currently underway.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Queries the status of the PlaylistManager's work queue.
     * @param context Context in which to query.
     * @return Whether playlist saving or expansion is currently underway.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Service is being created.
        mLocalBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service is destroyed; while the status is
        // SAVING the loader is left alone, so a save still in progress is not flagged.
        if (mPlaylistStatus != PlaylistStatus.SAVING && mLoader != null && (mLoader.isPending() || mLoader.isRunning())) {
            mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An unfinished expansion is cancelled as well.
        if (mBuilder != null && (mBuilder.isPending() || mBuilder.isRunning())) {
            mBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        Intent resultIntent;
        if (intent != null) {
            final String action = intent.getAction();
            if (PLAYLIST_MANAGER_ACTION_LOAD.equals(action)) {
                // LOADING is stored before the URL is checked, so status queries report loading
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String playlistUrl = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // A null or empty file name ends the request at once with ERROR_LOADING and an
                // error broadcast, without creating a loader.
                if (playlistUrl == null || "".equals(playlistUrl)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistUrl, null);
                } else {
                    playlist = loadPlaylist(playlistUrl, maxAgeMillisecs);
					// Cancellation can come from the flag set in onStartCommand, from the loader,
					// or from a builder left from an earlier expand in this instance; any of them
					// makes the result CANCELLED_LOADING, even when a playlist was returned.
					if (mCancelled || (mLoader != null && mLoader.isCancelled()) ||
							(mBuilder != null && mBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistUrl, null);
                    } else {
                        if (playlist != null) {
					        if (playlist != null) {
						        // Broadcast intent with action BROADCAST_PLAYLIST_LOADED.
						        resultIntent = new Intent();
						        resultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // The static current playlist is replaced before the broadcast
						        // goes out, so receivers calling getCurrentPlaylist get this one.
						        mCurrentPlaylist = playlist;
				                resultIntent.putExtra(EXTRA_FILENAME, playlistUrl);
                				resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						        mLocalBroadcastManager.sendBroadcast(resultIntent);
					        }
                        } else {
					        resultIntent = new Intent();
					        resultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        // The status tells receivers why nothing loaded, for example STALE,
					        // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
					        resultIntent.putExtra(EXTRA_STATUS, mPlaylistStatus.name());
					        resultIntent.putExtra(EXTRA_FILENAME, playlistUrl);
						    mLocalBroadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (PLAYLIST_MANAGER_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so the whole expansion works on one playlist even if the
                // static is replaced meanwhile.
                Playlist currentPlaylist = mCurrentPlaylist;
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // All four array resource ids must be supplied; the default 0 names no
                    // resource, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistUrl = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing file name still passes this test when
                    // the flag is true, and savePlaylist then rejects the null name with
                    // ERROR_SAVING; a successful save needs both a non-empty name and a true flag.
                    boolean saveAfterExpanding = (!"".equals(playlistUrl)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    playlist = null;
                    // A cancel that arrived before this point skips building entirely.
                    if (mCancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Only id and title go to the constructor. The playlist's entries are
                            // copied field by field below.
                            mBuilder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (mBuilder != null) {
                                mBuilder.path = currentPlaylist.folder;
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder starts from the current playlist's own arrays and
                                // folder, and addTracks is then given the arrays read from
                                // resources.
                                mBuilder.files = currentPlaylist.files;
                                mBuilder.titles = currentPlaylist.titles;
                                mBuilder.descriptions = currentPlaylist.descriptions;
                                mBuilder.trackTypes = currentPlaylist.trackTypes;
                                playlist = mBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build, so a cancel from onStartCommand during building makes
                    // the outcome CANCELLED_EXPANDING even if a playlist was built.
                    if ((mBuilder != null) && mBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist. It becomes current just
                            // below.
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                                resultIntent = new Intent();
                                resultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist becomes current, so a later save or expand
                                // uses it.
                                mCurrentPlaylist = playlist;
                                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                mLocalBroadcastManager.sendBroadcast(resultIntent);
                            }
                            // Saving runs after the EXPANDED broadcast and moves the status on to
                            // SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, playlistUrl);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // With no current playlist there is nothing to expand, so no playlist id is
                    // sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (PLAYLIST_MANAGER_ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; the playlist saved is whatever is current
                // at this moment, and a null one ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                playlist = mCurrentPlaylist;
                String playlistUrl = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistUrl);
            } else if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                // Do nothing, onStartCommand processes the cancellation.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs on the main thread as soon as the
            // intent arrives, while queued intents reach onHandleIntent only after the current one
            // finishes.
            if (PLAYLIST_MANAGER_ACTION_CANCEL.equals(action)) {
                mCancelled = true;
                if (mLoader != null) {
                    mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (mBuilder != null) {
                    mBuilder.cancel();
                }
                // Now have the IntentService complete without handling any more intents.
                stopSelf();
            }
        }
        // The intent is still passed on to IntentService, which queues it; a queued CANCEL does
        // nothing in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
