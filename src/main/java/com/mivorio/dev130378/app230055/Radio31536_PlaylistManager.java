/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the shared playlist with tracks from string-array resources, and saving it back. Each request
 * moves a PlaylistStatus through setStatus, which also writes it to private SharedPreferences so
 * other components can poll it with readStatus and the helpers built on it. Results go out as
 * local broadcasts, and a loaded or expanded playlist is kept in a static field that later EXPAND
 * and SAVE requests act on. A CANCEL intent is caught in onStartCommand on the main thread, where
 * it flags the loader, the expander and the cancelled field so the worker can stop.
 */
package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio31536_PlaylistManager extends IntentService
{
    /**
     * Written on the worker thread and read from onDestroy on the main thread, hence volatile;
     * error and not-loaded broadcasts report whatever value it holds when they are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Loader of the current load or save; onStartCommand and onDestroy may flag it cancelled from
     * the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives the service instance; it is what EXPAND and SAVE requests work on.
     */
    private static Playlist sharedPlaylist;

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, whereas a LOAD intent
     * without that extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio31536_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it is fresh enough, otherwise null with status STALE,
     * NOT_FOUND or ERROR_LOADING; a cancelled load returns null and leaves the status as it was.
     * Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before now gives an age over the
     * limit, so STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load. A timestamp later than this gives a negative age,
                // which counts as stale unless maxAge <= 0.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = (now - loader.timestamp);
                    // A max age of zero or less accepts a playlist of any age.
                    if (maxAge <= 0L || (age >= 0 && age <= maxAge)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told of the playlist before onHandleIntent broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gives UNKNOWN when nothing was stored yet; a stored string must be a PlaylistStatus constant
     * name, since valueOf throws for any other.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist shared)
    {
        sharedPlaylist = shared;
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * commit writes synchronously, so readStatus callers see the new value before any broadcast
     * sent after this call.
     */
    private void setStatus(PlaylistStatus value)
    {
        this.status = value;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", value.name());
                editor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status rather than the field, so they work from outside the
     * service without a reference to it.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Carries the current status as the cause; filename and playlist id extras are added only when
     * non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    public Radio31536_PlaylistManager()
    {
        super("Radio31536_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Don't cancel saving -- try to let that one finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            // The worker notices this flag through isCancelled after load returns and reports
            // CANCELLED_LOADING.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Persisted first, so isLoadingOrExpanding is true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
                // One day when the extra is missing; createLoadIntent always supplies 0 instead.
                final long maxAge = intent.getLongExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;
                // A null or empty filename ends the request before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);

                // Check if cancelled while loading
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // A cancel arriving during the load overrides whatever status loadPlaylist
                    // set.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist == null) {
                    // Broadcast a not-loaded intent carrying the current status.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", status.name());
                    broadcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    // Broadcast a loaded intent.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so a receiver that calls getSharedPlaylist on this
                    // broadcast already sees the new playlist.
                    sharedPlaylist = playlist;
                    broadcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read once into a local so a concurrent setSharedPlaylist cannot swap the
                // playlist mid-expansion; its id is kept for error broadcasts.
                final Playlist shared = sharedPlaylist;

                if (shared != null) {
                    String playlistId = shared.id;

                    final int defaultResources = 0;
                    int filesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", defaultResources);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", defaultResources);
                    int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", defaultResources);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", defaultResources);
                    String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
                    boolean afterSave = false;
                    // Save-after-expanding is read only when the filename is not the empty string;
                    // a null filename still reaches savePlaylist, which then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        afterSave = intent.getBooleanExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, shared.id);
                        return;
                    } else if (shared != null) {
                        // Continue on with loading resources and expanding...
                        Resources resources = getResources();
                        if (resources != null) {
                            String[] files = null;
                            String[] titles = null;
                            String[] descriptions = null;
                            String[] trackTypes = null;
                            // A new builder per request, stored in the field so a CANCEL or
                            // onDestroy can reach it.
                            expander = new Playlist.PlaylistBuilder(shared.id, shared.title);
                            if (expander != null) {
                                expander.path = shared.folder;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Copy the playlist's current contents into the builder.
                                expander.files = shared.files;
                                expander.titles = shared.titles;
                                expander.descriptions = shared.descriptions;
                                expander.trackTypes = shared.trackTypes;

                                // The resource arrays are passed to addTracks on top of the copied
                                // contents, and build yields the expanded playlist.
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Check if cancelled during expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // Order: persist EXPANDED, notify AudioService, replace the shared
                        // playlist, broadcast, then optionally save, which moves the status on to
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        // Broadcast an expanded intent.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        broadcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        if (afterSave) {
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever playlist is shared right now; savePlaylist sets SAVING again and
                // ends in ERROR_SAVING when none is shared.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
                savePlaylist(sharedPlaylist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Ends in SAVED plus a PLAYLIST_SAVED broadcast, or in ERROR_SAVING plus an error broadcast
     * when the playlist or filename is null or empty or save throws IOException.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader while status is SAVING is what makes onDestroy leave this write
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast a saved intent.
                    Intent broadcast = new Intent();
                    broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    // Returning here skips the error path below, which is reached only after an
                    // IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
     * so a CANCEL reaches work already running on the worker thread; the CANCEL intent itself is
     * still queued and does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service also leads to onDestroy, which cancels the loader or
                // expander again if either is still running or pending.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
