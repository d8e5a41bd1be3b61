/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. Every step records a status in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static query helpers. Loaded or expanded playlists go into a static field shared with
 * callers, and expand starts from that playlist, so a load or setCurrentPlaylist must come first.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running loader
 * or builder that the worker checks once its call returns.
 */
package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72643_PlaylistManager extends IntentService {
    /**
     * Exposed through getActionPrefix; every action and broadcast name is built from it, so
     * receivers can match on the prefix.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev130378.app230055.Radio72643.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app230055.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String STATUS_PREFERENCES_NAME = "com.mivorio.dev130378.app230055.Radio72643.PlaylistManager";
    private static final String STATUS_SHARED_PREF_KEY = "STATUS";
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance and is shared with callers; load and expand
     * replace it only on success.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written from onStartCommand on the main thread and read by the worker, hence volatile; once
     * set it is never cleared for this instance.
     */
    private volatile boolean cancelled = false;
    /**
     * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
     * its name to receivers.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields, not locals, so onStartCommand and onDestroy can reach the loader or builder
     * the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistBuilder expander = null;

    public Radio72643_PlaylistManager() {
        super("Radio72643_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Persists with commit rather than apply so the status is on disk before the worker moves on,
     * and a getStatus call from another component sees the new step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        android.content.SharedPreferences prefs = getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS_SHARED_PREF_KEY, newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Reads the persisted name, so it reflects the worker's progress even without a reference to
     * the running service; returns UNKNOWN before any status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        android.content.SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_SHARED_PREF_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_SHARED_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Lets callers avoid queuing a second load or expand while one is under way.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;
        return false;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent with no such
     * extra gets the 24-hour default in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Radio72643_PlaylistManager.ACTION_LOAD, null, context, Radio72643_PlaylistManager.class);
        intent.putExtra(Radio72643_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Radio72643_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts from this service go through this local manager, so only receivers in the
        // same app get them.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file is written out; a load still running is
        // marked cancelled, and a builder that is pending or running is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Returns null unless the file loaded and is fresh. A cancelled load leaves the status
     * unchanged, which is still LOADING when called from onHandleIntent; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
        Playlist loadedPlaylist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load runs, so the time spent reading does not count
                // toward the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // Example with the 24-hour default of 86,400,000 ms: a timestamp 90,000,000 ms
                    // before now gives age above the limit, so the status is STALE and null is
                    // returned. A timestamp in the future gives a negative age and is also STALE.
                    // With maxPlaylistAge 0 any successfully read playlist is accepted.
                    if (maxPlaylistAge > 0L && (age < 0 || age > maxPlaylistAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only when the playlist is fresh, before the worker
                        // replaces currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all reach the !saved branch,
     * which sets ERROR_SAVING and sends an error broadcast; success sets SAVED and broadcasts the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED_BROADCAST);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sends the current status name so receivers can tell which step failed. Filename and playlist
     * id are added only when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work, so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // 24 hours
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // Checked after loadPlaylist returns because cancellation from onStartCommand
                    // only takes effect between steps. Any one of the three flags turns the result
                    // into CANCELLED_LOADING, even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent loadedPlaylistIntent = new Intent();
                                loadedPlaylistIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                                loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = loadedPlaylist;
                                loadedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcaster.sendBroadcast(loadedPlaylistIntent);
                            }
                        } else {
                            // The status extra tells receivers why nothing was loaded, for example
                            // STALE or NOT_FOUND.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    }
                } else {
                    // A missing or empty filename fails the load without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The current playlist is the skeleton. Its id is kept so error broadcasts can
                // name it.
                Playlist skeletonPlaylist = getCurrentPlaylist();
                if (skeletonPlaylist != null) {
                    String skeletonPlaylistId = skeletonPlaylist.id;
                    // Each resource id defaults to 0 when the extra is absent.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving requires both the flag and a filename that is not empty. A null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion began ends the request here, and
                    // nothing is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylist.id);
                        return;
                    } else {
                        if (skeletonPlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistBuilder(skeletonPlaylist.id, skeletonPlaylist.title);
                                if (expander != null) {
                                    // The builder starts from the skeleton's folder and track
                                    // arrays. The four resource arrays are then passed to
                                    // addTracks, and build produces the expanded playlist.
                                    expander.path = skeletonPlaylist.folder;
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    expander.files = skeletonPlaylist.files;
                                    expander.titles = skeletonPlaylist.titles;
                                    expander.descriptions = skeletonPlaylist.descriptions;
                                    expander.trackTypes = skeletonPlaylist.trackTypes;
                                    expandedPlaylist =
                                            expander.addTracks(files, titles, descriptions, trackTypes)
                                                    .build();
                                }
                            }
                        }
                    }

                    // Cancellation takes priority over a built result, so a playlist finished
                    // after a cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, skeletonPlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and receivers are told.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        // The save runs on the same worker after the expanded broadcast, moving
                        // the status through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, skeletonPlaylistId);
                    }
                } else {
                    // No current playlist to expand, so the error broadcast carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Always saves whatever getCurrentPlaylist holds at the time this intent reaches
                // the worker.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelled in onStartCommand(intent, flags, startId)
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a loader or
        // builder while the worker is still busy with an earlier intent. The cancel intent is
        // still handed to super, and onHandleIntent later ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
