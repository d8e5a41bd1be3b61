/*
 * Background service that loads, expands and saves playlists, one queued intent at a time on the
 * IntentService worker thread. onStartCommand runs on the main thread and acts on a cancel intent
 * at once. It sets a shared flag and the active loader or builder state so that the worker sees
 * the cancel. Every state change goes through setStatus, which also writes it to shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * context. Results go out as local broadcasts, and the static currentPlaylist carries the playlist
 * from one action to the next.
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

import com.mivorio.dev130378.app230055.Playlist.PlaylistBuilder;
import com.mivorio.dev130378.app230055.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio111273_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names build on this prefix. The extra keys are spelled out separately
	 * and do not contain it, so other code should use the constants rather than rebuild the
	 * strings.
	 */
	private static final String PREFIX = "com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.";
    // ACTIONS
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // EXTRAS
    static final String EXTRA_FILENAME = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME";
    /**
     * The flag is only honoured when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * This extra and the next three hold string-array resource ids that are read only by the
     * expand action. Each defaults to 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This extra carries the status name in the NOT_LOADED and error broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS";

    /**
     * The value is a limit in milliseconds. Zero or less turns off the staleness check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // BROADCASTS
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    /**
     * This broadcast carries the filename and the id of the playlist that was loaded.
     */
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    /**
     * EXPANDED carries only the new playlist id, and SAVED carries only the output path.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    // ERROR BROADCAST
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev130378.app230055.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is stored under this preferences file and key as the enum constant's name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app230055.Radio111273.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

	/**
	 * The flag is volatile because onStartCommand writes it on the main thread while
	 * onHandleIntent reads it on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * It is assigned in onCreate, before any intent is handled, and every broadcast goes through
	 * it.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * The field is static, so it outlives a single service instance. Expand and save both read it,
	 * and it changes only after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

    /**
     * This is the in-memory copy of the last status. broadcastError and the NOT_LOADED broadcast
     * send whatever it holds at that moment.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder are volatile so that cancels from onStartCommand and onDestroy on the
     * main thread reach the object the worker is using.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;

	public Radio111273_PlaylistManager() {
		super("Radio111273_PlaylistManager");
	}

	/**
	 * The max age is set to 0, so a load started this way accepts the stored playlist however old
	 * its timestamp is.
	 */
	static Intent createLoadIntent (Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio111273_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Returns null when the file is missing, unreadable, stale, cancelled or reported as an error.
     * A cancel sets no status here, so the caller's LOADING remains; a loader error sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist (String filePath, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The loader is kept in the field rather than a local variable so that a cancel or
        // onDestroy can flag it during load.
        this.playlistLoader = new PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so the age compares the stored timestamp with
                // the start of the load.
                long readyTime = System.currentTimeMillis();
                this.playlistLoader.load(this, filePath);

                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.isFailed()) {
                    // Age in milliseconds. Example: readyTime 90,000,000 and timestamp 2,000,000
                    // give 88,000,000, which exceeds the 86,400,000 default and marks the data
                    // STALE. A negative age also counts as stale.
                    long age = readyTime - this.playlistLoader.timestamp;

                    // A positive limit is required, so a maxAgeMilliSecs of 0 skips the check and
                    // goes straight to FRESH.
                    if (maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = this.playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before the caller sends
                        // the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // This catch must stay ahead of the IOException catch, because
                // FileNotFoundException is a subclass of IOException and would otherwise never be
                // reached.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * When nothing has been stored yet the result is UNKNOWN. A stored name that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(STATUS_PREF)) {
            String name = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    public static String getPrefix () {
        return PREFIX;
    }

	/**
	 * This lets other code choose the playlist that the next expand or save will use.
	 */
	static void setCurrentPlaylist (Playlist playlist) {
		currentPlaylist = playlist;
	}

    /**
     * A null playlist, or a null or empty path, gives ERROR_SAVING and an error broadcast that
     * carries the path. Otherwise the playlist is wrapped in a new loader, kept in the field,
     * which does the writing.
     */
    private void savePlaylist (Playlist playlist, String outputPath) {
        if (null == playlist || outputPath == null || "".equals(outputPath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(outputPath, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new PlaylistLoader(playlist);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, outputPath);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, outputPath);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(outputPath, null);
                }
            }
        }  // else
    }

    /**
     * The field is updated first, then commit writes the preference synchronously, so static
     * readers see the new status as soon as this returns.
     */
    private void setStatus (PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(STATUS_PREF, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status sent is the current field, so callers set it beforehand. The filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError (String filePath, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filePath != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

	static Playlist getCurrentPlaylist () {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status, so they report the last recorded state whether or not
	 * the service is still running.
	 */
	static boolean isExpanding (ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving (ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expand may end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate () {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy () {
        // NO NEED TO CANCEL WRITING A PLAYLIST
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}

        // A builder is cancelled only if it is still running or pending.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
        // IntentService calls this on its worker thread and runs queued intents one after another.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the path is checked, so isLoading reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // One day is the default, used only when the intent lacks the extra.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filePath, maxAgeMilliSecs);

                    // Three sources of cancellation are checked: the service flag, the loader's
                    // own state and the builder's state. When loadPlaylist returns after a cancel,
                    // the status is still LOADING, and this branch replaces it with
                    // CANCELLED_LOADING.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled())
                            && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast is sent, so a
                                // receiver that calls getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    }
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                // While the status is EXPANDING, isLoading, isSaving and isExpanding all return
                // true.
                setStatus(PlaylistStatus.EXPANDING);
                boolean saveAfterExpanding = false;
                int filesResourceId = 0;
                int titlesResourceId = 0;
                int descriptionsResourceId = 0;
                int trackTypesResourceId = 0;
                String filePath = null;
                Playlist newPlaylist = null;
                // The static field is read once, so the expand builds on whatever playlist was
                // last loaded, expanded or set.
                Playlist playlist = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // The old id is kept so that the error and cancel broadcasts can name the
                    // playlist that was being expanded.
                    String previousPlaylistId = playlist.id;

                    // An absent extra leaves 0, which is not a valid resource id, so
                    // getStringArray throws Resources.NotFoundException. The caller must supply
                    // all four ids.
                    filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path passes the empty-string test. If the flag is set, savePlaylist
                    // then records ERROR_SAVING for it.
                    saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrives before this point returns early, and no builder is
                    // created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The builder is seeded with the current playlist's id, title, folder
                            // and four track lists before addTracks receives the resource arrays.
                            playlistExpander = new PlaylistBuilder(playlist.id, playlist.title);
                            playlistExpander.path = playlist.folder;

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                playlistExpander.files = playlist.files;
                                playlistExpander.descriptions = playlist.descriptions;
                                playlistExpander.titles = playlist.titles;
                                playlistExpander.trackTypes = playlist.trackTypes;
                                newPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The builder's cancel state is checked before its result, so a cancelled
                    // build reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    }
                    else if (newPlaylist != null) {
                        // EXPANDED is stored and AudioService is told about the new playlist
                        // before it replaces currentPlaylist and is broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so within this same intent
                        // the status moves on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filePath);
                        }
                    }

                    else {  // (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, previousPlaylistId);
                    }
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                // For a valid playlist and path, savePlaylist sets SAVING again. For a null
                // current playlist or an empty path, it changes the status to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String outputPath = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, outputPath);
            }

            else if (ACTION_CANCEL.equals(action)) {
                // IGNORE
            }
        }
	}

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

			// CANCEL THE CURRENT OPERATION
            if (ACTION_CANCEL.equals(action)) {
                // Nothing in this class clears the flag, so once set it applies to every later
                // load or expand this instance handles.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping the service leads to onDestroy, which checks the loader and builder
                // again.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
