/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through local broadcasts. Callers build a load intent with createLoadIntent
 * or send expand, save or cancel actions, and onHandleIntent dispatches them to loadPlaylist and
 * savePlaylist. Each step's status is persisted in shared preferences, so the static getStatus,
 * isLoading and isExpanding helpers can read it from any component. The most recently loaded or
 * expanded playlist is held in a static field, which expand and save read as their input.
 * Cancellation is caught in onStartCommand, ahead of the queue, and the worker checks for it after
 * loading and around expanding.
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

public class Radio31533_PlaylistManager extends IntentService
{
	/**
	 * Preferences file that holds only the persisted status string under SHARED_PREFS_STATUS,
	 * which getStatus reads back.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_NAME
			= "com.mivorio.dev130378.app230055.Radio31533.PlaylistManager";

	/**
	 * Exposed through getActionPrefix so receivers can match broadcast actions; extras use the
	 * separate EXTRA_PREFIX, which lacks the Radio31533 segment.
	 */
	private static final String ACTION_PREFIX
			= "com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.";

	private static final String EXTRA_PREFIX
			= "com.mivorio.dev130378.app230055.PlaylistManager.";

	private static final String ACTION_LOAD_PLAYLIST
			= ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND_PLAYLIST
			= ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE_PLAYLIST
			= ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL_PROCESSING
			= ACTION_PREFIX + "action.CANCEL";


	/**
	 * Outgoing broadcasts are sent only through LocalBroadcastManager, so they reach receivers in
	 * this process alone.
	 */
	private static final String ACTION_PLAYLIST_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED
			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED
			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_ERROR_PROCESSING_PLAYLIST
			= ACTION_PREFIX + "broadcast.ERROR";


	private static final String EXTRA_PLAYLIST_ID
			= EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_MAX_AGE_MILLIS
			= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID
			= EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID
			= EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID
			= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID
			= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING
			= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_STATUS
			= EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_FILENAME
			= EXTRA_PREFIX + "extra.FILENAME";

	private static final String SHARED_PREFS_STATUS
			= "STATUS";


	// last loaded or expanded playlist, shared with callers through getLastPlaylist()
	private static Playlist lastPlaylist = null;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * Assigned in onCreate; every broadcast path relies on it being set first.
	 */
	private LocalBroadcastManager broadcastManager;


	public Radio31533_PlaylistManager()
	{
		super("Radio31533_PlaylistManager");
	}


