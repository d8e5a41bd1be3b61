/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService. The
 * list is either built at once from resource arrays or loaded and expanded by
 * Radio19118_PlaylistManager, which reports back through local broadcasts. The activity sends
 * play, pause, stop, previous and next requests as service intents, and it mirrors the service's
 * state, position and now-playing text from other broadcasts. The playlist, audioService and
 * audioCacheService fields are shared by the receivers, the two service connections and a
 * background cache pass. onStart binds the services and registers the receivers, and onStop undoes
 * that work. Context-menu actions open track info dialogs fed by async lookups, share text, handle
 * cache downloads, or save a track as a ringtone after the write-settings and storage permissions
 * are granted.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is the click target for the play, pause and stop buttons and for the rows, and it
 * builds and handles the rows' context menus. Every row action ends in playTrack, a service
 * intent, or a cache service call.
 */
public class Radio19118 extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	private static boolean debugEnabled = true;

	/**
	 * This field is static, so all instances of this activity share it. isParentReachable asks it
	 * whether the parent is reachable, using the key "material".
	 */
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio19118_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// These are the parent class names, read from a string-array resource each time the method
		// is called.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * This is the background cache pass, started from cacheConnection once the cache service is
	 * bound. For each playlist row it reconciles the cache record's flag and state with whether
	 * the cached file exists on disk. When the audio service is known, it also starts queued
	 * downloads and updates the playing or streaming state of rows. It returns whether anything
	 * was written, so that onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * This field must be assigned before execute(), because doInBackground reads it without a
		 * null check. cacheConnection sets it right before starting the task.
		 */
		Radio19118 activity;

		@Override
		protected final Boolean doInBackground(Void... params) {
			// This becomes true after any write to the cache service. It is the value handed to
			// onPostExecute.
			boolean changed = false;
			final Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				// Connectivity is read once for the whole pass. Queued downloads are started only
				// when the device is online at that moment.
				final boolean queueAllowed = NetworkState.isOnline();
				// With a connected audio service, the pass also handles queued downloads and
				// playback states. Without one, the else branch below only reconciles file
				// availability.
				if (activity.audioService != null) {
					// When the service is playing another playlist, currentItem falls back to
					// AudioItem.empty(). The current-track step below also requires
					// playingCurrent, so no row of this list is marked as playing in that case.
					boolean playingCurrent = playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = playlist.size();
					// The loop ends early once the task is cancelled; onStop cancels it with
					// cancel(true). Rows already written stay written.
					for (int index = 0; index < itemCount && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							// check to see if this item needs to be
							// flagged as deleted or downloaded
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged) {
									// An entry counts as available only when the file name is
									// non-empty and the file exists under the cache service's
									// path. Otherwise the cached flag is cleared.
									boolean available = activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!available) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									// An unflagged record in the DOWNLOADED state is flagged when
									// its file exists and reset to NONE when it does not. Either
									// way changed becomes true, so the list is redrawn. For
									// example, if the file was deleted outside the app, the row
									// drops back to NONE.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean available = activity.audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										if (available) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								// check state of downloads
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED record starts downloading only while online, and only
								// for a downloadable item that is not a live stream. A record left
								// in PLAYING or STREAMING is set to STOPPED unless it is the
								// current row of the list the service is playing.
								if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingCurrent || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// update the state of the current track
							if (playingCurrent && isCurrent) {
								CacheItem.CacheState newState = CacheItem.CacheState.NONE;
								if (activity.audioService.isPlaying()) {
									newState = activity.audioService.isStreaming()
											? CacheItem.CacheState.STREAMING
											: CacheItem.CacheState.PLAYING;
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								}
								if (newState != CacheItem.CacheState.NONE) {
									activity.audioCacheService.setItemStatus(uri, newState);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service there is no current track to compare against. Only
					// the flag and file checks from the first branch are repeated, with no
					// download starts and no playback states.
					int itemCount = playlist.size();
					for (int index = 0; index < itemCount && !isCancelled(); ++index) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged) {
									boolean available = activity.audioCacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!available) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean available = activity.audioCacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
										if (available) {
											activity.audioCacheService.setItemFlag(uri, true);
										} else {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected final void onPostExecute(Boolean changed) {
			// A cancelled pass, a pass with no writes, or a missing recyclerView leaves the list
			// untouched. Otherwise every row is rebound, so that new cache states are shown.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	private CacheSyncTask cacheSyncTask;

	/**
	 * This receiver is registered with the local broadcast manager in onStart for the state,
	 * position, now-playing text, track and error actions, and it is unregistered in onStop. It
	 * runs on the main thread and writes straight to the controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are dropped while the service is playing another playlist or is not
			// connected. This keeps this screen's controls from reflecting someone else's list.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the STATE extra is missing or is not the name of a
				// PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);

				switch (state) {
					// While preparing, the title shows the service's now-playing text and the
					// pause button is shown. The blinking time is stopped and forced visible, and
					// the position resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// onStop clears seekBar, so the bar is looked up again before it is reset
					// here.
					case Stopped:
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked on stop unless it already shows the no_track text.
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing:
						// updatePlaybackUi refreshes the time and restarts the once-a-second
						// progressUpdater.
						updatePlaybackUi();
						updatePlayPauseVisibility(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;

					// On pause the play button returns and the blink timer starts toggling the
					// time view's visibility.
					case Paused:
						updatePlayPauseVisibility(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;

					default:
						break;
				}

				// Each row shows its own playback state, so every state change rebinds all rows.
				// recyclerView is set in onCreate and is used here without a null check.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
				if (nowPlaying == null || nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Stopped &&
								statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * This receiver handles the replies from Radio19118_PlaylistManager. LOADED and EXPANDED both
	 * adopt the manager's current playlist and pass it to the service, and only LOADED also saves
	 * it. NOT_LOADED falls back to expanding the list from resources. EXPANDED and expansion
	 * errors end the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The playlist named here is still the activity's field, because the local
				// variable declared a few lines below is not yet in scope. playNow therefore
				// compares the service's list with the playlist that is about to be replaced.
				final boolean playNow = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));

				// the playback order and repeat mode
				// for the upcoming playlist
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistPlaybackOrder();
				// When the manager holds no playlist, nothing changes on LOADED. On EXPANDED the
				// animation still stops.
				Playlist playlist = Radio19118_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio19118.this.playlist = playlist;
					Radio19118.this.playlist.repeatMode = repeatMode;
					Radio19118.this.playlist.shuffleMode = shuffleMode;

					// The field already holds the new list when updateServicePlaylist runs. Inside
					// it, the "service list equals field" test therefore compares against the new
					// list.
					updateServicePlaylist(Radio19118.this.playlist);

					refreshTrackList();
					// The loaded list is written back to Radio19118_playlist.json through the
					// manager. The result comes back as PLAYLIST_SAVED.
					savePlaylist();
					if (playNow) {
						audioService.setPlaylist(Radio19118.this.playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// If the service is paused on this list after the reload, the time display
					// resumes blinking.
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Loading can fail, for example when the saved file is missing or older than
				// maxAge. The list is then rebuilt from the resource arrays, and expandPlaylist
				// asks the manager to save it afterwards.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean playNow = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().matches(playlist));

				// the playback order and repeat mode
				// for the upcoming playlist
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = getPlaylistPlaybackOrder();
				Playlist playlist = Radio19118_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio19118.this.playlist = playlist;
					Radio19118.this.playlist.repeatMode = repeatMode;
					Radio19118.this.playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(Radio19118.this.playlist);

					refreshTrackList();
					if (playNow) {
						audioService.setPlaylist(Radio19118.this.playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.broadcast.ERROR".equals(action)) {
				// This local variable shadows the statusText field, which stays untouched.
				// PlaylistStatus.valueOf throws if the extra is not a constant name.
				String statusText = intent.getStringExtra
						("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						// Only expansion starts the refresh animation, so only an expansion error
						// stops it here.
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Hands the new playlist to the audio service, keeping the
	 * service's current track selected when both lists match.
	 */
	private void updateServicePlaylist(Playlist newPlaylist) {
		// With no service or no new list, nothing is done. When the service holds no playlist yet,
		// it simply adopts the new list, without index recovery or state copying.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// equals compares the service's list with this activity's current playlist field,
				// not with newPlaylist. When they are the same, track recovery is skipped and the
				// service only adopts newPlaylist below.
				if (!audioPlaylist.equals(playlist)) {
					// If the service is playing an unrelated playlist, the method returns and
					// leaves the service alone. playerType is not set in that case either.
					if (!audioPlaylist.matches(newPlaylist)) {
						return;
					}
					// The service list's own index is kept when its item is the service's current
					// item. Otherwise the current item is searched in the new list, first as an
					// item and then by uri. For example, if the service plays X at index 4 and the
					// new list has X at index 2, newTrackIndex becomes 2; if X is missing, it
					// becomes -1.
					int newTrackIndex = audioPlaylist.getCurrentIndex();
					if (newTrackIndex == -1 || !AudioItem.areSame(
							audioPlaylist.getItem(newTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							newTrackIndex = newPlaylist.indexOf(item);
							if (newTrackIndex == -1) {
								newTrackIndex = newPlaylist.indexOf(item.uri);
							}
						} else {
							newTrackIndex = -1;
						}
					}
					// An invalid index such as -1 leaves the new list's current index as it was.
					if (newPlaylist.isValidIndex(newTrackIndex)) {
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}
				// The new list takes over the service's playback state. This applies on the equals
				// path too, so savePlaybackState later writes the state the service is actually
				// in.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * This handles the return from the system write-settings screen. The permission is checked
	 * again rather than trusting resultCode. When it is granted and a ringtone request is pending,
	 * the save continues; otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == canWriteSettingsRequest) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 &&
						permissionItemIndex != -1) {
					saveWithPermission(permissionRequestCode, permissionItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		// super is called for every request code, including the write-settings one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Current status text. Updated during state changes.
	 */
	private String statusText;
	/**
	 * This view is looked up lazily in setTrackTitle. onStop and playTrack set it to null so that
	 * the next title write finds the current view again.
	 */
	private TextView trackTitleView;

	/**
	 * Current track time.
	 */
	private TextView currentTimeView;

	/**
	 * Seek bar for the current track,
	 * to show total track time versus
	 * the current position.
	 */
	private SeekBar seekBar;

	/**
	 * Request code used when opening the write settings screen.
	 */
	private static final int canWriteSettingsRequest = 50;

	/**
	 * Permission request codes. During
	 * {@link #onRequestPermissionsResult(int, String[], int[])}, the
	 * request code is also used to determine the type of ringtone to save.
	 */
	private static final int ringtoneRequestCode = 1;
	/**
	 * The values 1, 2 and 3 serve both as permission request codes and as the switch keys that
	 * pick the ringtone, notification or alarm type.
	 */
	private static final int notificationRequestCode = 2;
	private static final int alarmRequestCode = 3;

	/**
	 * This pair describes the pending ringtone request, and -1 means none. It is set before any
	 * permission dialog and cleared on decline, on cancel, after onRequestPermissionsResult and
	 * after a direct save.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * Button for starting playback for a new file or
	 * continuing a file that had been paused.
	 */
	private ImageButton playButton;

	/**
	 * Button for pausing playback of a currently playing file.
	 */
	private ImageButton pauseButton;

	/**
	 * Button to stop playback.
	 */
	private ImageButton stopButton;

	/**
	 * Color applied to the playback controls and their texts.
	 */
	private int controlColor = Color.WHITE & 0xDFFFFFFF;

	/**
	 * Tint color derived from the toolbar theme.
	 */
	private int controlTintColor = Color.WHITE & 0xDFFFFFFF;

	/**
	 * -1 until onCreate reads AppUtils.getAccentColor. It is later passed to AppUtils.getAppName.
	 */
	int defaultColor = -1;

	/**
	 * Our current playlist.
	 */
	private Playlist playlist;

	/**
	 * Toast for showing messages. This toast gets shown for
	 * shuffle mode and repeat mode changes.
	 */
	private Toast toast = null;

	/**
	 * This holds the bindService result from onStart and is set again on connect. It is cleared in
	 * onStop and on disconnect, so the next onStart binds again.
	 */
	private boolean audioCacheBound;
	/**
	 * This stays null until cacheConnection connects. Callers then fall back to sending intents to
	 * AudioCacheService.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * Whether the audio service is bound.
	 */
	private boolean serviceBound = false;

	/**
	 * Set once binding to the audio service has been requested.
	 */
	private boolean serviceStarted = false;

	/**
	 * These three flags decide whether the ringtone, notification and alarm entries are added to a
	 * row's context menu. They are checked again when an entry is selected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	/**
	 * Whether sharing is offered in the track context menu.
	 */
	private boolean shareAllowed = true;

	/**
	 * Whether share is actually visible.
	 */
	private boolean shareMenuVisible = true;


	/**
	 * Handler for posting track info updates to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The blink runnable flips this flag on every tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * The display rotation is recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Makes the current time blink while playback is paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(
			new Runnable() {
				@Override
				public void run() {
					// Each tick applies the stored visibility and then flips it, so successive
					// ticks alternate. Starting from false, the first tick hides the time, the
					// second shows it, and so on.
					if (currentTimeView != null) {
						int visibility;
						if (blinkVisible) {
							visibility = View.VISIBLE;
						} else {
							visibility = View.INVISIBLE;
						}
						currentTimeView.setVisibility(visibility);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	// android activity status objects

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Each receiver is created and registered in onStart only while its field is null. onStop
	 * unregisters it and sets the field back to null, which allows the next start to register it
	 * again.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * This does nothing unless the service is connected and playing this activity's playlist.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is fetched only when trackTitleView is null, which is after onStop or
				// playTrack has cleared it. setTrackTitle then finds the view again.
				if (trackTitleView == null) {
					String nowPlaying = audioService.getNowPlayingText();
					setTrackTitle(nowPlaying);
				}

				// set current time
				int currentTime = audioService.getPosition();
				// A position of -1 from the service is shown as 0:00.
				setCurrentTimeText(currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00");

				if (audioService.isPlaying()) {
					if (currentTimeView != null) {
						// Removing the updater before posting it keeps a single pending tick, so
						// repeated UI refreshes do not stack several once-a-second updaters.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setCurrentTimeText("0:00");
			}

			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause are mutually exclusive: pause is visible only when the service is playing
	 * this playlist, and otherwise play is shown. The buttons are looked up again if the fields
	 * are null.
	 */
	private void updatePlayPauseVisibility(boolean isPlaying) {
		final boolean visible = isPlaying && isPlayingCurrentPlaylist();

		if (playButton == null) {
			// must not have been created yet, or we changed layouts
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (visible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			// must not have been created yet, or we changed layouts
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (visible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This asks the manager service to load Radio19118_playlist.json, passing maxAge in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, for
	 * example NOT_LOADED when the saved copy is older than maxAge.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.action.LOAD",
				null, this, Radio19118_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
				"Radio19118_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// serviceRef.get() may return null, so every later use checks audioService.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			// Once connected, the controls are refreshed first. If the service is paused on this
			// list, the time starts blinking.
			serviceBound = true;

			// update the values to be shown during playback
			updatePlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// Without a local playlist there is nothing to sync, and any pending autoplay waits
			// for refreshTrackList.
			if (playlist == null || audioService == null) {
				return;
			}

			final Playlist playlistFromService = audioService.getPlaylist();
			// When the service already has a non-empty list that matches this one, the activity
			// adopts the service's object, so both share one current index. A non-matching list is
			// left in the service. An empty or missing one is replaced by this activity's list.
			if (playlistFromService != null &&
					playlistFromService.size() != 0) {
				if (playlist.matches(playlistFromService)) {
					// use the service's playlist
					Radio19118.this.playlist = playlistFromService;
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						PlaylistAdapter plAdapter = (PlaylistAdapter) adapter;
						plAdapter.setPlaylist(playlistFromService);
					}
				}
			} else {
				// copy the UI playlist object to the service
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
			}

			// A track index from the launching intent wins over a pending first-track autoplay.
			// Both are cleared once used, so they fire at most once.
			if (autoPlayTrack >= 0) {
				playTrack(autoPlayTrack);
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				playTrack(0);
				autoPlayPending = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Only the bound flag is cleared. onStop still unbinds when serviceStarted is set.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The service object comes from the binder's reference. The cache file is selected
			// before mergeAndDelete is given the activity-specific file name, and the sync pass
			// starts only after both calls.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			audioCacheBound = true;

			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio19118_cache.dat");
			// The cache pass brings the rows' cache states in line with the cached files
			cacheSyncTask = new CacheSyncTask();
			// The task reads the activity through this field, so the field must be set before
			// execute().
			cacheSyncTask.activity = Radio19118.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCacheBound = false;
			// Losing the cache service also drops cacheSession.
			cacheSession = null;
		}
	};

	/**
	 * onStart overwrites this with the value from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * This is null until playerConnection connects and is reset in onDestroy. Every use in the
	 * activity first checks it for null.
	 */
	private AudioService audioService;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;

	/**
	 * Track index to play automatically, taken from the launching intent.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Whether the first track should start playing
	 * once the audio service is connected.
	 */
	private boolean autoPlayPending;

	/**
	 * The mode is written to this activity's list and to the service's list, which may be the same
	 * object. It is then persisted under PLAYLIST_MODE, where getPlaylistPlaybackOrder finds it
	 * first next time. A null or empty message shows no toast.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}

		SharedPreferences prefs = getPlaybackPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit() writes synchronously, so the new mode is stored before any later read
				// on this thread.
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * The service is told first, then the local list is updated, and the mode is saved under
	 * REPEAT_MODE. When a playlist is built or loaded, its repeat mode starts at OFF regardless of
	 * this setting.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode,
	                           String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPlaybackPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One Toast instance is created lazily and reused; each call only changes its text. Null or
	 * empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * The info dialog's view is inflated once and kept in trackInfoView, so that onPrepareDialog
	 * can fill it each time the dialog is shown. Both OK and cancel clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case track_info_dialog:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();

			case track_info_progress_dialog: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running lookup and forgets
						// the item. removeDialog discards the managed dialog, so the next
						// showDialog creates it again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(track_info_progress_dialog);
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
	 * Content view of the track info dialog.
	 */
	private View trackInfoView;
	/**
	 * This is the lookup now running, if any. It is cleared when a result or an error arrives, and
	 * onDestroy cancels it.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * For the info dialog, this fills the views from the trackInfo fields. For the progress
	 * dialog, it starts the lookup whose result later opens the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case track_info_dialog:
				// The views are filled only while showingTrackInfo is set. The dialog's buttons
				// clear that flag.
				if (showingTrackInfo &&
						trackInfoView != null) {
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// A null or empty title shows the track_has_no_title string instead.
						final String trackTitle =
								trackInfoTitle != null &&
										trackInfoTitle.length() > 0 ? trackInfoTitle :
										getString(R.string.track_has_no_title);
						titleText.setText(trackTitle);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					// Each optional section follows the same rule: heading, divider and text are
					// shown together when the value is non-empty and hidden with GONE otherwise.
					// The same rule is repeated for album, year, listener stats and description.
					if (trackInfoArtist != null &&
							trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null &&
							trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null &&
							trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null &&
							trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null &&
							trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The scroll is restored in a posted runnable so that it runs after
							// the description has been laid out. trackInfoScrollY comes from
							// onSaveInstanceState or is reset to 0.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case track_info_progress_dialog:
				// Live streams get a ShoutcastInfoTask, unless their uri equals lastBad7Html; in
				// that case the dialog is shown at once with empty stats. Other items get their
				// metadata from an asset or stream task.
				if (pendingTrackItem != null) {
					final AudioItem trackItem = pendingTrackItem;
					if (trackItem.type.isLiveStream()) {
						// isNewBadHtml is true for a non-null uri that differs from lastBad7Html.
						// A uri recorded by onError therefore skips the lookup on the next
						// request.
						if (isNewBadHtml(trackItem.uri)) {
							// request the stats; they will be shown when stats are ready
							pendingTrackItem = trackItem;
							ShoutcastInfoTask.ResolveListener trackNotify = new ShoutcastInfoTask.ResolveListener() {
								@Override
								public void onResolved(final ListenerStats stats) {
									Radio19118.this.showTrackInfo(trackItem, stats);
								}

								@Override
								public void onError(String streamUrl, int code) {
									// For codes other than -1 and -3, the progress dialog is
									// removed. For -1 or -3, only the stream uri is stored in
									// lastBad7Html.
									if (code != -1 && code != -3) {
										error();
										return;
									}
									Radio19118.this.lastBad7Html = trackItem.uri;
								}

								// The removal is posted to the handler created with the activity,
								// so the dialog work runs on that thread.
								public void error() {
									Radio19118.this.handler.post(new Runnable() {
										@Override
										public void run() {
											Radio19118.this.pendingTrackItem = null;
											removeDialog(track_info_progress_dialog);
										}
									});
								}
							};

							// Keeping the task in trackInfoTask lets the progress dialog's cancel
							// listener and onDestroy cancel it.
							ShoutcastInfoTask trackTask = new ShoutcastInfoTask(trackNotify);
							trackInfoTask = trackTask;
							trackTask.execute(trackItem.uri);
						} else {
							showTrackInfo(trackItem, ListenerStats.empty());
						}
					} else {
						// request the metadata; it will be shown when it's ready
						pendingTrackItem = trackItem;
						// Null metadata counts as an error. Otherwise the fields are filled on the
						// handler thread: the title falls back to the item's title, the
						// listener-stats text is blanked, and the description comes from the item.
						// The scroll resets before the info dialog opens.
						TrackInfoCallback trackNotify = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo metadata) {
								if (metadata == null) {
									error();
									return;
								}
								Radio19118.this.handler.post(new Runnable() {
									@Override
									public void run() {
										trackInfoTask = null;
										pendingTrackItem = null;
										removeDialog(track_info_progress_dialog);
										trackInfoTitle = metadata.title != null && metadata.title.length() > 0
												? metadata.title : trackItem.title;
										trackInfoArtist = metadata.artist;
										trackInfoAlbum = metadata.album;
										trackInfoYear = metadata.year;
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(track_info_dialog);
									}
								});
							}

							public void error() {
								Radio19118.this.handler.post(new Runnable() {
									@Override
									public void run() {
										Radio19118.this.pendingTrackItem = null;
										removeDialog(track_info_progress_dialog);
									}
								});
							}
						};
						// An asset's path is the playlist folder joined with the item uri. For
						// example, folder "music" and uri "a.mp3" give "music/a.mp3", while a null
						// or empty folder uses the uri alone. If openFd fails, the task and item
						// are cleared and the progress dialog is removed.
						if (trackItem.isAsset()) {
							// create the task
							AssetInfoTask trackTask = new AssetInfoTask(trackNotify);
							trackInfoTask = trackTask;
							try {
								// get the input file descriptor of the track
								final String fromUri = trackItem.uri;
								final String audioFolder = playlist.folder;
								String audioTrackFile = audioFolder != null &&
										!"".equals(audioFolder) ? audioFolder + "/" + fromUri : fromUri;
								AssetFileDescriptor afd = getAssets().openFd(audioTrackFile);

								// execute the track task to retrieve the metadata
								trackTask.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Radio19118.this.removeDialog(track_info_progress_dialog);
										}
									});
								}
							}
						} else {
							// Items that are neither live streams nor assets are read by a
							// StreamInfoTask from their uri.
							StreamInfoTask trackTask = new StreamInfoTask(trackNotify);
							trackInfoTask = trackTask;
							trackTask.execute(trackItem.uri);
						}
					}
				} else {
					// With no pending item, for example after a restore without one, the progress
					// dialog is only removed. That removal is posted, so it runs after this
					// prepare call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(track_info_progress_dialog);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	// The track-info steps of Radio19118TrackInfoListener and Radio19118TrackInfoFallback: clear the
	// fields, refill the shown dialog from them, and open the dialog at the top.
	void clearTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
	}

	/**
	 * showDialog on a managed dialog calls onPrepareDialog again, which refills the views from the
	 * fields.
	 */
	void updateTrackInfoViews() {
		if (showingTrackInfo) showDialog(track_info_dialog);
	}

	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	/**
	 * This shows info for a live stream. The task and pending item are cleared right away, and the
	 * dialog work is posted to the handler. When stats are present, the title gets the song title
	 * after a blank line: item "Station" and song "Song" give "Station", an empty line, then
	 * "Song".
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		trackInfoTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(track_info_progress_dialog);

					// The stats are compared by identity with ListenerStats.empty(), so the empty
					// stats passed for a skipped lookup yield only the item title and no stats
					// text.
					final boolean hasStats = stats != null && stats != ListenerStats.empty();
					String eol = System.getProperty("line.separator");
					if (hasStats) {
						String songTitle = stats.getSongTitle();
						if (songTitle.length() > 0) {
							trackInfoTitle = item.title + eol + eol + stats.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
					} else {
						trackInfoTitle = item.title;
					}
					// Five lines are shown: online when the stats' online is non-zero and offline
					// when it is 0, then listener counts, peak, maximum and bitrate.
					trackInfoShoutcast = hasStats
							? (

							getString(stats.online != 0
									? R.string.metadata_status_online
									: R.string.metadata_status_offline)
									+ eol +

									getString(R.string.metadata_current_listeners,
											stats.currentListeners, stats.uniqueListeners)
									+ eol +

									getString(R.string.metadata_peak_listeners,
											stats.peakListeners)
									+ eol +

									getString(R.string.metadata_max_listeners,
											stats.maxListeners)
									+ eol +

									getString(R.string.metadata_bitrate,
											stats.bitrate))

							: "";
					// Artist, album and year are blanked, so those sections stay hidden for
					// streams.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					// scroll back to the top of the description text
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(track_info_dialog);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Showing the tracking info dialog.
	 */
	boolean showingTrackInfo;
	/**
	 * The scroll position and the text fields below are saved in onSaveInstanceState and restored
	 * in onCreate. This lets an open info dialog show the same content after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The request is stored before the rationale is shown. OK opens the system write-settings
	 * screen for this package with request code 50, and onActivityResult continues from there.
	 * Cancel, the negative button or back clears the pending request.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
	                                            final int itemIndex) {
		// save the request so that it can be finished after getting permission
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;

		showRationaleDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
								startActivityForResult(intent, canWriteSettingsRequest);
								break;

							default:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				}
		);
	}

	/**
	 * The same listener handles both the positive and the negative button, so it has to switch on
	 * which.
	 */
	private void showRationaleDialog(String permissionRationale,
	                                 DialogInterface.OnClickListener okListener,
	                                 DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(permissionRationale)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(lastBad7Html);
	}

	/**
	 * Written by the stats listener's onError.
	 */
	volatile String lastBad7Html;

	/**
	 * The playlists are compared with matches(). Most playback paths in the activity are gated by
	 * this check.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.matches(audioService.getPlaylist());
	}


	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when it came from the manager and no save or expansion is already
		// running.
		if (playlistExpandable && !Radio19118_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// serviceStarted also covers a bind requested in onStart that has not connected yet, so
		// that binding is released too.
		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);

			serviceBound = false;
			serviceStarted = false;
		}
		if (audioCacheBound) {
			unbindService(cacheConnection);
			audioCacheBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
			// The time view is forced visible because the blink may have stopped while it was
			// hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		// The cached views are dropped so that the next use looks them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Play hands this list to the service before sending the play intent, so TRACK_INDEX refers to
	 * this list. Previous and next go through the service while it plays this list. Otherwise they
	 * only move the local index and redraw the rows, and without any playlist they show an error
	 * toast.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		final int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist, track 0 is requested.
				int selectedIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", selectedIndex);
				intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}

		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}

		} else if (id == R.id.prev) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (id == R.id.indicator_shuffle) {
			// The shuffle button flips SEQUENTIAL to SHUFFLE, and any other mode to SEQUENTIAL,
			// starting from the saved or current mode.
			Playlist.ShuffleMode shuffleMode = getPlaylistPlaybackOrder();
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
			// list or mode counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
					? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored. The item lookup inside playTrack deals with other
		// values.
		if (position < 0) {
			return;
		}
		playTrack(position);
		buildEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The scroll position and playback state are saved on every pause, so refreshTrackList can
		// restore the list position.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * The sources are tried in order: the saved PLAYLIST_MODE preference, then this list's mode,
	 * then the service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
	 * valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistPlaybackOrder() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPlaybackPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		if (savedMode != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private SharedPreferences getPlaybackPreferences() {
		return getSharedPreferences(
				"com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * This stores the first fully visible row, using 0 when none is fully visible. It also stores
	 * the list's player state and current index in this activity's own preferences, which are
	 * separate from the shared playback preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager == null) {
			return;
		}
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * The adapter is created once and afterwards only given the new list. The saved scroll row is
	 * restored, and a pending autoplay is resolved if both the list and the service are available.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio19118));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// scroll back to the saved list position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				// The && binds tighter than ||, so the track plays when the service is stopped, or
				// when it is paused on a different playlist. It does not interrupt playback that
				// is running, or a pause on this same list.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * This is set when the instance is retained across a configuration change and cleared in
	 * onPause.
	 */
	private boolean retainingInstance;

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The info dialog state, the pending lookup item, the last failed uri, the refresh flags and
	 * the title text are saved here. onCreate reads them back when savedInstanceState is not null.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		savedInstanceState.putString(LAST_BAD_7HTML, lastBad7Html);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo &&
				trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// The scroll is read from the live view, so a dialog shown again opens at the same
				// place.
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY,
				startProgressWhenActionReady);
		savedInstanceState.putBoolean(NEED_REFRESH_ACTION,
				needRefreshAction);
		savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE,
				playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT,
				statusText);
	}

	private static String buildEventName() {
		// "Radio" lowercased plus the suffix gives "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio19118_activity_title);

		// The radio controls layout is inflated into the music_controls stub. Passing NO_ID keeps
		// the inflated root's own id. The buttons below can be found only after this step.
		ViewStub viewStub = findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(android.view.View.NO_ID);
			View controlsView = viewStub.inflate();
			if (controlsView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// initialize the recycler view
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the color as unset, so the accent color is read only once.
		if (defaultColor == -1) {
			defaultColor = AppUtils.getAccentColor(this);
		}

		boolean showTrackInfoDialog = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBad7Html = savedInstanceState.getString(LAST_BAD_7HTML);
			pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A lookup that was running at save time counts as an open dialog. It forces a fresh
			// playlist load with maxAge 0 below.
			showTrackInfoDialog = pendingTrackItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);

			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// The saved title is shown again through setTrackTitle, which also keeps statusText in
			// sync.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenActionReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		// The launching intent is read only on first creation, so recreation does not play the
		// same track again.
		if (intent != null && savedInstanceState == null) {
			// check for auto play
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// initialize the current playlist
		if (!Radio19118_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio19118_track_types,
					R.array.Radio19118_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, so a saved list older than a day is not accepted. An
				// open info dialog or pending lookup uses 0 instead.
				long maxAge = 86400000L;
				if (showingTrackInfo || showTrackInfoDialog) {
					maxAge = 0L;
				}
				loadPlaylist(maxAge);
			} else {
				// load the list right away
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio19118/radio_playlist_230055_130378_19118";
				builder = builder.withResources(this,
						R.array.Radio19118_track_files,
						R.array.Radio19118_track_titles,
						R.array.Radio19118_track_descriptions,
						R.array.Radio19118_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistPlaybackOrder();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				// The non-expandable list is built synchronously, and refreshTrackList attaches it
				// to the adapter. Linking it with the service happens later, in playerConnection.
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio19118_track_types,
						R.array.Radio19118_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio19118_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing -1 takes the control color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// The lookup is cancelled and the service reference dropped before super.onDestroy().
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle b) {
		super.onRestoreInstanceState(b);
	}

	/**
	 * A textColor of -1 means no swatch color. The controls' background then keeps its color, and
	 * only the control color is reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int textColor, int defaultColor) {
		if (textColor != -1) {
			toolbarColor = textColor;

			final LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(defaultColor);
	}

	/**
	 * When defaultColor is -1, the primary color of the toolbar theme is used, provided the theme
	 * attribute resolves to a non-zero value. Any other value is used as it is. The same color is
	 * set as a tint on the three buttons and as the text color of the title and time.
	 */
	private void applyThemeColor(int defaultColor) {
		// apply any custom text color
		if (defaultColor == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				controlColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		} else {
			controlColor = defaultColor;
		}

		controlTintColor = controlColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			controlTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
		}

		final ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlColor);
		}
		final TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(controlColor);
		}
		final ImageView stopIcon = findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed lists are refreshed on restart. EXPANDED expands again, and SAVED
		// reloads with a one-day limit; other statuses leave the list as it is.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio19118_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long oneDay = 86400000L;
				loadPlaylist(oneDay);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// serviceStarted is set before bindService, so a second onStart before the connection
		// arrives does not bind twice.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// The cache service, for the cache pass
		if (!audioCacheBound) {
			// If bindService returns false, the flag stays false and the next onStart tries again.
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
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

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter
					("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// This has no effect until audioService is set; the connection callback refreshes the UI
		// again later.
		updatePlaybackUi();
	}

	/**
	 * An empty list carrying the path, modes and id is handed to the manager as its current
	 * playlist. The intent passes the resource array ids, the file name and a flag to save after
	 * expanding. The result comes back as PLAYLIST_EXPANDED or ERROR, and the animation starts at
	 * once.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio19118_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio19118/radio_playlist_230055_130378_19118";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistPlaybackOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio19118_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio19118_track_files);

		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio19118_track_titles);

		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio19118_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio19118_track_types);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio19118_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The manager's current playlist is set before the service is started, so the SAVE request
	 * writes this list.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio19118.PlaylistManager.action.SAVE", null,
				this, Radio19118_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio19118_playlist.json");
		Radio19118_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * statusText mirrors the shown title so that onSaveInstanceState can keep it.
	 */
	private void setTrackTitle(final String songName) {
		statusText = songName;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(songName);
		}
	}

	/**
	 * The index is set on the list first. The item is then read from the adapter, and nothing is
	 * played unless the adapter returns an item and the service is connected. If the service is
	 * not bound yet, the play intent is also used to bind; otherwise the UI is refreshed here.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = adapter != null ?
				adapter.getItem(trackIndex) : null;

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);

				startService(intent);
				// Clearing the view makes the next updatePlaybackUi fetch and show the new
				// now-playing text.
				trackTitleView = null;

				if (!serviceBound) {
					serviceStarted = true;

					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					// need to update the UI ourselves
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * This is set only when needRefreshAction is true while the menu is created, and it is null
	 * otherwise.
	 */
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;

	/**
	 * The refresh item's action view is expanded as the progress indicator. If the menu does not
	 * exist yet, startProgressWhenActionReady defers this, and onCreateOptionsMenu acts on it.
	 */
	private void startRefreshAnimation() {
		startProgressWhenActionReady = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			// start once the refresh action is available
			startProgressWhenActionReady = true;
		}
	}

	private boolean startProgressWhenActionReady;
	private boolean playlistExpandable;

	/**
	 * The deferred flag is cleared as well, so a menu created later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenActionReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem itemCurrent = menu.findItem(R.id.share);
			if (itemCurrent != null) {
				itemCurrent.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (itemCurrent != null) {
					itemCurrent.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					itemCurrent.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for manager-backed lists. Any deferred animation is
		// started now that the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenActionReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle entries do not set handled, so they are also passed to
		// super.onOptionsItemSelected.
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_off:
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.refresh:
				// The scroll position is saved before expanding, so the reloaded list returns to
				// the same row.
				savePlaybackState();

				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The share text is built from one source, tried in order: the service's current
			// track, as now-playing text plus its uri when remote; then the list's current item;
			// then the app name. For example, "Song" playing from a remote uri u gives
			// listening_to with "Song", followed by " u".
			case R.id.share:
				String shareString = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null &&
							nowPlaying.length() > 0 &&
							!nowPlaying.equals(getString(R.string.no_track))) {
						shareString = getString(R.string.listening_to, nowPlaying);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					final boolean shareUri =
							currentItem != null &&
									currentItem.isRemote();

					if (shareUri) {
						if (shareString.length() > 0) {
							shareString += " ";
						}
						shareString += currentItem.uri;
					}
				} else if (playlist != null &&
						playlist.getCurrentIndex() != -1) {
					// build the string based on the current track's fields
					AudioItem currentItem = playlist.getCurrentItem();
					shareString = buildNowPlayingText(currentItem);
				}

				final boolean empty = shareString.length() == 0;
				if (empty) {
					// An empty share text falls back to the listening_to string with the app name.
					shareString = getString(R.string.listening_to, AppUtils.getAppName(Radio19118.this, defaultColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, shareString);
				startActivity(intent);
				handled = true;
				break;

			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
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

	/**
	 * This builds "title (artist, album, year)" from the non-empty parts. For example, title T,
	 * artist A and year Y give "T (A, Y)". A remote item's uri is appended after a space, and an
	 * untitled item uses its uri alone. A non-empty result is wrapped in listening_to, and an
	 * empty one is returned as "".
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlaying = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				boolean hasExtras = hasArtist || hasAlbum || hasYear;
				if (hasExtras) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", ";
							title += album;
						}
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", ";
							title += year;
						}
					} else {
						if (hasYear) {
							title += year;
						}
					}
					title += ")";
				}

				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}

				nowPlaying = title;
			} else {
				String trackStreamUrl = item.uri;
				if (trackStreamUrl != null && trackStreamUrl.length() > 0) {
					nowPlaying = item.uri;
				}
			}
		}
		return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
	}

	/**
	 * These keys are for the saved instance state bundle. Each one is written in
	 * onSaveInstanceState and read in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	private static final String LAST_BAD_7HTML = "LastBad7Html";

	// context menu groups
	private static final int group_ringtone = 1;
	private static final int group_notification = 2;
	private static final int group_alarm = 3;
	private static final int group_share = 4;
	private static final int group_track_info = 6;
	private static final int group_cache_download_and_play = 11;
	private static final int group_cache_download = 12;
	private static final int group_cache_cancel = 13;
	private static final int group_playback_play_now = 14;
	private static final int group_playback_play = 15;
	private static final int group_playback_pause = 16;
	private static final int group_playback_stop = 17;
	private static final int group_delete_current_playback = 18;
	private static final int group_cache_delete = 19;

	/**
	 * Each entry is added with the row position as its item id. onContextItemSelected reads the
	 * row back from getItemId.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu,
	                                           int selectedPosition) {
		if (playlist != null &&
				playlist.isValidIndex(selectedPosition)) {
			AudioItem item = playlist.getItem(selectedPosition);
			if (item != null) {
				menu.setHeaderTitle(item.title);

				// show the track info
				menu.add(group_track_info,
						selectedPosition,
						0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also requires a cellular radio.
			if (ringtoneAllowed &&
					hasCellularRadio()) {
				menu.add(group_ringtone,
						selectedPosition,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(group_notification,
						selectedPosition,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(group_alarm,
						selectedPosition,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(group_share,
						selectedPosition,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * This is the item whose info lookup is running. It is saved as a Parcelable, so a recreated
	 * activity can restart the lookup.
	 */
	AudioItem pendingTrackItem;

	/**
	 * An item id of -1 goes to super. The known groups return true even when their flag blocks the
	 * action, while unknown groups also go to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId()) {
			case group_track_info:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						// The progress dialog's onPrepareDialog starts the lookup for this pending
						// item.
						pendingTrackItem = trackItem;
						showDialog(track_info_progress_dialog);
					}
				}
				break;

			case group_ringtone:
				if (!ringtoneAllowed) {
					return true;
				}
				// With the write-settings permission already granted, the save continues straight
				// away. Otherwise the request is stored and the settings screen is offered first.
				if (canWriteSettings()) {
					saveWithPermission(ringtoneRequestCode,
							itemId);
				} else {
					requestWriteSettingsPermission(ringtoneRequestCode,
							itemId);
				}
				break;

			case group_notification:
				if (!notificationAllowed) {
					return true;
				}
				if (canWriteSettings()) {
					saveWithPermission(notificationRequestCode,
							itemId);
				} else {
					requestWriteSettingsPermission(notificationRequestCode,
							itemId);
				}
				break;

			case group_alarm:
				if (!alarmAllowed) {
					return true;
				}
				if (canWriteSettings()) {
					saveWithPermission(alarmRequestCode,
							itemId);
				} else {
					requestWriteSettingsPermission(alarmRequestCode,
							itemId);
				}
				break;

			case group_share:
				if (!shareAllowed) {
					return true;
				}
				Intent intent = null;
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(itemId);
					if (currentItem != null) {
						String nowPlaying = buildNowPlayingText(currentItem);

						boolean empty = nowPlaying.length() == 0;
						if (empty) {
							String appLabel = AppUtils.getAppName(Radio19118.this, defaultColor);
							nowPlaying = getString(R.string.listening_to, appLabel);
						}

						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
				break;

			case group_cache_download:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null &&
							cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						// A bound cache service downloads directly. Otherwise a DOWNLOAD intent
						// with AUTOPLAY false is sent to AudioCacheService.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(cacheItem.uri);
						} else {
							Intent downloadIntent =
									new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", cacheItem.uri);
							downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			case group_cache_download_and_play:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null &&
							cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
						// Distinct request codes from RequestCodes.next() keep the play and load
						// PendingIntents from being merged with earlier ones that have the same
						// intent.
						int audioRequestCode = RequestCodes.next();

						// playlist data
						Playlist cachePlaylist = playlist;
						String cacheName = cacheItem.title;
						Intent playIntent = new Intent(
								"com.mivorio.dev130378.app230055.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
						if (cachePlaylist != null) {
							playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", cachePlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
								Radio19118_PlaylistManager.getActionPrefix());
						if (cacheName != null && !cacheName.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", cacheName);
						}

						// The playlist load intent travels inside the play intent as a
						// PendingIntent.
						Intent loadPlaylistIntent = Radio19118_PlaylistManager
								.createLoadIntent(this, "Radio19118_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this,
										RequestCodes.next(),
										loadPlaylistIntent,
										0));

						// start playback once the download is done
						PendingIntent autoplayIntent = PendingIntent.getService(this,
								audioRequestCode,
								playIntent,
								0);
						if (autoplayIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(cacheItem.uri, false, true, autoplayIntent);
							} else {
								Intent downloadIntent =
										new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
												null,
												getApplicationContext(),
												AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", cacheItem.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", autoplayIntent);
								startService(downloadIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			case group_cache_cancel:
				if (playlist != null &&
						audioCacheService != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null) {
						audioCacheService.cancelDownload(cacheItem.uri);
					}
				}
				break;

			case group_cache_delete:
				if (playlist != null) {
					AudioItem cacheItem = playlist.getItem(itemId);
					if (cacheItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(cacheItem.uri);
						} else {
							Intent cacheIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", cacheItem.uri);
							startService(cacheIntent);
						}
					}
				}
				break;

			case group_playback_play_now:
			case group_playback_play:
				playTrack(itemId);
				buildEventName();
				getActivityTitleForAnalytics();
				break;

			case group_playback_pause:
				// Pause and stop act only when the row is the current index of the list the
				// service is playing.
				if (audioService != null &&
						playlist != null) {
					final boolean playing =
							playlist.matches(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(itemId);
					if (playing) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// pause playback
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;

			case group_playback_stop:
				if (audioService != null &&
						playlist != null) {
					final boolean playing =
							playlist.matches(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(itemId);
					if (playing) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// stop playback
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;

			// For the row now playing, playback is stopped and the stored progress reset to 0. For
			// other rows only the progress is reset, and only when the cache service is bound. The
			// rows are redrawn when anything changed.
			case group_delete_current_playback:
				if (audioService != null &&
						playlist != null) {
					boolean changed = false;
					boolean isNowPlaying = playlist.matches(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemId);
					if (isNowPlaying) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						// stop playback
						audioService.stopPlayback();
						if (audioCacheService != null) {
							String mediaId = playlist.getUri(itemId);
							audioCacheService.setItemProgress(mediaId, 0);
						}
						changed = true;
					} else {
						if (audioCacheService != null) {
							String mediaId = playlist.getUri(itemId);
							audioCacheService.setItemProgress(mediaId, 0);
							changed = true;
						}
					}

					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;    // item handled
	}

	/**
	 * The request is stored first, because the storage-permission answer arrives later in
	 * onRequestPermissionsResult. A missing permission leads to a rationale dialog or a direct
	 * request. A granted one maps the code to a RingtoneManager type, starts the save and clears
	 * the pending state.
	 */
	private void saveWithPermission(int requestCode,
	                                int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showRationaleDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio19118.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												permissionRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// the user declined, so skip saving the file
										permissionRequestCode = -1;
										permissionItemIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								permissionRequestCode = -1;
								permissionItemIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode) {
				case ringtoneRequestCode:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case notificationRequestCode:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case alarmRequestCode:
					startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		}
	}

	/**
	 * Whatever the outcome, the pending request is cleared after any result, including ones passed
	 * to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case ringtoneRequestCode:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case notificationRequestCode:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case alarmRequestCode:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * Saving needs mounted external storage, a playlist, a valid index and an item that is not a
	 * live stream. A ringtone also needs a cellular radio, and each failure shows its own toast.
	 * The item, the playlist folder and the type are then passed to SetRingtoneService.
	 */
	private void startSetRingtoneService(int selectedIndex, int type) {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem currentItem = playlist.isValidIndex(selectedIndex) ?
						playlist.getItem(selectedIndex) : null;
				if (currentItem != null) {
					if (currentItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasCellularRadio() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						// don't save the ringtone, but explain what the user can do
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent setRingtoneIntent =
								new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", currentItem);
						setRingtoneIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		// Below API 23 there is no runtime check, so writing settings counts as allowed.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * Only the ringtone, notification and alarm types have names; any other type throws
	 * IllegalArgumentException. The callers in this activity pass only those three types.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * The time view is looked up lazily because onCreate does not cache it.
	 */
	private void setCurrentTimeText(final String fmt) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(fmt);
		}
	}

	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE reports none.
		boolean cellularRadioInstalled = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return cellularRadioInstalled;
	}

	/**
	 * This is cleared when the cache service disconnects.
	 */
	private CacheStatusListener cacheSession;

	/**
	 * The updater shows the current position and reposts itself every 1000 ms while the service is
	 * playing. It posts on the seek bar when one exists and on the time view otherwise, and it
	 * stops once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentTime = audioService.getPosition();

					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
						// ProgressBar clamps a progress of -1 to its minimum, so the bar shows 0
						// while the time text reads 0:00.
						seekBar.setProgress(currentTime);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentTime = audioService.getPosition();

					if (currentTime != -1) {
						setCurrentTimeText(TimeFormatter.format(currentTime));
					} else {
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
	 * These ids, 2 and 3, are the keys used by showDialog, removeDialog, onCreateDialog and
	 * onPrepareDialog.
	 */
	private static final int track_info_dialog = 2;

	private static final int track_info_progress_dialog = 3;
}
