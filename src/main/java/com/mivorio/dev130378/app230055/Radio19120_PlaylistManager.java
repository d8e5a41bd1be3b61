/*
 * An IntentService that loads, expands and saves one shared playlist, handling each request in
 * turn on its own worker thread, while a CANCEL request is acted on at once in onStartCommand.
 * LOAD puts the result in the static currentPlaylist. EXPAND reads that playlist and replaces it
 * with a larger one built from string-array resources, and SAVE writes it to a file. Each step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static getStatus and
 * isLoading-style queries can read progress from any context. Outcomes go out as local broadcasts,
 * and successful loads and expansions are also reported to AudioService.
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

public class Radio19120_PlaylistManager extends IntentService
{
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, so it is
     * volatile. Nothing in this class clears it, so it stays true for the rest of this instance's
     * life.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each load and save. onStartCommand and onDestroy reach into it from the main
     * thread to cancel the running loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * In-memory copy of the last status set. broadcastError reads it, so a status must be set
     * before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it is shared by every instance of the service and is kept between intents: LOAD
     * fills it, EXPAND both reads and replaces it, and SAVE writes it out.
     */
    private static com.mivorio.dev130378.app230055.Playlist currentPlaylist;
    
    public static String getActionPrefix()
    {
        return "com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.";
    }

    public Radio19120_PlaylistManager()
    {
        super("Radio19120_PlaylistManager");
    }
    
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Returns UNKNOWN when no status has been stored yet. A stored string that names no
        // constant would make valueOf throw IllegalArgumentException.
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static com.mivorio.dev130378.app230055.Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    
    static void setCurrentPlaylist(com.mivorio.dev130378.app230055.Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading as well as saving, so a caller checking either one during an
        // expansion gets true.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Creates an intent for loading a playlist, without any limit on its age.
     * 
     * @param context
     *            The Context in which you are working.
     * @param filename
     *            The name of the playlist file to be loaded.
     * 
     * @return The Intent.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.action.LOAD", null, context, Radio19120_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 turns off the staleness test in loadPlaylist (maxAgeMS > 0 is false),
        // so the file is accepted however old it is. If this extra is absent, onHandleIntent uses
        // 86400000 ms instead.
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("STATUS", status.name());
                // commit writes the status synchronously, so a getStatus call made from another
                // component just afterwards already sees the new value.
                prefsEditor.commit();
            }
        }
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMS)
    {
        // Returns null when the file is stale, missing or unreadable, or when the loader was
        // cancelled or failed. A cancel leaves the status as the caller set it; a failure sets
        // ERROR_LOADING.
        Playlist result = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            try
            {
                // The clock is read before the load starts, so the age is measured from the start
                // of the load, not its end.
                long timeNow = System.currentTimeMillis();
                playlistStore.load(this, filename);  // Load the thing
                if (!playlistStore.isCancelled() && !playlistStore.isFailed())
                {
                    // Example: timestamp 1000, now 5000, maxAgeMS 3000 gives an age of 4000, which
                    // exceeds 3000, so the playlist is STALE. A timestamp later than now gives a
                    // negative age, which is also treated as stale.
                    long ageMS = timeNow - playlistStore.timestamp;
                    // A non-positive maximum age never makes the playlist stale.
                    boolean stale = ((maxAgeMS > 0) && ((ageMS < 0) || (ageMS > maxAgeMS)));
                    if (stale)
                    {
                        setStatus(PlaylistStatus.STALE);
                    } 
                    else
                    {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);  // Tell the music service
                    }
                }
                else if (playlistStore.isFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    private void savePlaylist(com.mivorio.dev130378.app230055.Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the save completely and goes
        // straight to ERROR_SAVING.
        boolean error = (playlist == null) || (filename == null) || "".equals(filename);
        if (!error)
        {
            // While the status is SAVING, onDestroy leaves playlistStore running rather than
            // cancelling it.
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);  // Set things up
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);  // Save the thing
                    setStatus(PlaylistStatus.SAVED);
                    
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The error broadcast carries ERROR_SAVING as its status, because the status was set
            // on the line above.
            broadcastError(filename, null);
        }
    }
    
    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell error causes apart by this status name, such as ERROR_LOADING or
        // CANCELLED_EXPANDING.
        broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
        if (playlistID != null)
            broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        broadcastManager.sendBroadcast(broadcastIntent);
        
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast path uses broadcastManager, so it must be set here before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Cancel things which are in progress, except saves.
        if ((status != PlaylistStatus.SAVING))
        {
            if ((playlistStore != null) && ((playlistStore.isPending() || playlistStore.isRunning())))
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is, even while a save is in progress.
        if ((playlistExpander != null) && ((playlistExpander.isPending() || playlistExpander.isRunning())))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.action.LOAD".equals(action))
            {
                // LOADING is set before the filename is checked, so even an invalid request shows
                // as loading for a short time.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
                // If the extra is absent, the default maximum age is 86400000 ms, which is 24
                // hours.
                final long maxAgeMS = intent.getLongExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                boolean errorLoading = (filename == null) || "".equals(filename);
                Playlist loadedPlaylist = (errorLoading ? null : loadPlaylist(filename, maxAgeMS));
                if (errorLoading)
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
                {
                    // Cancellation - either by user-request or because we are dying for
                    // some other reason ..
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Cancellation is checked after loadPlaylist returns. A playlist that loaded
                    // in full is therefore dropped, not stored in currentPlaylist, and its FRESH
                    // status is overwritten with CANCELLED_LOADING.
                    broadcastError(filename, null);
                }
                else
                {
                    if (loadedPlaylist != null)
                    {
                        if (loadedPlaylist != null)
                        {
                            // All loaded 'n hunky-dory ..
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a load that succeeds and is not
                            // cancelled.
                            currentPlaylist = loadedPlaylist;

                            broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // Loading error
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status sent is whatever loadPlaylist left behind, for example STALE
                        // or NOT_FOUND.
                        broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if ("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist stored earlier. With nothing
                // stored, it ends in ERROR_EXPANDING.
                com.mivorio.dev130378.app230055.Playlist preExpandedPlaylist = currentPlaylist; // The un-expanded (stripped-down) original playlist.
                if (preExpandedPlaylist != null)
                {
                    Playlist expandedPlaylist = null; // To receive the expanded playlist.
                    String playlistID = preExpandedPlaylist.id;
                    boolean saveExpandedPlaylist = false;
                    // Each of the four IDs defaults to 0, which is not a valid resource ID, so
                    // callers must send all of them for getStringArray to succeed.
                    final int resIDFiles = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int resIDTitles = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int resIDDescriptions = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int resIDTrackTypes = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String expandedPlaylistFilename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a non-empty filename. A null filename passes this
                    // check, and savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(expandedPlaylistFilename) && intent.getBooleanExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveExpandedPlaylist = true;
                    // The flag is copied once so that both the early exit and the later outcome
                    // check rely on the same value, even if a CANCEL arrives in between.
                    final boolean cancelledBeforeExpanding = cancelled;
                    if (cancelledBeforeExpanding)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, preExpandedPlaylist.id);
                    }
                    else
                    {
                        final Resources resources = getResources();
                        if (resources != null)
                        {
                            // Setup things
                            playlistExpander = new Playlist.PlaylistBuilder(preExpandedPlaylist.id, preExpandedPlaylist.title);
                            if (playlistExpander != null)
                            {
                                playlistExpander.path = preExpandedPlaylist.folder;
                                String[] sFiles = resources.getStringArray(resIDFiles);
                                String[] sTitles = resources.getStringArray(resIDTitles);
                                String[] sDescriptions = resources.getStringArray(resIDDescriptions);
                                String[] sTrackTypeNames = resources.getStringArray(resIDTrackTypes);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                // The builder starts from the current playlist's folder and track
                                // arrays before addTracks receives the four resource arrays.
                                builder.files = preExpandedPlaylist.files;
                                builder.titles = preExpandedPlaylist.titles;
                                builder.descriptions = preExpandedPlaylist.descriptions;
                                builder.trackTypes = preExpandedPlaylist.trackTypes;
                                expandedPlaylist = builder.addTracks(sFiles, sTitles, sDescriptions, sTrackTypeNames).build();  // Expanding thing
                            }
                        }
                    }
                    // Three outcomes: cancelled before starting (already reported), cancelled
                    // during building, or a built result that is either present or null.
                    if (cancelledBeforeExpanding)
                    {
                        // Already reported as cancelled above
                    }
                    else if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    else
                    {
                        if (expandedPlaylist != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The music service is told before currentPlaylist is replaced and
                            // before the PLAYLIST_EXPANDED broadcast goes out.
                            AudioService.onPlaylistExpanded(expandedPlaylist);  // Tell the music service
                            if (expandedPlaylist != null)
                            {
                                // All expanded 'n hunky-dory ..
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = expandedPlaylist;

                                broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            if (saveExpandedPlaylist)
                                savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                        else
                        {
                            // Expanding error
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistID);
                        }
                    }
                }
                else
                {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no playlist there is no ID, so only the status identifies this error.
                    broadcastError(null, null);
                }
            }
            else if ("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds now; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.action.CANCEL".equals(action))
            {
                // Handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent joins the worker queue. A
        // CANCEL therefore reaches work that is already running instead of waiting behind it. The
        // intent is still passed to super and later reaches onHandleIntent, where it does nothing.
        if ((intent != null) && "com.mivorio.dev130378.app230055.Radio19120.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStore != null)
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
