/*
 * Runs playlist work on a background IntentService worker thread, one intent at a time: it loads a
 * playlist from a file, expands the current playlist with tracks from string-array resources, or
 * saves it. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can report progress to any Context even when the
 * service is not running. Results go out as local broadcasts. Loaded or expanded playlists become
 * the static current playlist, which EXPAND and SAVE later read. CANCEL is caught in
 * onStartCommand on the main thread, where it flags the running loader or builder; the worker
 * checks those flags after its work.
 */
package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio19118_PlaylistManager extends IntentService {

	private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;

	/**
	 * Builds an explicit LOAD intent for this service. A max age of 0 turns off the staleness
	 * check, because loadPlaylist only rejects old data when maxAgeMillisecs > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio19118_PlaylistManager.ACTION_LOAD, null, context,
			Radio19118_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// load playlist no matter how old it is
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.";
	}

	/**
	 * Reads the status that setStatus persisted, not the instance field, so callers outside the
	 * service see the last recorded state. If the key was never written, it returns UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
	        // When the key is absent the result is null, so status keeps its UNKNOWN initial
	        // value.
	        final String statusName = settings.contains(PREFERENCE_KEY_STATUS) ? settings.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()) : null;
	        if (statusName != null) {
                status = PlaylistStatus.valueOf(statusName); 
	        }
        }
        return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Process-wide playlist shared with callers. broadcastLoaded and broadcastExpanded set it, and
	 * the EXPAND and SAVE branches read it.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio19118_PlaylistManager.currentPlaylist = currentPlaylist;
	}


	/* actions */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/* broadcasts */
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /* Extra data keys */
	private static final String EXTRA_FILENAME = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String PREFERENCES_NAME = "com.mivorio.dev130378.app230055.Radio19118.PlaylistManager";
	private static final String PREFERENCE_KEY_STATUS = "STATUS";
	/**
	 * Used only when a LOAD intent lacks the max-age extra; intents from createLoadIntent always
	 * carry 0 instead.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hours

	public Radio19118_PlaylistManager() {
		super("Radio19118_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast helpers send through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// During a save, the loader field holds the PlaylistLoader that writes the file, so it is
		// left running. Only a load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			// cancel loading if it's still running
			if (loader != null
					&& (loader.isRunning() || loader.isPending()))
			{
				// The state is set directly. The LOAD branch checks loader.isCancelled() after
				// loadPlaylist returns.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null
				&& (expander.isRunning() || expander.isPending()))
		{
			// cancel expanding if it's still running
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Runs on the main thread while onHandleIntent may be busy on the worker. Handling CANCEL here
	 * reaches a task already in progress instead of waiting behind it in the queue. The volatile
	 * fields make these writes visible to the worker.
	 */
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	// The LOAD and EXPAND branches read this flag after their work and report a
            	// cancelled status.
            	cancelled = true;

        	    if (loader != null) {
        	    	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	    }

        	    if (this.expander != null) {
                    this.expander.cancel();
    	    	}

                // Stopping the service leads to onDestroy, which repeats the cancellation for
                // anything still running or pending.
                this.stopSelf();
            }
        }
        // The CANCEL intent is still queued by the superclass; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the 24-hour default applies, so a cache older than that is
				// reported as STALE.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// With no usable filename, the error is broadcast right away. A null filename adds
				// no filename extra to the broadcast.
				if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of three signals turns the outcome into CANCELLED_LOADING, even if a
                    // playlist was read: the service flag, the loader's state or the expander's
                    // state.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
	                    if (playlist != null) {
		                    broadcastLoaded(filename, playlist);
	                    } else {
                            // The NOT_LOADED broadcast carries whatever status loadPlaylist left,
                            // such as STALE or NOT_FOUND, so receivers can tell why.
                            broadcastNotLoaded(filename);
	                    }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, so a successful LOAD or
				// earlier EXPAND must have set it first.
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				final String playlistId = sourcePlaylist.id;
				final int filesResId = intent.getIntExtra(Radio19118_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(Radio19118_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Radio19118_PlaylistManager.EXTRA_FILENAME);
				// An empty filename turns off saving even when EXTRA_SAVE_AFTER_EXPANDING is true.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Radio19118_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                // A CANCEL that arrived earlier skips the resource reads and the build entirely.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = null;
                    if (sourcePlaylist != null && (resources = getResources()) != null) {
                        // The builder is kept in a field, not a local, so onStartCommand and
                        // onDestroy can cancel it while build runs.
                        this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (this.expander != null) {
                            this.expander.path = sourcePlaylist.folder;
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            final Playlist.PlaylistBuilder builder = this.expander;
                            // The builder starts with the source playlist's track arrays before
                            // the four resource arrays are passed to addTracks.
                            builder.files = sourcePlaylist.files;
                            builder.titles = sourcePlaylist.titles;
                            builder.descriptions = sourcePlaylist.descriptions;
                            builder.trackTypes = sourcePlaylist.trackTypes;
                            playlist = builder
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }

				// A cancel received during the build wins over a built playlist; the playlist is
				// then neither broadcast nor saved.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the expanded playlist here, before broadcastExpanded
					// replaces the current playlist with it.
					AudioService.onPlaylistExpanded(playlist);

					broadcastExpanded(playlist);
					// Saving runs in this same handler after the EXPANDED broadcast and uses the
					// new playlist directly. The status then moves from EXPANDED to SAVING, and
					// then to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null current playlist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				final Playlist playlist = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
            }
		}
	}

	/**
	 * Writes the playlist through a new PlaylistLoader stored in the loader field. Because the
	 * status is SAVING, onDestroy leaves that loader alone. A null playlist, a null or empty
	 * filename, or an IOException ends in ERROR_SAVING and an error broadcast carrying the
	 * filename.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null) {
				try {
					this.loader.save(this, filename);
					// The flag is set only after save returns without throwing, so the check below
					// catches every failure path.
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds EXTRA_STATUS in the broadcast helpers, and the preference feeds the static
	 * getStatus. commit writes synchronously, so the new value is visible to getStatus as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        final SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (settings != null) {
	        final SharedPreferences.Editor preferencesEditor = settings.edit();
        	if (preferencesEditor != null) {
	            preferencesEditor.putString(PREFERENCE_KEY_STATUS, status.name());
	            preferencesEditor.commit();
        	}
        }
	}

	/**
	 * Returns null when the cache is stale, the file is missing, an I/O error occurs, the loader
	 * failed (ERROR_LOADING), or the load was cancelled. In that last case no status is set, so
	 * LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		PlaylistStatus status;
		loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
	    	try {
	        	// now is taken before the load, so age is measured from when loading began.
	        	// Example: with timestamp 1,000 and now 86,401,001, age is 86,400,001, which
	        	// exceeds the 86,400,000 default, so the result is STALE. A negative age, from a
	        	// timestamp in the future, also counts as stale.
	        	final long now = System.currentTimeMillis();
	            loader.load(this, filename);
	            if(!loader.isCancelled() && !loader.isFailed()) {
		    	    final long age = now - loader.timestamp;
		    	    // A max age of zero or less skips the check, so a playlist of any age is
		    	    // accepted.
		    	    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
	                    // cache is too old
		    	        setStatus(PlaylistStatus.STALE);
		    	    	return null;
		    	    }
	            	playlist = loader.getPlaylist(this);
            	    setStatus(PlaylistStatus.FRESH);
            	    // AudioService is notified only for a fresh, accepted playlist, before the
            	    // LOAD branch broadcasts it.
            	    AudioService.onPlaylistLoaded(playlist);
	            } else if (loader.isFailed()) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            return playlist;
	    	} catch (FileNotFoundException fnfe) {
	            // FileNotFoundException is a subclass of IOException, so it must be caught first
	            // to report NOT_FOUND instead of ERROR_LOADING.
	            status = PlaylistStatus.NOT_FOUND;
	    	} catch (IOException e) {
				e.printStackTrace();
	            status = PlaylistStatus.ERROR_LOADING;
	        }
	        setStatus(status);
	    }
	    return playlist;
	}

	/**
	 * The playlist becomes the current one before the broadcast is sent, so receivers calling
	 * getCurrentPlaylist see it. A null playlist sends nothing.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
	        intent.putExtra(EXTRA_FILENAME, filename);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field, which holds the last value passed to setStatus.
		intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
	        Intent intent = new Intent();
	        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaces the current playlist before sending, so later EXPAND or SAVE intents work
			// on the expanded version.
			setCurrentPlaylist(playlist);
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String filename) {
	    Intent intent = new Intent();
	    intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status always goes in the broadcast, while filename and id are added only when non-null.
	 * LOAD and SAVE errors pass the filename, and EXPAND errors pass the source playlist id.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}

}
