/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: the load action
 * reads a playlist from a file and checks its age, the expand action adds tracks from resource
 * arrays to the current playlist, and the save action writes the current playlist to a file. Every
 * step records a PlaylistStatus through setStatus, which also persists it so the static helpers
 * can read it from other components. Outcomes go out as local broadcasts. The static
 * currentPlaylist links the actions: a load or setCurrentPlaylist must come before an expand or
 * save. A cancel intent is acted on at once in onStartCommand on the main thread, which sets flags
 * that the worker checks.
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

public class Radio31532_PlaylistManager extends IntentService {


    /**
     * Mirrors the last value passed to setStatus; broadcasts read its name for the status extra.
     * It is volatile because onDestroy reads it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and each save, and marked CANCELLED from the main thread by
     * onStartCommand or onDestroy while the worker may be using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Set only by a cancel intent, and never cleared in this class. It is checked after a load and
     * before an expand starts.
     */
    private volatile boolean cancelled;

    // The playlist most recently loaded or expanded.
    private static Playlist currentPlaylist;

    // Sends the local broadcasts.
    private LocalBroadcastManager broadcaster;

    /**
     * The name given to super names the IntentService worker thread.
     */
    public Radio31532_PlaylistManager() {
        super("Radio31532_PlaylistManager");
    }

