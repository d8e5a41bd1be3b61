/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Each step sets a PlaylistStatus that is kept in a volatile field
 * and also committed to private shared preferences, so the static readStatus helpers can report
 * progress to other components. A CANCEL intent is acted on at once in onStartCommand on the main
 * thread, before it is queued: it sets the cancelled flag and cancels whichever loader or expander
 * exists. Successful loads and expansions store the playlist in a static field, and EXPAND and
 * SAVE act on whatever that field holds at the time.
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

public class Radio16240_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX_KEY = ".action.";
	private static final String ACTION_LOAD_KEY = "LOAD";
	private static final String ACTION_EXPAND_KEY = "EXPAND";
	private static final String ACTION_SAVE_KEY = "SAVE";
	private static final String ACTION_CANCEL_KEY = "CANCEL";
	
	private static final String BROADCAST_PREFIX_KEY = ".broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED_KEY = "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED_KEY = "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED_KEY = "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED_KEY = "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR_KEY = "ERROR";
	
	private static final String EXTRA_PREFIX_KEY = ".extra.";
	public static final String EXTRA_FILENAME_KEY = "FILENAME";
	public static final String EXTRA_PLAYLIST_ID_KEY = "PLAYLIST_ID";
	public static final String EXTRA_MAX_PLAYLIST_AGE_KEY = "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID_KEY = "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID_KEY = "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID_KEY = "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID_KEY = "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING_KEY = "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS_KEY = "STATUS";
	
	// Also used as the name of the shared preferences holding the status
	private static final String MANAGER_NAME = "com.mivorio.dev130378.app230055.Radio16240.PlaylistManager";
	/**
	 * This differs from MANAGER_NAME, so extras carry a different prefix from actions and
	 * broadcasts, e.g. EXTRA_FILENAME ends in ".PlaylistManager.extra.FILENAME".
	 */
	private static final String EXTRA_NAME = "com.mivorio.dev130378.app230055.PlaylistManager";
	
	private static final String ACTION_PREFIX = MANAGER_NAME + ACTION_PREFIX_KEY;
	private static final String ACTION_LOAD = ACTION_PREFIX + ACTION_LOAD_KEY;
	private static final String ACTION_EXPAND = ACTION_PREFIX + ACTION_EXPAND_KEY;
	private static final String ACTION_SAVE = ACTION_PREFIX + ACTION_SAVE_KEY;
	private static final String ACTION_CANCEL = ACTION_PREFIX + ACTION_CANCEL_KEY;
	
	private static final String BROADCAST_PREFIX = MANAGER_NAME + BROADCAST_PREFIX_KEY;
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + BROADCAST_PLAYLIST_LOADED_KEY;
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + BROADCAST_PLAYLIST_NOT_LOADED_KEY;
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + BROADCAST_PLAYLIST_EXPANDED_KEY;
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + BROADCAST_PLAYLIST_SAVED_KEY;
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + BROADCAST_ERROR_KEY;
			
	private static final String EXTRA_PREFIX = EXTRA_NAME + EXTRA_PREFIX_KEY;
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + EXTRA_FILENAME_KEY;
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + EXTRA_PLAYLIST_ID_KEY;
	public static final String EXTRA_MAX_PLAYLIST_AGE = EXTRA_PREFIX + EXTRA_MAX_PLAYLIST_AGE_KEY;
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + EXTRA_FILES_RES_ID_KEY;
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + EXTRA_TITLES_RES_ID_KEY;
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + EXTRA_DESCRIPTIONS_RES_ID_KEY;
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + EXTRA_TRACK_TYPES_RES_ID_KEY;
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + EXTRA_SAVE_AFTER_EXPANDING_KEY;	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + EXTRA_STATUS_KEY;
	
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
	 * getCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * These four fields are written on the worker thread in onHandleIntent and read on the main
	 * thread in onStartCommand and onDestroy, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	
	public Radio16240_PlaylistManager()
	{
		super("Radio16240_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// The loader field is also reused for saving, because savePlaylist replaces it, so it is
		// not marked cancelled while the status is SAVING.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) && 
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning()))
				expander.cancel();
		super.onDestroy();		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
        // The cancel check happens here rather than in onHandleIntent because queued intents run
        // one at a time, so a queued cancel would only be seen after the running load or expand
        // had finished.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// The cancel intent is still passed on and queued, but onHandleIntent matches no branch
		// for it and does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))	{
            	setStatus(PlaylistStatus.LOADING);
            	String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// The default is one day. createLoadIntent passes 0 instead.
            	long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE, DateUtils.DAY_IN_MILLIS);
            	// A null or empty filename skips loading entirely and is reported as ERROR_LOADING
            	// through the generic error broadcast.
            	if ((playlistFilename != null) && !"".equals(playlistFilename)) {
            		Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
            		// A cancel that arrives while the loader is running leaves loadPlaylist
            		// returning null with the status still LOADING, so this check turns that case
            		// into CANCELLED_LOADING. Because the expander field persists, an expander
            		// cancelled during an earlier EXPAND also takes this path.
            		if (cancelled || 
            			((loader != null) && loader.isCancelled()) ||
            			((expander != null) && expander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(playlistFilename, null);
            			return;
            		}
                    if (playlist != null) {
                		if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed load keeps
                            // the previous playlist for later EXPAND and SAVE requests.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                		}
                		return;
                	}
                    // Receivers use the status extra to tell a stale file from a missing or
                    // unreadable one, since each of these cases sends the same action.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status here is whatever loadPlaylist left. It is STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcaster.sendBroadcast(broadcast);
                    return;
            	}
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(playlistFilename, null);
                return;
            }
            if (ACTION_EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
        		// The static field is copied into a local, so a setCurrentPlaylist call during
        		// expansion does not change which playlist is used.
        		Playlist playlist = currentPlaylist;
        		if (playlist != null) {
            		String playlistId = playlist.id;
            		Playlist expandedPlaylist = null;
            		boolean savePlaylist = false;
                	// Every one of the four array ids must be supplied, because a missing extra
                	// defaults to 0 and is then passed to getStringArray.
                	int expandFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                	String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename also passes this test, because "".equals(null) is false.
                	// Asking to save with it then ends in ERROR_SAVING from savePlaylist.
                	if (!"".equals(playlistFilename))
                		savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlist.id);
                		return;
                	} else if (playlist != null) {
                		Resources res = getResources();
                		if (res != null) 
                		{
                			// The builder starts from the current playlist's id, title, folder and
                			// track arrays. The four resource arrays are then handed to addTracks
                			// before build.
                			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
    	                	if (expander != null) {
    	                		expander.path = playlist.folder;
    	                		String[] files = res.getStringArray(expandFilesResId);
    	                		String[] titles = res.getStringArray(titlesResId);
    	                		String[] descriptions = res.getStringArray(descriptionsResId);
    	                		String[] trackTypes = res.getStringArray(trackTypesResId);
    	                		expander.files = playlist.files;
    	                		expander.titles = playlist.titles;
    	                		expander.descriptions = playlist.descriptions;
    	                		expander.trackTypes = playlist.trackTypes;
    	                		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
    	                	}
                		}
                	}
                	// This runs before the result is checked, so a cancel that arrives during
                	// addTracks or build is reported as CANCELLED_EXPANDING even if build returned
                	// a playlist.
                	if ((expander != null) && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                	}    
                	if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
                		// AudioService receives the expanded playlist.
                		// currentPlaylist is replaced only below.
                		AudioService.onPlaylistExpanded(expandedPlaylist);
                		playlist = expandedPlaylist;
                		if (playlist != null) 
                		{
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                		}
                    	// When saving after expanding, the status moves EXPANDED, then SAVING,
                    	// then SAVED or ERROR_SAVING. A saved or error broadcast follows the
                    	// expanded broadcast.
                    	if (savePlaylist) {
                    		savePlaylist(playlist, playlistFilename);
                    		return;
                    	}
                	} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
                	}
                	return;
        		}
            	// This is reached only when there is no current playlist, so the error broadcast
            	// carries neither a filename nor an id.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
            	return;
            }
            if (ACTION_SAVE.equals(action))	{
            	setStatus(PlaylistStatus.SAVING);
            	// The status is set to SAVING before the checks. A null current playlist or an
            	// empty filename therefore goes straight to ERROR_SAVING.
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            	return;
            }
		}
	}
	
	
	/**
	 * Lets another component set the playlist that EXPAND and SAVE will use without going through
	 * a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Builds an explicit intent for this service. Because the max age is 0, any playlist that
	 * loads is treated as fresh, whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) 
	{
	    final Intent intent = new Intent(ACTION_LOAD, null, context, Radio16240_PlaylistManager.class);
	    intent.putExtra(EXTRA_FILENAME, playlistFilename);
	    intent.putExtra(EXTRA_MAX_PLAYLIST_AGE, 0L); // A '0' value disables the age check
	    return intent;
	  }
	
	/**
	 * Returns null when the read is cancelled, fails, is stale or throws. Only a cancel leaves
	 * the status unchanged; a failed read sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
        	try {
        		// The time is read before the file is loaded, so the age is measured from the
        		// start of the read.
        		long now = System.currentTimeMillis();
        		loader.load(this, playlistFilename);
        		// A cancel returns without a status change, so the status stays LOADING.
        		if (loader.isCancelled() || loader.isFailed()) {
        			if (loader.isFailed())
        				setStatus(PlaylistStatus.ERROR_LOADING);
        			return playlist;
        		}
        		long elapsedTime = (now - loader.timestamp);
        		// With a one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms before now,
        		// the elapsed time exceeds the limit and the playlist is STALE. A timestamp in the
        		// future gives a negative elapsed time, which is also STALE. A limit of zero or
        		// less skips the test.
        		if ((maxAgeMilliSecs > 0) && ((elapsedTime < 0) || (elapsedTime > maxAgeMilliSecs))) {
        			setStatus(PlaylistStatus.STALE);
            		return null;
        		}
        		playlist = loader.getPlaylist(this);   
           		setStatus(PlaylistStatus.FRESH);
        		// AudioService is told about the playlist here, before onHandleIntent stores it
        		// and sends the loaded broadcast.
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

	private void savePlaylist(Playlist playlist, String savedPlaylistFilename) {
		boolean saved = false;
		if ((playlist != null) && 
			(savedPlaylistFilename != null) && !"".equals(savedPlaylistFilename)) {

    		setStatus(PlaylistStatus.SAVING);
    		// The loader field is replaced by one that wraps the playlist. A CANCEL therefore
    		// marks this saver, while onDestroy skips it during SAVING.
    		loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
        	try {
        		loader.save(this, savedPlaylistFilename);
                saved = true;
        	} catch (IOException e) {
        		e.printStackTrace();
        	}
		}
		// A null playlist, a null or empty filename, or an IOException all end here. The error
		// broadcast includes the filename whenever it is not null.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(savedPlaylistFilename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, savedPlaylistFilename);
        broadcaster.sendBroadcast(broadcast);
	}
	
	/**
	 * commit() writes synchronously on the calling thread, so a readStatus call from another
	 * component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			android.content.SharedPreferences.Editor editor = prefs.edit();
			if (editor !=null) {
				editor.putString(STATUS_KEY, playlistStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) 
        	intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) 
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored. valueOf throws IllegalArgumentException
	 * if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(MANAGER_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Every action and broadcast string starts with this prefix, because ".action." and
	 * ".broadcast." both begin with a dot. Receivers can therefore match them all by prefix.
	 */
	public static String getActionPrefix()
	{
		return MANAGER_NAME + ".";
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
}
