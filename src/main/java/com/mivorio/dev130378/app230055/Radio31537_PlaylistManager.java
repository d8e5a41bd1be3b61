/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * each picked by an action string built from getActionPrefix. Each step records a PlaylistStatus
 * both in memory and in a private SharedPreferences file, so the static readStatus helpers can
 * report progress to other components. Each outcome goes out as a local broadcast carrying
 * filename, playlist id or status extras. A successful load or expand replaces the static
 * loadedPlaylist, and a later EXPAND or SAVE request works from it, so a load has to come first.
 * Cancellation arrives through onStartCommand on the main thread, which flags the running loader
 * or builder; the worker checks those flags after each step.
 */
package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * separate handler thread, reporting its progress through local broadcasts
 * and a status kept in the shared preferences.
 */
public class Radio31537_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name is this prefix plus a suffix such as action.LOAD or
     * broadcast.ERROR, so senders and receivers must build names the same way.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.";
    }
	
	// Status keys.
    private static final String PLAYLIST_STATUS = "STATUS";
    
    /**
     * Delivers broadcasts only inside this app's process. It is set in onCreate, which runs before
     * any intent is handled, so the send calls below can rely on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio31537_PlaylistManager() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super(Radio31537_PlaylistManager.class.getSimpleName());
    }

	@Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);        
    }

    /**
     * Runs on the main thread, possibly while onHandleIntent is still working, so it can only ask
     * the loader and builder to stop through their cancel state.
     */
    @Override
    public void onDestroy() {
        // A save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING) {
        	// Outside SAVING, a loader that is loading or saving is marked CANCELLED through its
        	// state field, the same way onStartCommand cancels it.
        	if (loader != null && (loader.isLoading() || loader.isSaving())) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        }
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }

	/**
	 * These fields are written on the worker thread and read or written on the main thread in
	 * onStartCommand and onDestroy; volatile makes each write visible to the other thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance and can be
	 * read by getLoadedPlaylist and by later EXPAND and SAVE requests.
	 */
	private static Playlist loadedPlaylist;
	
	// Reads the status persisted in the SharedPreferences, so that it can be
	// checked from any ContextWrapper without the service running.
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		// Returned when no status has been saved.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The file name must match the one setStatus writes to.
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.mivorio.dev130378.app230055.Radio31537.PlaylistManager",  
				Context.MODE_PRIVATE);
		if (preferences != null) {
			// contains is checked first so an absent key keeps UNKNOWN; the stored value is an
			// enum name written by setStatus, and valueOf maps it back.
			if (preferences.contains(PLAYLIST_STATUS)) {
				result = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		
    	return result;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Decides only from the persisted status, so it answers even when no service instance is
     * running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING 
    			|| status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING 
    			|| status == PlaylistStatus.EXPANDING;
    }

	/**
	 * Saves through a PlaylistLoader that wraps the given playlist, moving the status from SAVING
	 * to SAVED and broadcasting PLAYLIST_SAVED with the filename. A null playlist, a null or empty
	 * id, or an IOException ends in ERROR_SAVING and a broadcast.ERROR instead.
	 */
	private void savePlaylist(Playlist playlist,
			String persistenceId) {
		Intent savedIntent;
		if (playlist == null
				|| persistenceId == null 
				|| "".equals(persistenceId)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// setStatus runs first because broadcastError puts the current status into the ERROR
			// intent.
			broadcastError(persistenceId, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		// The loader is kept in the field so onDestroy and a CANCEL request can flag it while the
		// save runs.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, persistenceId);
			setStatus(PlaylistStatus.SAVED);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(persistenceId, null);
			return;
		}
		
		savedIntent = new Intent();
		savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
				persistenceId);
		broadcastManager.sendBroadcast(savedIntent);
	}
    
    /**
     * Updates the in-memory status and persists its name. commit writes synchronously, so a
     * readStatus call on another thread sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev130378.app230055.Radio31537.PlaylistManager", 
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_STATUS, status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * Sends broadcast.ERROR with the current status name. The filename and playlist id extras are
     * added only when non-null, so receivers must treat both as optional.
     */
    private void broadcastError(
    		String persistenceId,
    		String expandId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS",
				status.name());
		if (persistenceId != null) {
			errorIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
					persistenceId);
		}
		if (expandId != null) {
			errorIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID",
					expandId);
		}
		broadcastManager.sendBroadcast(errorIntent);
    }
    
	/**
	 * Returns null until a LOAD or EXPAND has succeeded or setLoadedPlaylist has been called.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist (Playlist playlist) {
		loadedPlaylist = playlist;
	}
    
    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist. An intent without that extra gets a one-day limit instead.
     */
    static Intent buildLoadIntent(Context context,
    		String persistenceId) {
		Intent result = new Intent(getActionPrefix() + "action.LOAD", null, context, 
				Radio31537_PlaylistManager.class);
		result.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
				persistenceId);
		// A max age of 0 accepts the saved playlist however old it is.
		result.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return result;
    }
	
	/**
	 * Returns null on a stale copy (STALE), a missing file (NOT_FOUND), an I/O error or a failed
	 * read (ERROR_LOADING). A cancelled read returns null with the status unchanged. Only
	 * success sets FRESH.
	 */
	private Playlist loadPlaylist(
			String persistenceId,
			long maxMillisAge) {
		Playlist result = null;
		// A new loader is made for each call and kept in the field, so cancellation from the main
		// thread reaches it while load blocks.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}
		try {
			// The time is taken before load, so the age is measured from when the request started,
			// not from when reading finished.
			long now = System.currentTimeMillis();
			loader.load(this, persistenceId);
			// A cancelled load leaves the status at LOADING, and onHandleIntent then turns it into
			// CANCELLED_LOADING.
			if (loader.isCancelled() || loader.isFailed()) {
				if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return result;
			}
			long actualMillisAge = now - loader.timestamp;
			// With the default limit of one day (86,400,000 ms), a copy saved 30 hours earlier has
			// an age of 108,000,000 ms and is STALE. A negative age, from a timestamp ahead of the
			// clock, is STALE too. A limit of 0 or less skips the check.
			if (maxMillisAge > 0 && (actualMillisAge < 0 || actualMillisAge > maxMillisAge)) {
				setStatus(PlaylistStatus.STALE);
				return result;
			} else {
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
				AudioService.onPlaylistLoaded(result);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return result;
		}
		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		// Each branch sets its in-progress status first, so readStatus reflects the running
		// request.
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String persistenceId =
					intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
			long maxMillisAge =
					intent.getLongExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS",
					// One day, in milliseconds...
					DateUtils.DAY_IN_MILLIS);
			// An empty or absent filename fails before any loader is created.
			if (persistenceId == null || "".equals(persistenceId)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(persistenceId, null);
				return;
			}
			Playlist playlist =
					loadPlaylist(persistenceId, maxMillisAge);
            // After the load returns, cancellation is checked three ways: the service flag set in
            // onStartCommand, the loader's own state, and a builder left by an earlier EXPAND on
            // this instance. Any of them ends in CANCELLED_LOADING and broadcast.ERROR, overriding
            // the status loadPlaylist set.
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(persistenceId, null);
                return;
            }
        	if (loader != null && loader.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(persistenceId, null);
        		return;
        	}
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(persistenceId, null);
        		return;
        	}
			if (playlist != null) {
				if (playlist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(getActionPrefix() 
							+ "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast is sent, so receivers calling
					// getLoadedPlaylist see it.
					loadedPlaylist = playlist;
					loadedIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", 
							persistenceId);
					loadedIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", 
							playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(getActionPrefix() 
						+ "broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status is whatever loadPlaylist left.
				notLoadedIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS",
						status.name());
				notLoadedIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", 
						persistenceId);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
			return;
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist left by the last LOAD or EXPAND; with none, it fails at
			// once and the error carries no ids.
			Playlist oldPlaylist = loadedPlaylist;
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String oldPlaylistId = oldPlaylist.id;
			// Each extra names a string-array resource, and the four arrays are read from
			// Resources below.
			int filesResId = intent.getIntExtra(
					"com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = intent.getIntExtra(
					"com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int trackTypesResId = intent.getIntExtra(
					"com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String newPersistenceId =
					intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
			boolean savePlaylist;
			// An empty filename turns saving off. A null filename still reads
			// SAVE_AFTER_EXPANDING, and if that flag is true, savePlaylist ends in ERROR_SAVING.
			if ("".equals(newPersistenceId)) {
				savePlaylist = false;
			} else {
			    savePlaylist = intent.getBooleanExtra(
			    		"com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			}
			Playlist expandedPlaylist = null;
            if (cancelled) {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, oldPlaylist.id);
            	return;
            } else if (oldPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder is created with the loaded playlist's id and title and uses its
					// folder as path. It is kept in the field so a CANCEL can reach it.
					expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
							oldPlaylist.title);
					if (expander != null) {
						expander.path = oldPlaylist.folder;
						String[] files = 
								resources.getStringArray(
										filesResId);
						String[] titles = 
								resources.getStringArray(
										titlesResId); 
						String[] descriptions = 
								resources.getStringArray(
										descriptionsResId); 
						String[] trackTypes = 
								resources.getStringArray(
										trackTypesResId);
						
						// The expanded playlist takes its details
						// from the loaded one.
						expander.files = oldPlaylist.files;
						expander.titles = oldPlaylist.titles;
						expander.descriptions = oldPlaylist.descriptions;
						expander.trackTypes = oldPlaylist.trackTypes;
						// addTracks receives the four resource arrays after the builder has been
						// given the loaded playlist's arrays, and build produces the playlist used
						// below.
						expandedPlaylist =
								expander.addTracks(
										files,
										titles, 
										descriptions, 
										trackTypes)
												.build();
					}
				}
			}
        	// A CANCEL that arrived during building takes precedence over a built result, so
        	// nothing is published or saved.
        	if (expander != null && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, oldPlaylist.id);
        		return;
        	}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the playlist before loadedPlaylist is replaced and
				// PLAYLIST_EXPANDED is broadcast.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				
				if (expandedPlaylist != null) {
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(getActionPrefix() 
							+ "broadcast.PLAYLIST_EXPANDED");
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					expandedIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", 
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(expandedIntent);
				}
				
				// Saving runs last, so PLAYLIST_SAVED or its error follows PLAYLIST_EXPANDED, and
				// the final status becomes SAVED or ERROR_SAVING rather than EXPANDED.
				if (savePlaylist) {
					savePlaylist(expandedPlaylist, newPersistenceId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
			return;
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// SAVE writes whatever loadedPlaylist holds; when it is null, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			String saveFileId = intent.getStringExtra(
					"com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
			savePlaylist(loadedPlaylist, saveFileId);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// CANCEL is handled here because onStartCommand runs on the main thread right away,
			// while onHandleIntent would reach it only after the current request finishes. The
			// service flag is set, the loader and builder are marked cancelled and the service
			// stops. The intent still goes to super, which queues it for onHandleIntent, where it
			// does nothing.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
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
