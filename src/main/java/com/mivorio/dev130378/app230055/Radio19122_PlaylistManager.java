/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * dispatching on the intent action in onHandleIntent. Each step records a PlaylistStatus both in a
 * field and in private shared preferences, so the static helpers such as readStatus and
 * isExpanding can report progress to any component. Results go out as local broadcasts carrying
 * the file name, playlist id or status. The loaded or expanded playlist is kept in a static field,
 * and later expand and save requests read it from there. A cancel intent is handled in
 * onStartCommand, before queuing, where it flags the running loader and builder.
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

public class Radio19122_PlaylistManager extends IntentService {

  private static final String LOG_TAG = "Radio19122_PlaylistManager";

  /**
   * The intent action to be handled.
   */
  private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
  /**
   * Actions are matched with equals in onHandleIntent and onStartCommand, so senders must build
   * them with the same getPrefix value.
   */
  private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

  /**
   * The intent extras identifiers.
   */
  private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /**
   * Honoured only together with a non-empty FILENAME extra, which then names the file the expanded
   * playlist is saved to.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /**
   * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent, the
   * load falls back to MAX_AGE_IN_MILLISECS.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * Carries the status name in error and not-loaded broadcasts.
   */
  private static final String EXTRA_STATUS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Preferences file holding the last status under STATUS_PREFERENCE; setStatus writes it and
   * readStatus reads it.
   */
  private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app230055.Radio19122.PlaylistManager";
  private static final String STATUS_PREFERENCE = "STATUS";
  /**
   * Default age limit for a load intent without a max age extra: 86,400,000 ms is 24 hours.
   */
  private static final long MAX_AGE_IN_MILLISECS = 86400000L;

  /**
   * Set on the main thread by a cancel intent and read on the worker thread, hence volatile. It is
   * never reset, so it stays set for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast report
   * it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives one service instance. Expand and save intents work on whatever it
   * holds, and it is replaced after each successful load or expansion.
   */
  private static Playlist currentPlaylist;

  /**
   * Replaced on each load or save; onStartCommand and onDestroy mark it cancelled from the main
   * thread while the worker uses it.
   */
  private volatile Playlist.PlaylistLoader store;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Assigned in onCreate; every result and error is sent through it, so only receivers registered
   * in this process get them.
   */
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Radio19122_PlaylistManager() {
    // The name passed to IntentService also names its worker thread.
    super(LOG_TAG);
  }

  /**
   * Reads the last status of the playlist stored in the preferences.
   *
   * @param context The context of the object calling this method (e.g., an activity or service).
   * @return The status of the playlist being managed by the service.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    // With no status stored yet, UNKNOWN is returned.
    if (prefs != null && prefs.contains(STATUS_PREFERENCE)) {
      status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREFERENCE, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  /**
   * Creates an intent that makes this service load a playlist.
   *
   * @param context
   *     The caller.
   * @param fileName
   *     The playlist to load.
   * @return The load intent.
   */
  static Intent newLoadIntent(final Context context, final String fileName) {
    final Intent load = new Intent(ACTION_LOAD, null, context, Radio19122_PlaylistManager.class);
    load.putExtra(EXTRA_FILENAME, fileName);
    // A max age of 0 makes loadPlaylist skip the staleness check, so a load built here accepts a
    // playlist of any age.
    load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return load;
  }

