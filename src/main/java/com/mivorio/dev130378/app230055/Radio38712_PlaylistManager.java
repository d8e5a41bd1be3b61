/*
 * Runs playlist work one request at a time on an IntentService worker thread: loading a playlist
 * file, extending the shared in-memory playlist with tracks from string-array resources, and
 * saving it. Each step records a PlaylistStatus both in a field and in a private SharedPreferences
 * file, so other components can poll progress through the static readStatus, isLoading, isSaving
 * and isExpanding helpers. Outcomes are announced as local broadcasts whose actions start with
 * ACTION_PREFIX. A successful load or expand replaces a static playlist that later expand and save
 * requests work from. Cancel requests are acted on in onStartCommand on the main thread, which
 * flags the current loader or builder so the busy worker notices.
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

public class Radio38712_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX =
            "com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.";
    private static final String PREFS_NAME =
            "com.mivorio.dev130378.app230055.Radio38712.PlaylistManager";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Maximum allowed age of the stored playlist in milliseconds; a value of zero or less turns
     * the age check in loadPlaylist off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Key in the PREFS_NAME preferences file under which the status enum's name is stored as a
     * string.
     */
    private static final String SP_STATUS = "STATUS";
    // one day
    private static final long DEFAULT_CACHE_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; it is volatile because the worker writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request in onStartCommand on the main thread, and read by the worker
     * between steps of a load or expand.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it is shared by every instance and by callers of the static accessors; it is
     * replaced after a successful load or expand and read by expand and save.
     */
    private static Playlist sharedPlaylist;
    /**
     * Holds the loader of the current load or save so that onStartCommand and onDestroy can mark
     * it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Radio38712_PlaylistManager() {
        super("Radio38712_PlaylistManager");
    }

    /**
     * Passes a maximum age of 0, so a load started through this intent accepts the file however
     * old it is; without the extra, onHandleIntent would apply the one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio38712_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reads the persisted status rather than the instance field, so it works from any component
     * without a running service and reflects the last status written.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading here, just as it counts as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving too, because an expand can end by saving the result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING);
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences are unavailable or hold no status; a stored string that
     * is not a constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(SP_STATUS))) {
            result = PlaylistStatus.valueOf(prefs.getString(SP_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns the loaded playlist or null, and leaves the reason for a null in the status:
     * ERROR_LOADING for a failed load or IOException, NOT_FOUND for a missing file, STALE for an
     * old file, and for a cancelled load the status is left as LOADING for the caller to change.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than from when reading finished.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with a one-day maximum of 86,400,000 ms and a file timestamp 90,000,000
                // ms before now, the age exceeds the maximum and the result is STALE; a timestamp
                // later than now gives a negative age and is also STALE.
                long age = now - loader.timestamp;
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist before onHandleIntent stores it in
                // sharedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING with an error
     * broadcast, as does an IOException while writing; success broadcasts PLAYLIST_SAVED with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one wrapping the playlist, so a cancel arriving during the
            // save reaches the object doing the writing.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent respondIntent = new Intent();
                respondIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
                respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                respondIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(respondIntent);
                // Returning here keeps a successful save from falling through to the error status
                // and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Uses commit rather than apply, so the new status is written before this returns and a
     * readStatus call made afterwards sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SP_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the current status name, so callers set the status first; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent respondIntent = new Intent();
        respondIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
        respondIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            respondIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            respondIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(respondIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcasts go through LocalBroadcastManager, so they are delivered only to receivers
        // registered inside this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy, so a cancel takes effect on
     * running work instead of waiting in the queue; the intent is still handed to super and queued
     * like any other.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf asks the system to stop the service, which leads to onDestroy below.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so a request with a null or
                // empty filename moves from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day only when the extra is absent; createLoadIntent always
                // supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_CACHE_MAX_AGE_MILLISECS);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // a cancel request may have arrived while loading
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent respondIntent = new Intent();
                            respondIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                            respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is set before the broadcast, so receivers can
                            // fetch it with getSharedPlaylist.
                            sharedPlaylist = playlist;
                            respondIntent.putExtra(EXTRA_FILENAME, filename);
                            respondIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(respondIntent);
                        }
                        return;
                    }
                    Intent respondIntent = new Intent();
                    respondIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    respondIntent.putExtra(EXTRA_STATUS, status.name());
                    respondIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(respondIntent);
                    return;
                }
                // Reached only when the filename is null or empty.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the base fixed for this request even if setSharedPlaylist is
                // called meanwhile.
                Playlist base = sharedPlaylist;
                if (base != null) {
                    String basePlaylistId = base.id;
                    // Each id defaults to 0 when absent; every id must name a string-array
                    // resource, since getStringArray throws Resources.NotFoundException otherwise.
                    int filesResid = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResid = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResid = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResid = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist is still called and reports ERROR_SAVING.
                    boolean saveAfterExpanding = ((!"".equals(filename)) &&
                                    (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    Playlist playlist = null;
                    // A cancel that arrived before building starts ends the request with
                    // CANCELLED_EXPANDING and the base playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                        return;
                    } else if (base != null) {
                        String[] files;
                        String[] titles;
                        String[] descriptions;
                        String[] trackTypes;
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the id, title and entries of the base;
                            // the four resource arrays' tracks are added after them.
                            expander = new Playlist.PlaylistBuilder(base.id, base.title);
                            if (expander != null) {
                                expander.path = base.folder;
                                files = resources.getStringArray(filesResid);
                                titles = resources.getStringArray(titlesResid);
                                descriptions = resources.getStringArray(descriptionsResid);
                                trackTypes = resources.getStringArray(trackTypesResid);
                                expander.files = base.files;
                                expander.titles = base.titles;
                                expander.descriptions = base.descriptions;
                                expander.trackTypes = base.trackTypes;
                                playlist = expander
                                        .addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Catches a cancel that arrived while the builder was adding tracks or
                    // building.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        // When a save follows, the status moves on from EXPANDED to SAVING and
                        // then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the expanded playlist before sharedPlaylist
                        // is replaced with it.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent respondIntent = new Intent();
                            respondIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            respondIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sharedPlaylist = playlist;
                            respondIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcastManager.sendBroadcast(respondIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Also reached when getResources returned null, since no playlist was
                        // built.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                    return;
                }
                // No shared playlist exists to expand, so the error broadcast carries neither
                // filename nor playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // SAVING is set here even when savePlaylist then rejects its arguments and sets
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public void onDestroy() {
        // While the recorded status is SAVING the loader is left alone; otherwise a loader still
        // loading or saving is marked cancelled.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && ((loader.isLoading()) || (loader.isSaving())))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        // A builder that is pending or running is cancelled so the worker's expand ends with
        // CANCELLED_EXPANDING.
        if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Receivers build the broadcast action names from this prefix, such as the prefix plus
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
