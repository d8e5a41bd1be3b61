/*
 * An IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread and reports each outcome as a local broadcast. Every state change goes through setStatus,
 * which also stores the status name in private preferences, so the static helpers such as
 * isLoading can check progress from other components. A successful load or expand stores the
 * playlist in a static field. Expansion reads that field, as does a save request. Cancel requests
 * are handled in onStartCommand on the main thread, so the fields it changes while a request runs
 * are volatile. Loaded and expanded playlists are also passed to AudioService.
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

public class Radio38710_PlaylistManager extends IntentService {
	/**
	 * These are the request actions. LOAD, EXPAND and SAVE are queued for onHandleIntent, while
	 * CANCEL takes effect in onStartCommand.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.action.CANCEL";
	
	/**
	 * These results are sent only through LocalBroadcastManager, so they stay inside the app's
	 * process.
	 */
	static final String ACTION_PLAYLIST_LOADED= "com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED= "com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED= "com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_PLAYLIST_NOT_LOADED= "com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_ERROR= "com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.ERROR";
	
	/**
	 * The preferences file holds one string, the name of a PlaylistStatus constant. readStatus
	 * turns it back into the enum with valueOf.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev130378.app230055.Radio38710.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";

	private static final String EXTRA_STATUS =
		"com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
	
	private static final String EXTRA_FILES_RES_ID = 
		"com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = 
		"com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = 
		"com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = 
		"com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = 
		"com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_PLAYLIST_ID = 
		"com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * A value of zero or below turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS"; 

	/**
	 * This is set in onCreate. Every broadcast goes through it, so it must be ready before any
	 * intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * This is the in-memory copy of the stored status. broadcastError and the not-loaded broadcast
	 * copy its name, so callers set the status before sending.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The worker thread assigns these, and onStartCommand and onDestroy read them on the main
	 * thread to mark them cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Only onStartCommand sets this, and only to true. No shown code clears it.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Being static, this value outlives a single service instance and is shared by the expand and
	 * save requests.
	 */
	private static Playlist currentPlaylist;
	
	public Radio38710_PlaylistManager() {
		super("Radio38710_PlaylistManager");
	}
	
    /**
     * Max age 0 turns off the staleness check, so a stored file of any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
			new Intent(ACTION_LOAD, null, context, Radio38710_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A cancelled
	 * loader leaves the status at LOADING; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request and not from when loading finished.
				long startTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long age = startTime - playlistStore.timestamp;
					// For example, with a max age of one day (86,400,000 ms) and a file stamped
					// 90,000,000 ms before the start, the file is STALE. A timestamp later than
					// the start gives a negative age, which also counts as stale.
					if (maxAgeMillis > 0
						&& (age < 0 || age > maxAgeMillis)) {
						
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// The audio service gets the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Hand the playlist to the audio service.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException catch, because Java rejects a
				// subclass catch placed after its superclass catch.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public static String getPrefix() {
		return "com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.";
	}

	/**
	 * If nothing has been stored yet, this returns UNKNOWN. A stored name that matches no constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
    		status = 
    			PlaylistStatus.valueOf(
    				prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. On success the
	 * status becomes SAVED before PLAYLIST_SAVED is sent.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
			|| filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else{
			setStatus(PlaylistStatus.SAVING);
			playlistStore = 
				new Playlist.PlaylistLoader(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a later readStatus from another component sees the new value
	 * once this returns. This blocking write runs on the worker thread during request handling.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString(PREF_KEY_STATUS, newStatus.name());
	    		editor.commit();
	    	}
    	}
    }

	/**
	 * The status extra is read from the field, so this reports whatever status the caller set just
	 * before.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as busy saving, because an expand request can end with a save.
	 */
	static boolean isBusySaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		
		// We save after expanding.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left alone. Only a loader that is still loading or saving is
		// marked cancelled.
		if (status != PlaylistStatus.SAVING
			&& playlistStore != null) {
    	
			if (playlistStore.isLoading() || playlistStore.isSaving()) {
				playlistStore.state = 
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
    	}
    	
    	if (expander != null) {
    		// The builder is cancelled only while it is pending or running.
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename;
		String action;
		
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readers see the request as
				// started even when it fails immediately.
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the max age is one day. createLoadIntent always supplies 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist came back. A builder cancelled during
					// an earlier expand on this same instance also counts.
					if (cancelled 
						|| (playlistStore != null && playlistStore.isCancelled())
						|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null){
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is updated before the broadcast, so receivers
							// that call getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						// A null result that was not cancelled is reported as not loaded, not as
						// an error.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local snapshot is taken so the rest of this request uses one playlist even if
				// setCurrentPlaylist runs meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String[] files, titles, descriptions, types;
					Playlist playlist = null;
					
					String sourcePlaylistId = sourcePlaylist.id;
					
					// All four ids must be present. A missing one defaults to 0, which
					// getStringArray rejects with Resources.NotFoundException.
					int filesResId = 
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = 
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = 
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = 
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename blocks saving here. A null filename passes this check
					// and then fails inside savePlaylist with ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// If a cancel has already arrived, the request ends before any builder is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else if (sourcePlaylist != null){
						Resources res = getResources();
						if (res != null) {
							
							expander =
								new Playlist.PlaylistBuilder(
									sourcePlaylist.id, 
									sourcePlaylist.title);
							if (expander != null) {
								files = res.getStringArray(filesResId);
								titles = res.getStringArray(titlesResId);
								descriptions = res.getStringArray(descriptionsResId);
								types = res.getStringArray(typesResId);
								
								// The expanded playlist keeps the source's id, title and asset
								// folder and copies its entries.
								Playlist.PlaylistBuilder builder = expander;
								// The builder starts from the source's folder and entry arrays,
								// then addTracks receives the four resource arrays before build.
								builder.path = sourcePlaylist.folder;
								builder.files = 
									sourcePlaylist.files;
								builder.titles =
									sourcePlaylist.titles;
								builder.descriptions =
									sourcePlaylist.descriptions;
								builder.trackTypes =
									sourcePlaylist.trackTypes;
								
								playlist = builder.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					
					// A cancelled builder wins over any playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						
						// Hand the expanded playlist to the audio service.
						AudioService.onPlaylistExpanded(playlist);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Because the static field is replaced before the optional save,
							// savePlaylist writes the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// The save runs in the same worker call, so the status goes from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here even when savePlaylist then rejects its inputs with
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If no load or expand has stored a playlist, this saves null, and savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	
	/**
	 * This runs on the main thread as each intent arrives, so a cancel can reach a loader or
	 * builder while onHandleIntent is still working. The cancel intent still goes to super, which
	 * queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
	    		cancelled = true;
	    		if (playlistStore != null) {
	    			playlistStore.state = 
	    				Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	    		// Stopping the service leads to onDestroy, which repeats the loader and builder
	    		// cancellation checks.
	    		stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
