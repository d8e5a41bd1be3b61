/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches by action to
 * loadPlaylist, the inline expand step or savePlaylist. Each of these records its PlaylistStatus
 * through setStatus, which also writes it to shared preferences, so the static getStatus,
 * isLoading, isExpanding and isBusySaving can read it without a service instance. The loaded or
 * expanded playlist is kept in the static currentPlaylist, which a later expand or save reads.
 * Cancel requests are caught in onStartCommand on the main thread, which flags the running loader
 * or expander through volatile fields.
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

public class Radio16239_PlaylistManager extends IntentService {
	/**
	 * Prefixes the broadcast and action strings below; getActionPrefix exposes it to other
	 * classes.
	 */
	private static final String PACKAGE_PREFIX = "com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.";

	/**
	 * Local broadcast when the playlist has been expanded
	 */
	static final String BROADCAST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 * Local broadcast when the playlist is ready for use
	 */
	static final String BROADCAST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Local broadcast when the playlist could not be loaded
	 */
	static final String BROADCAST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Local broadcast when the playlist is saved
	 */
	static final String BROADCAST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Local broadcast when an error occurs
	 */
	static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	/**
	 * The extra in the intent which holds the status of the manager.
	 */
	private static final String PLAYLIST_MANAGER_STATUS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
	/**
	 * Extra that is returned with some broadcasts which holds the playlist filename
	 */
	static final String PLAYLIST_MANAGER_FILENAME = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
	/**
	 * Extra that is returned with some broadcasts which holds the playlist ID
	 */
	static final String PLAYLIST_MANAGER_PLAYLIST_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Load the playlist from file
	 */
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	/**
	 * Expand the current playlist with resource arrays
	 */
	private static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
	/**
	 * Cancel a running load or expand
	 */
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	/**
	 * Save the current playlist.
	 */
	private static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";

	/**
	 * When loading the playlist, the filename of the playlist
	 */
	private static final String PLAYLIST_FILE_NAME = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
	/**
	 * When loading the playlist, the maximum age of the file, in milliseconds.
	 */
	private static final String PLAYLIST_MANAGER_MAX_AGE = "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Assigned in onCreate and used for every broadcast, so it must be set before onHandleIntent
	 * runs, which the service lifecycle ensures.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist; a load or a successful expand replaces it, while
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
	 * main thread, read them to cancel work; loader is reused for both loading and saving.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile PlaylistStatus status;
	/**
	 * Set by a cancel intent and checked by the load and expand paths.
	 */
	private volatile boolean cancelled = false;

	public Radio16239_PlaylistManager() {
		super("Radio16239_PlaylistManager");
		// Only setStatus persists a status, so getStatus returns UNKNOWN until some status has
		// been stored.
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String playlistName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio16239_PlaylistManager.class);
		intent.putExtra(PLAYLIST_FILE_NAME, playlistName);
		// A max age of 0 makes loadPlaylist accept the file at any age; the 24-hour default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(PLAYLIST_MANAGER_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and the file is
	 * young enough. Otherwise it returns null and leaves the reason in status (NOT_FOUND, STALE or
	 * ERROR_LOADING); on cancel, status stays as the caller set it.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long loadTime = System.currentTimeMillis();
				loader.load(this, playlistName);