  /**
   * Loads the playlist from permanent storage.
   *
   * @param fileName
   *     The file name.
   * @param maxAge
   *     The maximum age of the playlist in milliseconds.
   * @return The loaded playlist or null if none was found or the playlist is too old to be used.
   */
  private Playlist loadPlaylist(final String fileName, final long maxAge) {
    // A fresh loader for each load, kept in the field so a cancel request reaches the load now in
    // progress.
    store = new Playlist.PlaylistLoader();

    Playlist playlist = null;
    //noinspection ConstantConditions
    if (store != null) {
      try {
        long timeMillis = System.currentTimeMillis();
        store.load(this, fileName);
        // If the header read was cancelled, the status is left at LOADING and null is returned;
        // if it failed, the status becomes ERROR_LOADING.
        if (!(store.isCancelled() || store.isFailed())) {
          // timeMillis becomes the playlist's age. Example: with maxAge 86,400,000, a timestamp
          // 90,000,000 ms old is STALE. A timestamp in the future gives a negative age and is
          // STALE too.
          timeMillis -= store.timestamp;
          if (maxAge > 0 && (timeMillis < 0 || timeMillis > maxAge)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = store.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends the LOADED broadcast.
          AudioService.onPlaylistLoaded(playlist);
        } else if (store.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        // This catch must come before the IOException one, because FileNotFoundException is a
        // subclass of it.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  public static String getPrefix() {
    return "com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.";
  }

  /**
   * Sets the playlist that will be used with new intents.
   *
   * @param playlist
   *     The playlist to set.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves through a loader wrapping the playlist and on success sends PLAYLIST_SAVED with the file
   * name. A null playlist, a null or empty file name, or an IOException leads to ERROR_SAVING and
   * an error broadcast instead.
   */
  private void savePlaylist(final Playlist playlist, final String fileName) {
    boolean savedOk = false;

    if (playlist != null && fileName != null && !"".equals(fileName)) {
      setStatus(PlaylistStatus.SAVING);

      store = new Playlist.PlaylistLoader(playlist);
      //noinspection ConstantConditions
      if (store != null) {
        try {
          store.save(this, fileName);
          savedOk = true;
          setStatus(PlaylistStatus.SAVED);

          final Intent saved = new Intent();
          saved.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
          saved.addCategory(Intent.CATEGORY_DEFAULT);
          saved.putExtra(EXTRA_FILENAME, fileName);
          broadcastManager.sendBroadcast(saved);

        } catch (final IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (!savedOk) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Sets the field 'status' with the current status of the playlist. The status is then written into the
   * preferences of this package where it can be read later.
   *
   * @param status
   *     The status to set.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;

    // commit writes synchronously, so a readStatus call made right afterwards sees the new value.
    final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      final SharedPreferences.Editor prefsEd = prefs.edit();
      if (prefsEd != null) {
        prefsEd.putString(STATUS_PREFERENCE, status.name());
        prefsEd.commit();
      }
    }
  }

  private void broadcastError(final String fileName, final String playlistId) {
    final Intent error = new Intent();
    error.setAction(getPrefix() + "broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    // Uses the status field, so the error carries whatever setStatus stored last; every caller
    // sets the status first.
    error.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      error.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(error);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Checks if the playlist manager is expanding a playlist (busy).
   */
  static boolean isExpanding(final ContextWrapper context) {
    // These checks read the stored status rather than the field, so they work from any component
    // without a service instance.
    final PlaylistStatus stat = Radio19122_PlaylistManager.readStatus(context);
    return stat == PlaylistStatus.EXPANDING;
  }

  /**
   * Checks if the playlist manager is loading or expanding a playlist (busy).
   */
  static boolean isLoadingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus stat = Radio19122_PlaylistManager.readStatus(context);
    return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus stat = Radio19122_PlaylistManager.readStatus(context);
    return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    if (status != PlaylistStatus.SAVING) {
      // A running save is allowed to complete; only loading is cancelled here.
      if (store != null && (store.isLoading() || store.isSaving())) {
        store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }

    // The builder is cancelled even while a save is running.
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * Runs on the worker thread, one queued intent at a time in arrival order.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored before the file name is checked, so an empty name goes from LOADING to
        // ERROR_LOADING.
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            MAX_AGE_IN_MILLISECS);

        if (fileName != null && !"".equals(fileName)) {
          final Playlist playlist = loadPlaylist(fileName, maxAge);
          // Checked after loadPlaylist returns, so a cancel that arrives after loading finished
          // still yields CANCELLED_LOADING and no LOADED broadcast.
          if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else {
            if (playlist != null) {
              final Intent loaded = new Intent();
              loaded.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
              loaded.addCategory(Intent.CATEGORY_DEFAULT);
              // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
              // playlist.
              setCurrentPlaylist(playlist);
              loaded.putExtra(EXTRA_FILENAME, fileName);
              loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loaded);
            } else {
              final Intent notLoaded = new Intent();
              notLoaded.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
              notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // This status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
              notLoaded.putExtra(EXTRA_STATUS, status.name());
              notLoaded.putExtra(EXTRA_FILENAME, fileName);
              broadcastManager.sendBroadcast(notLoaded);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }

      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        boolean save;
        // A local copy keeps one playlist for the whole expansion even if setCurrentPlaylist is
        // called meanwhile.
        final Playlist playlist = currentPlaylist;
        String playlistId = null;

        if (playlist != null) {
          playlistId = playlist.id;
          // Each id names a string array resource; the four arrays go together into addTracks.
          final int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // Example: a name of "" gives false whatever the flag says. A null name with the flag
          // set gives true, and savePlaylist then rejects it with ERROR_SAVING.
          save = !("".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          // A cancel that arrived before this point stops the expansion before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              final Resources res = getResources();
              if (res != null) {
                expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                if (expander != null) {
                    expander.path = playlist.folder;
                  final String[] files = res.getStringArray(filesRes);
                  final String[] titles = res.getStringArray(titlesRes);
                  final String[] descriptions = res.getStringArray(descriptionsRes);
                  final String[] trackTypes = res.getStringArray(trackTypesRes);
                  // The builder starts from the current playlist's tracks; addTracks then adds the
                  // resource tracks, and build produces the expanded playlist.
                  expander.files = playlist.files;
                  expander.titles = playlist.titles;
                  expander.descriptions = playlist.descriptions;
                  expander.trackTypes = playlist.trackTypes;

                  expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          // A cancel during building takes priority over a non-null result.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the expanded playlist. The current playlist becomes
            // the expanded one just below.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            final Intent expanded = new Intent();
            expanded.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast, so receivers see the expanded playlist.
            setCurrentPlaylist(expandedPlaylist);
            expanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(expanded);

            if (save) {
              // savePlaylist moves the status on from EXPANDED to SAVING, then SAVED or
              // ERROR_SAVING.
              savePlaylist(expandedPlaylist, fileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }

        } else {
          // With no current playlist there is nothing to expand, so the error carries neither file
          // name nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

      } else if (ACTION_CANCEL.equals(action)) {
        // ignore this action
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();

      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (store != null) {
          store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping leads to onDestroy, which cancels the builder again if it is still pending or
        // running.
        stopSelf();
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

}