	/**
	 * Sets the age limit to 0, which makes loadPlaylist skip the staleness check, so a saved file
	 * is accepted however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String fileName)
	{
		final Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio31533_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

		return intent;
	}


	/**
	 * Returns the playlist only when the file loads, is not cancelled and is young enough; every
	 * other path returns null and leaves the reason in status. Example: with maxAgeMillis 86400000
	 * and a file saved 90000000 ms before loading began, the age of 90000000 exceeds the limit, so
	 * status becomes STALE and nothing is read. A save timestamp in the future gives a negative
	 * age and is also STALE.
	 */
	private Playlist loadPlaylist(final String fileName, long maxAgeMillis)
	{
		boolean needToReadFromFile = true;

		Playlist result = null;
		// Stored in the field before loading so that onStartCommand or onDestroy can mark this
		// loader cancelled while load runs.
		playlistStore = new Playlist.PlaylistLoader();

		if (playlistStore != null)
		{
			try
			{
				final long timeLoadStarted = System.currentTimeMillis();

				playlistStore.load(this, fileName);

				// A cancelled load changes no status here; onHandleIntent detects it and reports
				// CANCELLED_LOADING.
				if (!playlistStore.isCancelled() && !playlistStore.isFailed())
				{
					final long timeFileWasSaved = playlistStore.timestamp;

					if (maxAgeMillis > 0)
					{
						final long playlistAge = timeLoadStarted - timeFileWasSaved;

						if (playlistAge < 0 || playlistAge > maxAgeMillis)
						{
							setStatus(PlaylistStatus.STALE);
							needToReadFromFile = false;
						}
					}

					if (needToReadFromFile)
					{
						result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent sets
                        // lastPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
					}
				} else if (playlistStore.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to be reachable.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}


	/**
	 * Reads the persisted status, so it reflects the worker's progress from any component, and
	 * returns UNKNOWN when nothing has been stored yet. valueOf throws IllegalArgumentException if
	 * the stored text is not the name of a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;


		final SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPreferences != null)
		{
			if (sharedPreferences.contains(SHARED_PREFS_STATUS))
			{
				final String statusAsText = sharedPreferences.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());

				playlistStatus = PlaylistStatus.valueOf(statusAsText);
			}
		}


		return playlistStatus;
	}


	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}


	/**
	 * Replaces the playlist that later expand and save requests operate on.
	 */
	static void setLastPlaylist(final Playlist playlist)
	{
		lastPlaylist = playlist;
	}


	/**
	 * Saves only when given a playlist and a non-empty file name; otherwise, or on an IOException,
	 * status becomes ERROR_SAVING and an error broadcast is sent. Success sends PLAYLIST_SAVED
	 * carrying the file name.
	 */
	private void savePlaylist(final Playlist playlistToBeSaved, final String fileName)
	{
		if (playlistToBeSaved != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistStore = new Playlist.PlaylistLoader(playlistToBeSaved);

			if (playlistStore != null)
			{
				try
				{
					playlistStore.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					final Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(fileName, null);
				}
			}
		} else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}


	/**
	 * Updates the in-memory status and persists it with commit, which writes synchronously, so
	 * getStatus callers see the new value as soon as this returns.
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;

		final SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null)
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString(SHARED_PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * Copies the current status into the broadcast, so setStatus must run first for the right
	 * reason to be reported; the file name and playlist id are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		final Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_ERROR_PROCESSING_PLAYLIST);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		errorIntent.putExtra(EXTRA_STATUS, status.name());


		if (fileName != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, fileName);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}


		broadcastManager.sendBroadcast(errorIntent);
	}


	static Playlist getLastPlaylist()
	{
		return lastPlaylist;
	}


	static boolean isExpanding(final ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Counts EXPANDING as loading too, so callers treat an expand in progress as busy.
	 */
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// stop a loader or builder that is still working
		if (playlistStore != null)
		{
			// A loader is left alone while status is SAVING, so teardown does not mark a save in
			// progress as cancelled.
			if (status != PlaylistStatus.SAVING && (playlistStore.isLoading() || playlistStore.isSaving()))
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistBuilder != null)
		{
			if (playlistBuilder.isPending() || playlistBuilder.isRunning())
			{
				playlistBuilder.cancel();
			}
		}


		super.onDestroy();
	}


	/**
	 * Runs on the worker thread, one intent at a time, in arrival order.
	 */
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// Set before the file name is checked, so isLoading reports busy for the whole
				// request.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlistLoaded = null;

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets 86400000 ms, which is 24 hours;
				// createLoadIntent always puts 0.
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);

				if (fileName != null && !"".equals(fileName))
				{
					playlistLoaded = loadPlaylist(fileName, maxAgeMillis);

					// Catches a cancel flagged by onStartCommand as well as one recorded by the
					// loader or by a builder left over from an earlier expand in this instance.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled())
							|| (playlistBuilder != null && playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else
					{
						if (playlistLoaded == null)
						{
							// The status extra carries whatever loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							final Intent notLoadedIntent = new Intent();

							notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

							broadcastManager.sendBroadcast(notLoadedIntent);
						} else
						{
							if (playlistLoaded != null)
							{
								final Intent loadedIntent = new Intent();

								loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before broadcasting so that a receiver calling
								// getLastPlaylist gets this playlist.
								lastPlaylist = playlistLoaded;

								loadedIntent.putExtra(EXTRA_FILENAME, fileName);
								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistLoaded.id);

								broadcastManager.sendBroadcast(loadedIntent);
							}
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expandedPlaylist = null;

				// Expanding works on the last loaded or expanded playlist; with none, status
				// becomes ERROR_EXPANDING and an error with no ids is broadcast.
				final Playlist playlistToExpand = lastPlaylist;
				String playlistId = null;

				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.id;
					// Each absent extra yields 0, which is not a valid resource ID, so callers
					// must supply all four string array IDs.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null file name passes this check, in which case savePlaylist reports
					// ERROR_SAVING after the expand.
					final boolean savePlaylist =
							!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else
					{
						if (playlistToExpand != null)
						{
							final Resources res = getResources();

							if (res != null)
							{
								// Stored in the field so that a cancel arriving in the meantime
								// can reach the builder.
								playlistBuilder =
										new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);

								if (playlistBuilder != null)
								{
									final String[] fileNames = res.getStringArray(files);
									final String[] titleStrings = res.getStringArray(titles);
									final String[] descriptionStrings = res.getStringArray(descriptions);
									final String[] trackTypeStrings = res.getStringArray(trackTypes);

									// The asset tracks stay in the playlist's folder
									playlistBuilder.path = playlistToExpand.folder;
									// The builder starts from the current playlist's track arrays
									// before addTracks receives the resource arrays.
									playlistBuilder.files = playlistToExpand.files;
									playlistBuilder.titles = playlistToExpand.titles;
									playlistBuilder.descriptions = playlistToExpand.descriptions;
									playlistBuilder.trackTypes = playlistToExpand.trackTypes;
									expandedPlaylist =
											playlistBuilder.addTracks(fileNames, titleStrings, descriptionStrings, trackTypeStrings).build();
								}
							}
						}
					}

					if (playlistBuilder != null && playlistBuilder.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else
					{
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null)
							{
								final Intent loadedIntent = new Intent();

								loadedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Stored before broadcasting so that receivers reading
								// getLastPlaylist see the expanded playlist.
								lastPlaylist = expandedPlaylist;

								loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								broadcastManager.sendBroadcast(loadedIntent);
							}

							// Saving runs after the expanded broadcast and overwrites EXPANDED
							// with SAVED or ERROR_SAVING, each with its own broadcast.
							if (savePlaylist)
							{
								savePlaylist(expandedPlaylist, fileName);
							}
						} else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist sets SAVING again; if lastPlaylist is null, the request ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final Playlist playlistToSave = lastPlaylist;
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlistToSave, fileName);
			} else if (ACTION_CANCEL_PROCESSING.equals(action))
			{
				// nothing to do here, cancelling is handled in onStartCommand()
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while the
	 * worker is still busy with an earlier intent. The cancelled flag is never cleared in this
	 * instance. The cancel intent is still passed to super and later reaches onHandleIntent, which
	 * ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL_PROCESSING.equals(action))
			{
				cancelled = true;

				if (playlistStore != null)
				{
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
