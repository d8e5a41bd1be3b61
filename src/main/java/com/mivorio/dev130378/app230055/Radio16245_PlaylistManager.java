/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and optionally rejects it as stale. EXPAND builds a new playlist from the last one
 * plus tracks from string-array resources, then optionally saves it. SAVE writes the last playlist
 * to a file. Each step stores a PlaylistStatus in private shared preferences so the static helpers
 * can query progress from other components, and each outcome is announced by local broadcast.
 * CANCEL is handled on the main thread by flagging the running loader or expander, which the
 * worker checks after each step.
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

public class Radio16245_PlaylistManager extends IntentService {

	private static final String PREFS_NAME = "com.mivorio.dev130378.app230055.Radio16245.PlaylistManager";

	private static final String ACTION_PREFIX = PREFS_NAME + ".action.";
	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app230055.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	private static final String BROADCAST_PREFIX = PREFS_NAME + ".broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Default maximum age for LOAD when the intent has no EXTRA_MAX_AGE_MILLISECS: 1 * 24 * 60 *
	 * 60 * 1000 = 86,400,000 ms.
	 */
	private static final long ONE_DAY_MILLISECS = 1L * 24L * 60L * 60L * 1000L;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE both start from it, and LOAD
	 * and EXPAND replace it on success.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Written on the main thread by onStartCommand and read by the worker thread. Nothing here
	 * resets it to false, so it stays set for the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the value last written to preferences. broadcastError and the NOT_LOADED broadcast
	 * read it, so setStatus must run before they do.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile so onStartCommand and onDestroy on the main thread see whichever loader or builder
	 * the worker most recently assigned.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio16245_PlaylistManager() {
		super(Radio16245_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Build playlist load intent
	 * 
	 * @param ctx
	 *            Context
	 * @param filename
	 *            The filename used when loading the playlist
	 * @return Intent
	 */
	static Intent buildLoadIntent(Context ctx, String filename) {
		// Load intent
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio16245_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off, so this intent loads a file of any age
		// rather than falling back to the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Load a playlist
	 * 
	 * @param filename
	 *            The name of the playlist file
	 * @param maxAgeMillisecs
	 *            The maximum age of the file before it counts as stale (0 or less disables the check)
	 * @return The playlist (or null if not loaded)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		// Replacing the field makes this loader the one that a concurrent CANCEL or onDestroy will
		// flag.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {

				// Current time, used for the age check
				long now = System.currentTimeMillis();

				// Load the playlist file
				loader.load(this, filename);

				// Returns null here. A cancel sets no status, so the LOADING status set by
				// onHandleIntent stays in place; a failure sets ERROR_LOADING.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Cache valid if younger than the max age
				long age = now - loader.timestamp;
				if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist here, before onHandleIntent makes its cancel
				// check or broadcasts.
				AudioService.onPlaylistLoaded(playlist);

			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFS_NAME + ".";
	}

	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. When the
		// filename is null, the error broadcast carries no filename extra.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Save the playlist to the file
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);

			// Only an IOException falls through to the error status and broadcast below.
			return;
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first, then the value is committed synchronously, so readStatus called
	 * from elsewhere immediately afterwards sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status first; null filename or id
	 * extras are omitted.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * These three helpers rely only on the persisted status, so they report whatever was last
	 * written, even when no instance is running.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path depends on this; IntentService guarantees onCreate runs before
		// onHandleIntent.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is allowed to finish. A running or pending load is cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				// LOADING is written before the filename is validated, so an empty name moves
				// LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Any cancel signal wins over a successful load. Then lastPlaylist is not replaced
				// and no LOADED broadcast is sent, although AudioService was already given the
				// playlist inside loadPlaylist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {

					if (playlist != null) {
						// Post broadcast update
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getLastPlaylist get
						// this playlist.
						setLastPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}

				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expansion builds on the last loaded or expanded playlist; without one, the
				// result is ERROR_EXPANDING with no filename or id.
				Playlist original = getLastPlaylist();

				if (original != null) {
					String playlistId = original.id;

					// Expand the current Playlist
					Playlist playlist = null;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving. A null filename passes this test, so if
					// the extra is true, savePlaylist rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (("".equals(filename)) == false)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;

					}
					else if (original != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is seeded with the original id, title, folder and
							// existing track arrays. addTracks receives the four resource arrays,
							// and build() yields the new playlist.
							expander = new Playlist.PlaylistBuilder(original.id, original.title);
							if (expander != null) {
								expander.path = original.folder;
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.files = original.files;
								expander.titles = original.titles;
								expander.descriptions = original.descriptions;
								expander.trackTypes = original.trackTypes;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Only the builder's own state is checked here, which covers a CANCEL arriving
					// while the build was running.
					if ((expander != null && expander.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;

					}

					if (playlist != null) {

						// Status and AudioService are updated before the broadcast. lastPlaylist
						// is then replaced, so a following save or expand uses the expanded list.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setLastPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding) {
							// Runs on the same worker thread after the EXPANDED broadcast, moving
							// status on to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}

					}
					else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					}
				}
				else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

				}
			}
			else if (ACTION_SAVE.equals(action)) {

				// savePlaylist sets SAVING again, or overwrites it with ERROR_SAVING if there is
				// no last playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getLastPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

			}
			else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand

			}
		}
	}

	// Cancel requests are handled here so they take effect without waiting in the work queue
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so the flags reach the worker
		// mid-task. The CANCEL intent is still queued afterwards, where onHandleIntent ignores it.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
