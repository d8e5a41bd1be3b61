/*
 * Runs playlist work as a queued background service: it loads a saved playlist from a file,
 * expands the current playlist with tracks from string-array resources, and saves it back to a
 * file. Each step records its progress in a persisted status and reports its outcome as a local
 * broadcast, so the static query helpers and other components can follow it. The most recent
 * playlist is held in a static field, so a later expand or save works on the result of an earlier
 * load or expand. Cancel requests bypass the work queue through onStartCommand and flag the
 * running loader or builder.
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

public class Radio19121_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_ERROR = "com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread; the same value is mirrored to shared preferences by setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The loader and expander are published here so that onStartCommand and onDestroy, on the main
	 * thread, can flag the job that is currently running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;

	/**
	 * Static so it outlives this service instance, which stops itself once its queue is empty;
	 * LOAD and EXPAND replace it, and EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	public Radio19121_PlaylistManager() {
		super("Radio19121_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the playlist stored in
	 * filename, without any limit on its age.
	 * 
	 * @param context
	 *            Context where the service is being called from.
	 * @param filename
	 *            in which the previous playlist could have been stored.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio19121_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero is passed on purpose: loadPlaylist treats any age of 0 or less as unlimited,
		// whereas a missing extra defaults to one day in onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads a playlist previously saved into filename file.
	 * 
	 * @param filename
	 *            where the previous playlist could have been stored.
	 * @param maxAgeMillis
	 *            maximum age of the saved playlist; 0 or less means no limit.
	 * @return the loaded playlist, or null if it could not be loaded or is
	 *         too old.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadStart = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null without changing the status, and onHandleIntent
				// then reports it as CANCELLED_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					// Loading was cancelled or failed
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Age is measured from the start of this load, for example 1000 - 400 = 600
					// ms. A negative result, meaning a save time later than now, fails the check
					// and is treated as STALE.
					long timeSinceLastSave = loadStart - loader.timestamp;
					if (maxAgeMillis <= 0
							|| (timeSinceLastSave >= 0 && timeSinceLastSave <= maxAgeMillis)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The audio service is told about the playlist before the status is
						// broadcast, so it already has the new tracks when listeners react.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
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

	/**
	 * Reads the status persisted by setStatus, so callers can check progress without a reference
	 * to the running service; with no stored value the result is UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev130378.app230055.Radio19121.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saving first checks for a playlist and a non-empty file name. On success it broadcasts
	 * PLAYLIST_SAVED with the file name; on any failure the status becomes ERROR_SAVING and an
	 * error broadcast follows.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}

	}

	/**
	 * The status is written with commit, a synchronous write, so a readStatus call made right
	 * after this returns already sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev130378.app230055.Radio19121.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status name, which lets a receiver tell which step
	 * failed or was cancelled; the file name and playlist id are added only when they are known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// If the user exits the app while saving, don't cancel saving.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its single worker thread, one queued intent at a time, so
		// LOAD, EXPAND and SAVE never overlap.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after the load returns, because onStartCommand may have
				// set the flag or the loader state from the main thread while the load was
				// running.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (playlist != null) {
						// Notify loaded playlist
						if (playlist != null) {
							Intent newIntent = new Intent();
							newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							newIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, so a receiver that calls
							// getLoadedPlaylist gets this playlist.
							loadedPlaylist = playlist;
							newIntent.putExtra(EXTRA_FILENAME, filename);
							newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(newIntent);
						}
					} else {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells the receiver why nothing was loaded: STALE, NOT_FOUND
						// or ERROR_LOADING.
						newIntent.putExtra(EXTRA_STATUS, status.name());
						newIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(newIntent);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist originalPlaylist = loadedPlaylist;
			if (originalPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String originalPlaylistID = originalPlaylist.id;

			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saving after expansion needs both a non-empty file name and the flag; a null name
			// still lets the flag through, and savePlaylist then reports ERROR_SAVING.
			final boolean shouldSaveAfterExpanding = "".equals(filename) ? false : intent
					.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			Playlist newPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else {
				if (originalPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder is given the id, title and folder of the original playlist,
						// so the expanded playlist keeps the same identity.
						expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
						if (expander != null) {
							expander.path = originalPlaylist.folder;
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							Playlist.PlaylistBuilder builder = expander;
							// The original tracks are placed first, and addTracks appends the
							// resource tracks after them; for example, 3 existing tracks and 2
							// from resources give 5 tracks in that order.
							builder.files = originalPlaylist.files;
							builder.titles = originalPlaylist.titles;
							builder.descriptions = originalPlaylist.descriptions;
							builder.trackTypes = originalPlaylist.trackTypes;
							newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
			}

			// The builder may be cancelled from the main thread while it runs, so its state is
			// checked before the result is used.
			if ((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistID);
			} else {
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(newPlaylist);

					// Notify expanded playlist
					if (newPlaylist != null) {
						Intent newIntent = new Intent();
						newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the static one, so a following SAVE
						// writes the expanded version.
						loadedPlaylist = newPlaylist;
						newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(newIntent);
					}

					if (shouldSaveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistID);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// Set on the main thread and read by the worker through the volatile fields; the
				// running loader and builder are also flagged, so the job can stop before the next
				// queued intent runs.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still passed to the base class and queued, but onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