				if (!loader.isCancelled() && !loader.isFailed()) {
					// Age runs from the loader's timestamp to the moment loading began. Example:
					// with maxAge 86,400,000, a timestamp 90,000,000 ms before loadTime gives
					// STALE. A timestamp in the future gives a negative age, which is also STALE
					// unless maxAge <= 0.
					long age = loadTime - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts.
						AudioService.onPlaylistLoaded(result);
					} else {
						// Too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gets its own status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Must use the same preferences name and "STATUS" key that setStatus writes.
		SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null && sharedPref.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistName) {
		// A null playlist, or a null or empty name, skips the save and falls through to
		// ERROR_SAVING and an error broadcast.
		if (playlist != null && !(playlistName == null || "".equals(playlistName))) {

			setStatus(PlaylistStatus.SAVING);

			// Storing the saver in the loader field lets onDestroy see it; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, playlistName);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(BROADCAST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(PLAYLIST_MANAGER_FILENAME, playlistName);
				broadcastManager.sendBroadcast(saved);
				// Returns so that success does not fall through to the error handling below; an
				// IOException does fall through.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistName, null);
	}

	/**
	 * The field feeds broadcastError and onDestroy; the committed preference feeds the static
	 * status queries.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Persist
		SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously on this worker thread, so the status is stored
				// before the next step's broadcast goes out.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers set the status before calling this.
		error.putExtra(PLAYLIST_MANAGER_STATUS, status.name());
		if (filename != null) {
			error.putExtra(PLAYLIST_MANAGER_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(error);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as busy saving as well, since an expand may end in savePlaylist.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled on destroy unless a save is in progress, so a
		// save is not cut short; a pending or running expansion is cancelled regardless.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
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
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistName = intent.getStringExtra(PLAYLIST_FILE_NAME);
				// 24 * 60 * 60 * 1000 = 86,400,000 ms; createLoadIntent sends 0, which turns the
				// age check off.
				final long maxAge = intent.getLongExtra(PLAYLIST_MANAGER_MAX_AGE, 24 * 60 * 60 * 1000L); // Defaults to 24 hours

				if (playlistName != null && !"".equals(playlistName)) {
					Playlist playlist = loadPlaylist(playlistName, maxAge);
					// Cancellation wins over any result. The shared flag, a cancelled loader, or
					// an expander still held from an earlier expand on this instance all report
					// CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					} else {
						if (playlist != null) {

							if (playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction(BROADCAST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced before the broadcast, so receivers
								// calling getCurrentPlaylist get the new playlist.
								currentPlaylist = playlist;
								loaded.putExtra(PLAYLIST_MANAGER_FILENAME, playlistName);
								loaded.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(loaded);
							}
						} else {
							Intent loaded = new Intent();
							loaded.setAction(BROADCAST_NOT_LOADED);
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason left by loadPlaylist, such as NOT_FOUND or STALE.
							loaded.putExtra(PLAYLIST_MANAGER_STATUS, status.name());
							loaded.putExtra(PLAYLIST_MANAGER_FILENAME, playlistName);
							broadcastManager.sendBroadcast(loaded);
						}
					}
				} else {
					// A null or empty file name never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Works on a local copy of the reference, so a concurrent setCurrentPlaylist
				// cannot swap the playlist mid-expand.
				Playlist localPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (localPlaylist != null) {

					final String playlistId = localPlaylist.id;

					// Resource IDs of the string arrays used to expand the playlist
					final int fileResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra(PLAYLIST_FILE_NAME);
					// Saving after expanding needs both the flag extra and a file name other than
					// the empty string.
					boolean saveAfterExpand = ((!"".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// Only a cancel that arrived before this point stops the expand here; a later
					// one is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, localPlaylist.id);
						return;
					} else {
						if (localPlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder starts from the existing playlist's id, title and
								// folder, so the expanded playlist keeps the same id.
								expander = new Playlist.PlaylistBuilder(localPlaylist.id, localPlaylist.title);
								if (expander != null) {
									expander.path = localPlaylist.folder;
									// Each resource ID extra defaults to 0 when absent and must
									// name an existing string array.
									String[] fileResources = res.getStringArray(fileResId);
									String[] titleResources = res.getStringArray(titleResId);
									String[] descResources = res.getStringArray(descResId);
									String[] trackTypeResources = res.getStringArray(typesResId);

									// The builder is seeded with the current playlist's tracks
									// before addTracks receives the resource arrays.
									expander.files = localPlaylist.files;
									expander.titles = localPlaylist.titles;
									expander.descriptions = localPlaylist.descriptions;
									expander.trackTypes = localPlaylist.trackTypes;
									expandedPlaylist = expander.addTracks(fileResources, titleResources, descResources, trackTypeResources).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expandedPlaylist != null) {
						// On success AudioService is told first, then currentPlaylist is replaced
						// and BROADCAST_EXPANDED is sent. Only then does the optional save run,
						// which moves status on to SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent expanded = new Intent();
							expanded.setAction(BROADCAST_EXPANDED);
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expanded.putExtra(PLAYLIST_MANAGER_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expanded);
						}

						if (saveAfterExpand) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Reached when no expanded playlist was built, for example when
						// getResources returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; it saves whatever currentPlaylist holds when
				// this intent is handled.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(PLAYLIST_FILE_NAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService runs onStartCommand on the main thread before queuing the intent, so a
		// cancel reaches a load or expand that is already running instead of waiting behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// The cancel intent is still passed to super below and queued; onHandleIntent then
			// does nothing with it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