    // A max age of 0 loads the playlist however old it is.
    static Intent newLoadIntent(Context context, String filename) {
        // Builds an explicit intent for this service with no data URI.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio31532_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored under "STATUS". A stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus storedStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String name = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                storedStatus = PlaylistStatus.valueOf(name);
            }
        }
        return storedStatus;
    }

    /**
     * Each of these helpers reads the persisted status, so it works while the service is not
     * running. The value is the last one recorded, which may be a finished state such as FRESH or
     * SAVED.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING can happen after LOADING
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        // EXPANDING can happen after SAVING
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before onHandleIntent runs;
        // the service lifecycle calls onCreate first.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding.
        if (status != PlaylistStatus.SAVING) {
            // While SAVING, playlistStore wraps the playlist being written, so it is not marked
            // cancelled.
            if (playlistStore != null) {
                if (playlistStore.isPending() || playlistStore.isRunning()) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (this.playlistExpander != null) {
            if (this.playlistExpander.isPending() || this.playlistExpander.isRunning()) {
                this.playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored: no status is recorded and nothing is broadcast.
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the limit is PLAYLIST_CACHE_MILLISECS (86400000 ms = 24 ×
            // 60 × 60 × 1000, one day). newLoadIntent sets 0, which turns the age check off.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_CACHE_MILLISECS);
            // A missing or empty filename fails without touching storage. The error broadcast then
            // carries no filename extra when the value is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // && binds tighter than ||, so each null check guards only its own isCancelled
                // call. Any cancellation wins, even when loadPlaylist returned a playlist.
                if (this.cancelled || this.playlistStore != null && this.playlistStore.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // Don't override the status as it has been set in loadPlaylist()
                    // Sent when the file was not found, could not be read or was stale.
                    Intent notLoaded = new Intent();
                    notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why: NOT_FOUND, STALE or ERROR_LOADING. It is
                    // FRESH if read() returned null.
                    notLoaded.putExtra(EXTRA_STATUS, this.status.name());
                    notLoaded.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoaded);
                } else {
                    if (playlist != null) {
                        // Announce that the playlist load has completed
                        Intent loaded = new Intent();
                        loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on success, so a failed or stale load
                        // leaves the previous playlist in place.
                        currentPlaylist = playlist;
                        loaded.putExtra(EXTRA_FILENAME, filename);
                        // Only the id is sent; receivers get the playlist itself from
                        // getCurrentPlaylist.
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loaded);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expand the current playlist with the tracks from the resource arrays
            setStatus(PlaylistStatus.EXPANDING);
            // Declared outside the branches so that the error broadcasts below can carry the
            // source playlist's id.
            String playlistId = null;
            Playlist playlist = null;
            Playlist partialPlaylist = currentPlaylist;
            // An expand needs a current playlist. Without one, the error broadcast carries neither
            // a filename nor an id.
            if (partialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                playlistId = partialPlaylist.id; // we may need the stored playlist ID
                // Each resource-id extra must be supplied: with the default of 0, getStringArray
                // below throws Resources.NotFoundException, because 0 is never a valid resource
                // id.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test. For example, with the save flag
                // true and no filename, save is true, and savePlaylist then records ERROR_SAVING
                // and broadcasts an error.
                final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before building returns at once, with no expanded
                // playlist.
                if (this.cancelled) {
                    // Cancelled before expanding started.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                } else if (partialPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The new builder keeps the source's id, title and folder, so the expanded
                        // playlist replaces the source under the same id.
                        this.playlistExpander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);
                        if (this.playlistExpander != null) {
                            this.playlistExpander.path = partialPlaylist.folder;
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder expander = this.playlistExpander;
                            // Carry the source's entries over to the expanded playlist
                            expander.files = partialPlaylist.files;
                            expander.titles = partialPlaylist.titles;
                            expander.descriptions = partialPlaylist.descriptions;
                            expander.trackTypes = partialPlaylist.trackTypes;
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel during the build takes precedence over any playlist that build()
                // returned.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // Announce that the playlist expand has completed
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told before currentPlaylist is replaced and before
                    // receivers are notified.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent expanded = new Intent();
                        expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expanded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expanded);
                    }
                    // The save runs after the expanded broadcast. The status then moves on to
                    // SAVING and then to SAVED or ERROR_SAVING, so isExpanding is false once the
                    // save starts.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else if (partialPlaylist != null) {
                    // Reached when getResources() returned null or build() produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Save playlist to disk.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand().
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and passed the age
     * check; otherwise it returns null, with the status giving the reason. For example, with a
     * limit of 86400000 and a timestamp two days old, age is 172800000, which exceeds the limit,
     * so the status is STALE. A timestamp in the future (age < 0) is also STALE. A limit of 0
     * skips the check.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore == null) return playlist;
        try {
            // The clock is read before the load, so the time spent loading does not count toward
            // the playlist's age.
            final long now = System.currentTimeMillis();
            this.playlistStore.load(this, filename);
            // A cancelled load leaves the status at LOADING and returns null; onHandleIntent then
            // sees the cancelled loader and records CANCELLED_LOADING.
            if (!this.playlistStore.isCancelled() && !this.playlistStore.isFailed()) {
                long age = now - this.playlistStore.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    // Playlist too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.playlistStore.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (this.playlistStore.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            // This catch must come before the IOException catch, since FileNotFoundException is a
            // subclass; in the other order the code does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails before any write.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist == null || filename == null ||"".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Recorded before playlistStore is replaced, so that onDestroy, reading the status, leaves
        // the saving loader alone.
        setStatus(PlaylistStatus.SAVING);
        this.playlistStore = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStore == null) return;
        try {
            this.playlistStore.save(this, filename);
            // SAVED is set only after save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            // Announce that the playlist save has completed
            Intent saved = new Intent();
            saved.setAction(BROADCAST_PLAYLIST_SAVED);
            saved.addCategory(Intent.CATEGORY_DEFAULT);
            saved.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(saved);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread, so a cancel acts on the work in progress at once instead of waiting
     * behind it in the worker's queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf() without a start id asks the service to stop whatever other start
                // requests are pending.
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed on for queuing; a cancel is then a
        // no-op in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The field and the stored copy are updated together on every change.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // Persist the status so that it can be read with readStatus()
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus called right after this sees the new
                // value. Its boolean result is not checked.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current status, so callers must call setStatus before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Broadcast an error message.
        Intent error = new Intent();
        error.setAction(BROADCAST_PLAYLIST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    /**
     * Static, so the playlist outlives the service instance; receivers of the loaded and expanded
     * broadcasts read it here.
     */
    static Playlist getCurrentPlaylist() {
        return Radio31532_PlaylistManager.currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later expand or save will use, without a load.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        Radio31532_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * The ACTION_ and BROADCAST_ constants start with this prefix; the EXTRA_ keys use a different
     * one, without Radio31532.
     */
    public static String getActionPrefix(){
        return "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.";
    }

    /**
     * The only key this class stores in this preferences file is "STATUS".
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager";

    static final String ACTION_LOAD = "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_STATUS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";

    // To load the playlist.
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // To expand the playlist, resources with arrays of track information
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Whether the playlist should be saved after expanding it.
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    // Cache ~1 day
    static final long PLAYLIST_CACHE_MILLISECS = 86400000;

}
