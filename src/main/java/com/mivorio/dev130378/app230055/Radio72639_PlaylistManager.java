/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the LOAD,
 * EXPAND and SAVE actions. LOAD goes through loadPlaylist. EXPAND builds a new playlist from the
 * current one plus string-array resources and may then call savePlaylist. The loaded or expanded
 * playlist sits in a static field shared with the static accessors. Status changes after
 * construction go through setStatus, which also persists them so readStatus and the is* checks
 * work from other components. A CANCEL intent is acted on in onStartCommand, before it is queued.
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

public class Radio72639_PlaylistManager
  extends IntentService
{
  /**
   * Shared by all instances of the service. A successful LOAD or EXPAND replaces it, and so does
   * setCurrentPlaylist. EXPAND and SAVE read it, and null there leads to ERROR_EXPANDING or
   * ERROR_SAVING.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read by the worker thread, hence volatile.
   * Nothing in this class clears it, so once set, later LOAD and EXPAND intents on this instance
   * report cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Held in a field rather than a local so onStartCommand and onDestroy can cancel an expansion
   * that is in progress.
   */
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Replaced by each load and each save, so it refers to whichever operation ran last.
   */
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * In-memory copy of the status; setStatus keeps it in step with the value in shared preferences.
   */
  private volatile PlaylistStatus status;
  
  public Radio72639_PlaylistManager()
  {
    super("Radio72639_PlaylistManager");
    this.status = PlaylistStatus.UNKNOWN;
  }
  
  // A max age of 0 turns off the staleness check when loading.
  static Intent createLoadIntent(Context context, String fileName)
  {
    // The concatenation yields exactly the LOAD action string that onHandleIntent compares
    // against.
    Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio72639" + ".PlaylistManager" + ".action.LOAD", null, context, Radio72639_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Uses the same preferences file and STATUS key that setStatus writes. UNKNOWN is returned until
   * the first status has been stored.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(preferences.getString("STATUS", defaultStatus.name()));
    }
    return defaultStatus;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * Covers the action and broadcast names; the extra keys use a different prefix without the
   * Radio72639 part.
   */
  public static String getPrefix() {
	  return ("com.mivorio.dev130378.app230055.Radio72639" + ".PlaylistManager.");
  }
  
  /**
   * Carries the current status name, so callers must call setStatus before this, as each caller
   * here does. The file name and playlist id extras are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    
    intent.setAction("com.mivorio.dev130378.app230055.Radio72639" + ".PlaylistManager" + ".broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null) {
      intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    this.broadcastManager.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = readStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  /**
   * Returns null when the load is cancelled, fails, is stale or throws. Only a successful load
   * sets FRESH. A cancelled load leaves the status as the caller set it; a failed one sets
   * ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    // Stored in the field so a CANCEL or onDestroy arriving mid-load can set this loader's state
    // to CANCELLED.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // The time is taken before load runs, and age is measured against the timestamp the loader
        // reports.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // Example: maxAgeMillis 86400000 and a timestamp 90000000 ms before now give an age
          // above the limit, so the result is STALE and null. A timestamp in the future gives a
          // negative age and is also stale.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the return; onHandleIntent sends the PLAYLIST_LOADED
          // broadcast afterwards.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (this.loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * A null playlist, or a null or empty file name, skips straight to ERROR_SAVING and an error
   * broadcast. An IOException from save ends the same way. Only a successful save returns early
   * with SAVED and a PLAYLIST_SAVED broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // While the status is SAVING, onDestroy leaves this loader alone, so a save in progress is
      // not cancelled.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app230055.Radio72639" + ".PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  // The status is also persisted so other components can query it.
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously on this worker thread, so a readStatus after setStatus
        // returns sees the new value.
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // Must be set before any broadcast; onHandleIntent only runs after onCreate.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader that is running a save is not marked cancelled; one that is running a load is.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && (
      (this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.action.LOAD".equals(action))
    {
      // Set first so isLoading reports true for the whole load.
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
      // Without the extra, playlists older than one day are treated as stale. createLoadIntent
      // passes 0, which skips the check.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Checked after loadPlaylist returns. If the cancelled flag is set, CANCELLED_LOADING
      // replaces even a FRESH result. A cancelled expander left over from an earlier EXPAND on
      // this instance also counts.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // Reached with STALE, NOT_FOUND or ERROR_LOADING; the STATUS extra tells receivers which one
      // applies.
      if (playlist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev130378.app230055.Radio72639" + ".PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(notLoadedIntent);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev130378.app230055.Radio72639" + ".PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before the broadcast, so receivers calling getCurrentPlaylist get the new
        // playlist.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcastManager.sendBroadcast(loadedIntent);
        return;
      }
    }
    else if ("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Read once into a local, so a setCurrentPlaylist call during the expansion does not change
      // which playlist is expanded.
      Playlist original = currentPlaylist;
      if (original == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = original.id;
      // Each id must name a string-array resource, because getStringArray throws
      // Resources.NotFoundException for an id it cannot resolve, including the default 0.
      int filesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
      boolean saveAfterExpanding;
      // The save happens only when the flag is true and the name is not empty. A null name with
      // the flag true still gives true, and savePlaylist then ends in ERROR_SAVING.
      if (("".equals(fileName)) || (!intent.getBooleanExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
        saveAfterExpanding = false;
      } else {
        saveAfterExpanding = true;
      }
      Playlist expanded;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, original.id);
        expanded = null;
        return;
      }
      else if (original != null)
      {
        Resources resources = getResources();
        if (resources == null)
        {
          expanded = null;
        }
        else
        {
          // The expanded playlist keeps the original id and title. The playlist's entries are
          // copied below.
          this.expander = new Playlist.PlaylistBuilder(original.id, original.title);
          if (this.expander != null)
          {
            this.expander.path = original.folder;
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistBuilder builder = this.expander;
            // The builder starts from the original's arrays, and the four resource arrays are then
            // passed to addTracks.
            builder.files = original.files;
            builder.titles = original.titles;
            builder.descriptions = original.descriptions;
            builder.trackTypes = original.trackTypes;
            expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expanded = null;
          }
        }
      }
      else
      {
        expanded = null;
      }
      // Checked after build, so an expansion cancelled while it ran reports CANCELLED_EXPANDING
      // instead of EXPANDED.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        // AudioService is told and currentPlaylist is replaced before the PLAYLIST_EXPANDED
        // broadcast goes out.
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev130378.app230055.Radio72639" + ".PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          // Moves the status on from EXPANDED to SAVING, and then to SAVED or ERROR_SAVING, and
          // sends its own broadcast.
          savePlaylist(expanded, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
    }
    else if ("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      String fileName = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
      // The current static playlist is what gets saved; if it is null, the result is ERROR_SAVING.
      savePlaylist(currentPlaylist, fileName);
    }
    else if ("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand.
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread even while onHandleIntent is busy, so CANCEL takes effect at
    // once instead of waiting in the queue.
    if ((intent != null) && ("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still handed to super and queued; onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }
}
