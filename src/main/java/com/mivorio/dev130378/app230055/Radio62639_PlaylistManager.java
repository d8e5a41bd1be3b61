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

/**
 * IntentService that handles one load, expand or save request at a time on a worker thread. Status
 * lives both in a field and in shared preferences, so other components can read it through
 * getStatus without binding.
 */
public class Radio62639_PlaylistManager extends IntentService
{
	/*
	 * Status of the playlist manager. String constants define
	 * the valid values for the status.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/*
	 * Handle to the file loader task.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/*
	 * Handle to the expand playlist task.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/*
	 * Flag for cancelling expansion and loading.
	 */
	private volatile boolean cancelled;
	
	/*
	 * Current playlist, stored when it is loaded and used
	 *	if it needs to be expanded and/or saved.
	 */
	private static Playlist currentPlaylist;
	
	/*
	 * Broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Creates a PlaylistManager service.
	 */
	public Radio62639_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Radio62639_PlaylistManager");
	}
	
	// Playlist settings
	private static final long DEFAULT_MAX_AGE_IN_MILLI_SECS = 24 * 60 * 60 *  1000; // One day
	
	/* String constants for actions tied to this service. */
	private static final String ACTION_PREFIX = "com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Gets the prefix for all the playlist manager string constants,
	 *		such as actions and broadcasts. Enables classes outside 
	 *		this file to create valid actions and register for valid
	 *		broadcasts.
	 * 
	 * @return a String containing the prefix for strings related to
	 * 	the Playlist Manager service.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/**
	 * Creates an intent that will load the file with the given
	 *	filename.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD,
												 null,
												 context,
												 Radio62639_PlaylistManager.class);
		loadIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
		// A maximum age of 0 makes loadPlaylist accept a file of any age. Without this extra the
		// one-day default would apply.
		loadIntent.putExtra(PLAYLIST_MAX_AGE_EXTRA, 0L);

		return loadIntent;
	}
	
	/* String constants for broadcasts sent. */
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/* String constants for extras used with actions or broadcasts. */
	private static final String EXTRA_PREFIX = "com.mivorio.dev130378.app230055.PlaylistManager.extra.";
	static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String PLAYLIST_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	
	/**
	 * Value is in milliseconds. Zero or less accepts any age, and an absent extra means one day
	 * (86,400,000).
	 */
	static final String PLAYLIST_MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_FILES_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String PLAYLIST_TITLES_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String PLAYLIST_DESCRIPTIONS_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String PLAYLIST_TRACK_TYPES_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String PLAYLIST_SAVE_AFTER_EXPANSION_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/*
	 * Strings for reading/writing preferences
	 */
	private static final String SHARED_PREFS_NAME = "com.mivorio.dev130378.app230055.Radio62639.PlaylistManager";
	/**
	 * Stores PlaylistStatus.name(). getStatus parses it back with valueOf, so renaming an enum
	 * constant makes an old stored value throw IllegalArgumentException.
	 */
	private static final String STATUS_PREF = "STATUS";
	
	/**
	 * Checks whether the playlist manager service is currently
	 *	expanding a playlist.
	 * 
	 *	@param context a Context object.
	 * @return a boolean indicating whether the playlist manager
	 *		service is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks whether the playlist manager service is currently
	 *	loading or expanding a playlist.
	 * 
	 *	@param context a Context object.
	 * @return a boolean indicating whether the playlist manager
	 *		service is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	
	
	/**
	 * Checks whether the playlist manager service is currently
	 *	saving or expanding a playlist.
	 * 
	 *	@param context a Context object.
	 * @return a boolean indicating whether the playlist manager
	 *		service is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Gets the status of the playlist manager.
	 *	
	 * @param context a reference to a Context object.
	 * @return a PlaylistStatus value indicating the status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Reads the persisted status, so the answer is available whether or not the service is
		// running. It is UNKNOWN until the first setStatus.
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(STATUS_PREF))
				status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Broadcasts go through LocalBroadcastManager, so receivers must register with it, not
		// with the Context.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		/* If we are saving, we don't want to cancel it, as it won't restart. If there is
		*	a playlist loader, and it is still pending or running, set it to
		*	cancelled. */
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		/* If there is a playlist expander still expanding, let it know it is being cancelled. */
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * Handles the load, expand, save and cancel actions.
	 * 
	 *	This method is invoked on the worker thread with
	 * a request to process. Only one Intent is processed at a time,
	 * but the processing happens on a worker thread that runs independently
	 * from other application logic. This avoids tying up the application's
	 * main thread and provides a good general solution for creating a
	 * long-running worker thread that does not require it to handle
	 * multiple service requests.
	 * 
	 * @param intent the intent being executed.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			/* LOAD */
			if (ACTION_LOAD.equals(action))
			{
				// Set status - loading starting now
				setStatus(PlaylistStatus.LOADING);

				// Get the filename of the playlist to load
				String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
				
				/* Unless a maximum age is given, any age over a day (24 * 60 * 60 * 1000
				 * 	milliseconds) will be treated as stale. */
				long maxAgeInMilliSecs = intent.getLongExtra(PLAYLIST_MAX_AGE_EXTRA, DEFAULT_MAX_AGE_IN_MILLI_SECS);
				
				// Load the playlist from this file.
				Playlist savedPlaylist = null;
				// A null or empty filename is an error. broadcastError then omits the filename
				// extra if it is null.
				if (filename != null && !"".equals(filename))
					savedPlaylist = loadPlaylist(filename, maxAgeInMilliSecs);
				else
				{
					// Invalid filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				/*
				 * If the task was cancelled, the playlist will not have been loaded.
				 * 	Otherwise, the status will be set to fresh or not loaded.
				 */
				if (cancelled 
					  || (playlistLoader != null && playlistLoader.isCancelled()) 
					  || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (savedPlaylist != null)
				{
					if (savedPlaylist != null)
					{
						// Broadcast that the Playlist was loaded.
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load, and before the
						// broadcast, so receivers calling getCurrentPlaylist see the new one.
						currentPlaylist = savedPlaylist;
						loadedIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
						loadedIntent.putExtra(PLAYLIST_ID_EXTRA, savedPlaylist.id);

						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					// Broadcast that the Playlist was not loaded.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left, so receivers can tell stale, missing
					// and unreadable files apart.
					notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
					notLoadedIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
					
					broadcastManager.sendBroadcast(notLoadedIntent);
				}				
			}
			/* EXPAND */
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Get the current playlist.
				Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					/* Get resource IDs for files, titles, descriptions, and track types
					 *	from the intent. */
					int filesId = intent.getIntExtra(PLAYLIST_FILES_EXTRA, 0);
					int titlesId = intent.getIntExtra(PLAYLIST_TITLES_EXTRA, 0);
					int descriptionsId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_EXTRA, 0);
					int trackTypesId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_EXTRA, 0);
					
					/* Get any filename to save to and whether or not to save after expanding. */
					String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
					boolean saveAfterExpanding = false;
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename))
						saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANSION_EXTRA, false);
					
					// Prepare for the expanded playlist.
					Playlist expandedPlaylist = null;
					
					/* 
					 * If the task was cancelled, the expanded playlist will be null. Otherwise,
					 *	expand the playlist with a PlaylistBuilder.
					 */
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							if (playlistExpander != null)
							{
								playlistExpander.path = playlist.folder;
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] trackTypes = res.getStringArray(trackTypesId);
								
								playlistExpander.files = playlist.files;
								playlistExpander.titles = playlist.titles;
								playlistExpander.descriptions = playlist.descriptions;
								playlistExpander.trackTypes = playlist.trackTypes;
								
								expandedPlaylist = playlistExpander
																.addTracks(files, titles, descriptions, trackTypes)
																	.build();
							}
						}
					}

					if (playlistExpander != null && playlistExpander.isCancelled())	// was cancelled
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							// Broadcast that the Playlist was expanded.
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers reading getCurrentPlaylist get
							// the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

							broadcastManager.sendBroadcast(expandedIntent);
						}
						
						// Saving runs after the expanded broadcast, so status moves EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);
					}					
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}			
			/* SAVE */
			else if (ACTION_SAVE.equals(action))
			{
				/* Set the status to saving. */
				setStatus(PlaylistStatus.SAVING);
				
				/* 
				 * Get the current playlist and save to a local file.
				 */
				savePlaylist(currentPlaylist, intent.getStringExtra(PLAYLIST_FILENAME_EXTRA));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				/*
				 * See onStartCommand for the contents of this handler - cancel messages
				 *	must be sent with startService to work. This empty block is just here
				 *	for completeness.
				 */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If this was a cancel intent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			/*
			 * Set the cancelled flag. The reason for this being checked in
			 *	onStartCommand is because the only way to reliably communicate
			 *	with a long running IntentService, which could be in a loop at
			 * the time of cancellation, is to send a message with startService
			 * and have this method, which executes in the main thread, set a
			 *	flag on the service. Calling stopService from the application
			 *	just causes the onDestroy method to be called on the service.
			 */
			cancelled = true;

			// Cancel the playlist store - if active.
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

			// Cancel the playlist expander - if active.
			if (playlistExpander != null)
				playlistExpander.cancel();
			
			// Stop this service.
			stopSelf();
		}

		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
		
	/**
	 * Returns a playlist only when the file loads and is fresh. Every outcome is recorded with
	 * setStatus.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Acquire the playlist from a local file, as long as the time is within maxAge.
				final long startTimeInMilliSecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				/*
				 * If the task was cancelled or failed, the playlist will not have been loaded.
				 * 	Otherwise, the status will be set to fresh or stale.
				 */
				if (playlistLoader.isCancelled())
				{
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else
				{
					/*
					 * The playlist was loaded successfully, make sure it isn't too old.
					 *	The age is the time since the timestamp was made when the file
					 *	was saved. A maximum age of zero or less accepts any age. Otherwise
					 *	a negative age, which can happen if the device time was changed,
					 *	or an age above the maximum sets the status to STALE.
					 */
					long ageInMilliSecs = startTimeInMilliSecs - playlistLoader.timestamp;
					// Example: maximum age 86,400,000 and file saved 90,000,000 ms ago gives
					// STALE. Saved 1,000 ms ago gives FRESH.
					if (maxAgeInMilliSecs <= 0 
							|| (ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeInMilliSecs))
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);						
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Every path that does not reach saved = true, including a null playlist or an empty filename,
	 * ends in ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			// Set the status and write the playlist to the file.
			setStatus(PlaylistStatus.SAVING);
			// Stored in playlistLoader, so onDestroy and a cancel intent see the store in use.
			// onDestroy leaves it alone while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
					broadcastManager.sendBroadcast(savedIntent);
					
					saved = true;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}		
		}
		
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Gets the currently loaded playlist. This will be the the 
	 *	most recently loaded or expanded playlist available.
	 *	
	 * @return a Playlist object.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Sets the currently loaded playlist.
	 *	
	 * @param playlist a Playlist object.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Sets the status of the playlist manager.
	 * 
	*/
	private void setStatus(PlaylistStatus status)
	{
		// Set the status variable.
		this.status = status;
		
		// Write it to a shared preference.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null)
			{
				edit.putString(STATUS_PREF, status.name());
				// commit writes synchronously on the worker thread, so the stored status is
				// current before any broadcast that follows.
				edit.commit();
			}
		}
	}
	
	/*
	 * Broadcasts the error which occurred, if any.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current status field, so callers set the status before calling this.
		errorIntent.putExtra(Radio62639_PlaylistManager.STATUS_EXTRA, status.name());
		if (filename != null)
			errorIntent.putExtra(Radio62639_PlaylistManager.PLAYLIST_FILENAME_EXTRA, filename);
		if (playlistId != null)
			errorIntent.putExtra(Radio62639_PlaylistManager.PLAYLIST_ID_EXTRA, playlistId);

		broadcastManager.sendBroadcast(errorIntent);
	}
}
