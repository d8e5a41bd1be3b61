/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * as a local broadcast whose action starts with PLAYLIST_MANAGER_PREFIX. Each step records a
 * PlaylistStatus in the volatile field and also in private SharedPreferences under "STATUS", so
 * static helpers such as readStatus and isLoadingOrExpanding can check progress without a service
 * instance. A loaded or expanded playlist is kept in the static sharedPlaylist, which EXPAND and
 * SAVE read, so a load or setSharedPlaylist must come before them. Cancel intents are handled in
 * onStartCommand on the main thread, where they flag the running loader or builder.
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

public class Radio16241_PlaylistManager extends IntentService
{
	/**
	 * Mirrored to preferences by setStatus; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * copy its current name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel intent on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy set its state to CANCELLED to
	 * stop a running load.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	/**
	 * Held in a field only so that a cancel intent or onDestroy can cancel an expansion in
	 * progress.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	  // We need a reference to the LocalBroadcastManager to send Playlist intents
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so it outlives a single service instance; written after a successful load or
	 * expansion, or through setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	
	public Radio16241_PlaylistManager()
	{
		super("Radio16241_PlaylistManager");
		
	}
	
	private static final String PLAYLIST_MANAGER_PREFIX =
			"com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.";
    private static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";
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
    private static final String EXTRA_STATUS =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * A max age of 0 turns off the staleness check in loadPlaylist; a load intent without this
     * extra falls back to one day (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String file)
    {	
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio16241_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, file);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns the playlist only when the load is neither cancelled nor failed and, with a positive
     * max age, not stale; otherwise returns null after setting STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String file, long maxAgeMilliSecs)
    {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        
        Playlist playlist = null;
        
        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null)
        {
            long now = 0L;
            try
            {
                // The time is taken before loading starts, so the age compares the file's
                // timestamp with the start of the load.
                now = System.currentTimeMillis();
                fileLoader.load(this, file);
                if ((!fileLoader.isCancelled()) && (!fileLoader.isFailed())) // Not cancelled and not failed
                {
                    if (maxAgeMilliSecs > 0L) 
                    {
                        // Example: with maxAgeMilliSecs 86400000 and a timestamp 90000000 ms
                        // before now, diff is 90000000, which is above the limit, so the result is
                        // STALE; a timestamp later than now gives a negative diff and is also
                        // STALE.
                        long diff = now - fileLoader.timestamp;
                        if ((diff < 0L) || (diff > maxAgeMilliSecs))
                        {
                        	rc = PlaylistStatus.STALE;
	                        setStatus(rc);
	                        return null;
                        }
                    }
                    playlist = fileLoader.getPlaylist(this);
                    rc = PlaylistStatus.FRESH;
                    setStatus(rc);
                	// AudioService is notified before onHandleIntent broadcasts PLAYLIST_LOADED.
                	AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else
                {
                    // On cancel this returns null without touching the status, which stays at
                    // LOADING as set by the caller. A failure sets ERROR_LOADING.
                    if (fileLoader.isFailed())
                    {
                    	setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }                
            }
            catch (FileNotFoundException e)
            {
            	// This catch comes before IOException, its superclass, so a missing file reports
            	// NOT_FOUND instead of ERROR_LOADING.
            	rc = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            	rc = PlaylistStatus.ERROR_LOADING;
            }

	        // Reached only from the catch blocks, where playlist is still null.
	        setStatus(rc);
        }
    	return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        // Dropping the trailing dot gives the preferences file name, which must match the one used
        // in setStatus.
        String prefsKey = PLAYLIST_MANAGER_PREFIX.substring(0, PLAYLIST_MANAGER_PREFIX.length() - 1);
        SharedPreferences prefs = context.getSharedPreferences(prefsKey, MODE_PRIVATE);
        
        if (prefs != null) 
        {
	        if (prefs.contains("STATUS"))
	        {
	        	rc = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
        }
        
    	return rc;
    }

	public static String getActionPrefix()
	{
		return PLAYLIST_MANAGER_PREFIX;
	}
    
	static void setSharedPlaylist(Playlist playlist)
	{
		sharedPlaylist = playlist;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename. On success it sets SAVED and broadcasts
	 * PLAYLIST_SAVED with the filename; bad arguments or an IOException from save end in
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
        	setStatus(PlaylistStatus.SAVING);
        	
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) return;
            
	        try
	        {
	            fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
		        
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_MANAGER_PREFIX + 
                		"broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

	    		return;
            }
            catch (IOException e)
            {
            	e.printStackTrace();
            }
        }

        // Reached both for invalid arguments and after an IOException, because the success path
        // returns early.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}
	
	/**
	 * commit writes synchronously, so the new status can be read through readStatus before any
	 * broadcast that follows.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;

        String prefsKey = PLAYLIST_MANAGER_PREFIX.substring(0, PLAYLIST_MANAGER_PREFIX.length() - 1);
        SharedPreferences prefs = getSharedPreferences(prefsKey, MODE_PRIVATE);
        
        if (prefs != null) 
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	
        	if (editor != null)
        	{
		        editor.putString("STATUS", status.name());
		        editor.commit();
        	}
        }
	}
	
    /**
     * The intent carries the current status, so callers set the failure status before calling
     * this.
     */
    private void broadcastError(String fName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_MANAGER_PREFIX + 
        		"broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // status must already hold the failure state; every caller sets it just before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (fName != null) intent.putExtra(EXTRA_FILENAME, fName);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
        
		return;
    }
    
