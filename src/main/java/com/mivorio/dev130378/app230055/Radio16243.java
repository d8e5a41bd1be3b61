/*
 * An Android screen that lists radio tracks in a RecyclerView and controls playback through a
 * bound AudioService, loading its playlist either straight from resource arrays or through
 * Radio16243_PlaylistManager. The manager reports back by local broadcast, and
 * PlaylistManagerReceiver installs the result in the playlist field, hands it to the audio service
 * and refreshes the adapter. AudioServiceReceiver turns state, position, text and error broadcasts
 * into play/pause buttons, seek bar, time and title updates. A bound AudioCacheService tracks
 * downloads, and CacheRefreshTask brings each row's cache state in line with the files on disk.
 * onStart binds both services and registers the receivers, and onStop saves the playlist, unbinds
 * and unregisters, so all service and broadcast work happens between those two calls.
 */
package com.mivorio.dev130378.app230055;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio16243
    extends MivorioActivity
    implements android.view.View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ItemContextMenuListener
{
	/**
	 * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and removed in
	 * onStop; each broadcast is sorted by its action into completed or failed.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			boolean complete = "com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action);
			boolean error = "com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action);

			if (complete) {
			}

			if (error) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Turns AudioService broadcasts into UI changes; registered in onStart for the five actions
	 * tested below and removed in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Drops every broadcast while the service is unbound or is playing a playlist that
			// does not match this screen's, so another screen's playback never moves these
			// controls.
			if (!isPlaylistPlaying()) return;
			if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// Enum.valueOf throws on any other name and on null.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Playing:
					refreshPlaybackUI();
					updatePlaybackControls(true);
					// Make the time visible
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused shows the play button and halts the blinker, so the time text keeps
				// whatever visibility it had at that moment.
				case Paused:
					updatePlaybackControls(false);
					if (blinker != null) blinker.stop();
					break;
				// A new track is loading, so the title is taken from the service and the seek bar
				// and time are reset to zero before any position broadcast arrives.
				case Preparing:
					if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
					updatePlaybackControls(true);
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					break;
				case Stopped:
					// onStop clears seekBar, so it is looked up again here before the bar is
					// reset.
					if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
					if (seekBar != null) seekBar.setProgress(0);
					setTimeText("0:00");
					updatePlaybackControls(false);
					if (blinker != null && currentTimeView != null) {
						blinker.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// Clear the title, but only if it isn't "No track selected"
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
					break;
				default:
					break;
				}
				// Redraws every row after any state change so each row's playing/paused indicator
				// follows the service; recyclerView is set in onCreate, before receivers are
				// registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			} else
			if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek position feeds both the bar and the time text, so the bar's progress is
				// in the same units that TimeFormatter.format takes.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else
			if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					// Just reset title to default
					text = getString(R.string.no_track);
				} else {
					// When stopped, clear the text unless the title is "No track selected"
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				// setTrackTitle also records the text in statusText, which onSaveInstanceState
				// stores for recreation.
				setTrackTitle(text);
			} else
			if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
			} else
			if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title; a missing message leaves the
				// title as it was.
				String error = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
				if (error != null) setTrackTitle(error);
			}
		}
	}

	/**
	 * Handles the manager's results: a loaded or expanded playlist replaces the one on screen, a
	 * failed load triggers a fresh expansion, and expansion errors stop the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean loaded = "com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean failed = "com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
			boolean saved = "com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action);
			boolean expanded = "com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
			boolean error = "com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.broadcast.ERROR".equals(action);

			if (loaded) {
				// Whether the service is using the old playlist
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				// Repeat comes from the stored REPEAT_MODE and shuffle from getPlaylistMode. Any
				// modes stored in the loaded file are discarded.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The broadcast carries no playlist; the manager keeps it in a static slot, and
				// savePlaylist and refreshPlaylist write into that same slot.
				Playlist loadedPlaylist = Radio16243_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// Load into UI and save for playback
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service gets the new playlist before the adapter is rebuilt, so that
					// when the service was playing a matching list the new playlist already
					// carries the service's current track and player state.
					syncServicePlaylist(playlist);

					updateRecyclerAdapter();
					// Writes the list back to the JSON file, so the repeat and shuffle modes just
					// taken from preferences are stored with it.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUI();
					// When the service is paused on this playlist the blinker is stopped, as the
					// Paused broadcast would have done.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) blinker.stop();
					}
				}
			} else
			if (failed) {
				// Launch refresh
				refreshPlaylist();
			} else
			if (expanded) {
				// Same install steps as a load, but without savePlaylist, because refreshPlaylist
				// already asked the manager to save after expanding; the expansion's repeat OFF is
				// replaced by the stored REPEAT_MODE.
				boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Load expanded playlist
				Playlist loadedPlaylist = Radio16243_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// Load into UI and save for playback
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					updateRecyclerAdapter();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stop progress animation
				stopRefreshAnimation();
			} else
			if (saved) {
			} else
			if (error) {
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// STATUS must name a PlaylistStatus constant or valueOf throws; only
					// ERROR_EXPANDING changes anything here, by stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					default: break;
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						// Stop animation
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	private static boolean ready = true;

	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * -1 means not yet resolved; onCreate replaces it with the app's accent color, and the share
	 * code passes it to AppUtils.getAppName.
	 */
	int defaultColor = -1;

	// Pending permission request
	private int pendingRequestCode = -1;
	/**
	 * Paired with pendingRequestCode while a permission prompt is open; both hold -1 when nothing
	 * is pending and are cleared on deny, cancel or completion.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Returns now playing text for provided audio item.
	 * @param item provided audio item
	 * @return now playing text
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Example: title "Song", no artist, album "LP", year "1999" gives "Song (LP,
				// 1999)"; with only a year it gives "Song (1999)"; with none of the three the
				// title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						// Artist, album, year
						title += artist;
						if (hasAlbum) title += ", " + album;
						if (hasYear) title += ", " + year;
					} else {
						// Album, year
						if (hasAlbum) {
							title += album;
							if (hasYear) title += ", " + year;
						} else if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}

				nowPlayingText = title;

				// Remote items get their uri after a space, e.g. "Song (LP) " followed by the uri.
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += item.uri;
				}
			} else {
				// With no title the uri alone is used, and it is not appended a second time even
				// when the item is remote.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		// An empty result stays "" so callers such as the share handler can test its length and
		// pick their own fallback.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
	}

	/**
	 * Writes the chosen tone to the system once external storage may be written: with permission
	 * it calls setRingtone at once, otherwise it asks for permission and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void applyToneWithPermission(int ringtoneType, int trackIndex)
	{
		// Stored before any prompt, because the dialog callbacks and onRequestPermissionsResult
		// run after this method has returned and read these fields.
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(
				this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// True after the user has refused the permission before; then the reason is explained
			// first and the request is only made on OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The request code is the ringtone type (1, 2 or 3), which
										// onRequestPermissionsResult maps back to a
										// RingtoneManager type.
										ActivityCompat.requestPermissions(
												Radio16243.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override public void onCancel(DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				// Direct request with the ringtone type as request code, for the same mapping in
				// onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
			}
		} else {
			// Request codes 1, 2 and 3 select ringtone, notification and alarm
			switch (ringtoneType) {
			// Any other type sets nothing, but the pending values below are still cleared.
			default: break;
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}

			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to read the saved JSON playlist, passing the maximum accepted age
	 * in milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent serviceIntent = new Intent("com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.action.LOAD", null, this, Radio16243_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16243_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	private static String getEventName()
	{
		// Gives "radio_event".
		return ("Radio".toLowerCase() + "_event");
	}

	/**
	 * Regenerates the playlist from the four resource arrays through the manager's EXPAND action,
	 * with a save once expanded, and starts the refresh animation; PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status stops it again.
	 */
	private void refreshPlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio16243_PlaylistManager.class);
		// Generate default playlist and assign to manager
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio16243/radio_playlist_230055_130378_16243";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The template playlist goes into the manager's static slot before the EXPAND intent is
		// sent; its repeat OFF is later replaced by the stored REPEAT_MODE in the receiver.
		Radio16243_PlaylistManager.setLoadedPlaylist(builder.build());
		// Send intent to generate playlist from resources and save
		serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio16243_track_files);
		serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio16243_track_titles);
		serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio16243_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio16243_track_types);
		serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16243_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);
		// Start progress animation
		startRefreshAnimation();
	}

	// The track-info steps of the TrackInfoListener/TrackInfoFallback helpers: clear the fields,
	// refill the shown dialog from them, and open the dialog at the top.
	void clearTrackInfo()
	{
		// Chained assignment: all six track-info fields become "".
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
	}

	void updateTrackInfoViews()
	{
		// showDialog on a dialog that already exists runs onPrepareDialog again, which copies the
		// fields into the views.
		if (showingTrackInfo) showDialog(DIALOG_SHOWING_TRACK_INFO);
	}

	void prepareTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track-info fields from a live-stream lookup and opens the info dialog; the UI
	 * steps are posted to handler, which belongs to the thread that created the activity.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats)
	{
		// Clean up from task
		infoTask = null;
		// Cleared at once, so a save before the posted step runs no longer restores a lookup that
		// is already done.
		pendingItem = null;
		if (handler != null) handler.post(
			new Runnable()
			{

				@Override
				public void run()
				{
					// Hide progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Feed dialog and display
					String separator = System.getProperty("line.separator");
					// Stays "" when there are no stats, which makes onPrepareDialog hide the
					// status section.
					String status = "";
					// ListenerStats.empty() is compared by reference, so only that exact instance
					// counts as "no stats". The song title goes on its own line below the title,
					// separated by a blank line.
					if (stats != null && stats != ListenerStats.empty()) {
						String songTitle = stats.getSongTitle();
						trackInfoTitle = songTitle.length() > 0 ? item.title + separator + separator + songTitle : item.title;
						// Each status line is separated by the system line separator; online != 0
						// picks the online text, and listener counts and bitrate are formatted
						// into their strings.
						status =
							getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							separator +
							getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) +
							separator +
							getString(R.string.metadata_peak_listeners, stats.peakListeners) +
							separator +
							getString(R.string.metadata_max_listeners, stats.maxListeners) +
							separator +
							getString(R.string.metadata_bitrate, stats.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = status;
					// Live streams have no artist, album or year here; blanking them hides those
					// sections instead of showing values from a previous item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					// Set before showDialog because onPrepareDialog fills the views only while
					// this is true.
					showingTrackInfo = true;
					showDialog(DIALOG_SHOWING_TRACK_INFO);
					isNewBadHtml(item.uri);
				}
			}
		);
	}

	/**
	 * Both buttons report to onOkListener, which tells them apart by the which argument; back or
	 * an outside tap goes to onCancelListener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
		       .setPositiveButton(android.R.string.ok, onOkListener)
		       .setNegativeButton(android.R.string.cancel, onOkListener)
		       .setOnCancelListener(onCancelListener);

		builder.create().show();
	}

	/**
	 * Shows pause and hides play only when the caller says playing and the service is on this
	 * screen's playlist; in every other case play is shown and pause hidden.
	 */
	private void updatePlaybackControls(boolean playing)
	{
		boolean isPlaying = playing && isPlaylistPlaying();

		// Looked up lazily because the view may not exist yet, and cached for later calls.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	// True if the uri is not the one whose info lookup last failed
	private boolean isNewBadHtml(String uri)
	{
		// A null uri gives false, so no lookup is started for an item without a uri.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private boolean isCachedFilePresent(String filename)
	{
		// False without a bound cache service or with a null or empty name; otherwise checks the
		// path the cache service builds for that name.
		return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
	}

	private boolean canWriteSettings()
	{
		boolean granted = true;
		// Before Android 6.0 there is no runtime write-settings grant, so the default true stands.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		return granted;
	}

	private boolean hasPhoneService()
	{
		boolean hasPhone = true;

		TelephonyManager tm = (TelephonyManager)getSystemService(android.content.Context.TELEPHONY_SERVICE);
		// Devices without phone service cannot use ringtones
		if (tm != null) hasPhone = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return hasPhone;
	}

	/**
	 * Stores the first fully visible row (0 when none is) as listIndex, plus the playlist's player
	 * state and current index, in this activity's preferences; commit writes synchronously.
	 */
	private void savePlaybackState()
	{
		// Save scroll position and player state
		if (layoutManager != null) {
			// updateRecyclerAdapter reads listIndex back to scroll the list to this row.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlaylistPlaying()
	{
		// Uses matches rather than identity, so a separately loaded copy of the same playlist
		// still counts as playing.
		return (audioService != null &&
		        playlist != null &&
		        playlist.matches(audioService.getPlaylist()));
	}

	private SharedPreferences getAudioPreferences()
	{
		// A named preferences file shared with other audio screens; it holds PLAYLIST_MODE and
		// REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Picks the shuffle mode in this order: stored PLAYLIST_MODE, the current playlist's mode, the
	 * service's mode, then SEQUENTIAL; a stored name that is not a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getAudioPreferences();
		String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (modeName != null) playlistMode = Playlist.ShuffleMode.valueOf(modeName);

		if (playlistMode == null) {
			// Check to see if we have an active playlist, and if so, use its mode
			if (playlist != null) {
				return playlist.shuffleMode;
			}

			// Otherwise, check to see if audio service is running and, if so, return its mode
			if (audioService != null) {
				return audioService.getShuffleMode();
			}

			playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return playlistMode;
	}

	private void refreshPlaybackUI()
	{
		// Does nothing until the service is bound and playing this screen's playlist.
		if (audioService == null || !isPlaylistPlaying()) return;
		if (audioService.hasCurrentTrack()) {
			// Refresh track name display
			if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

			// Reset current time
			int position = audioService.getPosition();
			// -1 from the service means no position, shown as "0:00".
			setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
			if (audioService.isPlaying()) if (currentTimeView != null) {
				// Removing first keeps a single progressRunnable queued, which then ticks once
				// every 1000 ms.
				currentTimeView.removeCallbacks(progressRunnable);
				currentTimeView.postDelayed(progressRunnable, 1000);
			}
		} else {
			// Reset time
			setTimeText("0:00");
		}
		updatePlaybackControls(audioService.isPlaying());
	}

	// Hands the new playlist to the audio service, keeping its current track where possible
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) return;
					int index = servicePlaylist.getCurrentIndex();
					// The service's own index is trusted only while it still points at the item
					// being played. Otherwise the item is searched for in newPlaylist, first by
					// object and then by uri. If neither search finds it, index stays -1 and
					// newPlaylist keeps its own current index.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// See if the current item exists in the new playlist
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							// Try looking up by object as well as uri
							index = newPlaylist.indexOf(current);
							if (index == -1) index = newPlaylist.indexOf(current.uri);
						} else {
							index = -1;
						}
					}

					// Guards against -1 or an out-of-range index, leaving newPlaylist's own
					// current index. Example: the service plays item X at its index 4; X sits at
					// index 6 in newPlaylist, so newPlaylist's current index becomes 6.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Sync player state with the service
				newPlaylist.playerState = audioService.getState();
			}
			// Player type 3 is the value this screen passes on every play and start request it
			// sends.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private boolean retainingInstance = false;

	/**
	 * Dialog ids for showDialog: 3 is the indeterminate "getting info" progress dialog, 2 is the
	 * track-info dialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_SHOWING_TRACK_INFO = 2;

	/**
	 * Each receiver is non-null exactly while it is registered: onStart creates and registers it
	 * only when null, onStop unregisters and clears it.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Holds the Refresh menu item only while refreshPending kept it in the menu; while null, a
	 * refresh animation is deferred through progressPending.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The track-info fields are the dialog's model: onPrepareDialog copies them into the views,
	 * and each is saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; onSaveInstanceState keeps it, and a restored one makes
	 * onCreate reload the playlist file with a zero maximum age.
	 */
	AudioItem pendingItem;
	/**
	 * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * volatile because the lookup's error callback writes it while the next lookup reads it in
	 * onPrepareDialog.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Set from Playlist.isExpandable: expandable playlists go through the manager and its JSON
	 * file, others are built directly from resources.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the Refresh item in the options menu; both flags are saved in instance state.
	 */
	private boolean refreshPending;
	private boolean progressPending;

	/**
	 * This screen's playlist; onServiceConnected may replace it with the service's matching copy.
	 */
	private Playlist playlist;
	private PlayerType playerMode = PlayerType.STREAM;

	/**
	 * Requests playback of track 0 once the playlist and service are both ready; onCreate starts
	 * it as false.
	 */
	private boolean autoPlayPending;

	/**
	 * Holds the value bindService returned, and onStop unbinds only while it is true.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private CacheStatusListener cacheCallback;
	private CacheRefreshTask refreshTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private String statusText;		// Last status text received from service

	private int toolbarColor;
	private int textColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;

	/**
	 * Set in onServiceConnected; the receivers and click handlers check it for null before each
	 * use.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart or playTrack does not bind twice before the
	 * connection arrives; onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested = false;

	/**
	 * These three gate both the context-menu entries and their handling in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	private TextView trackTitleView;
	private TextView currentTimeView;

	/**
	 * Index from the launch intent's AutoPlayTrack extra; -1 means none, and it is reset to -1
	 * once used.
	 */
	private int autoPlayIndex = -1;
	private int autoPlayRotation = -1;

	/**
	 * Expands the Refresh item's action view; if the menu is not built yet, progressPending makes
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressPending = false;
		} else {
			// Not ready, flag to do it as soon as possible
			progressPending = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even when there is no menu item, so a later menu build does not start a finished
		// animation.
		progressPending = false;
	}

	/**
	 * Asks the user to grant write-settings access; on OK the system settings screen for this
	 * package opens with request code 50, and onActivityResult resumes the tone flow.
	 */
	private void requestWriteSettings(final int ringtoneType, final int trackIndex)
	{
		this.pendingRequestCode = ringtoneType;
		this.pendingTrackIndex = trackIndex;

		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The "package:" uri makes the settings screen open on this app's
							// entry.
							writeIntent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
							startActivityForResult(writeIntent, 50 );
							break;

						default:
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone for ringtones; only then does it pass the item, folder and type to
	 * SetRingtoneService, whose result comes back to SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
				this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG
			).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item != null) {
				// Live streams cannot be used
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// Only the ringtone type needs a phone; notification and alarm sounds proceed
				// without one.
				if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// Use service so we can set ringtone after activity has finished, etc.
				Intent setRingtone = new Intent(this, SetRingtoneService.class);
				setRingtone.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
				setRingtone.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtone.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(setRingtone);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String time)
	{
		// Looked up lazily and cached; the time text is silently skipped while the view is
		// missing.
		if (currentTimeView == null) currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	/**
	 * Makes index current locally, hands the playlist to the service and sends it a play request
	 * for that index; an index the adapter cannot resolve, or an unbound service, stops after the
	 * local change.
	 */
	private void playTrack(int index)
	{
		if (playlist != null) playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem trackItem = adapter != null ? adapter.getItem(index) : null;
		if (trackItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent playAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playAudio.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
			startService(playAudio);
			// Disable this so we won't update again until we reach the new track
			trackTitleView = null;
			// When unbound, binds with the same play intent and returns; onServiceConnected then
			// refreshes the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(playAudio, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUI();
		}
	}

	private void setTrackTitle(String title)
	{
		// Recorded before the view check, so the text survives to onSaveInstanceState even when
		// the view is not present.
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Maps the three RingtoneManager types to their display names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int nameId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		} else {
			nameId = R.string.alarm_sound;
		}
		return getString(nameId);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio16243_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray()					{ return getResources().getStringArray(R.array.activity_000_classes); }

	/**
	 * Request code 50 comes from requestWriteSettings; if write access is now granted, the stored
	 * tone request resumes through applyToneWithPermission, which may still ask for storage
	 * permission.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				// Both pending values must be set; a recreation resets them to -1, so the flow
				// then ends quietly.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					applyToneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Handles the playback bar: play/pause/stop go to the service, prev/next move the service when
	 * it plays this list and otherwise move the local cursor, and the indicators toggle shuffle
	 * and cycle repeat.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null) {
			switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					// Actually start playing
					Intent playAudio = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					playAudio.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playAudio.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
					startService(playAudio);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					Intent pauseAudio = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseAudio);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopAudio);
				}
				break;
			case R.id.prev:
				if (isPlaylistPlaying()) {
					Intent prevAudio = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevAudio);
				} else if (playlist != null) {
					// With the service on another list only the local cursor moves, and the
					// adapter redraws the highlighted row.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlaylistPlaying()) {
					Intent nextAudio = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextAudio);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = playlist != null ? playlist.shuffleMode : getPlaylistMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so the toggle always
				// ends in one of the two.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			    break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The starting mode is the playlist's current mode, or OFF when there is none.
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}

		}
	}

	// Handles context menu
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Group ids must equal those used by onCreateItemContextMenu, since the group id is how a
		// chosen entry is recognised.
		final int MENU_GROUP_RINGTONE = 1;
		final int MENU_GROUP_NOTIFICATION = 2;
		final int MENU_GROUP_ALARM = 3;
		final int MENU_GROUP_SHARE = 4;
		final int MENU_GROUP_TRACK_INFO = 6;
		final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
		final int MENU_GROUP_DOWNLOAD = 12;
		final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
		final int MENU_GROUP_PLAY = 14;
		final int MENU_GROUP_PLAY_PLAY_ACTION = 15;
		final int MENU_GROUP_PAUSE_START_ACTION = 16;
		final int MENU_GROUP_STOP_ACTION = 17;
		final int MENU_GROUP_RESET_ACTION = 18;
		final int MENU_GROUP_DELETE = 19;

		// The item id of each context menu entry is the track index
		int trackIndex = item.getItemId();
		// -1 carries no track, so the item goes to the superclass.
		if (trackIndex != -1) {
			switch (item.getGroupId()) {
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// Only records the item and shows the progress dialog; onPrepareDialog for
						// that dialog starts the actual lookup.
						pendingItem = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case MENU_GROUP_RINGTONE:
				if (ringtoneAllowed) {
					// Write-settings access is checked first; the storage permission is then
					// handled by applyToneWithPermission. Both paths return true while the flow
					// continues asynchronously.
					if (canWriteSettings()) {
						applyToneWithPermission(MENU_GROUP_RINGTONE, trackIndex);
					} else {
						requestWriteSettings(MENU_GROUP_RINGTONE, trackIndex);
					}
					return true;
				}
				break;
			case MENU_GROUP_NOTIFICATION:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applyToneWithPermission(MENU_GROUP_NOTIFICATION, trackIndex);
					} else {
						requestWriteSettings(MENU_GROUP_NOTIFICATION, trackIndex);
					}
					return true;
				}
				break;
			case MENU_GROUP_ALARM:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applyToneWithPermission(MENU_GROUP_ALARM, trackIndex);
					} else {
						requestWriteSettings(MENU_GROUP_ALARM, trackIndex);
					}
					return true;
				}
				break;
			case MENU_GROUP_SHARE:
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							// Create share intent with selected title added
							String nowPlayingText = getNowPlayingText(selectedItem);
							// Falls back to "listening to" with the app name when the item yields
							// no text.
							if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					// Can only download if cacheable and not live
					AudioItem selectedItem = playlist.getItem(trackIndex);
					// Only downloadable items that are not live streams are fetched.
					boolean canCache = selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream();
					if (canCache) {
						// Separate request codes keep the playback PendingIntent apart from the
						// reload PendingIntent created below.
						int requestCode = RequestCodes.next();

						final Playlist currentPlaylist = playlist;
						final String title = selectedItem.title;

						// Construct intent to send to service when download completes
						Intent playbackIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
						playbackIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);
						playbackIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);

						if (currentPlaylist != null) playbackIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", currentPlaylist.id);

						playbackIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio16243_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playbackIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
						}

						// Lets the service reload the playlist
						Intent loadPlaylistIntent = Radio16243_PlaylistManager.createLoadIntent(this, "Radio16243_playlist.json");
						PendingIntent pendingLoadPlaylist = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
						playbackIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT", pendingLoadPlaylist);

						PendingIntent pendingPlaybackIntent = PendingIntent.getService(this, requestCode, playbackIntent, 0);
						if (pendingPlaybackIntent != null) {
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent with the autoplay extras starts it.
							if (cacheService != null) {
								cacheService.download(selectedItem.uri, false, true, pendingPlaybackIntent);
							} else {
								Intent cacheServiceIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheServiceIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", selectedItem.uri);
								cacheServiceIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
								cacheServiceIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", pendingPlaybackIntent);
								startService(cacheServiceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
					}
				}
				break;
			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					// Can only download if cacheable and not live
					AudioItem selectedItem = playlist.getItem(trackIndex);
					boolean canCache = selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream();
					if (canCache) {
						if (cacheService != null) {
							cacheService.downloadFile(selectedItem.uri);
						} else {
							Intent cacheServiceIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", selectedItem.uri);
							cacheServiceIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
							startService(cacheServiceIntent);
						}
					}
				}
				// Returns true whether or not a download was started.
				return true;
			case MENU_GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs a bound cache service; without one nothing happens.
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				return true;
			case MENU_GROUP_PLAY:
			case MENU_GROUP_PLAY_PLAY_ACTION:
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			case MENU_GROUP_PAUSE_START_ACTION:
				// Pause applies only to the row that is the current track of the service's
				// playlist; any other row falls to break.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent pauseAudio = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseAudio);
						return true;
					}
				}
				break;
			case MENU_GROUP_STOP_ACTION:
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						Intent stopAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopAudio);
						return true;
					}
				}
				break;
			case MENU_GROUP_RESET_ACTION:
				if (audioService != null && playlist != null) {
					boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					boolean refresh = false;
					// On the current track playback is stopped and its saved progress reset to 0;
					// on another row only the progress is reset, which needs the cache service.
					if (isCurrentPlaylist && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (cacheService != null) cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						refresh = true;
					} else {
						// Not for current track
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							refresh = true;
						}
					}

					if (refresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(selectedItem.uri);
						} else {
							Intent cacheServiceIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cacheServiceIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", selectedItem.uri);
							startService(cacheServiceIntent);
						}
						return true;
					}
				}
				break;
			default:
				// Unknown groups belong to the superclass.
				return super.onContextItemSelected(item);
			}
			// Every case that breaks lands here, so the selection counts as handled even when
			// nothing was done.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the controls and list, restores saved dialog and menu state, and then either waits
	 * for the manager, asks it to load the saved playlist, or builds the playlist from resources
	 * directly.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio16243_activity_title);

		ViewStub controlStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlStub != null) {
			controlStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's id.
			controlStub.setInflatedId(View.NO_ID);
			View inflated = controlStub.inflate();
			if (inflated == null) {
				controlStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);

		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);

		if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null) stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);	// Allows optimizations

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1) {
			defaultColor = AppUtils.getAccentColor(this);
		}

		boolean needRefresh = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress at save time forces the playlist file to be reloaded below.
			if (pendingItem != null) needRefresh = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Auto-play is read only on a fresh launch, so recreating the activity does not start the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		if (Radio16243_PlaylistManager.isLoadingOrExpanding(this)) {
			// It's already in progress, so wait for completion
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio16243_track_types, R.array.Radio16243_track_files);
				refreshPending = playlistExpandable;
			}
			// If the manager is expanding, the animation is resumed; the result arrives through
			// PlaylistManagerReceiver.
			if (Radio16243_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			// See if we're using playlist expansion or single preloaded file
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio16243_track_types, R.array.Radio16243_track_files);
			if (playlistExpandable) {
				// See if the saved file is out of date
				refreshPending = true;
				int expireHours = 24;
				// 24 * 3,600,000 = 86,400,000 ms; a saved file older than this is rejected and the
				// receiver's failure branch regenerates it.
				long expireMillis = expireHours * (60 * 60 * 1000);
				// When recreating with track info, reload from file
				if (showingTrackInfo || needRefresh) expireMillis = 0;
				loadPlaylist(expireMillis);
			} else {
				// Not expandable, so load resources to playlist directly
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio16243/radio_playlist_230055_130378_16243";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio16243_track_files, R.array.Radio16243_track_titles, R.array.Radio16243_track_descriptions, R.array.Radio16243_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updateRecyclerAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, container);

		// Remember the display rotation
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			autoPlayRotation = display.getRotation();
		}

		// -1 means no toolbar swatch yet, so the theme's primary color is used until
		// onToolbarSwatchReady supplies one.
		applyThemeColors(-1);
	}

	/**
	 * Creates the two dialogs once per id; their contents are filled later by onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
		default:
			dialog = super.onCreateDialog(id);
			break;

		case DIALOG_SHOWING_TRACK_INFO:
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// OK and cancel both clear the flag, so a later recreation does not reopen
						// the dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Only a running lookup is cancelled and its progress dialog removed.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							// Discard track info we tried to receive
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}
			);
			dialog = progress;
			break;
		}
		return dialog;
	}

	/**
	 * Keeps Share as an always-visible action or removes it, and keeps Refresh only while
	 * refreshPending, starting a deferred refresh animation now that the item exists.
	 */
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, container);
	}

	/**
	 * Cancels any running lookup and drops the pending item before the activity goes away, and
	 * stops the blinker.
	 */
	@Override
	protected void onDestroy()
	{
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		if (blinker != null) blinker.stop();

		super.onDestroy();
	}

	/**
	 * handled false passes the item on to the superclass, which decides the return value.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
		boolean handled = true;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
			// Always shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        	break;

        case R.id.refresh:
        	// Save current state
        	savePlaybackState();
        	// Launch refresh action
        	refreshPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
        	break;

        case R.id.repeat_mode_off:
			// Repeat items need a playlist; without one they go to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			} else {
				handled = false;
			}
        	break;

        case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			} else {
				handled = false;
			}
        	break;

        case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			} else {
				handled = false;
			}
        	break;

        case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The mode is applied and then the item is still passed to the superclass.
			handled = false;
        	break;
        case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
        case R.id.stop:
			if (audioService != null) {
				// Actually stop playback
				Intent stopAudio = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopAudio);
			}
			break;
        case R.id.share:
			String nowPlayingText = "";
			// Share text starts with "Listening to", falling back to the app name
			if (audioService != null && audioService.hasCurrentTrack()) {
				String title = audioService.getNowPlayingText();
				// The no_track placeholder is not shared as a title.
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, title);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlayingText.length() > 0) nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
			}
			if (nowPlayingText.length() == 0) nowPlayingText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(sendIntent);
			break;

        default:
        	handled = false;
        }

        if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}

		return true;
    }

	/**
	 * Saves scroll position and player state each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		// Save scroll position in prefs
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * For the info dialog, copies the fields into its views; for the progress dialog, starts the
	 * lookup that later fills those fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
		default:
			return;

		case DIALOG_SHOWING_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty title shows the track_has_no_title text instead of a blank line.
					textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				// Each section has a heading, a divider and a text view; all three are shown when
				// the field is non-empty and hidden otherwise. The same pattern repeats for album,
				// year, status and description.
				View artistView = trackInfoView.findViewById(R.id.artist_heading);
				View artistDividerView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistView != null) artistView.setVisibility(View.VISIBLE);
					if (artistDividerView != null) artistDividerView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistView != null) artistView.setVisibility(View.GONE);
					if (artistDividerView != null) artistDividerView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View albumView = trackInfoView.findViewById(R.id.album_heading);
				View albumDividerView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumView != null) albumView.setVisibility(View.VISIBLE);
					if (albumDividerView != null) albumDividerView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumView != null) albumView.setVisibility(View.GONE);
					if (albumDividerView != null) albumDividerView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View yearView = trackInfoView.findViewById(R.id.year_heading);
				View yearDividerView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearView != null) yearView.setVisibility(View.VISIBLE);
					if (yearDividerView != null) yearDividerView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearView != null) yearView.setVisibility(View.GONE);
					if (yearDividerView != null) yearDividerView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View shoutcastView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastView != null) shoutcastView.setVisibility(View.VISIBLE);
					if (shoutcastDividerView != null) shoutcastDividerView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
					if (shoutcastDividerView != null) shoutcastDividerView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
				View descriptionView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionView != null) descriptionView.setVisibility(View.VISIBLE);
					if (descriptionDividerView != null) descriptionDividerView.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Restore scroll position
						if (scrollView != null) scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); }});
					}
				} else {
					if (descriptionView != null) descriptionView.setVisibility(View.GONE);
					if (descriptionDividerView != null) descriptionDividerView.setVisibility(View.GONE);
					if (textView != null) textView.setVisibility(View.GONE);
				}
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Copied to a final local so the callbacks below refer to this item even after
			// pendingItem changes.
			final AudioItem pending = pendingItem;
			if (pending != null) {
				if (pending.type.isLiveStream()) {
					// Only try to get the info if this uri has not failed before
					if (isNewBadHtml(pending.uri)) {
						// Prepare task
						pendingItem = pending;
						ShoutcastInfoTask.ResolveListener callback = new ShoutcastInfoTask.ResolveListener()
						{
							@Override
							public void onResolved(ListenerStats stats)
							{
								showTrackInfo(pending, stats);
							}

							@Override
							public void onError(String streamUrl, int code)
							{
								// Codes -1 and -3 record the url as failed, so later requests skip
								// the lookup; other codes leave it to be tried again.
								if (code == -1 || code == -3) lastBadHtml = streamUrl;
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
						infoTask = shoutcastTask;
						// Run it
						shoutcastTask.execute(new String[]{pending.uri});
						return;
					} else {
						// Show a blank status
						showTrackInfo(pending, ListenerStats.empty());
						return;
					}
				} else {
					// Prepare task
					pendingItem = pending;
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							String title = null, album = null, artist = null, year = null;
							if (info != null) {
								title = info.title;
								album = info.album;
								artist = info.artist;
								year = info.year;
							}

							// Hide dialog
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							// Feed dialog
							trackInfoTitle = !AudioItem.isNullOrEmpty(title) ? title : (!AudioItem.isNullOrEmpty(pending.title) ? pending.title : getString(R.string.no_track));
							trackInfoAlbum = !AudioItem.isNullOrEmpty(album) ? album : getString(R.string.no_album);
							trackInfoArtist = !AudioItem.isNullOrEmpty(artist) ? artist : "";
							trackInfoYear = !AudioItem.isNullOrEmpty(year) ? year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = pending.description;
							trackInfoScrollY = 0;

							// Clean up our end
							pendingItem = null;
							infoTask = null;

							// Display info
							showingTrackInfo = true;
							showDialog(DIALOG_SHOWING_TRACK_INFO);
						}
					};
					// Kick off task
					if (pending.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try {
							String assetUri = pending.uri;
							// Assets inside a playlist folder are opened as folder + "/" + uri.
							String folder = playlist != null ? playlist.folder : null;
							// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
							// or empty folder leaves the uri as it is.
							if (folder != null && !"".equals(folder)) {
								assetUri = folder + "/" + assetUri;
							}
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetUri)});
							return;
						} catch (IOException ex) {
							// Clean up
							ex.printStackTrace();
							// After a failed open the code falls through to the failure toast
							// below.
							infoTask = null;
							pendingItem = null;
						}
					} else {
						StreamInfoTask streamTask = new StreamInfoTask(callback);
						infoTask = streamTask;
						streamTask.execute(new String[]{pending.uri});
						return;
					}
				}
			}

			// Couldn't do anything, so pull out
			if (handler != null) handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Hide dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Report problem via toast
					Toast.makeText(Radio16243.this, getString(R.string.failed_to_get_track_info), Toast.LENGTH_LONG).show();
				}
			});

			break;
		}
	}

	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * Request codes 1, 2 and 3 come from applyToneWithPermission; a granted result sets the tone
	 * for the stored track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 select ringtone, notification and alarm
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Cleared after every result, granted or not, so a stale request cannot be replayed.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Coming back to an expandable playlist: an EXPANDED status triggers a new expansion, a SAVED
	 * one reloads the file if it is under 24 hours old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio16243_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				// Expand again
				refreshPlaylist();
			} else
			if (status == PlaylistStatus.SAVED) {
				// Reload the saved playlist if it is not too old
				int expireHours = 24;
				long expireMillis = expireHours * (60 * 60 * 1000);
				loadPlaylist(expireMillis);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate exactly, including "LastBad7Html".
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog is showing;
		// otherwise the previous value stays.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// Action bar progress settings
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshPending);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		// Status text
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service with a START intent and the cache service, registers the three
	 * receivers, then refreshes the controls, which waits for the connection when the service is
	 * not yet bound.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// Bind to player service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// The cache service, for the cache pass
		if (!cacheBound) {
			// bindService returns false when it cannot bind, and then onStop will not unbind.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Add audio receiver
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, filter);
		}

		// Add ringtone/etc. set receiver
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
		}

		// Add playlist manager receiver
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}

		refreshPlaybackUI();
	}

	/**
	 * Saves the playlist unless the manager is saving or expanding, cancels the cache pass,
	 * unbinds both services, unregisters the receivers, stops the progress ticks and clears cached
	 * views.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable) {
			// Save the playlist unless the manager is saving or expanding
			if (!Radio16243_PlaylistManager.isSavingOrExpanding(this)) {
				// Skipped while the manager is busy, so a save here does not compete with the
				// manager's own work.
				savePlaylist();
			}
		}

		// Clean up asynchronous tasks
		if (refreshTask != null) {
			refreshTask.cancel(true);
			refreshTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);

		// With the title view cleared, the next refreshPlaybackUI writes the title again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contentColor)
	{
		// -1 means no swatch; the controls background keeps its color and only the text colors are
		// applied.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout container = (LinearLayout)findViewById(R.id.music_controls);
			if (container != null) {
				container.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(contentColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Flipped on every blinker tick, so the time text alternates between visible and invisible.
	 */
	private boolean blinkState = false;

	private final BlinkTimer blinker = new BlinkTimer(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		}
	);

	// Updates the seek bar and time display once a second while playing
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					// When the seek bar exists it carries the next tick; otherwise the time view
					// does.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000L);
					}
					return;
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Uses the given color, or for -1 the toolbar theme's primary color, to tint the play, pause
	 * and stop buttons and color the title and time text.
	 */
	private void applyThemeColors(int textThemeColor)
	{
		// Choose text and tint colors from the toolbar theme
		if (textThemeColor == -1) {
			// Swatch is not available, so try and use theme for initial color
			int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				// When the theme attribute does not resolve (0), textColor keeps its previous
				// value.
				textColor = textThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
			}
		} else {
			textColor = textThemeColor;
		}

		tintColor = textColor;
		int attr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), textColor);
		}

		ImageView buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(textColor);
		}

		buttonView = (ImageView)findViewById(R.id.stop);
		if (buttonView != null) {
			buttonView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * On connection, takes the service reference, refreshes the controls, shares or adopts the
	 * playlist, and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUI();

			if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) blinker.stop();
			}

			// Sync the current playlist with the service
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, receives this screen's playlist
				// without auto-start.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Service has no playlist yet, so give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					if (playlist.matches(servicePlaylist)) {
						// Use the service's copy
						playlist = servicePlaylist;

						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// Sync UI to service's version
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(servicePlaylist);
					}
				}

				// Start playback of song if requested
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * On connection, points the cache service at the shared audio_cache.dat, merges this screen's
	 * own cache file into it, and starts a cache pass over the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio16243_cache.dat");
			// The cache pass brings the rows' cache states in line with the cached files
			refreshTask = new CacheRefreshTask();
			refreshTask.activity = Radio16243.this;
			refreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// The binding stays registered, so cacheBound stays set and onStop still unbinds.
			cacheCallback = null;
		}
	};

	/**
	 * Creates the adapter on first use and later only swaps its playlist, restores the saved
	 * scroll row, and starts auto-play when the service is ready.
	 */
	private void updateRecyclerAdapter()
	{
	    if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio16243));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}

		// Restore scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) layoutManager.scrollToPosition(position);
		}

		// Start playback of song if requested
		if (playlist != null && audioService != null) {
			// Autoplay starts only when the service is stopped, or when it is paused on a different
			// list. The requested index is consumed even when nothing plays.
			if (autoPlayIndex >= 0) {
				boolean isSameList = playlist.matches(audioService.getPlaylist());
				// Example: the service is paused on another list, so the requested track plays;
				// paused on this same list, nothing starts but the request is still consumed.
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (autoPlayPending) {
				boolean isSameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
					playTrack(0);
				}
			} else {
				// Without an auto-play request the method ends here and autoPlayPending is left
				// untouched.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Created when the activity is constructed, so posted work runs on that thread.
	 */
	private final Handler handler = new Handler();

	// RecyclerView item click handling
	@Override
	public final void onItemClick(int trackIndex)
	{
		// Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (trackIndex < 0) {
			return;
		}

		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * A single toast is reused, so a new message replaces the one on screen instead of queueing.
	 */
	private Toast toast = null;

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to both the local and the service playlists and stores PLAYLIST_MODE, which
	 * getPlaylistMode reads first next time.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the mode through the service and on the local playlist, and stores REPEAT_MODE,
	 * which the playlist receiver applies to every loaded playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void savePlaylist()
	{
		// Save final list as JSON
		Intent serviceIntent = new Intent("com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.action.SAVE", null, this, Radio16243_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16243_playlist.json");
		// The manager's static slot receives this playlist before the SAVE request, for the
		// manager to write to the file.
		Radio16243_PlaylistManager.setLoadedPlaylist(playlist);
		startService(serviceIntent);
	}

	// Builds the context menu for a track
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex)
	{
		final int MENU_GROUP_RINGTONE = 1;
		final int MENU_GROUP_NOTIFICATION = 2;
		final int MENU_GROUP_ALARM = 3;
		final int MENU_GROUP_SHARE = 4;
		final int MENU_GROUP_TRACK_INFO = 6;

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);

			if (item != null) {
				// Begin with track title
				menu.setHeaderTitle(item.title);
				// Add "Track Info"
				menu.add(MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed && hasPhoneService()) {
				menu.add(MENU_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (notificationAllowed) {
				menu.add(MENU_GROUP_NOTIFICATION, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (alarmAllowed) {
				menu.add(MENU_GROUP_ALARM, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (shareAllowed) {
				menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	// Brings the cache states of the playlist's items in line with the files and the player
	final class CacheRefreshTask extends AsyncTask
	{
		/**
		 * Must be set before execute, since doInBackground reads the playlist and services through
		 * it.
		 */
		Radio16243 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// Queued downloads are resumed only while online.
				boolean downloadAllowed = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							boolean isCurrent = trackItem.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Flagged rows lose the flag when the file is gone; unflagged
								// DOWNLOADED rows gain it when the file exists and drop to NONE
								// when it does not.
								if (cacheItem.flagged) {
									// An item flagged as downloaded loses the flag when its file is missing.
									if (!activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (isCurrentPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
								} else {
									// A stopped service leaves the current row's status unchanged.
									if (!activity.audioService.isPaused()) {
										continue;
									}
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				} else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem trackItem = playlist.getItem(i);
						if (trackItem != null) {
							String uri = trackItem.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.flagged) {
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Reports whether any status changed; onPostExecute redraws the list only when true
			// and the task was not cancelled.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
