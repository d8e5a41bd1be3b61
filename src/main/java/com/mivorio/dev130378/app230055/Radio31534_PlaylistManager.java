/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and keeps the last
 * loaded or expanded playlist in a static field that getCurrentPlaylist returns. Each request
 * passes through setStatus, which also writes the status to private SharedPreferences, so static
 * helpers such as isLoading can read progress from any ContextWrapper. Results go out as local
 * broadcasts: loaded, expanded or saved on success, not-loaded when a load returns no playlist,
 * and an error broadcast carrying the status name otherwise. Expanding and saving work on
 * currentPlaylist, so a load or setCurrentPlaylist must have set it first. A cancel request is
 * handled in onStartCommand, which flags the running work through the volatile fields.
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

public class Radio31534_PlaylistManager extends IntentService {
	/**
	 * Only the action and broadcast names are built from PREFIX; the extra keys below use their
	 * own literal base string.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.";

	public static String getPrefix() {
		return PREFIX;
	}

	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";

	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.mivorio.dev130378.app230055.Radio31534.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Used only when a load intent has no max-age extra: 24*60*60*1000 gives 86,400,000 ms.
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000L; // 1 day

	/**
	 * Static, so the playlist outlives each service instance that IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	public Radio31534_PlaylistManager() {
		super("Radio31534_PlaylistManager");
	}

	/**
	 * A max age of 0 replaces the one-day default, and loadPlaylist treats it as accepting a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio31534_PlaylistManager.class);
		loadIntent.putExtra(Radio31534_PlaylistManager.EXTRA_FILENAME, fileName);
		loadIntent.putExtra(Radio31534_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return loadIntent;
	}

	/**
	 * Returns a playlist only if the loader neither failed nor was cancelled and its timestamp is
	 * young enough; otherwise it returns null, with status set to STALE, ERROR_LOADING or
	 * NOT_FOUND, or left at LOADING after a cancel. Example: max age 86,400,000 and a timestamp
	 * 90,000,000 ms before now gives age 90,000,000, which is over the limit, so STALE.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load starts, so the age is measured from the start of the
				// request; a timestamp later than this gives a negative age, which a positive max
				// age rejects.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					// a non-positive maximum age accepts a playlist of any age
					if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
						loadedPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent stores it in
						// currentPlaylist.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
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

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name ends as ERROR_SAVING with an error broadcast and no
	 * file write.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now holds this saving loader; onDestroy leaves it alone while status is
		// SAVING, but a cancel intent still marks it cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent completionIntent = new Intent();
			completionIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
			completionIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(completionIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * commit writes before returning, so the stored status is in place before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Callers set the status first, because EXTRA_STATUS is read from the field and is what lets
	 * receivers tell the failure kinds apart.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * UNKNOWN when nothing is stored yet; a stored string must name a PlaylistStatus constant, as
	 * valueOf throws otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is not marked cancelled; otherwise a pending or running loader
		// is.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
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

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra the one-day limit applies; an extra of 0 or less accepts any age.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);
			if (fileName == null || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
			// Checked after the load, so a cancel during loading overrides FRESH and sends
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// The status extra tells receivers whether the playlist was STALE, NOT_FOUND or failed
			// to load.
			if (playlist == null) {
				Intent completionIntent = new Intent();
				completionIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completionIntent.putExtra(EXTRA_STATUS, status.name());
				completionIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(completionIntent);
				return;
			}
			if (playlist != null) {
				Intent completionIntent = new Intent();
				completionIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = playlist;
				completionIntent.putExtra(EXTRA_FILENAME, fileName);
				completionIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcastManager.sendBroadcast(completionIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so the rest of the expansion uses one playlist even if the
			// static field changes.
			Playlist source = currentPlaylist;
			String sourcePlaylistId = source != null ? source.id : null;
			if (source == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			// Each of the four resource ids must be supplied; an absent extra stays 0.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name turns saving off; a null name still passes this test, and savePlaylist
			// then ends in ERROR_SAVING.
			final boolean saveAfterExpanding = (!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist resultPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, source.id);
				return;
			} else if (source != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder takes the source's id, title and folder and is seeded with the
					// source's four track arrays before addTracks receives the resource arrays.
					expander = new Playlist.PlaylistBuilder(source.id, source.title);
					if (expander != null) {
						expander.path = source.folder;
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.files = source.files;
						expander.titles = source.titles;
						expander.descriptions = source.descriptions;
						expander.trackTypes = source.trackTypes;
						resultPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that arrives during the build discards the result, and currentPlaylist
			// keeps the source.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
			if (resultPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService receives the expanded playlist, before currentPlaylist is replaced
				// with it.
				AudioService.onPlaylistExpanded(resultPlaylist);
				if (resultPlaylist != null) {
					Intent completionIntent = new Intent();
					completionIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					completionIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = resultPlaylist;
					completionIntent.putExtra(EXTRA_PLAYLIST_ID, resultPlaylist.id);
					broadcastManager.sendBroadcast(completionIntent);
				}
				// The save runs after the expanded broadcast, so status moves on from EXPANDED to
				// SAVING and then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(resultPlaylist, fileName);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, sourcePlaylistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// If no playlist is current, savePlaylist turns this into ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(currentPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand handles cancel on the main thread as soon as it arrives;
			// onHandleIntent would see the CANCEL intent only after the queued work finished.
			// super still queues the intent, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
