package com.mivorio.dev130378.app230055;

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
import android.support.v4.view.MenuItemCompat;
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

/**
 * Handles its own clicks on the player buttons and receives row clicks and row context menus from
 * PlaylistAdapter; the fields playlist, audioService and cacheService are the shared state that
 * almost every method reads.
 */
public class Radio16241 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener  {

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * A backgroundColor of -1 leaves toolbarColor and the controls bar untouched, while
	 * foregroundColor is always passed on to applyThemeColor, which reads -1 as a request to take
	 * the colour from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    	if (backgroundColor != -1) {
    		toolbarColor = backgroundColor;
    		LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
    		if (controlLayout != null) {
    			controlLayout.setBackgroundColor(toolbarColor);
    		}
    	}

    	applyThemeColor(foregroundColor);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
   		return getString(R.string.Radio16241_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	/**
	 * Lowercases the activity type before adding the suffix, so the result is "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase()+"_event";
	}
	
	/**
	 * Background pass that reconciles every cache entry of the list with its file on disk and with
	 * the audio service, returning true when any entry changed so onPostExecute redraws the rows.
	 * The activity field must be set before execute, as startCacheSync does.
	 */
	final class CacheSyncTask extends AsyncTask<Boolean,Void,Boolean> {
		Radio16241		activity;

		@Override
		protected Boolean doInBackground(Boolean... values) {
			boolean result = false;
			Playlist playlist = activity.playlist;
			
			// Without a bound cache service there is nothing to reconcile, and the result stays
			// false.
			if (playlist != null && activity.cacheService != null) {
				boolean isWifi = NetworkState.isWifi();
				boolean isOnline = NetworkState.isOnline();

				// With the audio service bound the pass also writes playing, streaming and paused
				// states; the else branch only checks downloaded files.
				if (activity.audioService != null) {
					// States are written for this list only when the service holds a matching
					// playlist; otherwise currentItem is the empty item and no row counts as
					// current.
					boolean playlistPlaying = playlist.matches(activity.audioService.getPlaylist());
					
		    		final AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = playlist.size();
					
					for (int index = 0; index < count; ++index) {

						// Checked once per entry so cancel(true) from startCacheSync or onStop
						// stops the pass between entries.
						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(index);
					
						if (item == null) {
							continue;
						}
						
						String uri = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						
						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							
							if (cacheItem.flagged) {
								// A pinned entry keeps its flag only while it has a non-empty
								// file name whose file exists in the cache folder. Otherwise the
								// flag is cleared and the list is marked for a redraw.
								boolean haveFile = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
								if (!haveFile) {
									 activity.cacheService.setItemFlag(uri, false);
									 result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED entry that is not yet flagged becomes flagged when
								// its file exists and is reset to NONE when it does not; either
								// way the row must be redrawn.
								boolean haveFile = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
								if (haveFile) {
									activity.cacheService.setItemFlag(uri, true);
								}
								else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
								
							CacheItem.CacheState state = cacheItem.state;
							// A QUEUED entry starts downloading only while online, and only for a
							// downloadable item that is not a live stream.
							if (isOnline && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.cacheService.downloadFile(item.uri);
								}
							}
							else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A row still marked PLAYING or STREAMING that is not the
								// service's current item of this list is set to STOPPED, so at
								// most that one row shows as active.
								if (!playlistPlaying || !isCurrentItem) {
									 activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									 result = true;
								}
							}
						}
						
						// The current item takes the service's live state: STREAMING or PLAYING
						// while playing, PAUSED while paused; in any other state newState stays
						// null and the entry is not rewritten.
						if (playlistPlaying && isCurrentItem) {
							CacheItem.CacheState newState = null;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									newState = CacheItem.CacheState.STREAMING;
								}
								else {
									newState = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused()) {
								newState = CacheItem.CacheState.PAUSED;
							}
							
							if (newState != null) {
								 activity.cacheService.setItemStatus(uri, newState);
								 result = true;
							}
						}
					}
						
				}
				else {
					// Without the audio service only the file checks run, and no playback state is
					// touched.
					int count = playlist.size();
					
					for (int index = 0; index < count; ++index) {

						if (isCancelled()) {
							break;
						}
						
						AudioItem item = playlist.getItem(index);
					
						if (item == null) {
							continue;
						}
						
						String uri = item.uri;
						
						if (activity.cacheService.isDownloaded(uri)) {
							CacheItem cacheItem = activity.cacheService.getItem(uri);
							
							if (cacheItem.flagged) {
								boolean haveFile = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
								if (!haveFile) {
									 activity.cacheService.setItemFlag(uri, false);
									 result = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean haveFile = activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getFilePath(cacheItem.fileName))).exists();
								if (haveFile) {
									activity.cacheService.setItemFlag(uri, true);
								}
								else {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService cacheService = activity.cacheService;
			}

		    // The boxed result is handed to onPostExecute on the main thread.
		    return new Boolean(result);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled pass, for example one replaced by startCacheSync or stopped in onStop,
			// returns here without redrawing.
			if (isCancelled()) {
				return;
			}
			
			// notifyDataSetChanged redraws every row, since the pass does not record which indexes
			// changed.
			if (result.booleanValue()) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
		
	}
	
	
	/**
	 * Registered from onStart to onStop for the set and error actions of SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded list replaces this.playlist and
	 * goes to the audio service, a not-loaded reply falls back to expanding from resources, and an
	 * expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// needsPlay is decided before playlist is replaced: the service gets the new list
				// only if it had none or was holding a list matching the old one of this screen.
				boolean needsPlay = false;
				
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					needsPlay = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}
				
				// The saved REPEAT_MODE and shuffle mode are reapplied so a loaded list keeps the
				// user's choices; a stored name that is not a RepeatMode constant makes valueOf
				// throw.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				// The manager delivers its result through a static shared slot rather than the
				// intent; a null slot leaves the current list in place.
				Playlist loadedPlaylist = Radio16241_PlaylistManager.getSharedPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
    		    	
					playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;

		        	// applyPlaylistToService carries the service's current index and state over to
		        	// the new list before the adapter is updated and the list saved back.
		        	applyPlaylistToService(playlist);

		        	setupPlaylistView();
		    		savePlaylist();
					
		    		// needsPlay can only be true when audioService was non-null at the check
		    		// above, since it starts false.
		    		if (needsPlay) {
		    			audioService.setPlaylist(playlist);
		    			audioService.playerType = 3;
		    		}
		        	
		    		// restore the status line of player, and play/pause icon
					updateNowPlaying();
					
					if (audioService != null) {
						// A list that is paused in the service resumes the blinking time text that
						// marks the paused state.
						if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved list was found, so it is rebuilt from the resource arrays;
				// expandPlaylist also starts the refresh spinner, which the expanded and error
				// branches stop.
				expandPlaylist();
			}
			else if ("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same takeover as the loaded case, but without saving here and without restoring
				// the title or blink.
				boolean needsPlay = false;
				
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					needsPlay = (servicePlaylist == null || servicePlaylist.matches(playlist));
				}
				
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist loadedPlaylist = Radio16241_PlaylistManager.getSharedPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
	
				   	playlist.repeatMode = repeatMode;
		        	playlist.shuffleMode = shuffleMode;
		        	
		        	applyPlaylistToService(playlist);
		        	
		        	setupPlaylistView();

	    			if (needsPlay) {
	    				audioService.setPlaylist(playlist);
	    				audioService.playerType = 3;
	    			}
				}
				// Runs whether or not the shared slot held a list, so the spinner always stops
				// after an expansion reply.
				stopRefreshAnimation();
			}
			else if ("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name must match a PlaylistStatus constant or valueOf throws; a
				// missing extra is ignored.
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
				
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						// Only a failed expansion stops the spinner; load and save failures leave
						// it running.
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
						}
						break;
						
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
						{
							// leave refresh button going
						}
						break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors audio service broadcasts into the controls; every broadcast is ignored unless the
	 * service is playing this screen's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        	
            String action = intent.getAction();
            
            if (!isPlaylistPlaying()) {
            	return;
            }
            
    		if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
    			String stateName = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
    			intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
    			
    			// A missing or unknown STATE name makes valueOf throw, so the service must send a
    			// PlaybackState name.
    			AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
    			
    			switch (state) {
					// Preparing shows the new title and the pause button at once and resets seek
					// bar and time to zero before audio starts.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						updatePlayPauseButtons(true);
						
						// Stopping the blink can leave the time view hidden mid-blink, so it is
						// forced visible again.
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						
					// The seek bar is looked up again here because onStop clears the cached
					// reference.
					case Stopped:
					{
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						
						String noTrack = getString(R.string.no_track);
						
						// The title is blanked unless it already shows the no_track text, which is
						// kept.
						if (statusText != null && !statusText.equals(noTrack)) {
							setTrackTitle("");
						}
					}
					break;
					
					// updateNowPlaying also restarts the one-second progressUpdater loop for the
					// new playing state.
					case Playing:
					{
						updateNowPlaying();
						
						updatePlayPauseButtons(true);
													
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					break;
					
					// Paused brings the play button back and starts the blinking time text.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}
			
				// Rows show per-track state, so every state change redraws the list; recyclerView
				// is set in onCreate, which always runs before onStart registers this receiver.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
            }
			else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
				// The same SEEK_POSITION value drives both the seek bar progress and the formatted
				// time text; a missing extra counts as 0.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);

					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
						
				// A missing or empty text becomes no_track. A non-empty text that arrives while
				// the service is stopped is blanked, unless the title already shows no_track, in
				// which case the new text is shown.
				String newStatus = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
			
				if (newStatus != null && newStatus.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						String noTrack = getString(R.string.no_track);
						if (statusText != null && !statusText.equals(noTrack)) {
							newStatus = "";
						}
					}
				}
				else {
					newStatus = getString(R.string.no_track);
				}
				
				setTrackTitle(newStatus);
			}
			else if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
				// The error message replaces the title; a missing message leaves the title as it
				// is.
				String status = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
				if (status != null) {
					setTrackTitle(status);
				}
			}
    	}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
      	}
	}
	
	/**
	 * -1 means not yet read; onCreate fills it from AppUtils.getAccentColor and it is passed to
	 * getAppName for the share fallback text.
	 */
	private int appColor = -1;
	
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog, saved across recreation and applied again when the
	 * description section is shown.
	 */
	int		trackInfoScrollY;
	/**
	 * These strings hold what the track-info dialog displays; they are saved in
	 * onSaveInstanceState so the dialog can be rebuilt after recreation, and a null or empty one
	 * hides its section.
	 */
	String	trackInfoTitle;
	String	trackInfoAlbum;
	String	trackInfoArtist;
	String	trackInfoYear;
	String	trackInfoShoutcast;
	String	trackInfoDescription;	
	/**
	 * Item whose info is being fetched; it is parcelled across recreation so onCreate can tell a
	 * fetch was in progress and force a fresh playlist load.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running info fetch, kept so the progress dialog's cancel handler and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isDifferentFromLastBad with a stream uri; a match skips the live-stream lookup
	 * and shows the dialog with empty stats.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open; its OK and cancel handlers clear it, and onPrepareDialog
	 * only fills the views while it is set.
	 */
	boolean showingTrackInfo;
	private static boolean sFirstLaunch = true;
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	/**
	 * True when the resource tracks must be expanded by the playlist manager; only then is the
	 * list loaded from json, saved on stop and refreshed on restart.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Asks for track 0 to start once both the playlist and the bound service exist; cleared after
	 * the attempt in setupPlaylistView and onServiceConnected.
	 */
	private boolean autoPlayPending;
	private int displayRotation = -1;
	/**
	 * permissionRequestCode and pendingTrackIndex carry one sound-setting request across the
	 * permission prompts; -1 in either means no request is pending.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
	 * setupPlaylistView or onServiceConnected first has both list and service consumes it.
	 */
	private int autoPlayTrack = -1;
	private boolean configChanging;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private Toast toast = null;
	// white at 87% opacity until a theme color is applied
	private int textColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * Tinted from textColor through the toolbar theme in applyThemeColor.
	 */
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Feature switches for the row context menu and the share menu item; each sound entry appears
	 * only when its switch is set.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareMenu = true;

	/**
	 * Expands the refresh item's action view as a spinner; when the menu does not exist yet,
	 * progressRunning records the request so onCreateOptionsMenu starts it later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		}
		else {
			progressRunning = true;
		}
	}
	
	/**
	 * Collapses the spinner if the menu exists and drops any deferred start request.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Builds the share or now-playing text. Example: title "Song", artist "A", album "B", year
	 * "1999" gives "Song (A, B, 1999)". A shareable item adds " " and its uri. Without a title the
	 * uri alone is used, with no details or share suffix. A non-empty name is wrapped in the
	 * listening_to string; a null item, or one with neither title nor uri, gives "".
	 */
	private String buildNowPlayingText(AudioItem item) {

		String title;

		if (item != null) {
			
			title = item.title;

			String trackName = title;

			if (trackName == null || trackName.length() <= 0) {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackName = item.uri;
				}
				else {
					trackName = "";
				}
			}
			else {
				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				// Without an artist the details start at the album: album "B" and year "1999" give
				// " (B, 1999)", and a year alone gives " (1999)".
				if (hasArtist || hasAlbum || hasYear) {
					trackName += " (";
					if (hasArtist) {
						trackName += trackArtist;
						if (hasAlbum) {
							trackName += ", " + trackAlbum;
						}
						if (hasYear) {
							trackName += ", " + trackYear;
						}
					}
					else if (hasAlbum) {
						trackName += trackAlbum;
						if (hasYear) {
							trackName += ", " + trackYear;
						}
					}
					else if (hasYear) {
						trackName += trackYear;
					}

					trackName += ")";
				}

				if (item.isRemote()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			}

			title = trackName;
		}
		else {
			title = "";
		}

		return title.length() > 0 ? getString(R.string.listening_to, title) : "";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException, so callers pass only the ringtone, notification and alarm types.
	 */
	private String getSoundTypeName(int soundType) {

		int nameResID;
		
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				nameResID = R.string.ringtone;
			}
			break;

			case RingtoneManager.TYPE_NOTIFICATION: {
				nameResID = R.string.notification_sound;
			}
			break;

			case RingtoneManager.TYPE_ALARM: {
				nameResID = R.string.alarm_sound;
			}
			break;

			default: {
				throw new IllegalArgumentException("Invalid type: "+soundType);
			}
		}
		
		return getString(nameResID);
	}
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	private boolean progressRunning;
	private boolean refreshNeeded;
	/**
	 * The list shown here; it may be replaced by a loaded or expanded list, or by the service's
	 * own matching instance in onServiceConnected.
	 */
	private Playlist playlist;
	private CacheStatusListener playbackCallback;
	
	/**
	 * Asks the playlist manager to rebuild the list from the four resource arrays and save it to
	 * the same json file that loadPlaylist reads. A builder result with path, source, modes and id
	 * is placed in the shared slot before the service is started.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio16241_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio16241/radio_playlist_230055_130378_16241";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		// Repeat starts OFF here; the playlist receiver applies the saved REPEAT_MODE to the
		// expanded list.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as the playlist id, the same id the resource-built list in
		// onCreate uses.
		builder.id = getClass().getName();
		
		Radio16241_PlaylistManager.setSharedPlaylist(builder.build());
		
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio16241_track_files);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio16241_track_titles);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio16241_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio16241_track_types);
		
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16241_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * The list reaches the manager through the shared slot, not the intent, so the slot is set
	 * before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.action.SAVE", null, this, Radio16241_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16241_playlist.json");
		Radio16241_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	// restores the service's position and state after the playlist contents changed
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			
			if (serviceList != null) {
				// Playlist.prepare() is called before the playlists are compared.
				Playlist.prepare();
				
				// The index is carried over only when the service holds a different instance that
				// matches the new list; the same instance needs no remap, and a non-matching one
				// makes the method return without touching the service.
				if (serviceList != newPlaylist) {
					if (!serviceList.matches(newPlaylist)) {
						return;
					}
					
					int currentIndex = serviceList.getCurrentIndex();
					
					// The service's stored index is trusted only while it still points at the
					// service's current item; otherwise the item is searched in the new list,
					// first as an item, then by uri. Example: the item moved from row 2 to row 5,
					// so index 2 fails the check and indexOf yields 5.
					if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					
					// An index that was not found (-1) or is out of range leaves the new list's
					// own current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				
				// playerState copies the service state so savePlaybackState stores it with this
				// list.
				newPlaylist.playerState = audioService.getState();
			}
			
			// Reached whenever both service and list exist; with no service list the new one is
			// simply installed.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Applies the mode to both this list and the service's list, which may be separate instances,
	 * then stores it under PLAYLIST_MODE, which getPlaylistMode reads first.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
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
	 * The service takes the mode through setRepeatMode; the stored REPEAT_MODE is what the
	 * playlist receiver reapplies to loaded and expanded lists.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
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

	/**
	 * Reuses one Toast, so quick repeated taps replace the text instead of queuing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * Stores scroll position, player state and current track in this activity's own preferences;
	 * setupPlaylistView reads listIndex back to restore the scroll. Nothing is written before a
	 * layout manager exists.
	 */
	private void savePlaybackState() {
		
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, so the list is restored to the top.
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * True only when the service is bound and its list matches this one; receivers and controls
	 * use it to ignore playback started from another list.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private TextView currentTimeView;
	
	/**
	 * Toggled on each blinkTimer tick, so the time view alternates between visible and invisible.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Flashes the current time while paused; started on Paused and stopped, with the view forced
	 * visible, on the other states.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Created with the activity on the main thread, so posted runnables run on the UI thread.
	 */
	private final Handler handler = new Handler();
	
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * bindRequested is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, which also releases a bind that never connected.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * On connect, takes the service from the binder's reference, refreshes the controls and
	 * reconciles the lists: an empty service gets this list, a matching service list replaces this
	 * one so both share one instance, and any pending auto-play then runs.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder) binder;
    		audioService = (AudioService) serviceBinder.serviceRef.get();
    		serviceBound = true;
    	
    		updateNowPlaying();
    		
    		if (audioService != null) {
    			if (isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
    				if (blinkTimer != null) {
    					blinkTimer.start();
    				}
    			}
    		}

    		if (playlist != null && audioService != null) {
    			Playlist serviceList = audioService.getPlaylist();
    			
    			// A missing or empty service list means nothing is queued there, so this list is
    			// installed with auto-start turned off.
    			if (serviceList == null || serviceList.size() == 0) {
    				audioService.setPlaylist(playlist);
    	    		audioService.playerType = 3;
    	    		audioService.setAutoStart(false);
    	 		}
    			else if (playlist.matches(serviceList)) {
    				playlist = serviceList;
    				audioService.playerType = 3;
        			audioService.setAutoStart(false);
    				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.setPlaylist(serviceList);
    				}
    			}
    			
	   			// An explicit AutoPlayTrack index takes precedence over the pending request for
	   			// track 0.
	   			if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
    	}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// bindRequested keeps its value, so onStop still calls unbindService for this
			// connection; the cache pass is then run again.
			serviceBound = false;
			startCacheSync();
		}
		
	};
	
