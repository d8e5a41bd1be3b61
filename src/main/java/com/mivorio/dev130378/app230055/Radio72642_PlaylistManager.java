/*
 * An IntentService that loads, expands and saves one Playlist in response to LOAD, EXPAND, SAVE
 * and CANCEL actions, which the worker thread handles one at a time. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so static helpers such as
 * readStatus and isLoadingOrExpanding can check progress without the service instance. A
 * successful LOAD or EXPAND stores its result in the static loadedPlaylist, and later EXPAND and
 * SAVE requests work on that playlist. Outcomes go out as local broadcasts named with the action
 * prefix. CANCEL is caught in onStartCommand on the main thread, which flags the running loader
 * and builder so the worker notices.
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

public class Radio72642_PlaylistManager extends IntentService {

	/**
	 * Builder for the current EXPAND. It is volatile because onStartCommand and onDestroy cancel
	 * it from the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The last status passed to setStatus. broadcastError and the not-loaded broadcast report its
	 * name, so it must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives any one service instance: it holds the most recent loaded or expanded
	 * playlist, which EXPAND and SAVE read.
	 */
	private static Playlist loadedPlaylist;
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * Set by a CANCEL request and checked after loading and before expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Radio72642_PlaylistManager() {
		super("Radio72642_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the staleness
	 * check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio72642_PlaylistManager.getActionPrefix() + "action.LOAD", null,
				context, Radio72642_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS",  0L);
		return intent;
	}

	/**
	 * Returns null when the store is cancelled or in error, is stale, is missing or fails to read. In
	 * the cancelled case the status is left as the caller set it; in the error case it is
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			PlaylistStatus missingPlaylistStatus;
			try {
				// now is read before load, so the age is measured from the start of the request.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					if (playlistFile.isFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long age = now - playlistFile.timestamp;
				// A maxAge of 0 or less turns the check off, and a future timestamp (negative age)
				// also counts as stale; e.g. with maxAge 86,400,000 a file stamped 90,000,000 ms
				// ago gives STALE and null.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// Notify the AudioService of the newly loaded playlist
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException fnf) {
				missingPlaylistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				missingPlaylistStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only through a caught exception: NOT_FOUND for a missing file, ERROR_LOADING
			// for any other I/O failure.
			setStatus(missingPlaylistStatus);
		}
		
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			context.getSharedPreferences("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager", Context.MODE_PRIVATE);
		// With no stored value the result is UNKNOWN; a stored string must match a PlaylistStatus
		// constant name, since valueOf throws otherwise.
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is rejected before any storage work: the status becomes ERROR_SAVING
		// and an error broadcast follows.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError( filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistLoader(playlist);
		if (playlistFile == null)
			return;
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(Radio72642_PlaylistManager.getActionPrefix()
					+ "broadcast.PLAYLIST_SAVED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save throws IOException, because the success path returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError( filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs =
			getSharedPreferences("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				ed.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast with the current status name; filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Radio72642_PlaylistManager.getActionPrefix()
				+ "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the persisted status, so any component with a context can call them.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
	 * load or expand already running in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio72642_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
        return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * When the service is torn down, marks an in-flight load as cancelled through the loader state
	 * and cancels a running or pending expansion.
	 */
	@Override
	public void onDestroy() {
		// You can't cancel a save
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio72642_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
				// Without the extra, maxAge defaults to 86,400,000 ms (one day); createLoadIntent
				// passes 0 instead.
				long maxAge = intent.getLongExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				
				// A store cancelled during loadPlaylist is reported as a cancelled load.
				if ( cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					// Cancellation takes priority over any result, so a playlist loaded just
					// before CANCEL is neither stored in loadedPlaylist nor broadcast as loaded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Radio72642_PlaylistManager.getActionPrefix()
								+ "broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static copy is updated before the broadcast is sent, so receivers
						// that call getLoadedPlaylist see the new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}	
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(Radio72642_PlaylistManager.getActionPrefix()
							+ "broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// status here is whatever loadPlaylist left, such as NOT_FOUND, STALE or
					// ERROR_LOADING, so receivers learn why nothing loaded.
					broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ((Radio72642_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null, expanded = null;
				// EXPAND uses whatever the last LOAD, EXPAND or setLoadedPlaylist left; with
				// nothing there it fails at once with ERROR_EXPANDING.
				playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					String playlistId = playlist.id;
					// The four array resource ids default to 0 when absent, so callers must supply
					// each one for getStringArray to find its array.
					int filesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
					// Saving after expansion needs the flag. An empty filename turns saving off,
					// but a null one leaves it on and makes savePlaylist report ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id,
									playlist.title); 
							if (expander != null) {
								expander.path = playlist.folder;
								String [] files = res.getStringArray(filesResId);
								String [] titles = res.getStringArray(titlesResId);
								String [] descriptions = res.getStringArray(descriptionsResId);
								String [] trackTypes = res.getStringArray(typesResId);
								// The builder starts from the loaded playlist's existing track
								// arrays before addTracks receives the resource arrays.
								expander.files = playlist.files;
								expander.titles = playlist.titles;
								expander.descriptions = playlist.descriptions;
								expander.trackTypes = playlist.trackTypes;
								expanded = expander.addTracks(files, titles, descriptions, trackTypes)
										   .build();
							}
						}
					}
					// A cancel that arrives during expansion is reported as CANCELLED_EXPANDING
					// even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the AudioService of the newly expanded playlist
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio72642_PlaylistManager.getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE or
							// EXPAND works on it.
							loadedPlaylist = expanded;
							broadcastIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expanded, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ((Radio72642_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
				// savePlaylist sets SAVING again and reports ERROR_SAVING if no playlist is loaded
				// or the filename is missing.
				savePlaylist(loadedPlaylist, filename);
			} else if ((Radio72642_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
			}
		}
	}
}
