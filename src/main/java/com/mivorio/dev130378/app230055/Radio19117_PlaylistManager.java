/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome goes out two ways: as a local broadcast, whose action is the prefix plus a suffix
 * and which carries filename, playlist id or status extras, and as a PlaylistStatus name written
 * to private SharedPreferences. The static getters read that stored status through any context, so
 * callers can poll state without binding to the service. A playlist that loads or expands
 * successfully becomes the static current playlist, which later expand and save requests work on.
 * A load must therefore succeed before either of those does anything useful. Cancel requests are
 * caught in onStartCommand on the main thread and passed to the worker through volatile fields.
 */
package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app230055.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app230055.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app230055.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio19117_PlaylistManager extends IntentService {

	public Radio19117_PlaylistManager() {
		super("Radio19117_PlaylistManager");
    }
	
	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so the
	 * stored playlist is accepted however old it is. Without this extra, onHandleIntent falls back
	 * to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio19117_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Get the current playlist
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Get the status of the playlist manager
	 * @return the status of the playlist manager
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		// UNKNOWN is returned when no status has been stored yet. A stored string that is not a
		// PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = 
    			context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if(sharedPreferences != null) {
    		if(sharedPreferences.contains(STATUS_KEY)) {
    			status = PlaylistStatus.valueOf(
    					sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	return status;
	}
	
	/**
	 * @return true if the playlist manager is currently expanding, false otherwise
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if the playlist manager is currently loading or expanding, false otherwise
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING also counts as saving in isSaving, since an expand request may finish by
		// saving the expanded playlist.
		return status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING; 
	}
	
	/**
	 * @return true if the playlist manager is currently saving or expanding, false otherwise
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING; 
	}
	
	/*
	 * Returns the prefix for action strings
	 * @return the prefix for action strings
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/**
	 * Set the current playlist
	 * @param newPlaylist the new current playlist
	 */
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		Radio19117_PlaylistManager.currentPlaylist = newPlaylist;
	}
	
	/**
	 * The trailing dot lets action suffixes be appended directly. It is also cut off to form the
	 * SharedPreferences name, so "...PlaylistManager." becomes "...PlaylistManager".
	 */
	private static final String PREFIX = 
			"com.mivorio.dev130378.app230055.Radio19117.PlaylistManager.";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	/** Suffixes of the broadcast actions, appended to the action prefix */
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";

	/**
	 * Unlike PREFIX, this prefix has no Radio19117 segment, so senders and readers of these extras
	 * must use these same constants.
	 */
	private static final String EXTRA_PREFIX = 
			"com.mivorio.dev130378.app230055.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/** Name of the SharedPreferences where status is stored */ 
	private static final String PREFERENCES_NAME = PREFIX.substring(0, PREFIX.length()-1);
	/** Key for the status in the SharedPreferences */
	private static final String STATUS_KEY = "STATUS";
	
	/** The current playlist */
	private static Playlist currentPlaylist = null;
	
	/** The playlist loader */
	private volatile PlaylistLoader playlistLoader; 

	/** The playlist expander */
	private volatile PlaylistBuilder playlistExpander;

	/** The broadcast manager */
	private LocalBroadcastManager broadcastManager;
	
	/** True if we received an action to cancel the current activity, false otherwise */
	private volatile boolean cancelled;
	
	/** The status of the service */
	private volatile PlaylistStatus status;
	{
		// Only the in-memory value starts as UNKNOWN. The stored preference keeps whatever an
		// earlier instance wrote until setStatus runs here.
		status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * This method loads a playlist
	 * 
	 * @param filename the filename of the playlist to load
	 * @param maxAgeMilliSecs the max age in milliseconds, or 0 or less for no max age
	 * @return the loaded playlist, or null if it could not be loaded or is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// The loader is held in a field so that onStartCommand and onDestroy, running on the main
		// thread, can mark it CANCELLED while load runs on the worker thread.
		playlistLoader = new PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The time is taken before loading, so a slow load does not add to the computed
				// age.
				final long now = System.currentTimeMillis();
	    		playlistLoader.load(this, filename);
				// If open was cancelled, status stays LOADING and null is returned; if it failed,
				// status becomes ERROR_LOADING.
				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
			    	long age = now - playlistLoader.timestamp;
			    	// Example: with the one-day default of 86400000 ms and a timestamp 3600000 ms
			    	// before now, age is 3600000 and the playlist is FRESH. A timestamp ahead of
			    	// now gives a negative age and STALE, unless maxAgeMilliSecs is 0 or less,
			    	// which accepts any age.
			    	if(maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
			    		playlist = playlistLoader.getPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	// AudioService hears of the playlist here, before onHandleIntent makes it
				    	// current and broadcasts it.
				    	AudioService.onPlaylistLoaded(playlist);
			    	} else {
			    		setStatus(PlaylistStatus.STALE);
			    	}
				} else if(playlistLoader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
	    	} catch (FileNotFoundException fnfe) {
	    		// A missing file is reported as NOT_FOUND, kept apart from other read errors,
	    		// which become ERROR_LOADING.
	    		setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
	        	ioe.printStackTrace();    	        	
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * This method saves the given playlist
	 * 
	 * @param playlist the playlist to save
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, for example when nothing has loaded yet, or a null or empty filename
		// goes straight to ERROR_SAVING with an error broadcast. An IOException from save takes
		// the same path.
		if(playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
		    		playlistLoader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction(
    						Radio19117_PlaylistManager.getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    				broadcastManager.sendBroadcast(broadcastIntent);
    				// Returning here skips the error path below, which every other way out of the
    				// method reaches.
    				return;
		    	} catch (IOException e) {
		        	e.printStackTrace();			    		
				}
			}
		}			
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
	
	/** Set the status */
	private void setStatus(PlaylistStatus newStatus) {
		// Both the field and the stored preference are updated. commit writes synchronously on the
		// worker thread, so a getStatus call made after this returns sees the new value.
		status = newStatus;
    	SharedPreferences sharedPreferences = 
    			getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    	if(sharedPreferences != null) {
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		if(editor != null) {
    			editor.putString(STATUS_KEY, status.name());
    			editor.commit();
    		}
    	}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(
				Radio19117_PlaylistManager.getActionPrefix() + BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name tells receivers which failure or cancellation happened, since every
		// error shares one action.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
    	// While the status is SAVING, the loader is left alone so a save in progress is not marked
    	// cancelled. The expander is cancelled either way.
    	if(status != PlaylistStatus.SAVING) { 
    		if(playlistLoader != null) {
    			if(playlistLoader.isPending() || playlistLoader.isRunning()) {
    				playlistLoader.state = LoaderState.CANCELLED;
    			}
    		}
    	}
		if(playlistExpander != null) {
			if(playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent procIntent, int flags, int startId) {		
		if(procIntent != null) {
			String action = procIntent.getAction();
			// Cancel is handled here because this runs on the main thread as soon as the intent
			// arrives, whereas onHandleIntent would only see it after the current request
			// finished. The cancelled flag then stays set for the rest of this service instance.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Every intent, cancel included, is still passed on, so it is also queued for
		// onHandleIntent.
		return super.onStartCommand(procIntent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent procIntent) {
		// IntentService calls this on a single worker thread, handling one intent at a time in
		// arrival order.
		if(procIntent != null) {
			String action = procIntent.getAction();
			if(ACTION_LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    	final String filename = 
		    			procIntent.getStringExtra(EXTRA_FILENAME);
		    	// default max age is one day
		    	final long maxAgeMillis = 
		    			procIntent.getLongExtra(
		    					EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A null or empty filename falls through to ERROR_LOADING with an error broadcast.
				if(filename != null && !"".equals(filename)) {
					final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation, whether from the flag, the loader or the expander,
					// overrides the load result and is reported as CANCELLED_LOADING.
					if(cancelled || 
							playlistLoader != null && playlistLoader.isCancelled() || 
							playlistExpander != null && playlistExpander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);
				    	return;
					}
					if(loadedPlaylist != null) {
						if(loadedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Radio19117_PlaylistManager.getActionPrefix() + 
									BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist becomes current before the broadcast is sent, so a
							// receiver calling getCurrentPlaylist already gets the new one.
							setCurrentPlaylist(loadedPlaylist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									loadedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						return;
					} else {
						// A null result carries the status loadPlaylist left behind, such as
						// NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why nothing
						// loaded.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								Radio19117_PlaylistManager.getActionPrefix() + 
								BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				}			
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} else if(ACTION_EXPAND.equals(action)) {
		    	setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist from an earlier load or expand. Without one it ends
				// as ERROR_EXPANDING, and the error broadcast has no id.
				final Playlist currentPlaylist = getCurrentPlaylist();
				if(currentPlaylist != null) {
					final String currentPlaylistId = currentPlaylist.id;
			    	// Each resource id defaults to 0, which is not a valid resource id, so
			    	// getStringArray throws Resources.NotFoundException unless all four array
			    	// extras are supplied.
			    	final int playlistFilenamesId = 
			    			procIntent.getIntExtra(
			    					EXTRA_FILES_RES_ID, 0);
			    	final int playlistTitlesId = 
			    			procIntent.getIntExtra(
			    					EXTRA_TITLES_RES_ID, 0);
			    	final int playlistDescriptionsId = 
			    			procIntent.getIntExtra(
			    					EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	final int playlistTypesId = 
			    			procIntent.getIntExtra(
			    					EXTRA_TRACK_TYPES_RES_ID, 0);
			    	final String expandedFilename = 
			    			procIntent.getStringExtra(EXTRA_FILENAME);
			    	// Saving follows only when the boolean extra is true and the filename is not
			    	// empty. A null filename passes this test, but savePlaylist then turns it into
			    	// ERROR_SAVING.
			    	final boolean saveAfterExpanding = 
			    			(!"".equals(expandedFilename)) && procIntent.getBooleanExtra(
			    					EXTRA_SAVE_AFTER_EXPANDING, false);
			    	Playlist expandedPlaylist = null;
			    	if(cancelled) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, currentPlaylist.id);
				    	return;
			    	} else if(currentPlaylist != null) {
				    	final Resources resources = getResources();			    		
				    	if(resources != null) {
				    		playlistExpander = new PlaylistBuilder(
				    				currentPlaylist.id, currentPlaylist.title);
				    		if(playlistExpander != null) {
				    			playlistExpander.path = currentPlaylist.folder;
				    			final String[] filenames = 
				    					resources.getStringArray(playlistFilenamesId);
				    			final String[] titles = 
				    					resources.getStringArray(playlistTitlesId);
				    			final String[] descriptions = 
				    					resources.getStringArray(playlistDescriptionsId);
				    			final String[] types = 
				    					resources.getStringArray(playlistTypesId);
				    			// The builder is given the current playlist's folder and track
				    			// arrays before addTracks receives the four resource arrays, so
				    			// the expansion starts from the current tracks.
				    			playlistExpander.files = currentPlaylist.files;
				    			playlistExpander.titles = currentPlaylist.titles;
				    			playlistExpander.descriptions = currentPlaylist.descriptions;
				    			playlistExpander.trackTypes = currentPlaylist.trackTypes;
				    			expandedPlaylist = 
				    					playlistExpander.addTracks(filenames, titles, descriptions, types).build();
				    		}
				    	}			    		
			    	}
					// A cancel that arrived during addTracks or build takes precedence over any
					// playlist that was built.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, currentPlaylistId);
				    	return;
					}
			    	if(expandedPlaylist != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	// AudioService is told first. The expanded playlist then replaces the
				    	// current one before the EXPANDED broadcast goes out.
				    	AudioService.onPlaylistExpanded(expandedPlaylist);
		    			if(expandedPlaylist != null) {
		    				Intent broadcastIntent = new Intent();
		    				broadcastIntent.setAction(
		    						Radio19117_PlaylistManager.getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
		    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    				setCurrentPlaylist(expandedPlaylist);
		    				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
		    						expandedPlaylist.id);
		    				broadcastManager.sendBroadcast(broadcastIntent);
		    			}
		    			// When saving is requested, savePlaylist sets its own SAVING, SAVED or
		    			// ERROR_SAVING status and sends its own broadcast after the EXPANDED one.
		    			if(saveAfterExpanding) {
		    				savePlaylist(expandedPlaylist, expandedFilename);
		    			} else {
		    				return;
		    			}
			    	} else {
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, currentPlaylistId);
			    	}
			    	return;
				}
		    	setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, null);
		    	return;
			} else if(ACTION_SAVE.equals(action)) {
		    	String savedFilename = 
		    			procIntent.getStringExtra(EXTRA_FILENAME);
		    	// Saves whatever playlist is current. If there is none, savePlaylist reports
		    	// ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);
		    	savePlaylist(getCurrentPlaylist(), savedFilename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand
				return;
			} 
		}
	}

}
