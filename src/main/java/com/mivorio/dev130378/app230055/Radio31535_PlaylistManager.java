/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the job from the intent action. Each job records its progress in the status field and
 * copies it to SharedPreferences, so the static is-methods can report it to other components. A
 * successful load or expand replaces the static current playlist, which later expand and save
 * requests read. Each outcome is sent as a local broadcast. Cancel requests are handled in
 * onStartCommand on the main thread, which flags the loader or builder that a worker job is still
 * running.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio31535_PlaylistManager extends IntentService {
	/**
	 * Returns the prefix that the action and broadcast names below start with; the extra keys use
	 * a different prefix, so it cannot be used to build them.
	 */
	public static String getActionPrefix() { return "com.mivorio.dev130378.app230055.Radio31535.PlaylistManager."; }

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while jobs write it on
	 * the worker thread; broadcasts read this field, not the stored copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers; only a successful load or expand replaces it here.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Each load and each save replaces this loader, so a cancel reaches whichever of them ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistBuilder playlistExpander = null;
	/**
	 * Set only by a cancel intent and never cleared here, so it is checked after a load and before
	 * an expansion.
	 */
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not marked cancelled, so a save in progress is left to
		// finish; in any other status a loading or saving loader is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null)
				if (playlistLoader.isLoading() || playlistLoader.isSaving())
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null)
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();

		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers without a service instance read the last stored status; a missing key gives
	 * UNKNOWN, and a stored name that is not a constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	/**
	 * commit writes synchronously, so once this returns readStatus sees the new value from any
	 * thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the status as it is at the time of the call, so callers set the error status first;
	 * the filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast;

		broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private static final String ACTION_LOAD = "com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED   = "com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED    = "com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR             = "com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_FILENAME       = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID   = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID  = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID   = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS    = "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS               = "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID          = "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Helper method that builds an intent to load a playlist from a file,
	 * without a maximum age
	 *
	 * @param context application context to use
	 * @param filename filename to load playlist from
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio31535_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist; an intent without this extra
		// gets the one-day default instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when cancelled, failed, stale or not found. A cancelled load leaves the status
	 * as the caller set it; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		long now;
		long age;

		// Stored in the field before loading starts, so a cancel arriving on the main thread can
		// mark this loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before the load, so the age is measured from when the request
				// started, not from when the read finished.
				now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!(playlistLoader.isCancelled() || playlistLoader.isFailed())) {
					// Example: with maxAge 86,400,000 and a file loaded 90,000,000 ms ago, the age
					// exceeds the limit, so status becomes STALE and null is returned. A negative
					// age, meaning timestamp is after now, also counts as stale unless maxAge <= 0.
					age = now - playlistLoader.timestamp;
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist before onHandleIntent stores it as
						// current and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	public Radio31535_PlaylistManager() {
		super("Radio31535_PlaylistManager");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A null or empty filename skips loading and reports ERROR_LOADING with no
				// playlist id.
				if ((filename == null) ||("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist that loaded in full
					// is still dropped; the builder check can also match a builder left from an
					// earlier expand request.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (result != null) {
						if (result != null) {
							Intent broadcast;

							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist changes only on this path, not on stale,
							// missing, failed or cancelled loads.
							currentPlaylist = result;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status extra tells why no playlist was produced, such as STALE,
						// NOT_FOUND or ERROR_LOADING set by loadPlaylist.
						Intent broadcast;

						broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				boolean saveAfterExpanding = false;
				// Expansion always starts from the static current playlist; with none loaded it
				// reports ERROR_EXPANDING with no playlist id.
				Playlist playlist = Radio31535_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// The four string-array resource ids come from the extras, each defaulting to
					// 0.
					int fileArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titleArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypeArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
					// Only a non-empty filename reads the save flag; a null filename passes this
					// test, and savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(saveFileName))
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					// A cancel received before this point stops the expansion before any builder
					// is made.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the id and title, then copies the playlist's
							// entries, and the resource arrays' tracks are added after them.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (playlistExpander != null) {
								playlistExpander.path = playlist.folder;
								String[] files = resources.getStringArray(fileArrayId);
								String[] titles = resources.getStringArray(titleArrayId);
								String[] descriptions = resources.getStringArray(descriptionArrayId);
								String[] trackTypes = resources.getStringArray(trackTypeArrayId);
								// The builder is given the existing playlist's arrays before
								// addTracks appends the resource arrays.
								playlistExpander.files = playlist.files;
								playlistExpander.titles = playlist.titles;
								playlistExpander.descriptions = playlist.descriptions;
								playlistExpander.trackTypes = playlist.trackTypes;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled builder wins over a built playlist, so the expanded result is
					// dropped and the current playlist stays as it was.
					if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before the current playlist is replaced and the
						// expanded broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast;

							broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs in the same worker call, so SAVING and then SAVED or
						// ERROR_SAVING replace the EXPANDED status.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveFileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// The save always uses the static current playlist; savePlaylist checks it for
				// null.
				setStatus(PlaylistStatus.SAVING);
				String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(Radio31535_PlaylistManager.currentPlaylist, saveFileName);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		};

	}

	/**
	 * Reports ERROR_SAVING with an error broadcast when the playlist is null, the filename is null
	 * or empty, or save throws IOException; only a completed save sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean failed = true;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by a loader wrapping this playlist, so a later cancel
			// or onDestroy acts on this save.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					failed = false;
					Intent broadcast;

					broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel can mark
		// the loader or builder while a worker job is still running; the cancel intent still goes
		// to super and onHandleIntent does nothing with it.
		if (intent != null)
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving here, as well as SAVING.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Replaces the static playlist that later expand and save requests use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