	static Playlist getSharedPlaylist()
	{
		return sharedPlaylist;
	}
	
	/**
	 * These read the persisted status rather than the field, so they work from any ContextWrapper
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context).equals(PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
	    PlaylistStatus status = readStatus(context);
	    
		return status.equals(PlaylistStatus.LOADING) ||
			   status.equals(PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return status.equals(PlaylistStatus.SAVING) ||
			   status.equals(PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
	    // Every outcome is broadcast through this manager, so it must exist before onHandleIntent
	    // runs, which onCreate guarantees.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    @Override
    public void onDestroy()
    {
    	// A save in progress is left to finish, while a load in progress is marked cancelled; a
    	// pending or running expansion is cancelled either way.
    	if (status != PlaylistStatus.SAVING)
    	{
    		if ((fileLoader != null) && (fileLoader.isLoading() || fileLoader.isSaving()))
    		{
    			fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		}
   		}
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}

        super.onDestroy();
    }
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent carries no action, so there is nothing to do.
		if (intent == null) return;
		
		final String action = intent.getAction();
		
		if (ACTION_LOAD.equals(action))
		{
			// LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
			setStatus(PlaylistStatus.LOADING);
			
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Example: a load intent without the extra gets a one-day limit, while
			// createLoadIntent passes 0 and so accepts a file of any age.
			long maxAgeMilliSecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			
			if ((fileName != null) && !("".equals(fileName)))
			{
				Playlist loaded = loadPlaylist(fileName, maxAgeMilliSecs);
				
				// Cancellation wins over the result: even if a playlist came back, the outcome is
				// CANCELLED_LOADING and sharedPlaylist keeps its old value.
				if (cancelled ||
						((fileLoader != null) && fileLoader.isCancelled()) ||
						((expander != null) && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
				    broadcastError(fileName, null);
					return;
				}
				else if (loaded != null)
				{
					if (loaded != null)
			        {
			            Intent loadedIntent = new Intent();
			            loadedIntent.setAction(PLAYLIST_MANAGER_PREFIX + 
			            		"broadcast.PLAYLIST_LOADED");
			            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

			            // sharedPlaylist is set before the broadcast, so receivers that call
			            // getSharedPlaylist see the new list.
			            sharedPlaylist = loaded;
			            loadedIntent.putExtra(EXTRA_FILENAME, fileName);
			            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
		    
			            broadcastManager.sendBroadcast(loadedIntent);
			        }
				}
				else
				{
		            Intent loadFailedIntent = new Intent();
		            loadFailedIntent.setAction(PLAYLIST_MANAGER_PREFIX +
		            		"broadcast.PLAYLIST_NOT_LOADED");
		            loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
		            // ERROR_LOADING.
		            loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
		            loadFailedIntent.putExtra(EXTRA_FILENAME, fileName);
		            
		            broadcastManager.sendBroadcast(loadFailedIntent);
					return;
				}
			}
			else
			{
				// A null or empty filename ends the load here with ERROR_LOADING.
				setStatus(PlaylistStatus.ERROR_LOADING);
			    broadcastError(fileName, null);
				return;
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			
	        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        final String fName = intent.getStringExtra(EXTRA_FILENAME);
	        // Saving after expansion needs the flag and a filename that is not empty; a null fName
	        // still passes this test, and savePlaylist then reports ERROR_SAVING.
	        final boolean saveAfterExpand = !"".equals(fName)
	                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	        
        	// The builder reads this local reference, so replacing sharedPlaylist during the build
        	// does not affect it.
        	Playlist listCopy = sharedPlaylist;
    		String listId = null;
    		Playlist expandedPlaylist = null;
    		
	    	if (listCopy != null)
	    	{
	    		listId = listCopy.id;
	    	}
	    	else
	    	{
	    		// With no shared playlist there is nothing to expand, so the error broadcast
	    		// carries neither a filename nor an id.
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	    		broadcastError(null, null);
	    		return;
	    	}
	        
	        if (cancelled)
	        {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, listCopy.id);
	        	return;
	        }
	        else if (listCopy != null)
	        {
	        	Resources res = getResources();
		        if (res != null)
		        {
		        	// The builder is stored in the field before the build starts, so a cancel
		        	// intent can reach it while it runs.
		        	expander = new Playlist.PlaylistBuilder(listCopy.id, listCopy.title);
		        	if (expander != null)
			        {
			        	expander.path = listCopy.folder;
			        	String[] files = res.getStringArray(filesResId);
			        	String[] titles = res.getStringArray(titlesResId); 
			        	String[] descriptions = res.getStringArray(descriptionsResId);
			        	String[] trackTypes = res.getStringArray(trackTypesResId);
			        	
			        	// The playlist's entries are carried over, since the builder only receives
			        	// id and title.
			        	expander.files = listCopy.files;
			        	expander.titles = listCopy.titles;
			        	expander.descriptions = listCopy.descriptions;
			        	expander.trackTypes = listCopy.trackTypes;
			        	// The resource arrays are handed to addTracks after the copied entries are
			        	// in place, and build produces the expanded playlist.
			        	expandedPlaylist =
			            		expander.addTracks(files, titles, descriptions, trackTypes).build();
		        	}
		        }
	        }
	        
	        // Cancellation is checked after the build, because a cancel intent can arrive while
	        // the builder is running.
	        if ((expander != null) && expander.isCancelled())
	        {
	    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        	broadcastError(null, listId);
	        }
	        else if (expandedPlaylist != null)
	    	{
	    		setStatus(PlaylistStatus.EXPANDED);
	    		
	        	AudioService.onPlaylistExpanded(expandedPlaylist);
	    		
	            if (expandedPlaylist != null)
	            {
		            Intent expandedIntent = new Intent();
		            expandedIntent.setAction(PLAYLIST_MANAGER_PREFIX +
		            		"broadcast.PLAYLIST_EXPANDED");
		            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            
		            // The expanded list replaces sharedPlaylist only after AudioService has been
		            // notified, and before the broadcast goes out.
		            sharedPlaylist = expandedPlaylist;
		            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    
		            broadcastManager.sendBroadcast(expandedIntent);
	            }
	            
	            if (saveAfterExpand)
	    		{
	            	// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so the persisted
	            	// EXPANDED status is overwritten.
	            	savePlaylist(expandedPlaylist, fName);
	    		}
	    	}
	        else
	        {
	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	broadcastError(null, listId);
	        }
	        
			return;
		}
		else if (ACTION_SAVE.equals(action))
		{
			// savePlaylist sets SAVING again; if no playlist is shared, the result is
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			
			String fName = intent.getStringExtra(EXTRA_FILENAME);

			savePlaylist(sharedPlaylist, fName);
			return;
		}
		else if (ACTION_CANCEL.equals(action))
		{
			// Cancellation is handled in onStartCommand
		}

		// Unknown intent action. Ignore;
		return;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null)
		{
			// onStartCommand runs on the main thread when the intent arrives, so a cancel reaches
			// the running job at once instead of waiting behind it in the queue; super still
			// queues it, and onHandleIntent then ignores it.
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;

				if (fileLoader != null)
				{ 
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	    		}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which checks the loader and builder
				// again.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
