/*
 * Runs playlist jobs as queued intents on the IntentService worker thread: LOAD reads a stored
 * playlist file, EXPAND adds tracks from string-array resources to the current playlist, and SAVE
 * writes the current playlist to a file. A CANCEL intent is caught in onStartCommand on the main
 * thread, so it can flag a job that is already running. Each step records a PlaylistStatus through
 * setStatus, which also persists it so that the static status helpers can read it from other
 * components. The static currentPlaylist links the jobs: LOAD and EXPAND set it, and EXPAND and
 * SAVE read it. Results go out as local broadcasts.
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

public class Radio14906_PlaylistManager extends IntentService {

	static final String ACTION_PREFIX = "com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.";

	static final String EXTRA_PREFIX = "com.mivorio.dev130378.app230055.PlaylistManager.extra.";
	
	/**
	 * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	static final String PREF_NAME = "com.mivorio.dev130378.app230055.Radio14906.PlaylistManager";

	static final String PREF_STATUS = "STATUS";
	
	/**
	 * Static, so it outlives each service instance and is reachable from the static accessors;
	 * LOAD and EXPAND write it on the worker thread.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread assigns the loader and builder while onStartCommand and
	 * onDestroy, on the main thread, read them to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistBuilder playlistExpander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set only by a CANCEL intent in onStartCommand; LOAD checks it after loading and EXPAND
	 * checks it before building.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
				Radio14906_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so any stored copy is
		// accepted; an intent without this extra gets one day instead.
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null unless the store loaded, was neither cancelled nor failed, and is young enough.
	 * A cancelled load sets no status here, so the caller's LOADING remains; a failed one sets
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, and elapsed is now minus the store's
				// timestamp. With the one-day default, a store written 3,600,000 ms earlier gives
				// elapsed 3,600,000 and is FRESH. A timestamp later than now gives a negative
				// elapsed and STALE, unless maxAge is 0 or less.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
        			long elapsed = now - playlistLoader.timestamp;
        			if (maxAge <= 0 || (elapsed >= 0 && elapsed <= maxAge)) {
        				playlist = playlistLoader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);
        				AudioService.onPlaylistLoaded(playlist);
        			} else {
        				setStatus(PlaylistStatus.STALE);
        			}
				} else if (playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				Radio14906_PlaylistManager.PREF_NAME, Context.MODE_PRIVATE);
		// With no saved key the result is UNKNOWN; a stored value is parsed with valueOf, which
		// matches the name() strings that setStatus writes.
		if (prefs != null && prefs.contains(Radio14906_PlaylistManager.PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(
					Radio14906_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean isError = false;
		// A null playlist, as from SAVE before any LOAD, or a null or empty filename skips the
		// save and reports ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			isError = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
					broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
					broadcaster.sendBroadcast(broadcastIntent);
				} catch (IOException ex) {
					ex.printStackTrace();
					isError = true;
				}
			}
		}
		if (isError) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}

	}

	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(
				PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, playlistStatus.name());
				// commit writes synchronously, so a static getStatus call made right after sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PREFIX + "ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the current field, so every caller sets the specific error
		// status before calling this.
		broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, so isLoading and isSaving are both true during
	 * an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	public Radio14906_PlaylistManager() {
        super("Radio14906_PlaylistManager");
    }

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, so none can be sent before onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only when it is pending or running and no save is in
		// progress; a pending or running builder is cancelled too.
		if (status == PlaylistStatus.SAVING || 
				(playlistLoader == null || (!playlistLoader.isPending() && !playlistLoader.isRunning()))) {
			// nothing to cancel
		} else {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && 
			(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Radio14906_PlaylistManager.ACTION_PREFIX + "action.LOAD").equals(action)) {
				// LOADING is persisted first, so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(Radio14906_PlaylistManager.EXTRA_PREFIX + "FILENAME");
				long maxAge = intent.getLongExtra(Radio14906_PlaylistManager.EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a CANCEL that arrives mid-load
					// reports CANCELLED_LOADING even if a playlist came back.
					if (cancelled || 
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					// currentPlaylist is updated before the broadcast, so receivers
        					// calling getCurrentPlaylist see the loaded playlist.
        					setCurrentPlaylist(playlist);
                			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                			broadcaster.sendBroadcast(broadcastIntent);
                		}
					} else {
            			// broadcast message
            			Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			// Receivers learn the reason from STATUS: STALE, NOT_FOUND or
            			// ERROR_LOADING.
            			broadcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
            			broadcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            			broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else if ((Radio14906_PlaylistManager.ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = getCurrentPlaylist();
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The four ids default to 0 and are passed to getStringArray, so each must name a
				// string-array resource.
				int fileListId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
				
				int titleListId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
				
				int descriptionListId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
				
				int typeListId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
				
				String newPlaylistFilename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				
				boolean saveAfter = false;
				// A null filename also passes this test, so the flag is read and a later
				// savePlaylist reports ERROR_SAVING; an empty filename means no save.
				if (!"".equals(newPlaylistFilename)) {
					saveAfter = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
				}
            	Playlist playlist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
						if (playlistExpander != null) {
							// The expanded list keeps the base list's asset folder.
							playlistExpander.path = basePlaylist.folder;
							String[] basePlaylistFiles = resources.getStringArray(fileListId);
							String[] basePlaylistTitles = resources.getStringArray(titleListId);
							String[] basePlaylistDescriptions = resources.getStringArray(descriptionListId);
							String[] basePlaylistTypes = resources.getStringArray(typeListId);
							// The base playlist's track lists are set on the builder before
							// addTracks receives the four resource arrays and build makes the new
							// playlist.
							playlistExpander.files = basePlaylist.files;
							playlistExpander.titles = basePlaylist.titles;
							playlistExpander.descriptions = basePlaylist.descriptions;
							playlistExpander.trackTypes = basePlaylist.trackTypes;
							playlist = playlistExpander.addTracks(basePlaylistFiles, 
									basePlaylistTitles, basePlaylistDescriptions, basePlaylistTypes).build();
						}
					}
				}
				// A cancelled builder takes precedence over a built result, reporting
				// CANCELLED_EXPANDING with the base playlist's id.
				if ((playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
        			if (playlist != null) {
	        			Intent broadcastIntent = new Intent();
	        			broadcastIntent.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
	        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
	        			broadcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
	        			broadcaster.sendBroadcast(broadcastIntent);
	        		}
					// Saving runs after PLAYLIST_EXPANDED is sent, so receivers see the expand
					// before any PLAYLIST_SAVED or ERROR broadcast.
					if (saveAfter) {
						savePlaylist(playlist, newPlaylistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, basePlaylist.id);
				}
			} else if ((Radio14906_PlaylistManager.ACTION_PREFIX + "action.SAVE").equals(action)) {
				// SAVE writes whatever currentPlaylist holds at the moment this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
			} else if ((Radio14906_PlaylistManager.ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL reaches
		// a job still running in onHandleIntent; the intent is then still handed to
		// super.onStartCommand.
		if (intent != null && 
			(ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
