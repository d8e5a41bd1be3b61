/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * outcome as a local broadcast. Each step records a PlaylistStatus in the volatile field and in
 * private SharedPreferences under "STATUS", so the static helpers such as readStatus can check
 * progress from other components without binding to the service. The loaded or expanded playlist
 * is kept in a static field: expand starts from it and a SAVE action writes it, so a load or
 * setCurrentPlaylist must come first. Cancel requests are handled in onStartCommand on the main
 * thread and set flags that the worker checks after loading or building.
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

public class Radio16242_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance. broadcastPlaylistLoaded,
     * broadcastPlaylistExpanded and setCurrentPlaylist write it; handleExpand and the SAVE action
     * read it.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * The worker thread writes this and onDestroy reads it on the main thread, which is why it is
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save, so a cancel from onStartCommand reaches whichever loader
     * was created last.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only ever set to true, never reset, so after one cancel every later load or expand in this
     * instance reports a cancelled status.
     */
    private volatile boolean cancelled;

    public Radio16242_PlaylistManager() {
        super("Radio16242_PlaylistManager");
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum.valueOf would throw on a stored name that is
     * not a constant, but setStatus only writes values from name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager", Context.MODE_PRIVATE);
        if (null != settings && settings.contains("STATUS")) {
            String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.";
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age. Without this extra,
     * handleLoad falls back to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio16242_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
            filename);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS",
            0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                handleLoad(intent);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                handleExpand(intent);
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // savePlaylist sets SAVING again. If currentPlaylist is null, it turns this into
                // ERROR_SAVING and sends an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            String action = intent.getAction();
            // Cancel is handled here because onStartCommand runs at once on the main thread, while
            // onHandleIntent would only see the cancel intent after the current job has finished.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (null != playlistStore) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any builder that is still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the store is left alone, so a save that has started is not
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistStore) {
                if (playlistStore.isLoading() || playlistStore.isSaving()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (null != playlistExpander) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    private void handleLoad(Intent intent) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
        // 86400000 ms is 24 hours, the default freshness limit when the caller gives no max age.
        long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        // With a null or empty filename, nothing is read and the error broadcast carries
        // ERROR_LOADING.
        if (null != filename && !"".equals(filename)) {
            Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
            // The result is thrown away if the service flag, the loader, or an expander left from
            // an earlier job reports cancellation. By then loadPlaylist may already have passed a
            // fresh playlist to AudioService.
            if (!cancelled && (null == playlistStore || !playlistStore.isCancelled()) && (null == playlistExpander || !playlistExpander.isCancelled())) {
                if (null != playlist) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    // A null result without cancellation means loadPlaylist left a reason in
                    // status, such as STALE, NOT_FOUND or ERROR_LOADING, and this broadcast
                    // carries it.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (null != playlistStore) {
            try {
                // The time is taken before load, so age is measured from when loading began. For
                // example, a timestamp of 1,000 and a now of 90,000,000 gives an elapsed time of
                // 89,999,000, which is more than one day, so the status is STALE.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    // A timestamp later than now gives a negative elapsed time, which counts as
                    // STALE whenever the max age is positive.
                    long elapsed = now - playlistStore.timestamp;
                    // A non-positive max age accepts a stored playlist of any age
                    if (maxAgeInMillisecs <= 0
                        ||
                        (elapsed >= 0 && elapsed <= maxAgeInMillisecs)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists, and before handleLoad
                        // runs its cancellation check.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void handleExpand(Intent intent) {
        Playlist expanded = null;
        setStatus(PlaylistStatus.EXPANDING);
        // Works from a snapshot of the shared playlist. If it is null, the result is
        // ERROR_EXPANDING and the error broadcast carries no filename or id.
        Playlist playlist = currentPlaylist;
        if (null != playlist) {
            String playlistId = playlist.id;
            // A missing resource-id extra defaults to 0, which getStringArray cannot resolve to a
            // string array, so callers must supply all four.
            int filesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
            // An empty filename turns off save-after-expand. A null filename still reads the flag,
            // and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpand = "".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (null != playlist) {
                Resources resources = getResources();
                if (null != resources) {
                    playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                    playlistExpander.path = playlist.folder;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    if (null != playlistExpander) {
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        // The builder is seeded with the current playlist's tracks before the
                        // resource arrays are passed to addTracks.
                        playlistExpander.files = playlist.files;
                        playlistExpander.titles = playlist.titles;
                        playlistExpander.descriptions = playlist.descriptions;
                        playlistExpander.trackTypes = playlist.trackTypes;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel that reaches the builder during build discards the expanded result, even if
            // build returned one.
            if (null != playlistExpander && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (null != expanded) {
                // The status becomes EXPANDED before the broadcast, and the broadcast replaces
                // currentPlaylist, so a later SAVE writes the expanded list.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                broadcastPlaylistExpanded(expanded);
                if (saveAfterExpand) {
                    // The save runs after the expanded broadcast, so listeners see EXPANDED first,
                    // then SAVING, then SAVED or ERROR_SAVING.
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader replaces playlistStore, so a cancel arriving now flags this save's
            // loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (null != playlistStore) {
                try {
                    playlistStore.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is set before sending, so a receiver that calls
            // getCurrentPlaylist already gets the new one.
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (null != playlist) {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status extra is always attached. Filename and playlist id are added only when non-null,
     * so receivers must allow for either one to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus from another component right after this call
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager", Context.MODE_PRIVATE);
        if (null != settings) {
            SharedPreferences.Editor editor = settings.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }
}
