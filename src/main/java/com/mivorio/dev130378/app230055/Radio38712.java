/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService tracks downloaded copies of the tracks. The playlist is either built
 * at once from resource arrays or loaded and expanded by Radio38712_PlaylistManager. That manager
 * hands the result back through its static shared-playlist slot, and then sends a PLAYLIST_LOADED
 * or PLAYLIST_EXPANDED local broadcast that PlaylistManagerReceiver turns into the adopted list.
 * onStart binds both services and registers the local receivers, and onStop undoes all of it, so
 * UI updates from the service arrive only while the activity is started. After each service bind a
 * CacheSyncTask reconciles cache records with files on disk and with the service's play state.
 * Track details are fetched behind managed dialog 3 and shown in managed dialog 2, and their
 * fields survive recreation through the saved-instance bundle.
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
import android.text.format.DateUtils;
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
 * Listens to the playback buttons through onClick, and acts as the PlaylistAdapter's row click and
 * row context-menu listener, so taps and long presses on rows come back to onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio38712 extends MivorioActivity
							implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Background pass over every playlist item that has a cache record. It drops a pin whose file
	 * has vanished, and it pins a DOWNLOADED record whose file exists or resets it to NONE. It
	 * starts queued downloads on Wi-Fi, and rewrites the PLAYING, STREAMING and PAUSED states so
	 * that only the service's current item carries them. The pass returns whether any record
	 * changed, so onPostExecute redraws the list only when needed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Assigned by startCacheSync before execute; the worker reaches the playlist and both
		 * services only through this reference.
		 */
		Radio38712 activity;

		
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			
			// The full pass needs both services, because only the audio service can say which item
			// is current and how it plays. With only the cache service bound, the else branch runs
			// the file checks alone.
			if (playlist != null && activity.audioService != null && activity.audioCacheService != null) {
				boolean isOnWifi = NetworkState.isWifi();
				
				// When the service plays another playlist, the empty placeholder item is compared
				// instead, and every status write for the current item below is also guarded by
				// isCurrentPlaylist.
				boolean isCurrentPlaylist = playlist.matches(activity.audioService.getPlaylist());
				AudioItem currentItem = (isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
				
				int n = playlist.size();
				// Checking isCancelled on each item lets a newer startCacheSync call or onStop end
				// this pass partway, before it writes more records.
				for (int i = 0; i < n && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					
					if (item != null) {
						String url = item.uri;
						boolean isCurrent = item.isSameAs(currentItem);
						
						if (activity.audioCacheService.isDownloaded(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							boolean pinned = cacheItem.flagged;

							// A pinned record keeps its pin only while its file exists.
							if (pinned) {
								boolean validFile = activity.cacheFileExists(cacheItem.fileName);
								
								if (!validFile) {
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean validFile = activity.cacheFileExists(cacheItem.fileName);
								
								if (validFile) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								
								changed = true;
							}
							
							// The state used here comes from the record fetched at the top of this
							// item, and it picks between starting a queued download and clearing a
							// stale play state.
							CacheItem.CacheState state = cacheItem.state;
							
							// Queued items download only on Wi-Fi, and only when the item can be
							// downloaded and is not a live stream.
							if (isOnWifi && state == CacheItem.CacheState.QUEUED && item.isDownloadable() && !item.type.isLiveStream()) {
								activity.audioCacheService.downloadFile(item.uri);
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// A record still marked PLAYING or STREAMING for an item that the
								// service is not playing from this list is reset to STOPPED, so
								// the rows show no leftover playing marker.
								if (!(isCurrentPlaylist && isCurrent)) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// This runs whether or not the url has a cache record. The current item
						// gets STREAMING or PLAYING while the service plays, or PAUSED while
						// paused; a stopped service leaves the record as it is.
						if (isCurrentPlaylist && isCurrent) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									changed = true;
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}				
					}				
				}
			} else if (playlist != null && activity.audioCacheService != null) {
				int n = playlist.size();
				for (int i = 0; i < n && !isCancelled(); i++) {
					AudioItem item = playlist.getItem(i);
					
					if (item != null) {
						String url = item.uri;
						
						if (activity.audioCacheService.isDownloaded(url)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(url);
							boolean pinned = cacheItem.flagged;

							if (pinned) {
								boolean validFile = activity.cacheFileExists(cacheItem.fileName);
								
								if (!validFile) {
									activity.audioCacheService.setItemFlag(url, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean validFile = activity.cacheFileExists(cacheItem.fileName);
								
								if (validFile) {
									activity.audioCacheService.setItemFlag(url, true);
								} else {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								
								changed = true;
							}
						}
					}
				}
			}
				
			// Boxed so that onPostExecute can unbox it as the changed flag.
			return new Boolean(changed);
		}

		
		@Override
		protected final void onCancelled() {
		}

		
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			
			// A cancelled pass or one with no changes leaves the list alone. Otherwise every row
			// is redrawn, because the pass does not track which positions changed.
			if (!isCancelled() && changed) {
				if (activity.trackList != null) {
					RecyclerView.Adapter adapter = activity.trackList.getAdapter();
					
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	
	/**
	 * Turns audio service broadcasts into control updates. STATE_CHANGED drives the buttons, the
	 * blink and the seek bar; POSITION_CHANGED moves the seek bar and the time;
	 * NOW_PLAYING_TEXT_CHANGED and ERROR set the title line.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// This filter runs before any action is dispatched, so events about another playlist
			// never touch this screen.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for a name that is not a
				// PlaybackState, and NullPointerException when the STATE extra is missing.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
				
				switch (playbackState) {
					// Preparing: the title is taken from the service, the pause button shows, any
					// blink stops with the time left visible, and the seek bar and time go back to
					// the start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setTimeText("0:00");
						break;
					
					// onStop nulls the seekBar field, so it is looked up again here before being
					// reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(com.mivorio.dev130378.app230055.R.id.seekbar);
						}
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setTimeText("0:00");
						updatePlayPauseButtons(false);
						
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is cleared unless it already shows the no_track text, so a "no
						// track" message stays on screen after a stop.
						if (statusText != null && !statusText.equals(getString(com.mivorio.dev130378.app230055.R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					
					// updatePlaybackUi restarts the one-second position polling; the blink is
					// stopped because the time must stay steady while playing.
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						
						if (timeBlinker != null && timeCurrentView != null) {
							timeBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
	
						break;
					
					// Paused: the elapsed time starts flashing, and it keeps flashing until a
					// Preparing, Stopped or Playing state stops the blink.
					case Paused:
						updatePlayPauseButtons(false);
						
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						
						break;

					default:
						break;
				}

				// Redraws every row so the playing marker follows the new state; trackList is the
				// view found in onCreate.
				RecyclerView.Adapter adapter = trackList.getAdapter();
				
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
				// Both branches set the time text from the SEEK_POSITION extra, defaulting to 0;
				// only the seek bar update depends on the bar being present.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);

					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");

				// Empty or missing text becomes no_track. While the service is stopped, any other
				// title is blanked instead; for example, "Song" arriving after a stop becomes ""
				// unless the line already shows no_track.
				if (title == null || title.length() == 0) {
					title = getString(com.mivorio.dev130378.app230055.R.string.no_track);					
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(com.mivorio.dev130378.app230055.R.string.no_track))) {
						title = "";
					}
				}
				
				setTrackTitle(title);
			} else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
				String errorMsg = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
				
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	};
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!"com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action);
			}
		}
	};
	
	/**
	 * Handles replies from the playlist manager service. LOADED adopts the shared playlist with
	 * the stored modes, hands it to the service, shows it and saves it, while NOT_LOADED starts a
	 * fresh expand. EXPANDED adopts the list the same way without saving and hides the refresh
	 * progress. ERROR hides that progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed against the old playlist before it is replaced. It is true when the
				// service has no playlist or its playlist matches this one, and false with no
				// service connected.
				boolean isCurrentPlaylist = (audioService == null ? false : (audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				// Repeat follows the stored REPEAT_MODE on every load, and shuffle follows
				// getPlaylistOrderMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
				// The manager passes the playlist through a static slot rather than in the intent.
				// A null slot leaves the screen and the service untouched.
				Playlist newPlaylist = Radio38712_PlaylistManager.getSharedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					// syncServicePlaylist remaps the service's current track onto the new list
					// before the service receives it, so the playing position is kept.
					syncServicePlaylist(playlist);
					
					updateTrackList();
					// Sends the list, now carrying the applied modes, back to the manager to be
					// written to Radio38712_playlist.json.
					savePlaylist();

					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						// Each place in this class that hands a playlist to the service also sets
						// playerType to 3, matching the PLAYER_TYPE extra sent from onStart and
						// onClick.
						audioService.playerType = 3;
					}
					
					updatePlaybackUi();
					
					// onStop stopped the blink, so it is started again when the reloaded list is
					// the one paused in the service.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
				
				return;
			} else if ("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When no saved playlist could be loaded, the playlist is rebuilt and expanded
				// from the resource arrays instead.
				loadAndExpandPlaylist();
				return;
			} else if ("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = (audioService == null ? false : (audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
				Playlist newPlaylist = Radio38712_PlaylistManager.getSharedPlaylist();
				
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncServicePlaylist(playlist);

					updateTrackList();
					
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// The refresh progress is hidden even when the shared slot was empty, so the
				// spinner cannot stay up after an expand ends.
				hideRefreshButton();
				return;
			} else if ("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			} else if ("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
				
				if (statusStr != null) {
					// PlaylistStatus.valueOf throws on a status name it does not know.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshButton();
							return;
							
						case ERROR_LOADING:
							return;
							
						case ERROR_SAVING:
							return;

						default:
							return;
					}
				}
			}
		}
	};

	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	
	protected RecyclerView trackList;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private View trackInfoView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	
	private int primaryColor = 0xdfffffff;
	private int tintColor = 0xdfffffff;
	private String statusText;
	
	/**
	 * These flags gate both the ringtone, notification and alarm entries added in
	 * onCreateItemContextMenu and the handling of those groups in onContextItemSelected.
	 */
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean ringtoneAllowed = false;

	/**
	 * Gates the share entry of the row menu and its handling in onContextItemSelected.
	 */
	private boolean shareAllowed = true;
	private Toast toast = null;
	
	/**
	 * Track index from the AutoPlayTrack launch extra, or -1 for none. Whichever of
	 * onServiceConnected or updateTrackList runs with the service connected consumes it and resets
	 * it to -1.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * The trackInfo fields hold the text shown by dialog 2. They are written by showTrackInfo and
	 * clearTrackInfo, and saved in onSaveInstanceState so the dialog can be refilled after
	 * recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details dialog 3 is fetching; pendingTask is that fetch. Both are cleared when
	 * the fetch ends, is cancelled, or fails to open its asset.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;
	/**
	 * Url compared by isNewHtml: a live stream whose url equals it skips the stream-stats fetch
	 * and shows its details with empty stats.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	/**
	 * When true, the first track plays once the service connects or the list is shown; onCreate
	 * starts it as false.
	 */
	private boolean playFirstOnConnect;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	/**
	 * Set when showRefreshButton runs before the refresh menu item exists, so that
	 * onCreateOptionsMenu can expand the item once it is built.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean refreshNeeded;
	private MenuItem refreshMenuItem;
	private PlayerType playerType = PlayerType.STREAM;
	
	private AudioService audioService;
	/**
	 * Lets onStart skip a second bind while the first connection is still pending. onStop unbinds
	 * when either flag is set.
	 */
	private boolean serviceBindRequested = false;
	private boolean serviceBound = false;
	/**
	 * On connect the service is taken from the ServiceBinder's reference and the controls refresh.
	 * The service then gets this playlist if it holds none or an empty one; if its playlist
	 * matches, the activity adopts the service's instance so both share one current index. Finally
	 * any pending auto-play runs.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder  binder) {
				audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
				serviceBound = true;
				
				updatePlaybackUi();
				
				if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (timeBlinker != null) {
						timeBlinker.start();
					}
				}

				if (playlist != null && audioService != null) {
					Playlist currentPlaylist = audioService.getPlaylist();
					
					if (currentPlaylist == null || currentPlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else if (playlist.matches(currentPlaylist)) {
						// Sharing the service's instance means track changes made by the service
						// show up in this list without copying.
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						
						PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}

					// An explicit auto-play track takes precedence over playFirstOnConnect, and
					// both requests are cleared once one has run.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						playFirstOnConnect = false;
					} else if (playFirstOnConnect) {
						playTrack(0);
						playFirstOnConnect = false;
					}					
				}
				// Both connections call startCacheSync. If the cache service connects first its
				// pass runs without playback info, and this later call cancels that pass and
				// replaces it with a full one.
				startCacheSync();
        }

		@Override
        public final void onServiceDisconnected(ComponentName className) {
        	// Only the bound flag is cleared here; audioService keeps its reference until
        	// onDestroy sets it to null.
        	serviceBound = false;
        }
	};
	
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder  binder) {
				audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
				cacheServiceBound = true;
				
				// The shared cache file is selected first, then mergeAndDelete runs with this
				// activity's own cache file name, and only then does a cache pass start.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.mergeAndDelete("Radio38712_cache.dat");
				startCacheSync();
        }

		@Override
        public final void onServiceDisconnected(ComponentName className) {
        	pendingInfo = null;
        }
	};
	
	private CacheSyncTask cacheTask;

	/**
	 * Runs the cache pass over this list once the cache service is bound; a running pass is
	 * cancelled first.
	 */
	private void startCacheSync() {
		if (audioCacheService != null && playlist != null) {
			if (cacheTask != null) {
				// cancel(true) makes the running pass stop at its next isCancelled check. A new
				// task is created each time because an AsyncTask instance can be executed only
				// once.
				cacheTask.cancel(true);
			}
			cacheTask = new CacheSyncTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}
	private CacheStatusListener pendingInfo;
	
	
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private LocalBroadcastManager broadcastManager;
	
	int accentColor = -1;
	private int toolbarColor;

	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	
	private boolean shareMenuVisible = true;
	private boolean timeBlinkVisible = false;
	// Blinks the elapsed time while playback is paused
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Polls the service position, reposting itself every 1000 ms only while the service is
	 * playing, so polling ends by itself after a pause or stop. A position of -1 is shown as 0:00.
	 * The seek bar or the time view carries the repost, and updatePlaybackUi and onStop remove it.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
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

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					int position = audioService.getPosition();
					
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};
	
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(com.mivorio.dev130378.app230055.R.array.activity_000_classes);
	}

	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev130378.app230055.R.string.Radio38712_activity_title);
	}
	

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	
	/**
	 * Gives "radio_event", the lower-cased type name with an "_event" suffix.
	 */
	private static String getEventPrefix() {
		return "Radio".toLowerCase() + "_event";
	}

	
	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream, and that a ringtone is only set on a device
	 * with a phone. Each failed check shows a toast and returns. The copy itself is handed to
	 * SetRingtoneService with the item, the playlist folder and the ringtone type.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		// Check that there is something to set
		String state = Environment.getExternalStorageState();
		
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(com.mivorio.dev130378.app230055.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, com.mivorio.dev130378.app230055.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		
		if (item == null) {
			Toast.makeText(this, com.mivorio.dev130378.app230055.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this, getString(com.mivorio.dev130378.app230055.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		// Devices with no telephony cannot take a ringtone, but notification and alarm sounds
		// still go ahead.
		if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, com.mivorio.dev130378.app230055.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		// Run the service to do the real work
		Intent intent = new Intent(this, SetRingtoneService.class);
		
		intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
     	startService(intent);
	}

	
	/**
	 * Maps the three RingtoneManager types to display names for the toasts. Any other value
	 * throws, and each caller in this class passes one of the three.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(com.mivorio.dev130378.app230055.R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(com.mivorio.dev130378.app230055.R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(com.mivorio.dev130378.app230055.R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}


	/**
	 * Asks the manager to load Radio38712_playlist.json, passing maxAgeMillis as
	 * MAX_AGE_MILLISECS. The answer returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
	 * the latter leads to loadAndExpandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent plIntent = new Intent("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.action.LOAD", null, this, Radio38712_PlaylistManager.class);
		
		plIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio38712_playlist.json");
		plIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(plIntent);
	}

	
	/**
	 * Places an empty playlist carrying the path, source, shuffle mode, repeat OFF and id into the
	 * manager's shared slot. It then asks the manager to expand it from the four resource arrays
	 * and save it afterwards. The refresh progress shows until PLAYLIST_EXPANDED or
	 * ERROR_EXPANDING hides it.
	 */
	private void loadAndExpandPlaylist() {
		Intent plIntent = new Intent("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio38712_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.path = "Radio38712/radio_playlist_230055_130378_38712";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistOrderMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio38712_PlaylistManager.setSharedPlaylist(builder.build());
		
		plIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev130378.app230055.R.array.Radio38712_track_files);
		plIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev130378.app230055.R.array.Radio38712_track_titles);
		plIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev130378.app230055.R.array.Radio38712_track_descriptions);
		plIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev130378.app230055.R.array.Radio38712_track_types);
		plIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio38712_playlist.json");
		plIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(plIntent);
		
		showRefreshButton();
	}
	
	
	/**
	 * Play hands this playlist to the service and starts it at the playlist's current index, or at
	 * 0 with no playlist. Prev and next go through the service when it is playing this list;
	 * otherwise they only move the local index and redraw the rows, without starting audio.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		
		int id = view.getId();
		
		if (id == com.mivorio.dev130378.app230055.R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				
				intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
				startService(intent);
				
				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == com.mivorio.dev130378.app230055.R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == com.mivorio.dev130378.app230055.R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == com.mivorio.dev130378.app230055.R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				
				RecyclerView.Adapter adapter = trackList.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev130378.app230055.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.mivorio.dev130378.app230055.R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				
				RecyclerView.Adapter adapter = trackList.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, com.mivorio.dev130378.app230055.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == com.mivorio.dev130378.app230055.R.id.indicator_shuffle) {
			// The current mode is read through getPlaylistOrderMode, so a saved preference wins
			// over the playlist's own field. Example: a saved SEQUENTIAL mode turns into SHUFFLE
			// with the "shuffle is on" toast.
			Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
			
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.mivorio.dev130378.app230055.R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.mivorio.dev130378.app230055.R.string.audio_shuffle_is_off));
			}
		} else if (id == com.mivorio.dev130378.app230055.R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

			if (playlist != null && playlist.repeatMode != null) {
				repeatMode = playlist.repeatMode;
			}

			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step;
			// with no playlist the cycle starts from OFF.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev130378.app230055.R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev130378.app230055.R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev130378.app230055.R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}
	
	
	/**
	 * Inflates the playback controls, sets up the list, restores the track-info state and reads
	 * the auto-play extra. It then either asks the manager for the playlist or builds it at once,
	 * and applies the toolbar colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent;

		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(com.mivorio.dev130378.app230055.R.string.Radio38712_activity_title);
		
		ViewStub playbackControls = (ViewStub)findViewById(com.mivorio.dev130378.app230055.R.id.music_controls);
		
		if (playbackControls != null) {
			playbackControls.setLayoutResource(com.mivorio.dev130378.app230055.R.layout.radio_controls);
			// NO_ID keeps whatever id the inflated root declares, instead of replacing it with the
			// stub's inflated id.
			playbackControls.setInflatedId(View.NO_ID);
			
			if (playbackControls.inflate() == null) {
				playbackControls.setVisibility(View.GONE);
			}
		}
		
		playButton = (ImageButton)findViewById(com.mivorio.dev130378.app230055.R.id.play);
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		pauseButton = (ImageButton)findViewById(com.mivorio.dev130378.app230055.R.id.pause);
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		stopButton = (ImageButton)findViewById(com.mivorio.dev130378.app230055.R.id.stop);
		
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		trackList = (RecyclerView)findViewById(com.mivorio.dev130378.app230055.R.id.recycler);
		// Content changes are not allowed to resize the RecyclerView, so adapter refreshes skip a
		// full relayout of the list.
		trackList.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		trackList.setLayoutManager(layoutManager);
		
		// -1 marks the accent color as not yet resolved.
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		
		// Set up state for track info dialog, if necessary
		boolean haveWorkToReconnect = false;
		
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			haveWorkToReconnect = showingTrackInfo;
			// Each key read here matches the key written in onSaveInstanceState, so a renamed key
			// on one side silently loses that value.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			
			if (pendingItem != null) {
				haveWorkToReconnect = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			
			// The saved title is shown again at once, before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		// Track to start playing, if any
		intent = getIntent();
		
		// The extra is read only on a fresh start, so a rotation does not start the same track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		// Find or create playlist
		playFirstOnConnect = false;
		
		// A load already running in the manager, for example from before recreation, is not
		// started twice; the activity waits for its broadcast, which arrives once onStart
		// registers the receiver.
		if (!Radio38712_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app230055.R.array.Radio38712_track_types, com.mivorio.dev130378.app230055.R.array.Radio38712_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true;
				// The default max age is one day. It is 0 when reconnecting to track-info work.
				loadPlaylist(showingTrackInfo || haveWorkToReconnect ? 0 : DateUtils.DAY_IN_MILLIS);
			} else {
				// When Playlist.isExpandable reports false, the playlist is built synchronously from the
				// resource arrays, and no manager round trip takes place.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.path = "Radio38712/radio_playlist_230055_130378_38712";
				Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, com.mivorio.dev130378.app230055.R.array.Radio38712_track_files, com.mivorio.dev130378.app230055.R.array.Radio38712_track_titles,
											com.mivorio.dev130378.app230055.R.array.Radio38712_track_descriptions, com.mivorio.dev130378.app230055.R.array.Radio38712_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistOrderMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				
				playlist = resourceBuilder.build();
				
				updateTrackList();
			}
		} else {
			// After recreation these flags were already restored from the bundle, so they are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev130378.app230055.R.array.Radio38712_track_types, com.mivorio.dev130378.app230055.R.array.Radio38712_track_files);
				refreshNeeded = playlistExpandable;
			}
			
			// Shows the progress again if an expand is still running in the manager.
			if (Radio38712_PlaylistManager.isExpanding(this)) {
				showRefreshButton();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev130378.app230055.R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// Get the screen rotation
		if (display != null) {
			rotation = display.getRotation();
		}
		
		// -1 makes applyToolbarColors take its color from the toolbar theme.
		applyToolbarColors(-1);
	}
	

	/**
	 * Binds the audio and cache services and registers the three local receivers; onStop undoes
	 * each of these. The null and flag checks keep a repeated onStart from binding or registering
	 * twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type preference into the activity's own field; the service is still
		// sent the value 3 below.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to Service
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			
			Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);

			intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
			
			bindService(intent,
							audioServiceConnection,
							Context.BIND_AUTO_CREATE);
		}

		// The cache service, for the cache pass
		if (!cacheServiceBound) {
			// Stores bindService's result, so a bind that fails is retried on the next onStart.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Register for state change broadcasts
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
			
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio38712.AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		// Register for ringtone setter broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter filter =  new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio38712.SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		// Register for playlist manager broadcasts
		if (playlistManagerReceiver == null) {
			IntentFilter filter =  new IntentFilter("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new Radio38712.PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Returns at once while the service is not yet connected; onServiceConnected calls it
		// again once it is.
		updatePlaybackUi();
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change that retains the instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	
	/**
	 * Writes the track-info state and the flags that onCreate reads back. The scroll offset is
	 * taken from the live scroll view only while dialog 2 shows; otherwise no offset is written
	 * and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.scrollview);
			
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Records the list's scroll position and the current track each time the activity pauses.
		savePlaylistState();
		retainingInstance = false;
	}

	
	@Override
	protected void onRestart() {
		// For expandable playlists the stored manager status decides the reload. EXPANDED triggers
		// a new expand, SAVED reloads the saved file with a one-day maximum age, and other
		// statuses reload nothing.
		super.onRestart();

		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio38712_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				loadAndExpandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}


	@Override
	protected void onUserLeaveHint() {
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(com.mivorio.dev130378.app230055.R.menu.radio_list_options_menu, menu);

		// When sharing is visible, the item shows as an action if there is room, with the share
		// icon; otherwise it is removed from the menu.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(com.mivorio.dev130378.app230055.R.id.share);
			
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				item.setIcon(com.mivorio.dev130378.app230055.R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(com.mivorio.dev130378.app230055.R.id.share);
		}
		
		// The refresh item stays only while refreshNeeded is set. A progress request that arrived
		// before the menu existed is applied now that the item can be found.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(com.mivorio.dev130378.app230055.R.id.refresh);
			
			if (progressWhenReady) {
				showRefreshButton();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev130378.app230055.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	
	/**
	 * Repeat entries count as handled only when a playlist exists. The shuffle entries leave
	 * handled false, so after switching the mode they also reach super.onOptionsItemSelected.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case com.mivorio.dev130378.app230055.R.id.repeat_mode_all:
				handled = playlist != null;
				
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				
				break;
				
			case com.mivorio.dev130378.app230055.R.id.repeat_mode_off:
				handled = playlist != null;
				
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				
				break;

			case com.mivorio.dev130378.app230055.R.id.repeat_mode_single:
				handled = playlist != null;
				
				if (handled) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				
				break;

			case com.mivorio.dev130378.app230055.R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case com.mivorio.dev130378.app230055.R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case com.mivorio.dev130378.app230055.R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				
				handled = true;
				break;
			}

			case com.mivorio.dev130378.app230055.R.id.refresh:
				// Saving the scroll position first lets updateTrackList restore it once the
				// expanded list arrives.
				savePlaylistState();
				loadAndExpandPlaylist();
				getEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case com.mivorio.dev130378.app230055.R.id.goto_current_track:
				Toast.makeText(this, com.mivorio.dev130378.app230055.R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			// Builds the share text from the service's now-playing text, adding the uri of a
			// remote item. Without a current service track it falls back to the playlist's current
			// item, and finally to the app name. Example: now-playing "Song" on a remote item
			// gives the listening_to text for "Song", a space, and the item's uri.
			case com.mivorio.dev130378.app230055.R.id.share: {
				String message = "";
				
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
		
					if (title != null && title.length() > 0 && !title.equals(getString(com.mivorio.dev130378.app230055.R.string.no_track))) {
						message = getString(com.mivorio.dev130378.app230055.R.string.listening_to, title);
					}
		
					AudioItem currentItem = audioService.getCurrentItem();
			        
			        if (currentItem != null && currentItem.isRemote()) {
			        	if (message.length() > 0) {
			        		message += (" ");
			        	}
			        	
			        	message += currentItem.uri;
			        }		
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			        AudioItem currentItem = playlist.getCurrentItem();

			        message = buildNowPlayingText(currentItem);
				}
				
		        if (message.length() == 0) {
		        	message = getString(com.mivorio.dev130378.app230055.R.string.listening_to, AppUtils.getAppName(this, accentColor));
		        }
				
		        Intent sendIntent = new Intent(Intent.ACTION_SEND);
		        
		        sendIntent.setType("text/plain");
		        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		        startActivity(sendIntent);
				
				handled = true;
				break;
			}

			default:
				break;
		}
		
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		
		return handled;
	}
	
	
	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
	 * and stops polling and blinking. It then unbinds both services and unregisters the receivers,
	 * so no broadcast updates the UI while stopped.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		if (playlistExpandable && !Radio38712_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressRunnable);
		}

		// onServiceConnected starts the blink again when playback is still paused.
		if (timeBlinker != null && timeCurrentView != null) {
			timeBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		// serviceBindRequested alone is enough to unbind, because bindService registered the
		// connection even if onServiceConnected has not run yet.
		if (serviceBound || serviceBindRequested) {
			// Unbind from Service
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Dropping these cached views makes setTrackTitle and the seek-bar code look them up again
		// after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshButton();
	}
	

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// -1 is not a track position, so such items go straight to the superclass.
		int id = menuItem.getItemId();
		
		if (id == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int groupId = menuItem.getGroupId();

		// The group ids match those added in onCreateItemContextMenu: 1 ringtone, 2 notification, 3
		// alarm, 4 share and 6 track info. The item id is the track position.
		switch (groupId) {
			// When the system write-settings permission is held, the flow moves on to the storage
			// permission step. Otherwise the user is asked for write-settings first, and
			// onActivityResult resumes the chain afterwards.
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestSetRingtonePermission(1, id);
					} else {
						requestWriteSettingsPermission(1, id);
					}

					return true;
				}
				
				break;
			
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSetRingtonePermission(2, id);
					} else {
						requestWriteSettingsPermission(2, id);
					}

					return true;
				}
					
				break;
			
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSetRingtonePermission(3, id);
					} else {
						requestWriteSettingsPermission(3, id);
					}

					return true;
				}
					
				break;
			
			// Shares the text built by buildNowPlayingText for the row's item, falling back to the
			// app name when that text is empty.
			case 4: {
				if (!shareAllowed) {
					break;
				}
				
				Intent intent = null;
				
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
				
					if (item != null) {
						String message = buildNowPlayingText(item);
						
				        if (message.length() == 0) {
				        	message = getString(com.mivorio.dev130378.app230055.R.string.listening_to, AppUtils.getAppName(this, accentColor));
				        }
						
				        intent = new Intent(Intent.ACTION_SEND);
				        intent.setType("text/plain");
				        intent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, com.mivorio.dev130378.app230055.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev130378.app230055.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
					return true;
				}
				
				break;
			}
			
			// Stores the item and shows progress dialog 3, whose onPrepareDialog starts the fetch.
			// The item counts as handled even with no playlist.
			case 6:
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
				
					if (item != null) {
						item.type.isLiveStream();
				
						pendingItem = item;
						showDialog(3);
					}
				}
			
				return true;
			
			// Downloads the item and plays it once the download is done, through a PendingIntent
			// carrying a PLAY intent. That intent holds the track index, the playlist id, the
			// manager's action prefix, the title, and a pending load intent so the service can
			// reload the playlist. Without a bound cache service the same request goes out as a
			// DOWNLOAD intent with AUTOPLAY set.
			case 11:
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;

						Intent intent =  new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
					
						intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", id);
						intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
						
						if (currentPlaylist != null) {
							intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						
						intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio38712_PlaylistManager.getActionPrefix());
						
						if (title != null && !title.isEmpty()) {
							intent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
						}
						
						Intent plLoadServiceIntent = Radio38712_PlaylistManager.createLoadIntent(this, "Radio38712_playlist.json");
						// Each PendingIntent gets its own request code from RequestCodes.next(),
						// so the load intent and the play intent stay separate PendingIntents
						// instead of matching one another.
						PendingIntent plLoadIntent = PendingIntent.getService(this, RequestCodes.next(), plLoadServiceIntent, 0);
						intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT", plLoadIntent);
						
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						
						if (pendingIntent == null) {
							Toast.makeText(this, com.mivorio.dev130378.app230055.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						if (audioCacheService != null) {
							audioCacheService.download(item.uri, false, true, pendingIntent);
						} else {
							intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);						
						}
						
						getEventPrefix();
						getActivityTitleForAnalytics();
						return true;
					}
				}
				
				break;
			
			// Downloads the item without autoplay, either directly or through a DOWNLOAD intent
			// when the cache service is not bound.
			case 12:
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
							startService(intent);						
						}
						
						return true;
					}
				}
				
				break;

			// Cancelling needs the bound cache service. When it is missing, the break still
			// reaches the final return true, as every break in this switch does; only default and
			// id -1 reach the superclass.
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(id);
					
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				
				break;

			// Both groups play the chosen row through playTrack.
			case 14:
			case 15:
				playTrack(id);
				getEventPrefix();
				getActivityTitleForAnalytics();
				return true;
			
			// Pauses only when the service is playing this playlist and the row is its current
			// track; otherwise the break leads to the final return true.
			case 16:
				if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;

			// Stops only when the row is the current track of this playlist in the service, with
			// the same guard as pause.
			case 17:
				if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }

                break;
			
			// Resets the saved playback progress of the row to 0. When that row is the current
			// track of this playlist, playback is stopped first; the rows are redrawn only when
			// something was reset.
			case 18:
				if (audioService != null && playlist != null) {
                    boolean changed;
                    
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                        	audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        
                        changed = true;
                    } else if (audioCacheService != null) {
                    	audioCacheService.setItemProgress(playlist.getUri(id), 0);
                    	changed = true;
                    } else {
                    	changed = false;
                    }
                    
                    if (changed) {
						RecyclerView.Adapter adapter = trackList.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
                    }

                    return true;
                }

                break;

			// Deletes the cached copy of the item, directly or through a DELETE intent when the
			// cache service is not bound.
			case 19:
				if (playlist != null) {
					AudioItem item = playlist.getItem(id);
					
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
							startService(intent);						
						}
						
						return true;
					}
				}
				
				break;
			
			default:
				return super.onContextItemSelected(menuItem);
		}

		return true;
	}
	
	
	/**
	 * Builds the shared text. For example, title "Song", album "A" and year "1999" give "Song (A,
	 * 1999)", and the artist alone gives "Song (B)". The URL is appended when the item shows it.
	 * An item with no title falls back to its URL, and a non-empty result is wrapped in the
	 * listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String title = "";
		
		if (item != null) {
	    	if (item.title != null && item.title.length() > 0) {
	        	title = item.title;
	        			
	        	String album = item.album;
	        	String artist = item.artist;
	        	String year = item.year;
	        	boolean haveAlbum = album != null && album.length() > 0;
	        	boolean haveArtist = artist != null && artist.length() > 0;
	        	boolean haveYear = year != null && year.length() > 0;
	        	
	        	if (haveAlbum || haveArtist || haveYear) {
	        		title += " (";
	        		
	        		if (haveAlbum) {
	        			title += album;
	        			
	        			if (haveArtist) {
	        				title += (", " + artist);
	        			}
	        			
	        			if (haveYear) {
	        				title += (", " + year);
	        			}
	        		} else if (haveArtist) {
	    				title += artist;
	    				
	        			if (haveYear) {
	        				title += (", " + year);
	        			}	        			
	        		} else if (haveYear) {
	    				title += year;
	        		}
	        		
	        		title += ")";
	        	}

		        if (item.isRemote()) {
		        	if (title.length() > 0) {
		        		title += " ";
		        	}
		        	
		        	title += item.uri;	        	
		        }
	        } else {
	        	if (item.uri != null && item.uri.length() > 0) {
		        	title = item.uri; 
		        }
	        }
		}
		
		return title.length() > 0 ? getString(com.mivorio.dev130378.app230055.R.string.listening_to, title) : title;
	}
	

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
		

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}
	

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev130378.app230055.R.layout.audio_main);
	}
	

	/**
	 * Cancels any running detail fetch and drops the service reference before the superclass tears
	 * down, so later callbacks find no item or service.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	
	/**
	 * A background of -1 means no swatch color and leaves the controls' background as it is; the
	 * text color is passed on either way.
	 */
	@Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    	if (backgroundColor != -1) {
        	toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(com.mivorio.dev130378.app230055.R.id.music_controls);

            if (musicControls != null) {
            	musicControls.setBackgroundColor(toolbarColor);
            }
    	}
    	
    	applyToolbarColors(textColor);
    }
    

    /**
     * Dialog 2 is the track-info dialog, and its content view is kept in trackInfoView so that
     * onPrepareDialog can fill it on each show. Dialog 3 is the indeterminate progress shown while
     * details are fetched. Closing dialog 2 clears showingTrackInfo, and cancelling dialog 3
     * aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

    	switch (id) {
			case 2: {
		    	LayoutInflater factory = LayoutInflater.from(this);
		        View content = factory.inflate(com.mivorio.dev130378.app230055.R.layout.audio_track_info, null);
				trackInfoView = content;
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        
				builder.setTitle(com.mivorio.dev130378.app230055.R.string.track_info_dialog_title);
				builder.setView(content);
				builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public final void onClick(DialogInterface dialog, int button) {
									showingTrackInfo = false;
								}
							});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public final void onCancel(DialogInterface dialog) {
											showingTrackInfo = false;
										}
									});
	 			
	 			return builder.create();
			}

			case 3: {
		    	ProgressDialog progressDialog = new ProgressDialog(this);
		    			
		    	progressDialog.setMessage(getString(com.mivorio.dev130378.app230055.R.string.getting_track_info));
		    	progressDialog.setIndeterminate(true);
		    	progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    								@Override
		                    				public final void onCancel(DialogInterface dialog) {
		                    					if (pendingTask != null) {
		                        					pendingTask.cancel(true);
		                        					pendingTask = null;
		                        					pendingItem = null;
		                        					// Discards the managed progress dialog, so the next
		                        					// request builds a new one.
		                        					removeDialog(3);
		                    					}
											}
		                    			});
		    			
		    	return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
    }
    

    /**
     * For dialog 2 it fills every section; a section whose text is empty hides its heading, rule
     * and text. For dialog 3 it picks and starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);

    	switch (id) {
			case 2:
				// The fields are filled only while showingTrackInfo is set, so a managed re-show
				// after the dialog was closed leaves the old text in place.
				if (showingTrackInfo && trackInfoView != null) {
	    			TextView titleView = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.title_text);
	    			
	    			if (titleView != null) {
	    				// An empty or missing title shows the track_has_no_title text, so the
	    				// title line is never blank.
	    				String trackTitle = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(com.mivorio.dev130378.app230055.R.string.track_has_no_title) : trackInfoTitle;
	    				
	    				titleView.setText(trackTitle);
	    			}
	    			
	   				View artistHeadingView = trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.artist_heading);
	   				View artistLineView = trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.artist_line);
	    			TextView artistView = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.artist_text);
	    			
	    			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
	    				if (artistHeadingView != null) {
	    					artistHeadingView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (artistLineView != null) {
	    					artistLineView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (artistView != null) {
	    					artistView.setText(trackInfoArtist);
	    					artistView.setVisibility(View.VISIBLE);
	    				}
	    			} else {
	    				if (artistHeadingView != null) {
	    					artistHeadingView.setVisibility(View.GONE);
	    				}
	    				
	    				if (artistLineView != null) {
	    					artistLineView.setVisibility(View.GONE);
	    				}
	    				
	    				if (artistView != null) {
	    					artistView.setVisibility(View.GONE);
	    				}
	    			}
	    			
	   				View albumHeadingView = trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.album_heading);
	   				View albumLineView = trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.album_line);
	    			TextView albumView = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.album_text);
	    			
	    			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
	    				if (albumHeadingView != null) {
	    					albumHeadingView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (albumLineView != null) {
	    					albumLineView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (albumView != null) {
	    					albumView.setText(trackInfoAlbum);
	    					albumView.setVisibility(View.VISIBLE);
	    				}
	    			} else {
	    				if (albumHeadingView != null) {
	    					albumHeadingView.setVisibility(View.GONE);
	    				}
	    				
	    				if (albumLineView != null) {
	    					albumLineView.setVisibility(View.GONE);
	    				}
	    				
	    				if (albumView != null) {
	    					albumView.setVisibility(View.GONE);
	    				}
	    			}
	    			
	   				View yearHeadingView = trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.year_heading);
	   				View yearLineView = trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.year_line);
	    			TextView yearView = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.year_text);
	    			
	    			if (trackInfoYear != null && trackInfoYear.length() > 0) {
	    				if (yearHeadingView != null) {
	    					yearHeadingView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (yearLineView != null) {
	    					yearLineView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (yearView != null) {
	    					yearView.setText(trackInfoYear);
	    					yearView.setVisibility(View.VISIBLE);
	    				}
	    			} else {
	    				if (yearHeadingView != null) {
	    					yearHeadingView.setVisibility(View.GONE);
	    				}
	    				
	    				if (yearLineView != null) {
	    					yearLineView.setVisibility(View.GONE);
	    				}
	    				
	    				if (yearView != null) {
	    					yearView.setVisibility(View.GONE);
	    				}
	    			}
	    			
	   				View shoutcastHeadingView = trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.shoutcast_heading);
	   				View shoutcastLineView = trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.shoutcast_line);
	    			TextView shoutcastView = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.shoutcast_text);
	    			
	    			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
	    				if (shoutcastHeadingView != null) {
	    					shoutcastHeadingView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (shoutcastLineView != null) {
	    					shoutcastLineView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (shoutcastView != null) {
	    					shoutcastView.setText(trackInfoShoutcast);
	    					shoutcastView.setVisibility(View.VISIBLE);
	    				}
	    			} else {
	    				if (shoutcastHeadingView != null) {
	    					shoutcastHeadingView.setVisibility(View.GONE);
	    				}
	    				
	    				if (shoutcastLineView != null) {
	    					shoutcastLineView.setVisibility(View.GONE);
	    				}
	    				
	    				if (shoutcastView != null) {
	    					shoutcastView.setVisibility(View.GONE);
	    				}
	    			}
	    			
	   				View descriptionHeadingView = trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.description_heading);
	   				View descriptionLineView = trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.description_line);
	    			TextView descriptionView = (TextView)trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.description_text);
	    			
	    			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
	    				if (descriptionHeadingView != null) {
	    					descriptionHeadingView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (descriptionLineView != null) {
	    					descriptionLineView.setVisibility(View.VISIBLE);
	    				}
	    				
	    				if (descriptionView != null) {
	    					descriptionView.setText(trackInfoDescription);
	    					descriptionView.setVisibility(View.VISIBLE);
	    					
	    	    			final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.mivorio.dev130378.app230055.R.id.scrollview);
	    	    			
	    	    			if (scrollView != null) {
	    	    				// The scroll is posted so that it runs after the new text has been
	    	    				// laid out, restoring the saved offset only when a description is
	    	    				// present.
	    	    				scrollView.post(new Runnable() { @Override public final void run() { scrollView.scrollTo(0, trackInfoScrollY); }});
	    	    			}
	    				}
	    			} else {
	    				if (descriptionHeadingView != null) {
	    					descriptionHeadingView.setVisibility(View.GONE);
	    				}
	    				
	    				if (descriptionLineView != null) {
	    					descriptionLineView.setVisibility(View.GONE);
	    				}
	    				
	    				if (descriptionView != null) {
	    					descriptionView.setVisibility(View.GONE);
	    				}
	    			}
	    		}

				break;
				
			case 3:
	    		AudioItem item = pendingItem;

				if (item != null) {
		    		String url = item.uri;
		    		
	    			// A live stream fetches its stream stats unless its url equals lastBadHtml, in
	    			// which case its details show at once with empty stats. Other items read their
	    			// tags: a packaged asset through AssetInfoTask, and anything else through
	    			// StreamInfoTask.
	    			if (item.type.isLiveStream()) {
	    				if (isNewHtml(url)) {
			    			pendingItem = item;
			    			
				    		Radio38712ResolveListener callback = new Radio38712ResolveListener(this, item);
				    		ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
				    		
				    		pendingTask = task;
				    		task.execute(new String[]{url});
			    		} else {
			    			showTrackInfo(item, ListenerStats.empty());
			    		}
	    			} else {
	    				pendingItem = item;

			    		TrackInfoCallback callback = new Radio38712TrackInfoListener(this, item);
				    		
			    		if (item.isAsset()) {
				    		AssetInfoTask task = new AssetInfoTask(callback);
				    		
				    		pendingTask = task;
							
							try {
								AssetFileDescriptor afd;
								String fileName = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								
								// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
								// null or empty folder opens the uri as it is.
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}

								afd = getAssets().openFd(fileName);
								
								task.execute(new AssetFileDescriptor[]{afd});
							} catch (IOException e) {
								e.printStackTrace();
								
								pendingTask = null;
								pendingItem = null;
								
								if (handler != null) {
									handler.post(new Radio38712TrackInfoFallback(this, item));
								}
							}
			    		} else {
				    		StreamInfoTask task = new StreamInfoTask(callback);
				    		
				    		pendingTask = task;
				    		task.execute(new String[]{url});
			    		}
	    			}
    			} else {
	        		// With no pending item there is nothing to fetch, so an error toast is posted.
	        		if (handler != null) {
	        			handler.post(new Radio38712ErrorToast(this));
	        		}
	        	}

				break;

			default:
				break;
		}    	
    }		
	
	
	/**
	 * A saved PLAYLIST_MODE wins; without one the mode comes from the playlist, then from the
	 * service, and SEQUENTIAL is used only when neither exists. Enum.valueOf throws if the saved
	 * name is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getPlaylistOrderMode() {
		String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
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
	

	private SharedPreferences getAudioPreferences() {
		// This preference file holds PLAYLIST_MODE and REPEAT_MODE.
		return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
	}

	
	/**
	 * Applies the mode to both the local and the service playlist, then stores it under
	 * PLAYLIST_MODE with a synchronous commit. A toast appears only for a non-empty message, so
	 * the menu callers pass null to switch silently.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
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
	 * The service takes the mode through its own setter, and the local playlist field and the
	 * REPEAT_MODE preference are kept in step with it; PlaylistManagerReceiver reads that
	 * preference back on each load.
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
	 * Reuses one Toast, so quick repeated toggles replace its text instead of queueing several
	 * toasts.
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
	 * Looks the view up and caches it the first time; when the layout has no time view the call
	 * does nothing.
	 */
	private void setTimeText(String text) {
		TextView timeCurrentView = this.timeCurrentView;

		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(com.mivorio.dev130378.app230055.R.id.time_current);
			this.timeCurrentView = timeCurrentView;
		}
		
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}


	/**
	 * statusText keeps the text even when the view is missing, so it is saved and shown again
	 * after recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		
		TextView trackTitleView = this.trackTitleView;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.mivorio.dev130378.app230055.R.id.track_title);
			this.trackTitleView = trackTitleView;
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}


	/**
	 * Acts only when the service is connected and playing this playlist. The title is refreshed
	 * only when the cached title view was cleared, as onStop and playTrack do. Polling is removed
	 * before it is posted, so only one chain of progressRunnable runs.
	 */
	private void updatePlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}

		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			
			int position = audioService.getPosition();
			
			if (position != -1) {
				setTimeText(TimeFormatter.format(position));
			} else {
				setTimeText("0:00");
			}

			if (audioService.isPlaying() && timeCurrentView != null) {
				timeCurrentView.removeCallbacks(progressRunnable);
				timeCurrentView.postDelayed(progressRunnable, 1000);
			}
		} else {
			setTimeText("0:00");
		}
		
		updatePlayPauseButtons(audioService.isPlaying());
	}


	/**
	 * Sets the local current index, and plays only when the adapter has an item at that position
	 * and the service is connected. The service gets this playlist and a PLAY intent carrying the
	 * index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = null;
		
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
			startService(intent);
			
			// Clearing the cached title view makes updatePlaybackUi load the new track's title.
			trackTitleView = null;
			
			// When the service is not bound, it is bound with the same PLAY intent, and
			// serviceBindRequested stops onStart from binding again.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}		
	}


	/**
	 * False whenever the service is missing, the playlist is missing, or the service's playlist
	 * does not match this one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && ((playlist != null) && playlist.matches(audioService.getPlaylist()));
	}


	// Hands the reloaded playlist to the audio service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null) {
				Playlist.prepare();
				
				// The track index is remapped only when the service's playlist is another instance
				// that matches the incoming one. If the service's playlist does not match it, the
				// method returns before setPlaylist, so the service keeps its own list untouched.
				if (oldPlaylist != newPlaylist) {
					if (!oldPlaylist.matches(newPlaylist)) {
						return;
					}

					int index = oldPlaylist.getCurrentIndex();

					// Example: the service's list has index 4, but its current item is another
					// track. The new index is then looked up by item, then by uri, and stays -1 if
					// neither matches. An index that is not valid leaves the new list's own
					// current index unchanged.
					if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);

							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				
				// Copies the service's state onto the new list; savePlaylistState later stores it
				// under playerState.
				newPlaylist.playerState = audioService.getState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	/**
	 * False without a cache service or with an empty file name; otherwise it checks the file at
	 * the path that the cache service gives.
	 */
	private boolean cacheFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}


	/**
	 * The manager reads the playlist from its shared slot, so the slot is filled before the SAVE
	 * request starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio38712.PlaylistManager.action.SAVE", null, this, Radio38712_PlaylistManager.class);
		
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio38712_playlist.json");
		Radio38712_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}


	/**
	 * Stores the first fully visible row, with NO_POSITION turned into 0, in this activity's
	 * private preferences, where updateTrackList reads it back. With a playlist, its player state
	 * and current track are stored too.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt("listIndex", index);
					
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
	 * Before API 23 the write-settings permission is granted at install time, so the check always
	 * passes there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		
		return true;
	}


	/**
	 * A missing telephony service counts as having a phone; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhone() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
    	return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}


	/**
	 * Stores the pending ringtone request and track, then offers the system write-settings screen
	 * for this package under request code 50. OK opens it, and any other button or a cancel clears
	 * the pending request.
	 */
	private void requestWriteSettingsPermission(final int pendingRequest, final int trackIndex) {
		permissionRequestCode = pendingRequest;
		permissionTrackIndex = trackIndex;
		
		showConfirmDialog(getString(com.mivorio.dev130378.app230055.R.string.write_settings_permission_request),
				            new DialogInterface.OnClickListener() {
				            	@Override
				                public final void onClick(DialogInterface dialog, int which) {
				                    switch (which) {
				                        case Dialog.BUTTON_POSITIVE:
				                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				                            intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
				                            startActivityForResult(intent, 50);
				                            break;

				                        case Dialog.BUTTON_NEGATIVE:
				                            permissionRequestCode = -1;
				                        	permissionTrackIndex = -1;
				                            break;

				                        default:
				                            permissionRequestCode = -1;
				                            permissionTrackIndex = -1;
				                    }
				                }
				            },
				            new DialogInterface.OnCancelListener() {
				            	@Override
				                public final void onCancel(DialogInterface dialog) {
				                    permissionRequestCode = -1;
                                	permissionTrackIndex = -1;
				                }
				            });
	}

	
	/**
	 * Once storage permission is granted, the ringtone, notification or alarm request runs at once
	 * and the pending state is cleared. Otherwise the permission is requested, after a rationale
	 * dialog when the system asks for one. The ringtone group code doubles as the permission
	 * request code, so onRequestPermissionsResult can map the result back.
	 */
	private void requestSetRingtonePermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(com.mivorio.dev130378.app230055.R.string.file_save_permission_request),
                					new DialogInterface.OnClickListener() {
                						@Override
						                public final void onClick(DialogInterface dialog, int which) {
						                    switch (which) {
						                        case Dialog.BUTTON_POSITIVE:
						                            ActivityCompat.requestPermissions(Radio38712.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
						                            break;

						                        case Dialog.BUTTON_NEGATIVE:
						                            permissionRequestCode = -1;
	                                            	permissionTrackIndex = -1;
						                            break;

						                        default:
						                            permissionRequestCode = -1;
                                            		permissionTrackIndex = -1;
						                    }
						                }
						            },
						            new DialogInterface.OnCancelListener() {
						            	@Override
						                public final void onCancel(DialogInterface dialog) {
						                    permissionRequestCode = -1;
                                			permissionTrackIndex = -1;
						                }
						            });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
        	switch (requestCode) {
				case 1:
        			setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
        			setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
        			setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

        	permissionRequestCode = -1;
        	permissionTrackIndex = -1;
        }
	}

	
	/**
	 * Both buttons share one listener, which tells them apart by its which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		    .setMessage(message)
		    .setPositiveButton(android.R.string.ok, listener)
		    .setNegativeButton(android.R.string.cancel, listener)
		    .setOnCancelListener(cancelListener)
		    .create()
		    .show();
	}

	
	/**
	 * A null url never counts as new.
	 */
	private boolean isNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}


	/** Clears the track-info fields before a new result fills them. */
	void clearTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
	}

	/** Shows the fields in the track-info dialog when it is already open. */
	void refreshTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
			showDialog(2);
		}
	}

	/** The fetch is over and the next track-info dialog opens at its top. */
	void resetTrackInfoDisplay() {
		pendingTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending fetch and fills the dialog fields on the handler. ListenerStats.empty() is
	 * matched by identity, and it means no stream stats are shown.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats info) {
		// Fetch callbacks may call this off the main thread, so the dialog work is posted to the
		// handler. Example: item title "Station" with song title "Song" gives "Station", two line
		// separators and "Song". The stats text lists online status, current and unique listeners,
		// peak, maximum and bitrate, one per line.
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() { @Override public final void run() {
				removeDialog(3);

				if (info == null || info == ListenerStats.empty()) {
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				} else {
					String newline = System.getProperty("line.separator");

					String songTitle = info.getSongTitle();

					if (songTitle.length() > 0) {
						trackInfoTitle = item.title + newline + newline + songTitle;
					} else {
						trackInfoTitle = item.title;
					}

					StringBuilder sb = new StringBuilder();

					// A nonzero online value selects the online string; 0 selects offline.
					sb.append(getString(info.online != 0 ? com.mivorio.dev130378.app230055.R.string.metadata_status_online : com.mivorio.dev130378.app230055.R.string.metadata_status_offline));
					sb.append(newline);
					sb.append(getString(com.mivorio.dev130378.app230055.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
					sb.append(newline);
					sb.append(getString(com.mivorio.dev130378.app230055.R.string.metadata_peak_listeners, info.peakListeners));
					sb.append(newline);
					sb.append(getString(com.mivorio.dev130378.app230055.R.string.metadata_max_listeners, info.maxListeners));
					sb.append(newline);
					sb.append(getString(com.mivorio.dev130378.app230055.R.string.metadata_bitrate, info.bitrate));

					trackInfoShoutcast = sb.toString();
				}

				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				trackInfoScrollY = 0;

				showingTrackInfo = true;
				showDialog(2);

				isNewHtml(item.uri);
			}});
		}
	}


	/**
	 * The pause button shows only while playing and playing this playlist; otherwise the play
	 * button shows. Example: playback of another playlist leaves the play button visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.mivorio.dev130378.app230055.R.id.play);
		}
			
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.mivorio.dev130378.app230055.R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}


	/**
	 * -1 takes the primary color from the toolbar theme, keeping the current color when the theme
	 * attribute does not resolve; any other value is used as given. That color then tints the
	 * play, pause and stop buttons and the title and time texts.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev130378.app230055.R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			this.primaryColor = color;
		}
		
		this.tintColor = primaryColor;

		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, com.mivorio.dev130378.app230055.R.attr.toolbar_theme);

		if (toolbarTheme != 0) {
			this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
		}

		ImageView btn;
		
		btn = (ImageView)findViewById(com.mivorio.dev130378.app230055.R.id.play);
		
		if (btn != null) {
			btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		btn = (ImageView)findViewById(com.mivorio.dev130378.app230055.R.id.pause);
		
		if (btn != null) {
			btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
				
		TextView textView;
		
		textView = (TextView)findViewById(com.mivorio.dev130378.app230055.R.id.track_title);
    	
    	if (textView != null) {
    		textView.setTextColor(primaryColor);
    	}
    	
		textView = (TextView)findViewById(com.mivorio.dev130378.app230055.R.id.time_current);
    	
    	if (textView != null) {
    		textView.setTextColor(primaryColor);
    	}
    	
    	btn = (ImageView)findViewById(com.mivorio.dev130378.app230055.R.id.stop);
    	
    	if (btn != null) {
			btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    	}
	}


	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		
		playTrack(position);
		getEventPrefix();
		getActivityTitleForAnalytics();
	}


	/**
	 * Every entry uses the row position as its item id, and its group id names the action that
	 * onContextItemSelected performs. The header shows the item's title, and the ringtone entry is
	 * offered only on a device with a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		
		AudioItem item = playlist.getItem(position);
		
		if (item != null) {
        	menu.setHeaderTitle(item.title);
        	menu.add(6, position, 0, com.mivorio.dev130378.app230055.R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(com.mivorio.dev130378.app230055.R.string.audio_context_menu_title);
		}
		
		if (ringtoneAllowed && hasPhone()) {
			menu.add(1, position, 0, com.mivorio.dev130378.app230055.R.string.audio_context_menu_ringtone);
		}
		
		if (notificationAllowed) {
			menu.add(2, position, 0, com.mivorio.dev130378.app230055.R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmAllowed) {
			menu.add(3, position, 0, com.mivorio.dev130378.app230055.R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareAllowed) {
			menu.add(4, position, 0, com.mivorio.dev130378.app230055.R.string.audio_context_menu_share);
		}
	}
	

	/**
	 * The result carries no track, so the index saved by requestSetRingtonePermission is used. The
	 * pending request is cleared after any result, granted or not.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        
        permissionRequestCode = -1;
		permissionTrackIndex = -1;
    }
	
		
	/**
	 * Code 50 is the return from the write-settings screen. If the permission is now held and a
	 * request is pending, the flow goes on to the storage permission step; otherwise the pending
	 * request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
               if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						requestSetRingtonePermission(permissionRequestCode, permissionTrackIndex);
					}
               } else {
                   permissionRequestCode = -1;
                   permissionTrackIndex = -1;
               }

				break;

			default:
				break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	/**
	 * Expanding the refresh item's action view shows the progress. When the menu is not built yet,
	 * the request is kept in progressWhenReady for onCreateOptionsMenu.
	 */
	private void showRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}


	private void hideRefreshButton() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}


	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadAd(this, (LinearLayout)findViewById(com.mivorio.dev130378.app230055.R.id.contentAdLayout));
	}

	
	/**
	 * Creates the adapter the first time and afterwards only swaps in the new playlist, then
	 * restores the saved scroll position. With the service connected, it then runs any pending
	 * auto-play; without the service the request stays pending for onServiceConnected.
	 */
	private void updateTrackList() {
		if (trackList == null) {
			return;
		}
		
		RecyclerView.Adapter adapter = trackList.getAdapter();
		
		if (adapter == null) {
			trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev130378.app230055.R.layout.audio_list_row_radio38712));
		} else {
			PlaylistAdapter playlistAdapter = ((PlaylistAdapter)adapter); 
			
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());

				// Auto-play starts only when the service is stopped, or is paused on a
				// different playlist. In every other case the playing track is left alone, and the
				// request is dropped.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
			} else if (playFirstOnConnect) {
				boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
				
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
					playTrack(0);
				}
			} else {
				// With no auto-play request, nothing is started and playFirstOnConnect is left as
				// it is.
				return;
			}
			
			playFirstOnConnect = false;
		}
	}
}