	private boolean cacheBound;
	/**
	 * The cache file is selected and the per-screen file passed to mergeAndDelete before
	 * startCacheSync, so the first pass runs against the selected file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
          	ServiceBinder serviceBinder = (ServiceBinder) binder;
          	cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
          	cacheBound = true;
        	
          	cacheService.selectFile("audio_cache.dat");
          	
          	cacheService.mergeAndDelete("Radio16241_cache.dat");
          	startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// playbackCallback is dropped with the connection. The binding stays registered, so
			// cacheBound stays set and onStop still unbinds.
			playbackCallback = null;
		}
		
	};
	
	private CacheSyncTask cacheSyncTask;
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
	 * write access granted the pending sound request moves on to the storage permission step;
	 * otherwise it is dropped.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (requestCode == 50) {
			if (canWriteSettings()) {
				int savedRequestCode = permissionRequestCode;
				if (savedRequestCode != -1 && pendingTrackIndex != -1) {
					setTrackAsSoundWithPermission(savedRequestCode, pendingTrackIndex);
				}
			}
			else {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
    }

	private String	statusText;
	private TextView titleView;
	
	/**
	 * statusText keeps the last title so it survives recreation and so the Stopped and
	 * text-changed branches can compare it with no_track; the view is looked up lazily because
	 * playTrack and onStop clear the cached reference.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null) {
			titleView.setText(title);
		}
	}
	
	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;
	
	/**
	 * Moves this list to index, installs it in the service and sends a play intent with
	 * TRACK_INDEX. The adapter item serves as the existence check, so an index the adapter does
	 * not have only changes the list's current index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem playItem = adapter != null ? adapter.getItem(index) : null;

		if (playItem != null && audioService != null) {

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			// The play action string comes from the service, and the intent targets the running
			// service's own class.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
			startService(intent);

			// Clearing the cached title view makes updateNowPlaying write the service's
			// now-playing text, since it sets the title only while titleView is null.
			titleView = null;

			// Without a live connection the same intent is also bound, and the controls are
			// refreshed later by onServiceConnected.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updateNowPlaying();
		}
	}

	@Override
	public void onItemClick(int index) {
		// A negative index is not a row, so the click is ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);
		
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Each entry uses the track index as item id and the action number as group id, which
	 * onContextItemSelected decodes. Track info is added only for a non-null item; the sound and
	 * share entries follow the feature switches.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {

		if (playlist == null) {
			return;
		}
		
		if (!playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);
		
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		// The ringtone entry needs both its switch and a phone radio; hasPhoneService treats a
		// missing telephony service as present.
		if (ringtoneEnabled && hasPhoneService()) {
			 menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
			 
		if (alarmEnabled) {
			 menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		
		// The menu item id carries the track index and the group id carries the action (see
		// onCreateItemContextMenu). An id of -1 is not one of the track actions.
		int index = menuItem.getItemId();
		
		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();
		
		switch (groupId) {
		
			// track info
			case 6: {
	    		// The item is stored and progress dialog 3 shown; onPrepareDialog then starts the
	    		// fetch for that item.
	    		if (playlist != null) {
		    		AudioItem item = playlist.getItem(index);
		    		if (item != null) {
		    			item.type.isLiveStream();
		    			trackInfoItem = item;
			    		showDialog(3);
		    		}
	    		}
			}
			break;

			// ringtone
			case 1: 
	    		// Without WRITE_SETTINGS access the request detours through the system settings
	    		// screen and resumes in onActivityResult.
	    		if (ringtoneEnabled) {
	    			if (canWriteSettings()) {
	    				setTrackAsSoundWithPermission(1, index);
	    			}
	    			else {
	    				requestWriteSettingsPermission(1, index);
	    			}
	    		}
			break;

			// notification sound
			case 2:
	    		if (notificationEnabled) {
	    			if (canWriteSettings()) {
	    				setTrackAsSoundWithPermission(2, index);
	    			}
	    			else {
	    				requestWriteSettingsPermission(2, index);
	    			}
	    		}
			break;

			// alarm sound
			case 3:
	    		if (alarmEnabled) {
	    			if (canWriteSettings()) {
	    				setTrackAsSoundWithPermission(3, index);
	    			}
	    			else {
	    				requestWriteSettingsPermission(3, index);
	    			}
	    		}
			break;

			// share
			case 4: {
	    		if (shareEnabled) {
	    			Intent intent = null;

	    			if (playlist != null) {
			    		AudioItem item = playlist.getItem(index);
			    		if (item != null) {
			        		String trackName = buildNowPlayingText(item);

			    			// Fallback text when the built name is empty, naming the app
			    			// instead.
			    			if (trackName.length() == 0) {
			    				String appName = AppUtils.getAppName(this, appColor);
			    				trackName = getString(R.string.listening_to, appName);
			    			}

				    		intent = new Intent(Intent.ACTION_SEND);
				    		intent.setType("text/plain");
				    		intent.putExtra(Intent.EXTRA_TEXT, trackName);
			    		}
			    		else {
			    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    		}
	    			}
	    			else {
	    				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    			}

	    			if (intent != null) {
	    				startActivity(intent);
	    			}
	    		}
			}
			break;

			// download and play
			case 11: {
				// Download and play: builds a PendingIntent that plays this index of this
				// playlist, carrying a second PendingIntent that reloads the saved playlist json,
				// and passes it to the cache service with the download request.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						// Fresh request codes from RequestCodes keep these PendingIntents apart
						// from earlier ones, because with flags 0 an equal intent under the same
						// code would return the existing PendingIntent with its old extras.
						int nextRequestCode = RequestCodes.next();
						String title = item.title;
						
						Intent resultIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
						resultIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
						resultIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
	    				if (playlist != null) {
	    					resultIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", playlist.id);
	    				}
	    				resultIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio16241_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							resultIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
						}

						Intent loadPlaylistIntent = Radio16241_PlaylistManager.createLoadIntent(this, "Radio16241_playlist.json");
						resultIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

						PendingIntent pendingIntent = PendingIntent.getService(this, nextRequestCode, resultIntent, 0);
						if (pendingIntent != null) {
							// When the cache service is not bound yet, the same request goes as a
							// DOWNLOAD intent to that service, with the play intent attached.
							if (cacheService != null) {
								cacheService.download(item.uri, false, true, pendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(downloadIntent);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
				    		Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    		}
					}
				}
			}
			break;

			// download
			case 12:
				// Plain download without autoplay; live streams and items that are not
				// downloadable are skipped.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			    		if (cacheService != null) {
			    			cacheService.downloadFile(item.uri);
			    		}
			    		else {
							Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
							startService(downloadIntent);
			    		}
					}
				}
			break;

			// cancel download
			case 13:
				if (playlist != null && cacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
		    			cacheService.cancelDownload(item.uri);
					}
				}
			break;

			// play
			case 14:
			case 15:
				playTrack(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			break;
			
			// pause
			case 16: 
				// Pause and stop act only when the row is the current track of the list the
				// service is playing.
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			break;

			// stop
			case 17: 
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			break;
			
			// rewind
			case 18: 
				// Rewind resets the cached progress to 0, and for the row now playing it stops
				// playback first; without the cache service a row that is not current is left
				// alone and the list is not redrawn.
				if (audioService != null && playlist != null) {
					boolean itemChanged = false;

					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
					
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(index), 0);
						}
						itemChanged = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(index), 0);
						itemChanged = true;
					}
					
					if (itemChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			break;
				
			// delete file
			case 19:
				// The cached file is deleted directly, or through a DELETE intent when the cache
				// service is not bound.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						 if (cacheService != null) {
							 cacheService.deleteItem(item.uri);
						 }
						 else {
							Intent deleteIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);

							startService(deleteIntent);
						 }
					}
				}
			break;

			// Group ids not handled here are passed to the superclass.
			default: 
				return super.onContextItemSelected(menuItem);
		}
		
		// Every handled group reports true, even when its guard skipped the action.
		return true;
	}

    /**
     * Play restarts this list at its own current index. Previous and next go to the service only
     * when it plays this list; otherwise they move this list's current index and redraw, so the
     * next play starts there.
     */
    @Override
    public void onClick(View view) {
    	if (view == null) {
    		return;
    	}

    	int id = view.getId();

    	if (id == R.id.play) {
    		if (audioService != null) {
    			audioService.setPlaylist(playlist);
    			audioService.playerType = 3;

    			Intent nextIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    			// TRACK_INDEX falls back to 0 when there is no list.
    			nextIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
    			nextIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
    			startService(nextIntent);

    			getAnalyticsEventName();
    			getActivityTitleForAnalytics();
    		}
    	}
    	else if (id == R.id.pause) {
    		if (audioService != null) {
    			startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
    		}
    	}
    	else if (id == R.id.stop) {
    		if (audioService != null) {
    			startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    		}
    	}
    	else if (id == R.id.prev) {
    		if (isPlaylistPlaying()) {
    			startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
    		}
    		else if (playlist != null) {
    			playlist.previous();

    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else if (id == R.id.next) {
    		if (isPlaylistPlaying()) {
    			startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
    		}
    		else if (playlist != null) {
    			playlist.advance(Playlist.AdvanceMode.MANUAL);

    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		}
    		else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    		}
    	}
    	else if (id == R.id.indicator_shuffle) {
    		// The toggle reads the stored mode through getPlaylistMode, so a missing preference
    		// falls back to the list's or service's mode.
    		if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
    			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
    		}
    		else {
    			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
    		}
    	}
    	else if (id == R.id.indicator_repeat) {
    		// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF when
    		// there is no list or mode.
    		Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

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

    			default:
    				break;
    		}
    	}
    }
    
    /**
     * Exactly one of play and pause is shown: pause only when asked for and this list is the one
     * playing. Example: passing true while the service plays another list still shows play.
     */
    private void updatePlayPauseButtons(boolean visible) {
    	boolean isPlaying = visible && isPlaylistPlaying();
    	
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
    	if (playButton != null) {
    		if (isPlaying) {
        		playButton.setVisibility(View.GONE);
        	}
    		else {
        		playButton.setVisibility(View.VISIBLE);
        	}
    	}
 
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
    	if (pauseButton != null) {
    		if (isPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
    		else {
        		pauseButton.setVisibility(View.GONE);
        	}
    	}
    }
    
    private void setCurrentTimeText(final String text) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView) findViewById(R.id.time_current);
    	}
    	
    	if (currentTimeView != null) {
    		currentTimeView.setText(text);
    	}
    }

    /**
     * -1 takes the toolbar theme's primary colour; if the theme attribute does not resolve,
     * textColor keeps its earlier value. accentColor is then a tint of textColor for that theme,
     * or textColor itself with no theme, and the play, pause, stop, title and time views are
     * recoloured.
     */
    private void applyThemeColor(int color) {
    	if (color == -1) {
    		int themeResID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    		if (themeResID != 0) {
    			color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResID));
    			this.textColor = color;
    		}
    	}
    	else {
    		this.textColor = color;
    	}

    	accentColor = this.textColor;
    	
    	int themeResID = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    	if (themeResID != 0) {
    		accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResID), this.textColor);
    	}
    	
    	ImageView imageView = (ImageView) findViewById(R.id.play);
    	if (imageView != null) {
    		imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    	}

    	imageView = (ImageView) findViewById(R.id.pause);
    	if (imageView != null) {
    		imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    	}

    	TextView textView = (TextView) findViewById(R.id.track_title);
    	if (textView != null) {
    		textView.setTextColor(this.textColor);
    	}
    	
    	textView = (TextView) findViewById(R.id.time_current);
    	if (textView != null) {
    		textView.setTextColor(this.textColor);
    	}
    	
    	imageView = (ImageView) findViewById(R.id.stop);
    	if (imageView != null) {
    		imageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
    	}
    }

    /**
     * Asks the manager to load the saved json list, passing the maximum file age in milliseconds;
     * onCreate passes 0 to force a fresh list while track info is involved.
     */
    private void loadPlaylist(final long maxFileAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.action.LOAD", null, this, Radio16241_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16241_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMillis);
		
		startService(intent);
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences used by savePlaybackState.
     */
    private SharedPreferences getAudioPreferences() {
    	return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Lookup order: stored PLAYLIST_MODE, then this list's mode, then the service's, then
     * SEQUENTIAL; a stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
    	Playlist.ShuffleMode shuffleMode = null;
    	SharedPreferences prefs = getAudioPreferences();
    	String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    	if (modeName != null) {
    		shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
    	}
		
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
    }
	
	/**
	 * Receives the fetched listener stats, clears the pending fetch, then on the UI thread
	 * replaces the progress dialog with the info dialog. Stats other than the empty instance add a
	 * listener summary and the stream's song title below the item title.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// allows the task to be GC'd
		infoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {

					removeDialog(3);

					// ListenerStats.empty() is compared by reference, so only that instance counts
					// as having no stats.
					if (stats != null && stats != ListenerStats.empty()) {
            			String newLine = System.getProperty("line.separator");

            			if (stats.getSongTitle().length() > 0) {
            				trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
            			}
            			else {
            				trackInfoTitle = item.title;
            			}

            			trackInfoShoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
            					+ getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newLine
            					+ getString(R.string.metadata_peak_listeners, stats.peakListeners) + newLine
            					+ getString(R.string.metadata_max_listeners, stats.maxListeners) + newLine
            					+ getString(R.string.metadata_bitrate, stats.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Stream info carries no artist, album or year, so those sections are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

    /**
     * False for a null uri or one equal to lastBadHtml.
     */
    private boolean isDifferentFromLastBad(String uri) {
    	return uri != null && !uri.equals(lastBadHtml);
	}
    
    /**
     * Saves the track-info dialog state, with its current scroll while it is open, plus the
     * refresh flags and the title, so onCreate can restore them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)	{
    	super.onSaveInstanceState(outState);

    	if (trackInfoItem != null) {
    		outState.putParcelable("GettingTrackInfo", trackInfoItem);
    	}
    	
    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	
    	if (showingTrackInfo && trackInfoView != null) {
    		View scroller = trackInfoView.findViewById(R.id.scrollview);
    		if (scroller != null) {
    			trackInfoScrollY = scroller.getScrollY();
    			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    		}
    	}

    	outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
    	
    	outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    	outState.putBoolean("NeedRefreshAction", refreshNeeded);
    	outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    	
    	outState.putString("StatusText", statusText);
    }
    
    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and
     * recyclerView and its layout manager exist before any playlist is built, since
     * setupPlaylistView needs both.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio16241_activity_title);
        
        // radio_controls replaces the stub here so the play, pause and stop views exist before the
        // lookups below.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
        	controlsStub.setLayoutResource(R.layout.radio_controls);
        	// With View.NO_ID the inflated root keeps the id given in its own layout.
        	controlsStub.setInflatedId(View.NO_ID);
        	View controlsLayout = controlsStub.inflate();
        	if (controlsLayout == null) {
        		controlsStub.setVisibility(View.GONE);
        	}
        }
  
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }    	
		if (playButton != null) {
    		playButton.setOnClickListener(this);
		}
    
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
    	if (pauseButton != null) {
    		pauseButton.setOnClickListener(this);
		}
    	
        if (stopButton == null) {
        	stopButton = (ImageButton) findViewById(R.id.stop);
        }
    	if (stopButton != null) {
    		stopButton.setOnClickListener(this);
		}
    	
    	recyclerView = (RecyclerView) findViewById(R.id.recycler);
    	
    	recyclerView.setHasFixedSize(true);

    	// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (appColor == -1) {
        	appColor = AppUtils.getAccentColor(this);
        }

        boolean downloadingTrackInfo = false;
        
        // Restoring the title before any list exists keeps the last status visible during
        // recreation.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBadHtml = savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	
        	downloadingTrackInfo = trackInfoItem != null;

        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
    		trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
    		trackInfoYear = savedInstanceState.getString("TrackInfoYear");
    		trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
    		trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
    		trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

    		statusText = savedInstanceState.getString("StatusText");
    		
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
        	progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
        	refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction", false);
        	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch, so recreation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
		
		// When the manager is idle, an expandable list is loaded from its saved json while a plain
		// list is built at once from the resource arrays; when the manager is busy, its later
		// broadcast delivers the list.
		if (!Radio16241_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio16241_track_types, R.array.Radio16241_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;

				// 86400000 ms is 24 hours, so a saved list up to one day old is reused; 0 forces a
				// fresh one when track info was open or being fetched.
				long maxFileAge = 86400000L;
				
				if (downloadingTrackInfo || showingTrackInfo) {
					maxFileAge = 0L;
				}

				loadPlaylist(maxFileAge);
   			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio16241/radio_playlist_230055_130378_16241";
				
				Playlist.PlaylistBuilder resourcesBuilder = builder.withResources(this, R.array.Radio16241_track_files, R.array.Radio16241_track_titles, R.array.Radio16241_track_descriptions, R.array.Radio16241_track_types);
				
				resourcesBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourcesBuilder.shuffleMode = getPlaylistMode();
				resourcesBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourcesBuilder.id = getClass().getName();
				
				playlist = resourcesBuilder.build();
				
    			setupPlaylistView();
		    }
		}
		else {
			// Only a fresh launch recomputes the flags here; a recreated activity keeps the
			// restored ones.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio16241_track_types, R.array.Radio16241_track_files);
				refreshNeeded = playlistExpandable;
			}
			
			// A running expansion shows the spinner, deferred until the menu exists.
			if (Radio16241_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
        
		// volume button controls volume instead of ringtone volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 takes the theme colour for the controls until onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
    }
	
	/**
	 * Creates the adapter once and afterwards only swaps its list, then scrolls to the saved
	 * listIndex; with the service bound it also runs any pending auto-play.
	 */
	private void setupPlaylistView() {
		
    	if (recyclerView == null) {
    		return;
    	}
    	
    	if (recyclerView.getAdapter() == null) {
    		recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio16241));
    	}
    	else {
    		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    		if (adapter != null) {
    			adapter.setPlaylist(playlist);
    		}
    	}
    	
       	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
       	
    	if (prefs != null) {
    		int index = prefs.getInt("listIndex", 0);
    		if (layoutManager != null) {
    			layoutManager.scrollToPosition(index);
    		}
        }
		
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
        			
				// && binds tighter than ||, so this reads isStopped() || (isPaused() &&
				// !playlistMatches). A stopped service always triggers the auto-play, while a
				// paused one does so only when it holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
        			playTrack(autoPlayTrack);
        		}
        		
    			autoPlayTrack = -1;
			}
			else {
				// With neither an explicit track nor a pending request there is nothing to start.
				if (!autoPlayPending) {
					return;
				}
				
				boolean playlistMatches = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped() || audioService.isPaused() && !playlistMatches) {
					playTrack(0);
				}
			}
			
			autoPlayPending = false;
		}
	}
	
    /**
     * Dialog 2 is the track-info view and dialog 3 the indeterminate progress shown while info is
     * fetched; both are managed dialogs, so onPrepareDialog runs before each showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
  		Dialog dialog = null;
  		
  		switch (id) {
  			case 2: {
    			LayoutInflater inflater = LayoutInflater.from(this);
    			// trackInfoView keeps the inflated content so updateTrackInfoViews and
    			// onSaveInstanceState can reach its views.
    			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

            	AlertDialog.Builder builder = new AlertDialog.Builder(this);

    			builder.setTitle(R.string.track_info_dialog_title);
    			builder.setView(trackInfoView);

    			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
    			});

    			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
    				
    			});
    			
    			dialog = builder.create();
  			}
  			break;
  			
  			case 3: {
            	ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
            	gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
            	gettingTrackInfoDialog.setIndeterminate(true);

	   			gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Removing the dialog makes the next showDialog(3) build it again.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
    			});
	   			
	   			dialog = gettingTrackInfoDialog;
  			}
   			break;
  			
  			default:
  				dialog = super.onCreateDialog(id);
  			break;
  		}

  		return dialog;
    }
    
    /**
     * Preparing dialog 3 is what starts the fetch: live streams use ShoutcastInfoTask unless the
     * uri matches lastBadHtml, assets are read through AssetInfoTask, and other items use
     * StreamInfoTask, each with a listener built from this activity and the item.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	if (id == 2) {
    		if (showingTrackInfo) {
    			updateTrackInfoViews();
    		}
		}
		else if (id == 3) {
			final AudioItem currentItem = this.trackInfoItem;
			
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					if (isDifferentFromLastBad(currentItem.uri)) {
						this.trackInfoItem = currentItem;
						final ShoutcastInfoTask.ResolveListener listener = new Radio16241ResolveListener(Radio16241.this, currentItem);
						ShoutcastInfoTask newTask = new ShoutcastInfoTask(listener);
						infoTask = newTask;
						newTask.execute(new String[] {currentItem.uri});
					}
					else {
						showTrackInfo(currentItem, ListenerStats.empty());
					}
				}
				else {
					this.trackInfoItem = currentItem;
					final TrackInfoCallback resolver = new Radio16241TrackInfoListener(Radio16241.this, currentItem);

					if (currentItem.isAsset()) {
						AssetInfoTask newTask = new AssetInfoTask(resolver);
						infoTask = newTask;
						
						try {
							String fileUri = currentItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							
							// Asset paths are relative to the playlist folder when one is set;
							// folder "a" and uri "b.mp3" open "a/b.mp3".
							if (folder != null && !"".equals(folder)) {
								fileUri = folder + "/" + fileUri;
							}
							
							newTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileUri)});
						}
						catch (IOException error) {
							// An asset that cannot be opened drops the pending fetch and posts the
							// fallback built from this activity and the item.
							error.printStackTrace();
							
							// allows the task to be GC'd
							infoTask = null;
							trackInfoItem = null;
							
							if (handler != null) {
								handler.post(new Radio16241TrackInfoFallback(Radio16241.this, currentItem));
							}
						}
					}
					else {
						StreamInfoTask newTask = new StreamInfoTask(resolver);
						infoTask = newTask;
						newTask.execute(new String[] {currentItem.uri});
					}
				}
			}
			else {
				// With no item to look up, an error toast runnable is posted instead.
				if (handler != null) {
					handler.post(new Radio16241ErrorToast(Radio16241.this));
				}
			}
		}
	}

	/**
	 * Clears the track-info fields before a new result fills them.
	 */
	void clearTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
	}

	/**
	 * Gets the track-info dialog ready for a finished fetch: the task is done and the dialog opens
	 * at its top.
	 */
	void prepareTrackInfoDialog() {
		infoTask = null;
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Puts the track-info fields into the track-info dialog's views, once the dialog exists.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			TextView textView;
			View headerView;
			View lineView;

			textView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				// A missing title shows the track_has_no_title text instead of an empty line.
				textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}

			headerView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each optional section shows its heading, divider and text only when its field is
			// non-empty; otherwise all three are hidden.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}

			headerView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView) trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headerView != null) {
					headerView.setVisibility(View.VISIBLE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the text has been laid out and the
						// view has its full height.
						scrollView.post(new Runnable() { 
							@Override
							public void run() { 
								scrollView.scrollTo(0, trackInfoScrollY);  
							} 
						});
					}
				}
			}
			else {
				if (headerView != null) {
					headerView.setVisibility(View.GONE);
				}
				if (lineView != null) {
					lineView.setVisibility(View.GONE);
				}
				if (textView != null) {
					textView.setVisibility(View.GONE);
				}
			}
		}
	}
    
	/**
	 * share is pinned to the action bar when enabled and removed otherwise; the refresh item is
	 * kept only when a refresh is needed, and a spinner requested before the menu existed starts
	 * here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (showShareMenu) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressRunning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Shuffle items leave handled false, so the superclass also sees them after the mode is set.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		int itemID = item.getItemId();

		switch (itemID) {
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			}
			break;

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			}
			break;

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
			}
			break;

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
			}
			break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			break;

			case R.id.stop:
				if (audioService != null) {
					Intent nextIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				handled = true;
			break;

			// Refresh saves scroll and track before rebuilding the list from resources.
			case R.id.refresh: {
				savePlaybackState();

				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();

				handled = true;
			}
			break;

			// Without a current service track the text comes from this list's current item;
			// otherwise from the service's now-playing text plus a remote item's uri. Example:
			// text "X" and a remote item give listening_to("X"), a space and the uri. An empty
			// result falls back to the app name.
			case R.id.share: {
				String trackName = "";

				if (audioService == null || !audioService.hasCurrentTrack()) {
					if (playlist != null) {
						int index = playlist.getCurrentIndex();
						if (index != -1) {
							trackName = buildNowPlayingText(playlist.getCurrentItem());
						}
					}
				}
				else {
					String audioTitle = audioService.getNowPlayingText();
					// The no_track placeholder is never shared as a title.
					if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to, audioTitle);
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (trackName.length() > 0) {
							trackName += " ";
						}
						trackName += audioItem.uri;
					}
				}

				if (trackName.length() == 0) {
					String appName = AppUtils.getAppName(this, appColor);
					trackName = getString(R.string.listening_to, appName);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(shareIntent);

				handled = true;
			}
			break;

			default:
			break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				handled = true;
			}
		}

		return handled;
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	return  super.onPrepareOptionsMenu(menu);
    }
	
	/**
	 * Runs the cache pass over this list once the cache service is bound; a running pass is
	 * cancelled first.
	 */
	private void startCacheSync() {
		if (cacheService != null && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache pass, unbinds both services, unregisters the three receivers and stops the timers;
     * onStart sets these up again.
     */
    @Override
    protected void onStop() {
		super.onStop();
		
		if (playlistExpandable) {
			if (!Radio16241_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
    	
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		
		if (serviceBound || bindRequested) {
			// unbind from AudioService
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Stops the one-second position refresh posted on the time view by updateNowPlaying.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		
		// Views cached by lazy lookup are cleared so they are looked up again after a restart.
		titleView = null;
		
		seekBar = null;
		
		stopRefreshAnimation();
    }
    
    private SeekBar seekBar;
    
    /**
     * Refreshes seek bar and time from the service and reposts itself every 1000 ms while the
     * service is playing; a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
    	
		@Override
		public void run() {
			
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
		    		}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
		    		
					if (audioService.isPlaying()) {
						// The loop reposts only while playing, so it ends on its own once playback
						// stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int position = audioService.getPosition();
					if (position != -1) {
			    		setCurrentTimeText(TimeFormatter.format(position));
		    		}
					else {
			    		setCurrentTimeText("0:00");
					}
		    		
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
	    	}
		}
    };
    
	/**
	 * Cancels any info fetch and drops the service reference; unbinding itself happens in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
    		infoTask.cancel(true);
    		infoTask = null;
    	}
		trackInfoItem = null;

		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
    
    /**
     * Saves the list state on every pause so it is kept however the activity ends.
     */
    @Override
	protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Runs during a configuration change after onPause, so configChanging stays true from here
     * until the next onPause.
     */
    @Override
	public Object onRetainCustomNonConfigurationInstance() {
    	configChanging = true;
    	return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
	protected void onResume() {
    	super.onResume();
    }
    
    /**
     * Binds the cache service and, unless a bind is already pending or live, the audio service
     * with a START intent, then registers the three local receivers; each step is guarded so a
     * repeated onStart does not bind or register twice.
     */
    @Override
	protected void onStart() {
        super.onStart();

        if (!cacheBound) {
        	cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

		playerType = PodcastPreferences.getPlayerType(this);
		
        if (!serviceBound && !bindRequested) {
        	bindRequested = true;
        		
			Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
        	bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        
    	if (audioServiceReceiver == null) {
    		// Set up receiver for AudioService broadcasts
    		IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
    		filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
    		filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
    		filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
    		filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		audioServiceReceiver = new AudioServiceReceiver();
    		if (audioServiceReceiver != null) {
    			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    		}
    	}
    	
    	if (ringtoneReceiver == null) {
    		// Set up receiver for SetRingtoneService broadcasts
    		IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
    		filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		ringtoneReceiver = new SetRingtoneReceiver();
    		if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    		}
    	}
    	
    	if (playlistReceiver == null) {
    		// Set up receiver for PlaylistManager broadcasts
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio16241.PlaylistManager.broadcast.ERROR");
    		filter.addCategory(Intent.CATEGORY_DEFAULT);
    		playlistReceiver = new PlaylistManagerReceiver();
    		if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
    		}
    	}
    	
		updateNowPlaying();
	}
    
    /**
     * Acts only when this list is the one playing. The title is taken from the service only while
     * titleView is null, then the time is filled in and the one-second updater restarted.
     */
    private void updateNowPlaying() {
    	if (audioService != null) {
    		if (isPlaylistPlaying()) {
        		if (audioService.hasCurrentTrack()) {
        			if (titleView == null) {
	        			setTrackTitle(audioService.getNowPlayingText());
        			}
        		
    				int position = audioService.getPosition();
    				
    				if (position != -1) {
    					setCurrentTimeText(TimeFormatter.format(position));
    				}
    				else {
						setCurrentTimeText("0:00");
					}
    				
    				if (audioService.isPlaying()) {
    					if (currentTimeView != null) {
    						// Removing before posting keeps a single updater loop even when this
    						// runs several times.
    						currentTimeView.removeCallbacks(progressUpdater);
    						currentTimeView.postDelayed(progressUpdater, 1000);
    					}
    				}
        		}
        		else {
    				setCurrentTimeText("0:00");
    			}
        		
        		updatePlayPauseButtons(audioService.isPlaying());
    		}
    	}
	}
	
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)	{
    	super.onRestoreInstanceState(savedInstanceState);
    }

	/**
	 * For expandable lists the manager's last status chooses the refresh: EXPANDED expands again
	 * from resources, and SAVED reloads the json file if it is under a day old.
	 */
	@Override 
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.resume();
			
			PlaylistStatus status = Radio16241_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Codes 1 to 3 are the storage requests from setTrackAsSoundWithPermission, and a grant
	 * applies the sound to pendingTrackIndex; the pending state is cleared for every code, granted
	 * or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;
			
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	/**
	 * False only when a telephony service exists and reports no phone type; a device without
	 * TelephonyManager counts as having one.
	 */
	private boolean hasPhoneService() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Before Android M write access needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		boolean granted;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			granted = Settings.System.canWrite(this);
		}
		else {
			granted = true;
		}
		
		return granted;
	}

	/**
	 * Both buttons go to the same listener, which tells them apart by the button value.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Records the pending request, then offers the system write-settings screen for this package
	 * with result code 50; declining or cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    				intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
	    				startActivityForResult(intent, 50);
					}
					break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
					break;
				}
			}
			
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingTrackIndex = -1;
			}
			
		});
	}
	
	// requestCode is the context menu group: 1 = ringtone, 2 = notification, 3 = alarm
	private void setTrackAsSoundWithPermission(int requestCode, int index) {
		permissionRequestCode = requestCode;
		pendingTrackIndex = index;

		// The storage permission comes next. If a rationale is due, a dialog explains first and
		// its OK asks with the same code; otherwise the request is made at once, and
		// onRequestPermissionsResult applies the sound after a grant.
		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
						
					@Override
					public void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio16241.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
		    				}
		    				break;
        					
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
	        				}
	    					break;
	    				}
	    			}
					
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
					
				});
				return;
    		}

			ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// With storage granted, the group code maps to its RingtoneManager type and the pending
		// state is cleared.
		switch (requestCode) {
			case 1:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}
	
	// soundType: 1 = ringtone, 2 = notification sound, 4 = alarm sound
	private void setTrackAsSound(int index, int soundType) {
		// External storage must be mounted; the error message names the sound type through
		// getSoundTypeName.
		boolean sdCardOK = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    	
    	if (sdCardOK) {
	    	if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				
	    		if (item != null) {
	    			// A live stream cannot become a sound, so the user gets a message naming the
	    			// sound type.
	    			if (item.type.isLiveStream()) {
	    				String soundTypeName = getSoundTypeName(soundType);
	    				String message = getString(R.string.unable_to_set_live_stream, soundTypeName);
	    				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	    			}
	    			else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
		    			// The item, playlist folder and sound type go to SetRingtoneService, whose
		    			// result broadcasts reach ringtoneReceiver.
		    			Intent intent = new Intent(this, SetRingtoneService.class);
		    			intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
	    				intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		    			intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", soundType);
		    			startService(intent);
	    			}
	    			else {
	    				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    		else {
	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
	    		}
	    	}
	    	else {
	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
    	}
    	else {
			String soundTypeName = getSoundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    	}
	}
	
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Uses the audio_main layout, which holds the list, the controls stub and the ad container
	 * looked up in onCreate.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
