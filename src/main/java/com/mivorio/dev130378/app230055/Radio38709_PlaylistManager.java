/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and keeps the result in the static loadedPlaylist, which survives this service instance. Every
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, so
 * other components can query progress through readStatus and the isLoading-style helpers without
 * binding to the service. Results go out as local broadcasts that carry the file name, the
 * playlist id or the status. EXPAND and SAVE work on whatever LOAD or setLoadedPlaylist left in
 * loadedPlaylist. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags
 * the loader or builder that the worker is using.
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

public class Radio38709_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * mirrors the value setStatus writes to preferences, but each new instance starts at UNKNOWN
	 * while the preference keeps the last value written.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader or saver used by the latest load or save; onStartCommand and onDestroy read it so
	 * they can mark it CANCELLED while it is in use.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * The builder from the latest EXPAND; it stays set after expansion, so later cancel checks in
	 * the LOAD branch also look at its state.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Written only by onStartCommand, and only to true, when a CANCEL intent arrives; each new
	 * service instance starts with false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so a later service instance still finds the playlist for EXPAND and SAVE after an
	 * earlier instance has been destroyed.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Assigned in onCreate; every result goes through it, so broadcasts stay inside the app
	 * process.
	 */
	private LocalBroadcastManager broadcastManager;

	public Radio38709_PlaylistManager()
	{
		super("Radio38709_PlaylistManager");
	}

	/**
	 * A max age of 0 switches off the staleness test in loadPlaylist, which needs maxAge > 0, so a
	 * file of any age loads; an intent without this extra gets DEFAULT_MAX_AGE_MILLISECS instead.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio38709_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, each with its own status. When
	 * the loader reports cancelled, the status is left as it was; when it reports failed, the
	 * status becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try
			{
				// Taken before reading, so the time spent loading does not count toward the file's
				// age.
				final long now = System.currentTimeMillis();
				playlistStore.load(this, fileName);
				if (playlistStore.isCancelled() || playlistStore.isFailed())
				{
					if (playlistStore.isFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with the one-day default, a file stamped 25 hours ago gives age >
				// maxAge and STALE; a timestamp in the future gives a negative age and is also
				// STALE.
				long age = now - playlistStore.timestamp;
				if (maxAge > 0L && (age < 0L || age > maxAge))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told here, before onHandleIntent runs its cancel check, stores
				// loadedPlaylist and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass, and Java rejects a catch that the broader one makes
				// unreachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Lets a caller supply the playlist that EXPAND and SAVE use, without running a LOAD first.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty file name, skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast; an IOException from save ends on the same path. SAVING
	 * is set before writing so that onDestroy leaves the store uncancelled.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null)
			{
				return;
			}
			try
			{
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// Returning here skips the error tail, which is reached only by invalid input or
				// an IOException.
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

	/**
	 * commit writes synchronously, so the new status is stored before any broadcast that follows
	 * and a receiver calling readStatus sees it.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES_NAME, MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra carries whatever setStatus stored last, so callers set the status first;
	 * file name and id extras are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last value any instance wrote,
	 * even after that instance has stopped; isLoading also counts EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// if the service is stopped interrupt the loading of the playlist
		// unless we are saving when we should save and not interrupt
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistStore != null)
			{
				if (playlistStore.isPending() || playlistStore.isRunning())
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// The builder is cancelled whatever the status is, even during a save.
		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread for each queued intent in turn; a null intent or an unrecognised
	 * action does nothing.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the file name is checked, so an empty name still passes
				// through LOADING before it becomes ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Any of the three signals counts, including a builder left from an earlier
				// EXPAND; this check wins over a loaded playlist, so a playlist read just before a
				// cancel is neither stored nor broadcast.
				if (cancelled || playlistStore != null && playlistStore.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// loadedPlaylist changes only on success; a stale, missing or failed load
						// keeps the previous playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				Playlist playlist = null;
				
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local, so the rest of the branch works on one playlist even if
				// setLoadedPlaylist replaces the static in the meantime.
				Playlist expandPlaylist = loadedPlaylist;
				if (expandPlaylist != null)
				{
					final String playlistId = expandPlaylist.id;
					// A missing extra gives resource id 0, which is passed to getStringArray
					// unchanged.
					final int fileNamesArrayResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesArrayResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsArrayResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesArrayResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Needs the flag and a non-empty name; a null name passes this test because
					// "".equals(null) is false, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandPlaylist.id);
						return;
					}
					else if (expandPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The original id, title and entries are kept; the resource arrays'
							// tracks are added after them.
							playlistExpander = new Playlist.PlaylistBuilder(expandPlaylist.id, expandPlaylist.title);
							if (playlistExpander != null)
							{
								playlistExpander.path = expandPlaylist.folder;
								final String[] fileNames = resources.getStringArray(fileNamesArrayResourceId);
								final String[] titles = resources.getStringArray(titlesArrayResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsArrayResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesArrayResourceId);
								playlistExpander.files = expandPlaylist.files;
								playlistExpander.titles = expandPlaylist.titles;
								playlistExpander.descriptions = expandPlaylist.descriptions;
								playlistExpander.trackTypes = expandPlaylist.trackTypes;
								playlist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder gives CANCELLED_EXPANDING even if a playlist was built;
					// otherwise a null result gives ERROR_EXPANDING.
					if (playlistExpander == null || !playlistExpander.isCancelled())
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told before the EXPANDED broadcast and before
							// loadedPlaylist is replaced.
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null)
							{
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								loadedPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then SAVED or an error.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, fileName);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// With no loaded playlist there is no id to report, so the error broadcast
					// carries neither extra.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Because SAVING is set before savePlaylist checks its input, even a rejected save
				// passes through SAVING; a null loadedPlaylist or a missing name ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL reaches a
	 * load or expansion that the worker is still running. The CANCEL intent is then passed to
	 * super and queued, but onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistStore != null)
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Action and broadcast names share ACTION_PREFIX, while extras use the shorter EXTRA_PREFIX,
	 * so the two sets of keys never collide.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app230055.Radio38709.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app230055.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	// one day
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * DateUtils.HOUR_IN_MILLIS;

	/**
	 * The preferences file name is ACTION_PREFIX without its trailing dot.
	 */
	static final String PLAYLIST_MANAGER_PREFERENCES_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
}
