/*
 * IntentService that loads, expands and saves one playlist on its worker thread and answers
 * through local broadcasts. Each step writes a PlaylistStatus to SharedPreferences, and the static
 * is/read helpers read that stored copy. A loaded playlist is kept in a static field. Expand works
 * on that playlist and replaces it with the result, and save writes whichever one is held. Expand
 * and save therefore need an earlier successful load. Cancel is caught in onStartCommand on the
 * main thread, because queued intents only reach onHandleIntent after the running one ends.
 */
package com.mivorio.dev130378.app230055;

import static com.mivorio.dev130378.app230055.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev130378.app230055.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app230055.Playlist.PlaylistLoader;
import com.mivorio.dev130378.app230055.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio16243_PlaylistManager extends IntentService {

	private final static String				ACTION_PREFIX		= "com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.";
	private final static String				EXTRA_PREFIX		= "com.mivorio.dev130378.app230055.PlaylistManager.";

	public static final String				ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	public static final String				ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	public static final String				ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	public static final String				ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";

	public static final String				BROADCAST_LOADED	= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String				BROADCAST_NOT_LOADED= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String				BROADCAST_EXPANDED= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String				BROADCAST_SAVED		= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String				BROADCAST_ERROR		= ACTION_PREFIX + "broadcast.ERROR";
	public static final String				PREFS				= "com.mivorio.dev130378.app230055.Radio16243.PlaylistManager";

	public static final String				EXTRA_PLAYLIST_ID	= EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String				EXTRA_FILENAME		= EXTRA_PREFIX + "extra.FILENAME";
	public static final String				EXTRA_MAX_AGE		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String				EXTRA_FILES_RES_ID	= EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String				EXTRA_TITLES_RES_ID	= EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String				EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String				EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String				EXTRA_STATUS		= EXTRA_PREFIX + "extra.STATUS";
	public static final String				EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, which is why it
	 * is volatile.
	 */
	private volatile boolean				cancelled;
	/**
	 * In-memory copy of the status. setStatus keeps it in step with the stored one, and
	 * broadcastError reports it.
	 */
	private volatile PlaylistStatus			status				= UNKNOWN;
	private volatile PlaylistLoader			loader;
	private volatile PlaylistBuilder		expander;
	/**
	 * Static, so it outlives a single intent and a single service instance in the same process. It
	 * is set by a load, replaced by an expand, and read by save and expand.
	 */
	private static Playlist					loadedPlaylist;

	private android.support.v4.content.LocalBroadcastManager	localBroadcastManager;

	public Radio16243_PlaylistManager() {
		super("Radio16243_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off, so any existing file loads,
	 * however old. A missing extra would instead give the one-day default.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio16243_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Returns null when the load is cancelled or fails, the file is missing or unreadable, or the
	 * playlist is older than maxAge. The status is then STALE, NOT_FOUND or ERROR_LOADING; on
	 * cancel it stays as the caller set it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;

		loader = new PlaylistLoader();

		if (loader != null) {

			try {
				// The time is taken before load runs, so the time spent loading does not count
				// toward the playlist's age.
				final long now = System.currentTimeMillis();

				// Load the playlist
				loader.load(this, filename);

				if (loader.isCancelled() || loader.isFailed()) {
					// cancelled or failed: nothing to return
					if (loader.isFailed()) {
						setStatus(ERROR_LOADING);
					}
				} else {
					// With maxAge 86400000 and a timestamp two days old, the age is 172800000,
					// which is more than maxAge, so the status is STALE. A timestamp in the future
					// gives a negative age and is also STALE.
					final long playlistAge = now - loader.timestamp;

					// Too old?
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						setStatus(STALE);
					} else {
						result = loader.getPlaylist(this);

						setStatus(FRESH);

						// AudioService receives the playlist before it is returned and before any
						// broadcast goes out.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (final FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws
	 * IllegalArgumentException if the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = UNKNOWN;

		final SharedPreferences prefs = context.getSharedPreferences(Radio16243_PlaylistManager.PREFS, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")){
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
		}
		
		return result;
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or if save throws
	 * IOException, the status ends as ERROR_SAVING and an error broadcast is sent. BROADCAST_SAVED
	 * goes out only after save returns.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			loader = new PlaylistLoader(playlist);

			if (loader != null) {

				try { // Save the playlist
					loader.save(this, filename);
					success = true;
					
					setStatus(SAVED);

					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(localIntent);
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if(!success){
			setStatus(ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
		if(prefs != null){
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){				
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status as the error reason, so setStatus must be called
	 * first. Null filename or id extras are left out.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename!=null) localIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId!=null) localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(localIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the stored status and not the field, so other components can call them
	 * without a service instance.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (readStatus(context) == EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == LOADING || status == EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == SAVING || status == EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While saving, the loader is left alone so that a running save is not marked cancelled.
	 */
	@Override
	public void onDestroy() {
		// If the loader is still busy (and we are not saving) ask it to stop.
		if (status != SAVING){
			if(loader != null){
				if(loader.isPending() || loader.isRunning()){
					loader.state = LoaderState.CANCELLED;
				}
			}
		}
		// If expanding was in progress then ask it to stop.
		if (expander != null){
			 if(expander.isPending() || expander.isRunning()){
				 expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Runs on the worker thread, one intent at a time, in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist srcPlaylist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signs ends the load as CANCELLED_LOADING, even if a
					// playlist was returned, and the loaded playlist is not replaced.
					if (cancelled) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (loader != null && loader.isCancelled()) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					// The playlist is stored before the broadcast, so receivers can fetch it with
					// getLoadedPlaylist.
					if (srcPlaylist != null) {
						if (srcPlaylist != null) {
							// Store the loaded playlist
							setLoadedPlaylist(srcPlaylist);

							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, srcPlaylist.id);
							localBroadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// EXTRA_STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(EXPANDING);
				
				// Without a loaded playlist, expand fails at once with ERROR_EXPANDING and an
				// error broadcast that has no extras.
				final Playlist srcPlaylist = getLoadedPlaylist();
				if (srcPlaylist != null) {
					final String srcPlaylistId = srcPlaylist.id;
					// Each resource id must be supplied. With the default 0, getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving runs only when the flag is true and the filename is not empty. A
					// missing filename (null) gets past this test, and savePlaylist then rejects
					// it with ERROR_SAVING.
					final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist destPlaylist = null;

					if(cancelled){
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylist.id);
						return;
					}else if (null != srcPlaylist) {
						final Resources resources = getResources();

						if (null != resources) {
							expander = new PlaylistBuilder(srcPlaylist.id, srcPlaylist.title);
							if(expander != null){
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The builder starts with only id and title, so the playlist's
								// entries are copied over.
								expander.files = srcPlaylist.files;
								expander.titles = srcPlaylist.titles;
								expander.descriptions = srcPlaylist.descriptions;
								expander.trackTypes = srcPlaylist.trackTypes;
								// The asset tracks are opened from the playlist's folder, so it goes over too.
								expander.path = srcPlaylist.folder;

								destPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked after build, so a cancel during expansion gives
					// CANCELLED_EXPANDING even when a playlist was built.
					if(expander != null && expander.isCancelled()){
						setStatus(CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}else{
						if (destPlaylist != null) {
							setStatus(EXPANDED);
							
							AudioService.onPlaylistExpanded(destPlaylist);
							
							if (destPlaylist != null) {
								final Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_EXPANDED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the loaded one, so a later save
								// or expand uses it.
								loadedPlaylist = destPlaylist;
								localIntent.putExtra(EXTRA_PLAYLIST_ID, destPlaylist.id);
								localBroadcastManager.sendBroadcast(localIntent);
							}

							// The save runs after the EXPANDED broadcast. Its SAVED or
							// ERROR_SAVING then becomes the final stored status.
							if (save) {
								savePlaylist(destPlaylist, filename);
							}
						} else {
							setStatus(ERROR_EXPANDING);
							broadcastError(null, srcPlaylistId);
						}
					}
				}else{
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. If no playlist was loaded, it ends as
				// ERROR_SAVING.
				setStatus(SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getLoadedPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as soon as an intent arrives, so cancel can reach a loader or
	 * expander in use on the worker thread. The cancel intent is still passed to super and later
	 * reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Intercept the cancel action
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if(loader != null) loader.state = LoaderState.CANCELLED;
			if(expander != null) expander.cancel();
			
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
