/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback through a bound AudioService while a bound AudioCacheService tracks download and play
 * state per item. onCreate builds the list in one of two ways. An expandable list is requested
 * from the Radio14907_PlaylistManager service and arrives later through local broadcasts. Any
 * other list is built at once from resource arrays. onStart binds both services and registers the
 * receivers, and onStop saves, cancels and undoes all of it. The two service connections, the
 * receivers and the background PlaylistCacheTask all share the playlist, audioService and
 * audioCacheService fields. Track info runs from a context-menu entry to progress dialog 3, then a
 * lookup task, then showTrackInfo, which opens dialog 2.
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
 * Passes itself to PlaylistAdapter as both listeners, so row taps arrive in onItemClick and row
 * context menus in onCreateItemContextMenu; the control buttons also call back into onClick here.
 */
public class Radio14907 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	private static boolean enabled = true;
	
	/**
	 * One helper shared by every instance of this activity; only isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper sharedParentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Background pass that brings each playlist item's cache record in line with the files on disk
	 * and, when the service is bound, with the service's current item. It returns true when any
	 * record changed, so onPostExecute redraws the rows only then. The activity field must be set
	 * before execute, as startCacheSync does.
	 */
	final class PlaylistCacheTask extends AsyncTask<Void, Boolean, Boolean> {
		/**
		 * Set by startCacheSync before execute; doInBackground reads the activity's playlist and
		 * both services through it from the worker thread.
		 */
		Radio14907 activity;
		
		@Override
		protected final void onPostExecute(Boolean changed) {
			// No redraw when the pass was cancelled by onStop or by a newer startCacheSync, or
			// when nothing changed, so an idle pass leaves the rows alone.
			if (!isCancelled() && changed) {
				if (this.activity.recyclerView != null) {
					RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
		}
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changed = false;
			// The list and the cache service are read once, so the whole pass works on the same
			// objects even if the UI thread replaces the fields meanwhile.
			Playlist currentPlaylist = this.activity.playlist;
			AudioCacheService cacheService = this.activity.audioCacheService;
			if (currentPlaylist != null && cacheService != null) {
				boolean online = NetworkState.isOnline();
				// A null audio service picks the reduced loop further down, which only checks
				// files.
				AudioService svc = this.activity.audioService;
				if (svc != null) {
					// With the service's list matching this one, the service's current item is the
					// one to mark; otherwise comparisons run against AudioItem.empty().
					boolean isCurrentPlaylist = currentPlaylist.matches(svc.getPlaylist());
					AudioItem curItem = (isCurrentPlaylist? svc.getCurrentItem() : AudioItem.empty());
					int size = currentPlaylist.size();
					// isCancelled is checked before every item, so cancel(true) ends the pass at
					// the next item.
					for (int i=0; i<size && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						// Only ever used together with isCurrentPlaylist, so a comparison against
						// the empty item never marks a row by itself.
						boolean isCurrentItem = item.isSameAs(curItem);
						// first check if it's downloaded and update accordingly
						if (cacheService.isDownloaded(uri)) {
							CacheItem cache = cacheService.getItem(uri);
							// first, check if it's flagged
							if (cache.flagged) {
								// A flagged download stays flagged only while its file still
								// exists under the cache service's path. Anything else, including
								// a null or empty cache path, clears the flag.
								boolean keep = (activity.audioCacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cache.fileName)).exists();
								if (!keep) {
									cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								// An unflagged DOWNLOADED record gains the flag when its file
								// exists, or drops back to NONE when it doesn't; either way
								// changed is set and the row redraws.
								boolean keep = (activity.audioCacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cache.fileName)).exists();
								if (keep) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
							CacheItem.CacheState state = cache.state;
							// A QUEUED item starts downloading only while the device is online,
							// and only if it is downloadable and not a live stream.
							if (online && state == CacheItem.CacheState.QUEUED) {
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									cacheService.downloadFile(item.uri);
								}
							} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
								// the cache shows this item as playing/streaming, but it isn't the current one
								if (!isCurrentPlaylist || !isCurrentItem) {
									cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// Runs whether or not the item is downloaded. The current item shows
						// STREAMING or PLAYING while the service plays, and PAUSED while it is
						// paused. A stopped service leaves the status as it is.
						if (isCurrentPlaylist && isCurrentItem) {
							if (svc.isPlaying()) {
								cacheService.setItemStatus(uri, svc.isStreaming()? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
								changed = true;
							} else if (svc.isPaused()) {
								cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound audio service only the file checks run: no download is
					// started and no playing state is touched.
					int size = currentPlaylist.size();
					for (int i=0; i<size && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item == null) {
							continue;
						}
						String uri = item.uri;
						// first check if it's downloaded and update accordingly
						if (cacheService.isDownloaded(uri)) {
							CacheItem cache = cacheService.getItem(uri);
							// first, check if it's flagged
							if (cache.flagged) {
								boolean keep = (activity.audioCacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cache.fileName)).exists();
								if (!keep) {
									cacheService.setItemFlag(uri, false);
									changed = true;
								}
							} else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
								boolean keep = (activity.audioCacheService != null) && (cache.fileName != null) && (cache.fileName.length() > 0) && new File(activity.audioCacheService.getFilePath(cache.fileName)).exists();
								if (keep) {
									cacheService.setItemFlag(uri, true);
								} else {
									cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			// Unboxed in onPostExecute; false when there was no playlist or no cache service.
			return new Boolean(changed);
		}
	}
	
	/**
	 * True while track-info dialog 2 should be on screen. It is saved with the instance state so
	 * onCreate can reload with maxAge 0 and onPrepareDialog refills the views.
	 */
	boolean showingTrackInfo;
	/**
	 * Item that progress dialog 3 is fetching info for; non-null means a lookup is under way. It
	 * is parcelled across recreation so onPrepareDialog can restart the lookup.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Texts shown in dialog 2, filled by fillTrackInfo or by the track-info listener and kept
	 * across recreation through the saved bundle.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's scroll view. It is captured on save and reapplied after the
	 * description is set, and it is reset to 0 for each new result.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Running info lookup, kept so cancelling dialog 3 or onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Live streams whose URI equals this skip the ShoutcastInfoTask lookup and show empty stats;
	 * saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 means not yet resolved; onCreate fills it from AppUtils, and it is passed to
	 * AppUtils.getAppName for the fallback share text.
	 */
	int accentColor;
	/**
	 * Tint of the control icons and labels, written by applyToolbarTheme.
	 */
	private int themeColor;
	private int toolbarTextColor;
	/**
	 * List shown by the adapter. It is replaced by load and expand broadcasts, and by the
	 * service's own instance in onServiceConnected when the two match, so activity and service can
	 * share one object.
	 */
	private Playlist playlist;
	/**
	 * True when the list comes from the PlaylistManager service rather than straight from
	 * resources. It decides loading in onCreate, saving in onStop, reloading in onRestart and
	 * whether the refresh item stays.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set only in onServiceConnected and cleared on disconnect or in onStop.
	 */
	private boolean serviceBound;
	/**
	 * Marks a bindService call already made, so onStart won't bind twice and onStop unbinds even
	 * before the connection arrives.
	 */
	private boolean bindRequested;
	/**
	 * Row index from the launch intent's AutoPlayTrack extra, -1 when none; used at most once,
	 * when both the service and the list are ready.
	 */
	private int autoPlayTrack;
	/**
	 * When set, row 0 plays once the service and the list are ready; onCreate clears it.
	 */
	private boolean startPlaybackPending;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;
	/**
	 * Last text passed to setTrackTitle, saved across recreation and shown again in onCreate.
	 */
	private String statusText;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private int toolbarColor;
	private boolean retainingInstance;
	private CacheStatusListener bindingHelper;
	private PlaylistCacheTask cacheTask;
	/**
	 * Reused by showToast, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	/**
	 * The allowed flags gate the context-menu entries for alarm, ringtone, notification and share;
	 * the constructor enables only share.
	 */
	private boolean alarmAllowed;
	/**
	 * Read again from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType;
	private MenuItem refreshMenuItem;
	private int displayRotation;
	private boolean needRefreshAction;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean progressStartPending;
	/**
	 * Sound request code (1 ringtone, 2 notification, 3 alarm) and row index waiting on a
	 * permission, -1 when none; cleared after each result or refusal.
	 */
	private int pendingPermissionRequest;
	private int pendingPermissionTrack;
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean shareAllowed;
	private boolean shareMenuVisible;
	/**
	 * Flipped on each blinkRunner tick to alternate the time label's visibility.
	 */
	private boolean labelBlinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it (dialog changes) run
	 * there.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Defaults before onCreate. -1 marks fields with no value yet (accent color, pending
	 * permission, rotation, auto-play row). Share is the only context action enabled, and the
	 * stream player type holds until onStart reads the preference.
	 */
	public Radio14907() {
		super();
		this.accentColor = -1;
		this.themeColor = -0x20000001;
		this.toolbarTextColor = -0x20000001;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneAllowed = false;
		this.notificationAllowed = false;
		this.alarmAllowed = false;
		this.shareAllowed = true;
		this.shareMenuVisible = true;
		this.toast = null;
		this.playerType = PlayerType.STREAM;
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
		this.displayRotation = -1;
		this.autoPlayTrack = -1;
	}
	
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Stores the top row, the player state and the current track in this activity's private
	 * preferences. refreshPlaylistView reads back "listIndex". When no row is fully visible,
	 * RecyclerView reports NO_POSITION, which is stored as 0.
	 */
	private void saveState() {
		// Nothing is written before onCreate has made the layout manager.
		if (this.layoutManager != null) {
			int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (this.playlist != null) {
						editor.putString("playerState", this.playlist.playerState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gives the adapter the current list, then scrolls to the row saved by saveState. It creates
	 * the adapter on the first call and only swaps the list later, so scrolling and row state
	 * survive reloads. Then it runs any start waiting on the service.
	 */
	private void refreshPlaylistView() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			// The layout R.layout.audio_list_row_radio14907 is used for every row.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio14907));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}
		{
			// if there's a previous scroll position, restore it
			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int firstVisible = prefs.getInt("listIndex", 0);
				if (this.layoutManager !=  null) {
					this.layoutManager.scrollToPosition(firstVisible);
				}
			}
		}
		// Auto-play from the launch intent takes priority over a pending start. Playback starts
		// only when the service is stopped, or is paused on another playlist. autoPlayTrack is
		// cleared whether or not it played, so it runs at most once.
		if ((this.playlist != null) && (this.audioService != null)) {
			// Reached only when both the list and the service exist; otherwise the request is left
			// for onServiceConnected to handle.
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					// Example: the service is paused on another list, so this row plays; a playing
					// service, or one paused on this same list, only clears the request.
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				return;
			}
			// Also runs after the auto-play branch, so a pending start can never play row 0 right
			// after an auto-play.
			startPlaybackPending = false;
		}
	}
	
	/**
	 * A named preferences file, separate from the per-activity getPreferences used by saveState;
	 * it holds PLAYLIST_MODE and REPEAT_MODE.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * A stored mode wins. Failing that it falls back to this list's mode, then the service's, then
	 * SEQUENTIAL. valueOf throws if a stored string isn't a ShuffleMode name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPlayerPreferences();
		String storedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode returnValue = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (null == returnValue) {
			if (this.playlist != null) {
				returnValue = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				returnValue = this.audioService.getShuffleMode();
			} else {
				returnValue = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return returnValue;
	}
	
	/**
	 * A stored value or OFF; unlike getPlaylistMode it never asks the list or the service.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPlayerPreferences();
		String storedMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
		return (storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
	}
	
	/**
	 * Writes the mode to this list and to the service's list, which may be a different object, and
	 * persists it. The toast appears only for a non-empty msg, so the options menu passes null to
	 * stay silent.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (this.audioService != null? this.audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			this.showToast(msg);
		}
	}
	
	/**
	 * Applies the mode through the service and to this list, persists it, and toasts msg only when
	 * it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		SharedPreferences prefs = this.getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((msg != null) && (msg.length() > 0)) {
			this.showToast(msg);
		}
	}

	/**
	 * True when the service holds a list matching this one; the playback state is not checked, so
	 * a stopped or paused service still counts.
	 */
	private boolean isPlayingThisPlaylist() {
        return (this.audioService != null) && (this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist());
	}

	/**
	 * Shows pause only when isPlaying holds and the service has this list; every other case,
	 * including another list playing, shows play. Buttons are looked up lazily because they live
	 * in the layout inflated from the controls stub.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPause = isPlaying && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (showPause) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (showPause) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio14907_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
	    return Radio14907.sharedParentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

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
	 * Handles the PlaylistManager service's results. A loaded or expanded list replaces the one
	 * shown, a failed load falls back to expanding, and an expand error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before playlist is replaced: true when the service has no list or its
				// list matches the old one, meaning the new list should go to the service. With no
				// service it is false.
				boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// The result comes through the manager's static current playlist, not through the
				// intent's extras.
				Playlist loadedPlaylist = Radio14907_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// A loaded list takes the stored repeat mode and keeps the current shuffle mode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Carries the service's index and state over when its list matches, so the
					// highlighted row and buttons survive the swap.
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					// Saving here writes the list with the repeat and shuffle modes just applied.
					savePlaylist();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
            	    // A paused service keeps the time label steady, so the blink timer is stopped.
            	    if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
					    if (blinkRunner != null) {
                            blinkRunner.stop();
					    }
            	    }
				}
			} else if ("com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When loading produced no list, builds it from the resource arrays instead;
				// expandPlaylist also shows the spinner.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio14907_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					// Not saved here: expandPlaylist already asked the manager to save after
					// expanding.
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (playingCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the spinner even when no expanded list came back.
				hideRefreshProgress();
			} else if (!"com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra names a PlaylistStatus, and valueOf throws on an unknown name.
				// Only ERROR_EXPANDING needs UI work: stopping the spinner that expandPlaylist
				// started.
				String statusString = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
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
	 * Collapses the refresh item's action view and drops any deferred request, so a later menu
	 * rebuild won't show the spinner again.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	/**
	 * Expanding the refresh item's action view shows the spinner. Before the options menu exists
	 * the request is recorded in progressStartPending for onCreateOptionsMenu.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		} else {
			progressStartPending = true;
		}
	}

	// adopts the service's playlist position and state into the given playlist, then hands it to the service
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a list. A service without a list simply takes the new
		// one.
		if ((this.audioService != null) && (newPlaylist != null)) {
			Playlist current = this.audioService.getPlaylist();
			if (current != null) {
				Playlist.prepare();
				// The same object needs no index transfer, only the state copy below.
				if (current != newPlaylist) {
					if (!current.matches(newPlaylist)) {
						// A list that doesn't match leaves the service untouched: this returns
						// before setPlaylist.
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is trusted only when its item is the service's current
					// item. Otherwise that item is searched for in the new list, first as an item,
					// then by URI. Example: the current item X sits at 6 in the new list, so the
					// index becomes 6.
					if ((index == -1) || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An item that isn't found (-1) or an out-of-range index leaves the new list's
					// own index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playerState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * OK and Cancel both go to clickListener, which tells them apart by its which argument; back
	 * or an outside tap goes to cancelListener.
	 */
	private void showDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Stores request and track first, so the asynchronous permission result can resume them. With
	 * WRITE_EXTERNAL_STORAGE already granted, it starts the service at once: 1 ringtone, 2
	 * notification, 3 alarm; other codes start nothing but still clear the pending values.
	 */
	private void setAsSoundAfterPermission(int request, int track) {
		this.pendingPermissionRequest = request;
		this.pendingPermissionTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// The stored request is used as the request code, so
							// onRequestPermissionsResult maps it back to the sound type.
							ActivityCompat.requestPermissions(Radio14907.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
							break;
						// Any button other than OK drops the pending request.
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
				// result of request is processed in onRequestPermissionsResult
			}
		} else {
			// Permission has already been granted
			switch (request) {
			case 1:
				startSetRingtoneService(track, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				startSetRingtoneService(track, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				startSetRingtoneService(track, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * Checks in order: mounted external storage, a playlist, an item at trackIndex, an item that
	 * isn't a live stream, telephony. It toasts the first failure. Otherwise it sends the item,
	 * the list's folder and the type to SetRingtoneService. Without telephony only notification
	 * and alarm sounds go ahead.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			if (this.playlist != null) {
				// An invalid index leaves item null, which gives the could-not-get-item toast.
				if (this.playlist.isValidIndex(trackIndex)) {
					item = this.playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// can't set a live stream as a ringtone
						Toast
							.makeText(
								this,
								this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG
							)
							.show();
					} else {
						if (!hasTelephony()) {
							if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
								Toast
									.makeText(
										this,
										R.string.unable_to_set_ringtone_on_wifi,
										Toast.LENGTH_LONG
									)
									.show();
							} else {
								Intent intent = new Intent(this, SetRingtoneService.class);
								intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
								intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
								intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
								startService(intent);
							}
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast
					.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
					.show();
				}
			} else {
				Toast
				.makeText(
					this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG)
				.show();
			}
		} else {
			// external storage is not mounted, so the sound can't be written
			Toast
			.makeText(
				this,
				this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG)
			.show();
		}
	}
	
	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
	 */
	private boolean hasTelephony() {
		boolean hasTele = false;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (null != telephony) {
			if (TelephonyManager.PHONE_TYPE_NONE == telephony.getPhoneType()) {
				hasTele = false;
			} else {
				hasTele = true;
			}
		} else {
			hasTele = true;
		}
		return hasTele;
	}
	
	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}
	
	/**
	 * Puts this.playlist into the manager's static slot before starting SAVE, so the service
	 * writes the list as it stands at call time to Radio14907_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.action.SAVE", null, this, Radio14907_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio14907_playlist.json");
        Radio14907_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Seeds the manager with a list carrying only path, source, modes and id, then asks it to fill
	 * that list from the four resource arrays and save afterwards. The answer arrives as
	 * PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner shows until then.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio14907_PlaylistManager.class);
	    Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
	    expander.path = "Radio14907/radio_playlist_230055_130378_14907";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The stored shuffle mode carries over, while repeat starts OFF; the receiver applies the
        // stored repeat mode when the result arrives.
        expander.shuffleMode = this.getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = this.getClass().getName();
	    Radio14907_PlaylistManager.setCurrentPlaylist(expander.build());
	    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio14907_track_files);
	    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio14907_track_titles);
	    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio14907_track_descriptions);
	    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio14907_track_types);
	    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio14907_playlist.json");
	    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		this.showRefreshProgress();
	}

	/**
	 * Asks the manager to read the saved JSON no older than age milliseconds; onCreate passes a
	 * day, or 0 when track info is being restored. The answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long age) {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.action.LOAD", null, this, Radio14907_PlaylistManager.class);
	    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio14907_playlist.json");
	    intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
		this.startService(intent);
	}
	
	/**
	 * For example title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A URL
	 * item also gets its path appended after a space. Without a title only the path is used, and
	 * without either the text is empty, so the callers use the app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String trackTitle = item.title;
			if ((trackTitle == null) || (trackTitle.length() <= 0)) {
				String fileName = item.uri;
				if ((fileName != null) && (fileName.length() > 0)) {
					nowPlayingText = item.uri;
				}
			} else {
				String artist = item.artist;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				String album = item.album;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				String year = item.year;
				boolean hasYear = (year != null) && (year.length() > 0);
				nowPlayingText = trackTitle;
				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}
				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			}
		}
		if (nowPlayingText.length() > 0) {
			// Wrapped in listening_to only when there is text, so callers can test for an empty
			// result and use the app name instead.
			nowPlayingText = getString(R.string.listening_to, nowPlayingText);
		}
		return nowPlayingText;
	}
	
	private void showToast(String message) {
		// Null and empty messages are ignored.
		if ((message != null) && (message.length() > 0)) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}
	
	/**
	 * Acts only when the service holds this list. The title is set only while trackTitleView is
	 * null, which playTrack and onStop force so the next refresh loads it again. It shows the
	 * position, or 0:00, and restarts the one-second timeUpdater while playing.
	 */
	private void refreshPlaybackUi() {
		if ((this.audioService != null) && isPlayingThisPlaylist()) {
			if (this.audioService.hasCurrentTrack()) {
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				int playPosition = this.audioService.getPosition();
				if (playPosition != -1) {
					// getPosition returns -1 when there is no position, and that shows as 0:00.
					setCurrentTimeText(TimeFormatter.format(playPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (this.audioService.isPlaying() && (currentTimeView != null)) {
					// Removing first keeps at most one queued timeUpdater on this view, so
					// repeated refreshes don't stack ticks.
					currentTimeView.removeCallbacks(this.timeUpdater);
					currentTimeView.postDelayed(this.timeUpdater, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Selects index in the list, hands the list to the service and starts its play action with
	 * TRACK_INDEX. If the service isn't bound yet, it also binds with the same intent, so
	 * onServiceConnected refreshes the UI.
	 */
	private void playTrack(int index) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(index);
		}
		
		// recyclerView must already be set by onCreate. An index the adapter can't resolve returns
		// after only moving the list's selection.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item == null) {
			return;
		}
		if (this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoStart(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
			this.startService(intent);
			// force the title to be refreshed
			trackTitleView = null;
			// Bound already: the UI refreshes now; otherwise the refresh waits for the connection.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				this.refreshPlaybackUi();
			}
		}
	}

	/**
	 * -1 asks for the primary color of the toolbar theme; when that theme attribute is missing,
	 * themeColor keeps its previous value. The text color is the theme's tint for that color, or
	 * themeColor itself without a toolbar theme. The control icons and the title and time labels
	 * are then tinted with themeColor.
	 */
	private void applyToolbarTheme(int color) {
    	if (color == -1) {
	     	int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
	     	if (toolbarTheme != 0) {
		     	Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
		     	color = ThemeUtils.getPrimaryColor(themedContext);
		     	this.themeColor = color;
	     	}
    	} else {
    		this.themeColor = color;
    	}
     	this.toolbarTextColor = this.themeColor;
     	int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
     	if (toolbarTheme != 0) {
	     	Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);
	     	this.toolbarTextColor = ThemeUtils.getTintColor(themedContext, this.themeColor);
     	}

     	ImageView playImg = findViewById(R.id.play);
     	if (playImg != null) {
     		playImg.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
     	}
     	ImageView pauseImg = findViewById(R.id.pause);
     	if (pauseImg != null) {
     		pauseImg.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
     	}
     	TextView titleLbl = findViewById(R.id.track_title);
     	if (titleLbl != null) {
     		titleLbl.setTextColor(this.themeColor);
     	}
     	TextView currentTimeLbl = findViewById(R.id.time_current);
     	if (currentTimeLbl != null) {
     		currentTimeLbl.setTextColor(this.themeColor);
     	}
     	ImageView stopImg = findViewById(R.id.stop);
     	if (stopImg != null) {
     		stopImg.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
     	}
	}
	
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		// The control bar takes the swatch color unless it is -1; the swatch text color goes on to
		// applyToolbarTheme, where -1 again means use the theme.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarTheme(swatchTextColor);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// True when track info was showing or being fetched before recreation; forces loadPlaylist
		// with a max age of 0.
		boolean trackInfoPending = false;
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
        setToolbarTitle(R.string.Radio14907_activity_title);
        
        {
            // initialize the control panel
    		ViewStub controls = findViewById(R.id.music_controls);
    		if (controls != null) {
    			// view stubs can only be used once, set the layout resource to the desired layout
    			controls.setLayoutResource(R.layout.radio_controls);
				// View.NO_ID lets the inflated layout keep its own root id.
				controls.setInflatedId(View.NO_ID);
				View inflated = controls.inflate();
				if (inflated == null) {
	                // Nothing inflated means no controls, so the stub is hidden; the button
	                // lookups below then find nothing and stay null.
	                controls.setVisibility(View.GONE);
				}
    		}
    		
    		this.playButton = findViewById(R.id.play);
    		if (this.playButton != null) {
    			this.playButton.setOnClickListener(this);
    		}

    		this.pauseButton = findViewById(R.id.pause);
    		if (this.pauseButton != null) {
    			this.pauseButton.setOnClickListener(this);
    		}

    		this.stopButton = findViewById(R.id.stop);
    		if (this.stopButton != null) {
    			this.stopButton.setOnClickListener(this);
    		}
		}

		// setHasFixedSize tells RecyclerView that adapter changes don't alter its own size.
		this.recyclerView = findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);

		if (this.accentColor == -1) {
			this.accentColor = AppUtils.getAccentColor(this);
		}
		
		// Restores what onSaveInstanceState wrote; the key names must stay in step with it.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A lookup that was still running counts as pending track info even if the dialog
			// wasn't showing yet.
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				trackInfoPending = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	this.statusText = savedInstanceState.getString("StatusText");
        	// The saved status shows at once, before the service reconnects and sends fresh text.
        	if (this.statusText != null) {
        		this.setTrackTitle(this.statusText);
        	}
			this.progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = this.getIntent();
        // Only a fresh launch reads AutoPlayTrack, so recreation after rotation doesn't play the
        // row again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
    	}
        startPlaybackPending = false;

        // While the manager is already loading or expanding this list, no second request is
        // started.
        if (!Radio14907_PlaylistManager.isLoadingOrExpanding(this)) {
    		this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio14907_track_types, R.array.Radio14907_track_files);
    		if (this.playlistExpandable) {
    	        this.needRefreshAction = true;
                // A saved list up to a day old is reused; 0 is passed when track info is being
                // restored.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || trackInfoPending) {
                    maxAge = 0L;
                }
    			this.loadPlaylist(maxAge);
    		}
    		else {
                // static playlist, built from the resources
		        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		        expander.path = "Radio14907/radio_playlist_230055_130378_14907";
		        expander = expander.withResources(this,
		        		R.array.Radio14907_track_files,
		        		R.array.Radio14907_track_titles,
		        		R.array.Radio14907_track_descriptions,
                        R.array.Radio14907_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = this.getClass().getName();
				// Built synchronously, so the adapter is set right away; matching with the
				// service's list happens later in onServiceConnected.
				this.playlist = expander.build();
				refreshPlaylistView();
			}
    		
		}
        else {
        	// On a fresh start, needRefreshAction is worked out again. After a restart it comes from
        	// the saved bundle.
        	if (savedInstanceState == null) {
        		// On a fresh start these are worked out again, because the manager is busy and no
        		// saved bundle exists.
        		this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio14907_track_types, R.array.Radio14907_track_files);
        		this.needRefreshAction = this.playlistExpandable;
        	}
        	// An expand in progress shows the spinner, deferred through progressStartPending if
        	// the menu isn't built yet.
        	if (Radio14907_PlaylistManager.isExpanding(this)) {
		        this.showRefreshProgress();
        	}
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// load the banner ad
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

        {
			WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			if (display != null) {
				this.displayRotation = display.getRotation();
			}
        }

		// -1 starts with the toolbar theme's colors until a swatch arrives in
		// onToolbarSwatchReady.
		this.applyToolbarTheme(-1);
	}
	
	/**
	 * Reacts to the audio service's local broadcasts, ignoring every one while the service holds
	 * another list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					// Preparing, Stopped and Playing all start the time label blinking and make it
					// visible, while Paused stops the blink.
					if ((blinkRunner != null) && (currentTimeView != null)) {
						blinkRunner.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						// try to locate it
						seekBar = findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					if ((blinkRunner != null) && (currentTimeView != null)) {
						blinkRunner.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					// On stop the title is blanked unless it shows the no_track text.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					if ((blinkRunner != null) && (currentTimeView != null)) {
						blinkRunner.start();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinkRunner != null) {
						blinkRunner.stop();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the rows, so each row's indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra defaults to 0 when missing; the seek bar is updated only
					// once it has been found.
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newTitle = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Any text while the service is stopped blanks the
				// title unless it already shows no_track, the same rule as the Stopped case.
				if ((newTitle == null) || (newTitle.length() == 0)) {
					newTitle = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					newTitle = "";
				}
				setTrackTitle(newTitle);
			} else if (!"com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
				// Only ERROR changes the title, and only when the message extra is present.
				String message = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	private void setTrackTitle(String text) {
		// Recorded even when the label can't be found, so it is still saved with the instance
		// state.
		statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}
	
	private void setCurrentTimeText(String text) {
		// Looked up lazily because the label lives in the inflated controls and onStop clears
		// related view fields.
		if (this.currentTimeView == null) {
			this.currentTimeView = findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	/**
	 * One-second ticker that shows the service's position, or 0:00 when it reports -1. While the
	 * service plays, it reposts itself on the seek bar when that was found, otherwise on the time
	 * label. It stops once playback stops or the service reference is gone.
	 */
	final private Runnable timeUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int playPosition = audioService.getPosition();
				if (playPosition != -1) {
					seekBar.setProgress(playPosition);
					setCurrentTimeText(TimeFormatter.format(playPosition));
				} else {
					seekBar.setProgress(playPosition);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000);
				}
			} else {
				int playPosition = audioService.getPosition();
				if (playPosition != -1) {
					setCurrentTimeText(TimeFormatter.format(playPosition));
				} else {
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(this, 1000);
				}
			}
		}
	};
	
	// toggles the visibility of the current time label
	private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (labelBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Each tick flips the flag, so the label alternates visible and invisible on
				// successive BlinkTimer ticks.
				labelBlinkVisible = !labelBlinkVisible;
			}
		}
	});
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder carries the service through serviceRef; the checks below allow for a null
			// result, which skips the playlist sync.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
			    if (blinkRunner != null) {
                    blinkRunner.stop();
			    }
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this list. A matching one replaces this list, so activity
				// and service share one object and the adapter shows the service's copy. A
				// different list is left alone.
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else if (playlist.matches(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					// force the playlist's items to be refreshed
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
                // Auto-play wins over a pending start and returns before startCacheSync, so this
                // path runs no cache pass here.
                if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
                    return;
                }
				if (startPlaybackPending) {
					playTrack(0);
				}
				startPlaybackPending = false;
			}
			// Reruns the cache pass now that the service's current item is known.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioService keeps its last value; only the bound flag is cleared.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Selects audio_cache.dat and then calls mergeAndDelete with this activity's
			// Radio14907_cache.dat; both run before the first cache pass.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio14907_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			bindingHelper = null;
		}
	};
	
	/**
	 * Binds both services and registers the three local receivers. Each step is guarded so
	 * repeated starts don't double-bind or double-register, and onStop undoes every one.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (!cacheServiceBound) {
			// The flag takes bindService's return value, so a bind that fails is tried again on
			// the next start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			// bindRequested blocks a second bind while this one is still pending.
			Intent audioIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
			this.bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio14907.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		
		// Updates the controls from audioService if it is already set; otherwise
		// onServiceConnected does it.
		this.refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Codes 1 to 3 are the ones setAsSoundAfterPermission passes. A grant starts the matching
	 * sound type for the remembered row, and a refusal does nothing. The pending values are
	 * cleared either way, also after codes handed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				startSetRingtoneService(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Runs the cache pass over this list once the cache service is bound; a running pass is
	 * cancelled first.
	 */
	private void startCacheSync() {
		if (audioCacheService != null && playlist != null) {
			if (cacheTask != null) {
				// The old pass checks isCancelled per item and skips its redraw, so only the new
				// pass updates the rows.
				cacheTask.cancel(true);
			}
			cacheTask = new PlaylistCacheTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		{
    	    // Only expandable lists are saved, and not while the manager is already saving or
    	    // expanding.
    	    boolean savingPlaylist = (this.playlistExpandable && !Radio14907_PlaylistManager.isSavingOrExpanding(this));
    	
    	    if (savingPlaylist) {
    		    this.savePlaylist();
    	    }
		}
		
		if (this.cacheTask != null) {
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		// Unbinds even when the connection never arrived, since bindService was already called.
		if (this.serviceBound || this.bindRequested) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		
		// Stops the ticker while the activity is not visible; refreshPlaybackUi restarts it.
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.timeUpdater);
		}
		
		// Dropped so the next refresh looks the views up again and sets the title afresh.
		this.trackTitleView = null;
		this.seekBar = null;

		// Also clears any deferred spinner request.
		hideRefreshProgress();
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
	    // Share is pinned to the toolbar with its icon when shareMenuVisible, otherwise removed.
	    if (this.shareMenuVisible) {
	    	MenuItem shareItem = menu.findItem(R.id.share);
	    	if (shareItem != null) {
	    		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    		if (shareItem != null) {
	    			shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    			shareItem.setIcon(R.drawable.ic_share_black_24dp);
	    		}
	    	}
	    } else {
	    	menu.removeItem(R.id.share);
	    }
	    // Refresh stays only when needRefreshAction is set, and it takes over any spinner
	    // requested before the menu existed.
	    if (this.needRefreshAction) {
		    this.refreshMenuItem = menu.findItem(R.id.refresh);
		    if (this.progressStartPending) {
		    	this.showRefreshProgress();
		    }
	    } else {
	    	this.refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
	    }
	    return super.onCreateOptionsMenu(inflater, menu, true);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Items that set handled return true here. Everything else, including the shuffle items,
        // which don't set it, is also offered to the superclass.
        switch (item.getItemId()) {
	    case R.id.stop:
            handled = true;
    		if (this.audioService != null) {
    			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
    		}
    		break;
	    case R.id.refresh:
	    	// saveState first, so refreshPlaylistView scrolls back to the current top row when the
	    	// expanded list arrives.
	    	this.saveState();
	    	this.expandPlaylist();
	    	getAnalyticsEventName();
	    	getActivityTitleForAnalytics();
	    	handled = true;
	    	break;
	    case R.id.repeat_mode_single:
	    	// Repeat items count as handled only when a list exists.
	    	if (this.playlist != null) {
	    		this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
	    	}
	    	break;
	    case R.id.repeat_mode_all:
	    	if (this.playlist != null) {
	    		this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
	    	}
	    	break;
	    case R.id.repeat_mode_off:
	    	if (this.playlist != null) {
	    		this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
	    	}
	    	break;
	    case R.id.goto_current_track:
            // Always answers with the no_current_track toast.
            handled = true;
    		Toast.makeText(
    				this,
    				R.string.no_current_track,
    				Toast.LENGTH_LONG)
    				.show();
	    	break;
	    case R.id.shuffle_mode_on:
	    	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
	    	break;
	    case R.id.shuffle_mode_off:
	    	setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
	    	break;
	    case R.id.share:
        	{
				// The share text is the service's now-playing text plus a remote item's URI.
				// Failing that, it is the text of this list's selected item. Failing that, it is
				// listening_to with the app name. A text equal to no_track counts as none.
				String shareMessage = "";
        	    if ((this.audioService != null) && this.audioService.hasCurrentTrack()) {
            	    String nowPlaying = this.audioService.getNowPlayingText();
            	    
    				if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
    					shareMessage = getString(R.string.listening_to, nowPlaying);
    				}
    			
    				AudioItem currentItem = this.audioService.getCurrentItem();
    				if (currentItem != null && currentItem.isRemote()) {
    					if (shareMessage.length() > 0) {
    						shareMessage += " ";
    					}
    					shareMessage += currentItem.uri;
    				}
    			} else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
    				// we have a playlist selected, but isn't playing
    				shareMessage = buildNowPlayingText(this.playlist.getCurrentItem());
    			}
        	    
    			if (shareMessage.length() == 0) {
    		    	String appName = AppUtils.getAppName(this, this.accentColor);
    		    	shareMessage = this.getString(R.string.listening_to, appName);
    			}
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
	protected void onRestart() {
		super.onRestart();
		// Back from stopped: expandable lists resume ads and act on the manager's last status.
		// EXPANDED expands again; SAVED reloads a list up to a day old.
		if (this.playlistExpandable) {
    	    AdManager.resume();
		    PlaylistStatus playlistStatus = Radio14907_PlaylistManager.readStatus(this);
		    if (playlistStatus == PlaylistStatus.EXPANDED) {
            	expandPlaylist();
		    } else if (playlistStatus == PlaylistStatus.SAVED) {
			    this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
		    }
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys must match those onCreate reads, including LastBad7Html.
		super.onSaveInstanceState(outState);
		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll is saved only while the dialog shows; otherwise no value is written and
		// onCreate falls back to 0.
		if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressStartPending);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
    	super.onRestoreInstanceState(state);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the top row and player state every time the activity leaves the foreground.
		this.saveState();
		retainingInstance = false;
	}
        
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onDestroy() {
		// Cancels a running info lookup and drops the service reference; the blink timer is
		// stopped so it stops ticking.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackItem = null;
        this.audioService = null;
		if (blinkRunner != null) {
			blinkRunner.stop();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		// Dispatches on the view id. prev and next are handled here as well as play, pause and
		// stop, shuffle and repeat.
		int id = view.getId();
		if (id == R.id.play) {
			if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 3;
				Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Plays the list's current index, or row 0 without a list.
                intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", this.playlist != null? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
				this.startService(intent);
        		getAnalyticsEventName();
        		getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (this.audioService != null) {
				Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
				this.startService(intent);
			}
		} else if (id == R.id.stop) {
    		if (this.audioService != null) {
    			this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this list, the service moves to the previous track; otherwise
			// only the list's selection moves and the rows redraw, and nothing plays.
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
			} else {
				if (this.playlist != null) {
					this.playlist.previous();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.next) {
			// Same split as prev: the service advances, or the idle list moves its selection
			// manually.
			if (this.isPlayingThisPlaylist()) {
				this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			} else {
				if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG)
							.show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Toggles from the stored mode and shows the new state in a toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, reading this list's mode; no list
			// counts as OFF.
			Playlist.RepeatMode mode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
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
	
	// content view context menu
	
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// The group id picks the action in onContextItemSelected and the item id carries the row
		// index: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Ringtone also needs
		// telephony.
		if ((this.playlist != null) && this.playlist.isValidIndex(index)) {
			AudioItem item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && this.hasTelephony()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// The item id is the row index set when the menu was built; -1 goes straight to the
		// superclass.
		int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}
		
		AudioItem audioItem;
		
		switch (item.getGroupId()) {
			case 1:
				// set as ringtone
				if (this.ringtoneAllowed) {
					// WRITE_SETTINGS comes first, through a settings screen when missing, then the
					// storage permission in setAsSoundAfterPermission; both steps remember request
					// and track.
					if (this.canWriteSettings()) {
						setAsSoundAfterPermission(1, itemIndex);
					} else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				return true;
			case 2:
				// set notification sound
				if (this.notificationAllowed) {
					if (this.canWriteSettings()) {
						setAsSoundAfterPermission(2, itemIndex);
					} else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				return true;
			case 3:
				// set alarm sound
				if (this.alarmAllowed) {
					if (this.canWriteSettings()) {
						setAsSoundAfterPermission(3, itemIndex);
					} else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				return true;
			case 4:
				// share
				if (this.shareAllowed) {
					intent = null;
					if (this.playlist != null) {
						audioItem = this.playlist.getItem(itemIndex);
						if (audioItem != null) {
							// Uses the row's own text, or listening_to with the app name when
							// buildNowPlayingText returns empty.
							String shareMessage = buildNowPlayingText(audioItem);
			    		    if (shareMessage.length() == 0) {
			    		    	String appName = AppUtils.getAppName(this, this.accentColor);
			    		    	shareMessage = this.getString(R.string.listening_to, appName);
			    			}
			                intent = new Intent(Intent.ACTION_SEND);
			                intent.setType("text/plain");
			                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
						} else {
			                Toast.makeText(
									this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG)
									.show();
						}
					} else {
		                Toast.makeText(
								this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
			            startActivity(intent);
					}
				}
				return true;
			case 6:
				// track info
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// Stores the item and opens progress dialog 3; onPrepareDialog starts the
						// lookup.
						this.pendingTrackItem = audioItem;
						this.showDialog(3);
					}
				}
				return true;
			case 11:
				// download and play
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// A fresh request code for this download's PendingIntent.
						int downloadId = RequestCodes.next();
						Playlist playlist = this.playlist;
						String trackTitle = audioItem.title;
						// Builds the PLAY intent handed to the cache service as its autoplay
						// intent. It carries the row index, player type, list id, the manager's
						// action prefix, the title when there is one, and a PendingIntent that
						// loads the saved list.
						Intent actionIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
						actionIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", itemIndex);
						actionIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
						if (playlist != null) {
							actionIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", playlist.id);
						}
						actionIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio14907_PlaylistManager.getActionPrefix());
						if ((trackTitle != null) && !trackTitle.isEmpty()) {
							actionIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", trackTitle);
						}
						Intent playlistLoadIntent = Radio14907_PlaylistManager.createLoadIntent(this, "Radio14907_playlist.json");
						actionIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
						// Each PendingIntent gets its own request code from RequestCodes. The
						// system treats PendingIntents that differ only in extras as the same one,
						// so a shared code would let a later download reuse an earlier track
						// index.
						PendingIntent pendingIntent = PendingIntent.getService(this, downloadId, actionIntent, 0);
						if (pendingIntent != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes as a DOWNLOAD intent that starts the service.
							if (this.audioCacheService != null) {
								this.audioCacheService.download(audioItem.uri, false, true, pendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", pendingIntent);
								this.startService(downloadIntent);
							}
			        		getAnalyticsEventName();
			        		getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG
								)
								.show();
						}
					}
				}
				return true;
			case 12:
				// download
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Plain download with no autoplay, direct when bound or through a DOWNLOAD
						// intent otherwise.
						if (this.audioCacheService != null) {
							this.audioCacheService.downloadFile(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				return true;
			case 13:
				// stop download
				if ((this.playlist != null) && (this.audioCacheService != null)) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						this.audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;
			case 14:
			case 15:
				// play
				this.playTrack(itemIndex);
        		getAnalyticsEventName();
        		getActivityTitleForAnalytics();
				return true;
			case 16:
				// pause
				if ((this.audioService != null) && (this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				return true;
			case 17:
				// stop
				if ((this.audioService != null) && (this.playlist != null) && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					this.startService(intent);
				}
				return true;
			case 18:
				// reset
				if ((this.audioService != null) && (this.playlist != null)) {
					boolean reset = false;
					// On the playing row, playback stops and saved progress is zeroed when the
					// cache service is bound. Other rows are reset only with the cache service
					// bound. Rows redraw only if something was reset.
					if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (this.audioCacheService != null) {
							this.audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
						}
						reset = true;
					} else if (this.audioCacheService != null) {
						this.audioCacheService.setItemProgress(this.playlist.getUri(itemIndex), 0);
						reset = true;
					}
					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			case 19:
				// delete
				if (this.playlist != null) {
					audioItem = this.playlist.getItem(itemIndex);
					if (audioItem != null) {
						// Deletes directly when bound, otherwise through a DELETE intent to the
						// cache service.
						if (this.audioCacheService != null) {
							this.audioCacheService.deleteItem(audioItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onItemClick(int position) {
    	// A negative position, such as RecyclerView's NO_POSITION, is ignored; any other row
    	// plays.
    	if (position < 0)
    		return;
		playTrack(position);
		this.getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

    /**
     * Remembers request and track, then asks through a dialog. OK opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(final int request, int track) {
    	this.pendingPermissionRequest = request;
    	this.pendingPermissionTrack = track;
		this.showDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					 Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					 intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
					 startActivityForResult(intent, 50);
					break;
				default:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingPermissionTrack = -1;
			}
		});
   }

    private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; earlier releases need no runtime grant, so
		// true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the settings screen: continues to the storage step only if writing is now
		// allowed and a request is still pending; otherwise drops it.
		if (requestCode == 50) {
		    if (this.canWriteSettings()) {
			    if ((this.pendingPermissionRequest != -1) && (this.pendingPermissionTrack != -1)) {
				    setAsSoundAfterPermission(this.pendingPermissionRequest, this.pendingPermissionTrack);
			    }
		    } else {
			    this.pendingPermissionRequest = -1;
			    this.pendingPermissionTrack = -1;
		    }
		}
        super.onActivityResult(requestCode, resultCode, data);
	}
    
	@Override
    protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info and keeps trackInfoView for updateTrackInfoViews and the
		// scroll save; closing it clears showingTrackInfo. Dialog 3 is the cancelable progress
		// dialog; cancelling it while a task runs cancels the lookup and removes the dialog so it
		// is built afresh next time.
		switch (id) {
		case 2:
			this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
		        public final void onClick(DialogInterface dialog, int whichButton) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
		case 3:
			ProgressDialog progressDlg = new ProgressDialog(this);
	        progressDlg.setMessage(getString(R.string.getting_track_info));
	        progressDlg.setIndeterminate(true);
	        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
            });
	        return progressDlg;
		}
		return super.onCreateDialog(id);
    }

	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	super.onPrepareDialog(id, dialog);
    	switch (id) {
    	case 2:
    		// Dialog 2 is reused by showDialog, so the views are refilled each time it is shown.
    		if (showingTrackInfo) {
    			updateTrackInfoViews();
    		}
    		break;
    	// Runs each time the progress dialog is shown and starts the lookup for pendingTrackItem.
    	// Its result arrives in showTrackInfo (live stats, through Radio14907ResolveListener) or in
    	// Radio14907TrackInfoListener (tags).
    	case 3:
    		final AudioItem item = this.pendingTrackItem;
    		if (item == null) {
    			// nothing to look up, remove the progress dialog
    			if (this.handler != null) {
    				// Posted so removal runs after this prepare call returns.
    				this.handler.post(new Runnable() {
						@Override
						public final void run() {
		                	removeDialog(3);
						}
    				});
    			}
    			break;
    		}
    		
    		if (item.type.isLiveStream()) {
    			// Live streams query listener stats unless the URI equals lastBadHtml; then empty
    			// stats show at once.
    			if (isNewTrackInfoHtml(item.uri)) {
    				this.pendingTrackItem = item;
					ShoutcastInfoTask.ResolveListener callback = new Radio14907ResolveListener(this, item);
					ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
					this.trackInfoTask = task;
					task.execute(item.uri);
    			} else {
    				showTrackInfo(item, ListenerStats.empty());
    			}
    			break;
    		}
    		
    		this.pendingTrackItem = item;
			TrackInfoCallback callback = new Radio14907TrackInfoListener(this, item);
			// Assets are opened through an AssetFileDescriptor, prefixed with the list's folder
			// when one is set; for example folder "music" and uri "a.mp3" give "music/a.mp3".
			if (item.isAsset()) {
    			AssetInfoTask task = new AssetInfoTask(callback);
				this.trackInfoTask = task;
    			try {
    				String filePath = item.uri;
    				String folder = (this.playlist != null) ? this.playlist.folder : null;
    				if ((folder != null) && !"".equals(folder)) {
    					filePath = folder + "/" + filePath;
    				}
    				AssetFileDescriptor assetFd = getAssets().openFd(filePath);
    				task.execute(assetFd);
				} catch (IOException e) {
					// An asset that can't be opened still shows the dialog, with empty stats,
					// posted to the handler.
					e.printStackTrace();
					this.trackInfoTask = null;
	    			this.pendingTrackItem = null;
    				if (this.handler != null) {
    					this.handler.post(new Runnable() {
							@Override
							public final void run() {
			                	showTrackInfo(item, ListenerStats.empty());
							}
    					});
    				}
				}
    			break;
			}
			// Every other item, a file or a URL, goes to StreamInfoTask with its URI.
			StreamInfoTask task = new StreamInfoTask(callback);
			this.trackInfoTask = task;
			task.execute(item.uri);
    		break;
		}
    }

	/**
	 * Clears the track-info fields before a new result fills them.
	 */
	void clearTrackInfo() {
		// Fields are set to empty strings rather than null, so each dialog section hides by its
		// length test.
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
	}

	/**
	 * Gets the track-info dialog ready for a finished fetch: the task is done and the dialog opens
	 * at its top.
	 */
	void prepareTrackInfoDialog() {
		// Clearing trackInfoTask and pendingTrackItem marks the lookup as finished for the cancel
		// listener and the saved state.
		trackInfoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Puts the track-info fields into the track-info dialog's views, once the dialog exists.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {
			TextView titleLbl = this.trackInfoView.findViewById(R.id.title_text);
			if (titleLbl != null) {
				// An empty title shows track_has_no_title; every other section with empty text
				// hides its heading, rule line and label.
				CharSequence title = (this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)? this.trackInfoTitle : getString(R.string.track_has_no_title);
				titleLbl.setText(title);
			}

			View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
			View artistLineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistLbl = this.trackInfoView.findViewById(R.id.artist_text);
			if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.VISIBLE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.VISIBLE);
				}
				if (artistLbl != null) {
					artistLbl.setText(this.trackInfoArtist);
					artistLbl.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeadingView != null) {
					artistHeadingView.setVisibility(View.GONE);
				}
				if (artistLineView != null) {
					artistLineView.setVisibility(View.GONE);
				}
				if (artistLbl != null) {
					artistLbl.setVisibility(View.GONE);
				}
			}

			View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
			View albumLineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumLbl = this.trackInfoView.findViewById(R.id.album_text);
			if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.VISIBLE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.VISIBLE);
				}
				if (albumLbl != null) {
					albumLbl.setText(this.trackInfoAlbum);
					albumLbl.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeadingView != null) {
					albumHeadingView.setVisibility(View.GONE);
				}
				if (albumLineView != null) {
					albumLineView.setVisibility(View.GONE);
				}
				if (albumLbl != null) {
					albumLbl.setVisibility(View.GONE);
				}
			}

			View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
			View yearLineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearLbl = this.trackInfoView.findViewById(R.id.year_text);
			if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.VISIBLE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.VISIBLE);
				}
				if (yearLbl != null) {
					yearLbl.setText(this.trackInfoYear);
					yearLbl.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeadingView != null) {
					yearHeadingView.setVisibility(View.GONE);
				}
				if (yearLineView != null) {
					yearLineView.setVisibility(View.GONE);
				}
				if (yearLbl != null) {
					yearLbl.setVisibility(View.GONE);
				}
			}

			View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastLbl = this.trackInfoView.findViewById(R.id.shoutcast_text);
			if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.VISIBLE);
				}
				if (shoutcastLbl != null) {
					shoutcastLbl.setText(this.trackInfoShoutcast);
					shoutcastLbl.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeadingView != null) {
					shoutcastHeadingView.setVisibility(View.GONE);
				}
				if (shoutcastLineView != null) {
					shoutcastLineView.setVisibility(View.GONE);
				}
				if (shoutcastLbl != null) {
					shoutcastLbl.setVisibility(View.GONE);
				}
			}

			View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionLbl = this.trackInfoView.findViewById(R.id.description_text);
			if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.VISIBLE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.VISIBLE);
				}
				if (descriptionLbl != null) {
					descriptionLbl.setText(this.trackInfoDescription);
					descriptionLbl.setVisibility(View.VISIBLE);
					final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted to run after this call, once the new description
						// has been set.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeadingView != null) {
					descriptionHeadingView.setVisibility(View.GONE);
				}
				if (descriptionLineView != null) {
					descriptionLineView.setVisibility(View.GONE);
				}
				if (descriptionLbl != null) {
					descriptionLbl.setVisibility(View.GONE);
				}
			}
		}
	}

	private boolean isNewTrackInfoHtml(String uri) {
		// False for a null URI or one equal to lastBadHtml.
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	// fills the track info fields from the item and the stream information
	private void fillTrackInfo(AudioItem item, ListenerStats info) {
		String shoutcastText;
		// ListenerStats.empty() is compared by reference, so only that exact object counts as having
		// no stream data.
		if (info != null && info != ListenerStats.empty()) {
			String cr = System.getProperty("line.separator");
			// Example: title "Radio X" and song "Tune" give "Radio X", a blank line, then "Tune";
			// an empty song title leaves just the item title.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + cr + cr + info.getSongTitle() : item.title;
			// One stats line each for online or offline, current and unique listeners, peak, max
			// and bitrate, joined with the platform line separator.
			shoutcastText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + cr + getString(R.string.metadata_peak_listeners, info.peakListeners) + cr + getString(R.string.metadata_max_listeners, info.maxListeners) + cr + getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared, so only title, stats and the item's description
		// show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
    
    /**
     * Clears the lookup fields at once. Then, on the handler, it removes progress dialog 3, fills
     * the fields, resets the scroll and opens dialog 2, so the dialog work runs on the handler's
     * thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats info) {
    	this.trackInfoTask = null;
    	this.pendingTrackItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
                	removeDialog(3);
                	fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfoHtml(item.uri);
				}
			});
		}
    }

}
