/*
 * Runs playlist jobs one at a time on the IntentService worker thread: load a playlist file,
 * expand the current playlist with tracks from string-array resources, and save it. The one
 * playlist in memory is kept in the static currentPlaylist, and results go out as local broadcasts
 * whose actions start with getActionPrefix(). Every status change goes through setStatus, which
 * also commits it to SharedPreferences, so the static isLoading, isBusy and isExpanding checks can
 * read it from any context. Cancellation arrives through onStartCommand on the main thread and
 * flags the running loader or builder; onHandleIntent checks those flags once the work returns.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio153685_PlaylistManager extends IntentService {

	
	/**
	 * Set in onCreate; the broadcasts stay inside this process, so receivers must register with
	 * LocalBroadcastManager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Builder of the expand in progress; volatile because onStartCommand and onDestroy cancel it
	 * from the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it to report how a job ended.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Loader of the latest load or save, replaced by each one; the main thread sets its state to
	 * CANCELLED to stop it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Set by a CANCEL intent and never cleared here, so later load and expand jobs in this service
	 * instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so it outlives the service instance that filled it; the expand and save actions work
	 * on whatever playlist is stored here, and setCurrentPlaylist lets other code replace it.
	 */
	private static com.mivorio.dev130378.app230055.Playlist currentPlaylist;
	
	public Radio153685_PlaylistManager() {
		super("Radio153685_PlaylistManager");
	}

	/**
	 * Helper method to send an Intent to this service to load a new playlist.
	 * The Intent sets no limit on the age of the playlist file.
	 * @param context Context which will create the Intent.
	 * @param filename Name of the playlist file to load.
	 * @return Intent to load a new playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio153685.PlaylistManager.action.LOAD", null, context, Radio153685_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist; a LOAD intent without this extra
		// gets a one-day limit instead, from the default in onHandleIntent.
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return intent;
	}

	/**
	 * Loads the playlist from the given file.
	 * @param filename Name of playlist file.
	 * @param maxAgeMillis Maximum allowable age for the playlist.  0 means no 
	 *                     limitation.
	 * @return Playlist from file, or <code>null</code> on error.
	 */
	private com.mivorio.dev130378.app230055.Playlist loadPlaylist(String filename, long maxAgeMillis) {
		com.mivorio.dev130378.app230055.Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
    			// The time is taken before the file is read, so the age compares the file's
    			// timestamp with the moment loading began.
    			long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load is cancelled, no status is set here and null is returned. A failed
				// load sets ERROR_LOADING. The caller checks for cancellation next.
				if (!loader.isCancelled()) {
					if (!loader.isFailed()) {
		    			long age = now - loader.timestamp;

	    				// Accepts when no limit is set, or when the timestamp is not in the future
	    				// and lies within the limit. With a one-day limit (86,400,000 ms), a file
	    				// two hours old has age 7,200,000 and is FRESH; one 25 hours old, or one
	    				// with a timestamp later than now, is STALE and yields null.
	    				if ((maxAgeMillis <= 0l) || ((age >= 0l) && (age <= maxAgeMillis))) {
							playlist = loader.getPlaylist(this);
	    					setStatus(PlaylistStatus.FRESH);
	    					// AudioService gets the playlist before the caller checks for
	    					// cancellation, so a cancel landing after this point still leaves
	    					// AudioService holding the loaded list.
	    					AudioService.onPlaylistLoaded(playlist);
	    				} else {
	    					setStatus(PlaylistStatus.STALE);
	    				}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException fnf) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the last stored playlist status.
	 * @param context Context to read the stored status from.
	 * @return The stored status, or UNKNOWN if none was stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned both when no status has been stored yet and when no preferences
		// object is available.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev130378.app230055.Radio153685.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			// The stored value is an enum name written by setStatus, turned back into a
			// PlaylistStatus with valueOf.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Returns the action prefix for PlaylistManager actions and broadcasts.
	 * @return the prefix, typically the package + '.PlaylistManager.'
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app230055.Radio153685" + ".PlaylistManager.";
	}
	
	
	static void setCurrentPlaylist(com.mivorio.dev130378.app230055.Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// No playlist, or a null or empty name, fails at once with ERROR_SAVING and an error
		// broadcast.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader is rebuilt around the playlist to write it, and it becomes the loader
		// onDestroy checks; onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent bcast = new Intent();
				bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				bcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
				// PLAYLIST_SAVED is sent only after save returns without an IOException.
				broadcaster.sendBroadcast(bcast);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Both the field and the stored preference are updated, so the worker thread and the static
	 * readers see the same value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev130378.app230055.Radio153685.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",  newStatus.name());
				// commit writes to storage before returning, rather than in the background.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra is taken from the status field, so setStatus must run before this call for
	 * the broadcast to carry the failing status; filename and id are added only when they are not
	 * null.
	 */
	private void broadcastError(String filename, String id) {
		Intent bcast = new Intent();
		bcast.setAction(getActionPrefix() + "broadcast.ERROR");
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			bcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(bcast);
	}

	static com.mivorio.dev130378.app230055.Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * LOADING and EXPANDING both count, so isLoading is also true during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Busy means SAVING or EXPANDING; a plain load does not count.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left running so its file is not cut short; a pending or running
		// load is marked CANCELLED.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			// Each branch compares the action with the prefix plus a fixed suffix;
			// createLoadIntent builds the matching LOAD action.
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				Intent bcast = null;
				// LOADING is stored before the filename is checked, so isLoading turns true as
				// soon as this job starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,  null);
				} else {
					com.mivorio.dev130378.app230055.Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked first, whether it came through the flag, the loader,
					// or a builder left over from an earlier expand. So a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,  null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								bcast = new Intent();
								bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only by a load that succeeded and
								// was not cancelled.
								currentPlaylist = playlist;
								bcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);
								bcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								
								broadcaster.sendBroadcast(bcast);
							}
						} else {
							bcast = new Intent();
							bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
							bcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
							bcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS", status.name());
							bcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", filename);

							broadcaster.sendBroadcast(bcast);
						}
					}
				}
			} else if ((getActionPrefix()+ "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				com.mivorio.dev130378.app230055.Playlist current = currentPlaylist; 
				if (current != null) {
					final String id = current.id;
					Playlist expanded = null;
					final int filesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
					// Saving is skipped when the filename is empty; a missing filename still lets
					// the flag through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand ="".equals(filename) ? false : intent.getBooleanExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						if (current != null) {
							Resources res = getResources();
							if (res != null) {
								// The builder keeps the current id, title and folder, so the
								// expanded playlist replaces the current one under the same id.
								expander = new Playlist.PlaylistBuilder(current.id, current.title);
								if (expander != null) {
									expander.path = current.folder;
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// The builder is seeded with the current playlist's tracks
									// before addTracks receives the arrays read from resources.
									expander.files = current.files;
									expander.titles = current.titles;
									expander.descriptions = current.descriptions;
									expander.trackTypes = current.trackTypes;
									
									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// Three outcomes: cancelled before building, which was already reported;
					// builder cancelled during the build; otherwise success or failure depends on
					// whether build returned a playlist.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// The cancellation has already been reported above.
					} else if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService receives the expanded playlist, which also replaces
							// currentPlaylist below.
							AudioService.onPlaylistExpanded(expanded);
							
							if (expanded != null) {
								Intent bcast = new Intent();
								bcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								bcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								bcast.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
								broadcaster.sendBroadcast(bcast);
							}
							
							// Saving runs after the EXPANDED broadcast, so receivers see the
							// expanded playlist before PLAYLIST_SAVED or a save error arrives.
							if (saveAfterExpand) {
								savePlaylist(expanded, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ((Radio153685_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME");
				// Saves currentPlaylist as it stands when this job runs, which may come from a
				// load or expand queued earlier.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix()+ "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as an intent arrives, while
		// onHandleIntent takes intents in queue order; handling CANCEL here lets it reach a job
		// that is already running.
		if ((intent != null) && ((getActionPrefix()+ "action.CANCEL").equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed to the superclass, so it is queued and reaches
		// onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
