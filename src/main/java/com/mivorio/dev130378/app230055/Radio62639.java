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
 * The activity is its own click listener for the control buttons and its own item click and
 * context-menu listener for the PlaylistAdapter rows, so all user actions arrive at methods of
 * this class.
 */
public class Radio62639
		extends MivorioActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener {

	/**
	 * -1 means not yet set; onCreate fills it from AppUtils.getAccentColor, and the share actions
	 * pass it to AppUtils.getAppName for their fallback text.
	 */
	int appStyleId = -1;

	private Playlist playlist;
	private String statusText;
	private TextView currentTimeView;
	private ImageButton stopButton;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView trackTitleView;
	private SeekBar seekBar;
	/**
	 * Reread from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Written only by onToolbarSwatchReady when the swatch color is not -1, and then painted as
	 * the background of the music controls.
	 */
	private int toolbarColor;

	// The receiver that gets song information. Gets registered onStart,
	// unregisters with Android onStop.
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared again by the next onPause.
	 */
	private boolean configChanging;

	/**
	 * Both colors keep this default until applyThemeColor resolves a color from the toolbar theme
	 * or takes one from the swatch; themeColorVariant is derived from themeColor through
	 * ThemeUtils.getTintColor.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int themeColorVariant = 0xDFFFFFFF;

	/**
	 * Background pass that brings each playlist item's cache flag and state in line with the
	 * cached files and what the service is playing. It returns whether anything changed, so
	 * onPostExecute redraws the list only then. Cancellation is checked before each item.
	 */
	final class CacheSyncTask extends AsyncTask {
		@Override
		protected Object doInBackground(Object[] params) {
			// Runs on a background thread and reads the activity's fields directly, so the
			// activity field must be set before execute is called, as startCacheSync does.
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Network state is read once for the whole pass, and it matters only for QUEUED
				// items.
				boolean online = NetworkState.isOnline();
				if (activity.audioService != null) {
					// match tells whether the service is playing this same playlist. When it is
					// not, current is never consulted, because both places that read current also
					// require match.
					boolean match = playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean current = item.isSameAs(currentItem);
							// Only items the cache service reports as downloaded are checked
							// against the disk.
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// A flagged item keeps its flag only while its cached file
								// exists.
								if (cacheItem.flagged) {
									boolean cached = activity.isCachedFile(cacheItem.fileName);
									if (cached == false) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = activity.isCachedFile(cacheItem.fileName);
									if (cached) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// A QUEUED item starts downloading while online, provided it is
								// downloadable and not a live stream. Otherwise, a PLAYING or
								// STREAMING mark on an item that is not the service's current item
								// in this playlist is reset to STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (online && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else {
									if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
										if (!match || (current == false)) {
											activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// For the current item of the matching playlist, the status mirrors
							// the service: STREAMING or PLAYING while it plays, PAUSED while it is
							// paused. A stopped service leaves the status as it was. This check
							// runs even for items that are not downloaded.
							if (match && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no audio service bound, only the flag-versus-file reconciliation runs.
					// There are no download starts and no play-state updates.
					int size = playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								if (cacheItem.flagged) {
									boolean cached = activity.isCachedFile(cacheItem.fileName);
									if (cached == false) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cached = activity.isCachedFile(cacheItem.fileName);
									if (cached) {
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
			else if (activity.playlist != null) {
				AudioCacheService cm = activity.audioCacheService;
			}
			// The result is boxed because the raw AsyncTask returns an Object; onPostExecute
			// unboxes it again.
			return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// onPostExecute runs on the main thread. A pass that was cancelled by startCacheSync
			// or onStop skips the redraw, and so does a pass that changed nothing.
			if (isCancelled() == false) {
				if (changed) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}

		@Override
		protected void onCancelled() {

		}

		/**
		 * Set by startCacheSync before execute; the task holds this reference for as long as it
		 * runs.
		 */
		Radio62639 activity;
	}

	/**
	 * Only the latest pass is tracked. onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;

	/** Runs the cache pass over this list while the cache service is bound; a running pass is cancelled first. */
	private void startCacheSync() {
		if ((audioCacheService != null) && (playlist != null)) {
			if (cacheSyncTask != null) {
				// cancel(true) marks the older task as cancelled, so its loop stops at the next
				// item check and its onPostExecute skips the redraw.
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Set when a refresh spinner is requested before the options menu exists; onCreateOptionsMenu
	 * then expands the refresh item once it has been inflated.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
	 * playlists and is carried across recreation in the saved state.
	 */
	private boolean actionRefreshNeeded;

	/**
	 * True when Playlist.isExpandable reports that the track resources need the playlist manager.
	 * It makes onStop save the list and onRestart reload or re-expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playback of track 0 once both the playlist and the service are available. onCreate
	 * resets it to false.
	 */
	private boolean autoPlayPending;

	/**
	 * A single Toast is kept and reused, so each new message replaces the text of the same toast
	 * instead of creating another one.
	 */
	private Toast toast = null;

	/**
	 * These flags decide which entries onCreateItemContextMenu adds. With their current values,
	 * only the share entry, together with track info, is offered.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Null or empty messages are ignored. The toast is created lazily on first use with empty
	 * text, which is then replaced by setText.
	 */
	private void showToast(String message) {
		if (message != null && (message.length() > 0)) {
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
	 * -1 means the primary color is resolved from the toolbar_theme attribute. If that attribute
	 * resolves to 0, themeColor keeps its previous value, which is 0xDFFFFFFF on first use.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			this.themeColor = color;
		}
		this.themeColorVariant = this.themeColor;
		int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.themeColorVariant = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId),
					this.themeColor);
		}
		// The play, pause and stop icons are tinted with SRC_IN, and the title and time texts are
		// recolored; any view missing from the inflated controls is skipped.
		ImageView button = (ImageView)findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView)findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.themeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.themeColor);
		}
		button = (ImageView)findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Holds the pending sound request while dialogs, the permission prompt or the write-settings
	 * screen are open. Code 1 is ringtone, 2 is notification and 3 is alarm; -1 means nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	private int permissionItemIndex = -1;

	/**
	 * The request code and item index are stored first, because each async path (rationale dialog,
	 * permission result, settings result) resumes from these fields rather than from the
	 * arguments. When storage permission is already granted, the code picks the sound type at once
	 * and the pending state is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int itemIndex) {
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		int permission = ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permission != PackageManager.PERMISSION_GRANTED) {
			boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When Android says a rationale should be shown, a confirm dialog explains the need
			// first. Its OK button requests the permission with the stored code, and Cancel or
			// dismissing the dialog clears the pending state.
			if (show) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio62639.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionItemIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				};
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
				// Returns with the request still pending; onRequestPermissionsResult finishes it
				// with the same code.
				return;
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}
		// The codes match the context menu groups 1 to 3 and the cases in
		// onRequestPermissionsResult, so all three must change together.
		switch (requestCode) {
			case 1:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	/**
	 * The checks run in this order: external storage mounted, playlist present, valid index, not a
	 * live stream, and, for a ringtone, a cellular radio. Each failure shows a long toast and
	 * returns. On success, SetRingtoneService is started with the item, the playlist folder and
	 * the sound type.
	 */
	private void setTrackAsSound(int index, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone is refused on devices without a phone radio, while notification
					// and alarm sounds are still allowed there.
					if (!hasCellularRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the RingtoneManager type to a display string; for example, TYPE_NOTIFICATION gives the
	 * notification_sound string. Any type other than ringtone, notification or alarm throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		if (soundType != RingtoneManager.TYPE_ALARM) {
			switch (soundType) {
				case RingtoneManager.TYPE_RINGTONE:
					resId = R.string.ringtone;
					break;
				case RingtoneManager.TYPE_NOTIFICATION:
					resId = R.string.notification_sound;
					break;
				default:
					throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by the which argument. Back or a
	 * tap outside the dialog goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private static boolean defaultEnabled = true;

	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable passes it
	 * this activity.
	 */
	private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio62639_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * "Radio" plus "_event", lower-cased, gives "radio_event".
	 */
	private static String getAnalyticsEventName() {
		String event = "Radio";
		event = event + "_event";
		return event.toLowerCase();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
											  Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
		// If the permission is now granted and a request is still pending, the flow moves on to
		// the storage permission step; otherwise the pending request is dropped. Every result is
		// still passed to super.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) &&
						(permissionItemIndex != -1)) {
					setSoundWithPermission(permissionRequestCode, permissionItemIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 (M) there is no runtime write-settings permission, so this returns true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A null TelephonyManager counts as having a radio; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Private preferences holding PLAYLIST_MODE and REPEAT_MODE, shared by the shuffle and repeat
	 * setters and by the playlist receiver.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The shuffle mode is taken from the first source present: this activity's playlist, then the
	 * service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * audioServiceBinding marks a bind request that has been made but has not connected yet, so
	 * onStart does not bind twice. onStop unbinds when either flag is set and clears both.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	/**
	 * Holds the boolean returned by bindService in onStart. It means the bind request was
	 * accepted, not that the connection callback has run.
	 */
	private boolean cacheServiceBound;
	/**
	 * Both service references stay null until their connection callbacks run, and every use of
	 * them checks for null.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * The runnable flips the time text between visible and invisible on each tick, so a paused
	 * track's time blinks. The flag tracks which state comes next.
	 */
	private boolean timeBlinkVisible = false;
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Inflated when dialog 2 is created, and filled with the current track-info fields each time
	 * onPrepareDialog runs for that dialog.
	 */
	private View trackInfoView;
	/**
	 * onSaveInstanceState saves these track-info fields and onCreate restores them, so a fetch in
	 * progress or an open info dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	boolean trackInfoShowing;
	AudioItem trackInfoItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and also null when that item was
	 * removed because no refresh is needed.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Created when the activity is constructed on the main thread, so runnables posted from the
	 * info-task callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Holds the uri of a live stream whose info request last failed with code -1 or -3, so
	 * isNewHtml skips asking that stream again. It is volatile so a write made on another thread
	 * is seen by the main thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Index from the AutoPlayTrack launch extra, -1 when absent. It is played once the service and
	 * playlist are both ready and is then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	private CacheStatusListener cacheStatusTask;

	/**
	 * The binder is a ServiceBinder whose serviceRef.get() can return null, which the null checks
	 * below allow for.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder bind) {
			ServiceBinder binder = (ServiceBinder)bind;
			audioService = (AudioService)binder.serviceRef.get();
			audioServiceBound = true;
			// The controls are synced with the service first. If the service is paused on this
			// playlist, the time starts blinking.
			syncPlaybackUi();
			if (audioService != null) {
				if (isActivePlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			}
			// If none loaded yet, wait until one loads.
			if (playlist != null) {
				if (audioService != null) {
					// Check if a playlist exists in the service. If so, we need to see if it is the same
					// as the loaded playlist.
					Playlist newPlaylist = audioService.getPlaylist();
					// An empty or missing service playlist is replaced with this one.
					// setAutoStart(false) keeps it from starting playback just because it was
					// handed over.
					if ((newPlaylist == null) || (newPlaylist.size() == 0)) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoStart(false);
					} else {
						// When the service already holds a matching list, its instance is adopted
						// so that both sides share the current index and state, and the adapter is
						// pointed at it. A different non-empty service playlist is left untouched.
						if (playlist.matches(newPlaylist)) {
							playlist = newPlaylist;
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(newPlaylist);
							}
						}
					}
					// An explicit autoplay index takes priority over autoPlayPending, which plays
					// track 0. Both are cleared so the play request is sent only once.
					if (autoPlayTrackIndex >= 0) {
						playTrackAt(autoPlayTrackIndex);
						autoPlayTrackIndex = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending) {
						playTrackAt(0);
						autoPlayPending = false;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; the audioService reference is kept.
			audioServiceBound = false;
		}
	};

	void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Stops the timer and forces the time text visible so it is not left hidden mid-blink. Nothing
	 * happens unless both the timer and the view exist.
	 */
	void resetTimeBlink() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The shared cache file is selected first, then the activity-specific file name is passed to
	 * mergeAndDelete, and only after that does the first sync pass run. startCacheSync depends on
	 * audioCacheService having just been set.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder bind) {
			ServiceBinder binder = (ServiceBinder)bind;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio62639_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only cacheStatusTask is cleared; audioCacheService and cacheServiceBound keep their
			// values.
			cacheStatusTask = null;
		}
	};

	@Override
	protected void onToolbarSwatchReady(int color, int variantColor) {
		// -1 means the swatch has no color, so the control background is left as it was.
		// variantColor goes to applyThemeColor, where -1 makes it resolve a color from the theme.
		if (color != -1) {
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(variantColor);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// Play hands this activity's playlist to the service even if the service was holding
		// another one, then starts playback at the playlist's current index. With no playlist, the
		// index defaults to 0.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
				startService(intent);
				String event = getAnalyticsEventName();
				String activity = getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Previous and next go through the service when it is playing this playlist. Otherwise
			// only the local current index moves and the list is redrawn, without starting
			// playback.
			if (isActivePlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isActivePlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL counts as shuffled, so the button switches between
			// the two modes and shows the matching toast.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Each tap moves the repeat mode one step: OFF, then ONE_TRACK, then ALL_TRACKS, then
			// OFF again. With no playlist the mode counts as OFF, so the next step is ONE_TRACK,
			// which the service still receives.
			Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
			}
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs a cellular radio, matching the check in
				// setTrackAsSound.
				if (ringtoneMenuEnabled && hasCellularRadio()) {
					menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent = null;
		int index = menuItem.getItemId();
		// An item id of -1 does not come from a playlist row, so it goes to super. Every other id
		// is treated as a row position.
		switch (index) {
			case -1:
				return super.onContextItemSelected(menuItem);
			default:
				// Only playlist items should reach here.
				break;
		}
		// A case that breaks out of this switch still reaches the final return true. Only the
		// default case and id -1 hand the item back to super.
		int group = menuItem.getGroupId();
		switch (group) {
			case 6: // Track Info
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						boolean live = item.type.isLiveStream();
						// trackInfoItem must be set before showDialog(3), because onPrepareDialog
						// for the progress dialog reads it to start the fetch.
						trackInfoItem = item;
						showDialog(3);
					}
				}
				return true;
			case 1: // Ringtone
				if (ringtoneMenuEnabled) {
					// Setting a system sound first needs write-settings access, which only API 23
					// and later can lack, and then storage permission through
					// setSoundWithPermission. Without write-settings access, the request waits in
					// the pending fields until onActivityResult resumes it.
					if (canWriteSettings()) {
						setSoundWithPermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;
			case 2: // Notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;
			case 3: // Alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;
			case 4: // Share
				if (shareMenuEnabled) {
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// If the text built from the item's details is empty, the share falls
							// back to the listening_to string with the app name.
							String text = buildNowPlayingText(item);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										AppUtils.getAppName(this, appStyleId));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				break;
			case 11: // Download Track
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
						// Builds a PendingIntent that tells AudioService to play this index from
						// this playlist once the download finishes. It carries the playlist id,
						// the manager's action prefix, the title, and a nested PendingIntent that
						// makes the manager reload the playlist JSON first.
						int requestCode = RequestCodes.next();
						Playlist localPlaylist = playlist;
						String title = item.title;
						Intent autoPlayIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this,
								AudioService.class);
						autoPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
						autoPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
						if (localPlaylist != null) {
							autoPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID",
									localPlaylist.id);
						}
						autoPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
								Radio62639_PlaylistManager.getActionPrefix());
						if ((title != null) && !title.isEmpty()) {
							autoPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
						}
						Intent loadIntent = Radio62639_PlaylistManager.createLoadIntent(this,
								"Radio62639_playlist.json");
						// The two PendingIntents get separate request codes from
						// RequestCodes.next, because Android would otherwise treat intents with
						// the same action and target as one PendingIntent, since extras do not
						// count when they are compared.
						int loadRequestCode = RequestCodes.next();
						PendingIntent loadPending = PendingIntent.getService(this,
								loadRequestCode, loadIntent, 0);
						autoPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
								loadPending);
						PendingIntent autoPlayPending = PendingIntent.getService(this,
								requestCode, autoPlayIntent, 0);
						if (autoPlayPending != null) {
							// With the cache service bound, the download is requested directly.
							// Otherwise a DOWNLOAD intent carrying the uri, the autoplay flag and
							// the PendingIntent starts the service.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, autoPlayPending);
							} else {
								Intent newIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								newIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI",
										item.uri);
								newIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
								newIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT",
										autoPlayPending);
								startService(newIntent);
							}
							String event = getAnalyticsEventName();
							String activity = getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
						return true;
					}
				}
				break;
			case 12: // Download File
				// Same as Download Track but without autoplay, and the AUTOPLAY extra is false
				// when the service must be started by intent.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri);
						} else {
							Intent newIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							newIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI",
									item.uri);
							newIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY",
									false);
							startService(newIntent);
						}
						return true;
					}
				}
				break;
			case 13: // Cancel Download
				// Cancelling is possible only through a bound cache service; there is no intent
				// fallback here.
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
						return true;
					}
				}
				break;
			case 14: // Stream Track
			// Stream and Play share one path, and playTrackAt starts the play request.
			case 15: // Play Track
				playTrackAt(index);
				String event = getAnalyticsEventName();
				String activity = getActivityTitleForAnalytics();
				return true;
			case 16: // Pause Track
				// Pausing and stopping apply only when the service holds this playlist and the row
				// is its current track; otherwise the case breaks out and the final return true is
				// still reached.
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
				break;
			case 17: // Stop Track
				if (audioService != null && playlist != null
						&& playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
				break;
			case 18: // Reset Track
				if (audioService != null && playlist != null) {
					boolean updateControls = false;
					// For the service's current track, playback is stopped before the saved
					// progress is reset to 0. For any other row, only the progress is reset, and
					// only when the cache service is bound.
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						updateControls = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						updateControls = true;
					}
					if (updateControls) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			case 19: // Delete File
				// Deleting goes to the bound cache service when there is one, otherwise through a
				// DELETE intent carrying the uri.
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.uri);
						} else {
							Intent newIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							newIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI",
									item.uri);
							startService(newIntent);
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

	// Asks the user to allow this app to modify system settings.
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		// The request is stored before the dialog opens. OK opens the system write-settings screen
		// for this package with request code 50, which onActivityResult matches. Cancel or
		// dismissing the dialog clears the pending request.
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionItemIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept for onStart and onStop, which register and unregister the three receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio62639_activity_title);
		// The control bar is a ViewStub filled with radio_controls. If inflating returns no view,
		// the stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id set in radio_controls instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// The buttons are looked up lazily, so they stay null when the inflated layout lacks them,
		// and each listener is attached only to a button that was found.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if (appStyleId == -1) {
			appStyleId = AppUtils.getAccentColor(this);
		}
		boolean trackInfoShown = false;
		// Restores the state written in onSaveInstanceState; the keys, including LastBad7Html,
		// must match the ones used there. A saved track-info item means a fetch was in progress.
		if (savedInstanceState != null) {
			trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoShown = true;
			}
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
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			actionRefreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent intent = getIntent();
		boolean isNotification = false;
		// Launch extras are read only on a fresh start, so recreating the activity after a
		// rotation does not autoplay again.
		if ((intent != null) && (savedInstanceState == null)) {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			isNotification = intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		boolean expanding = Radio62639_PlaylistManager.isExpanding(this);
		// While the manager is idle, an expandable playlist is loaded through the manager and
		// every other playlist is built here from the resource arrays.
		if (expanding == false) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio62639_track_types, R.array.Radio62639_track_files);
			if (playlistExpandable) {
				actionRefreshNeeded = true;
				// A cached list up to 24 hours old, 24 * 60 * 60 * 1000 = 86,400,000 ms, is
				// accepted. The maximum age drops to 0 when a track-info dialog was showing or
				// being fetched.
				long maxAge = (trackInfoShowing != false) ? 0 : 24 * 60 * 60 * 1000;
				if (trackInfoShowing || trackInfoShown) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				//----- build playlist -----
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio62639/radio_playlist_230055_130378_62639";
				builder = builder.withResources(this,
						R.array.Radio62639_track_files,
						R.array.Radio62639_track_titles,
						R.array.Radio62639_track_descriptions,
						R.array.Radio62639_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				// The class's full name serves as the playlist id.
				builder.id = getClass().getName();
				playlist = builder.build();
				//----- build playlist -----
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the expandable flag is recomputed only on a fresh start,
			// since otherwise the saved state has already restored it. The spinner is started and
			// the result arrives by broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio62639_track_types, R.array.Radio62639_track_files);
				actionRefreshNeeded = playlistExpandable;
			}
			if (Radio62639_PlaylistManager.isLoadingOrExpanding(this)) {
				updateRefreshMenu();
			}
		}
		// Allow hardware volume controls to affect music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Load an ad banner at the bottom of our content view
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColor resolve its color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	protected void onDestroy() {
		{
			// The info fetch is cancelled and the references are dropped before super.onDestroy.
			if (trackInfoTask != null) {
				trackInfoTask.cancel(true);
				trackInfoTask = null;
			}
			trackInfoItem = null;
			audioService = null;
			super.onDestroy();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Dialog 3 is the spinner shown while track info is fetched. Cancelling it cancels the
			// task and removes the dialog, so the next showDialog(3) creates a fresh one.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress;
				break;
			// Dialog 2 shows the fetched info. OK or cancel clears trackInfoShowing, so the dialog
			// is not restored after recreation.
			case 2: // track info dialog
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										trackInfoShowing = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Runs on every showDialog(3) and starts one fetch based on the item's kind. Live
			// streams ask the Shoutcast server unless that uri failed last time, in which case the
			// title and description appear at once with empty stats. Asset files are read through
			// a file descriptor, and any other item is read from its uri.
			case 3:
				AudioItem item = trackInfoItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isNewHtml(item.uri)) {
							trackInfoItem = item;
							ShoutcastInfoTask.ResolveListener listener = new ShoutcastInfoTask.ResolveListener() {
								@Override
								public void onResolved(ListenerStats info) {
									showTrackInfo(item, info);
								}

								@Override
								public void onError(String streamUrl, int code) {
									// Only codes -1 and -3 mark the uri as bad; other errors still
									// clean up but leave a retry possible.
									if ((code == -1) || (code == -3)) {
										lastBadHtml = item.uri;
									}
									trackInfoTask = null;
									trackInfoItem = null;
									// Posted through the handler so the dialog is removed and the
									// toast shown on the main thread.
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showToast(getString(R.string.bad_response_from_web_server));
										}
									});
								}
							};
							// Keep a member var pointing to the task so we can cancel it
							// if they dismiss the dialog.
							ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
						else {
							showTrackInfo(item, ListenerStats.empty());
						}
					} else {
						trackInfoItem = item;
						// The tags go into the dialog through Radio62639TrackInfoListener.
						TrackInfoCallback listener = new Radio62639TrackInfoListener(this, item);
						// Keep a member var pointing to the task so we can cancel it
						// if they dismiss the dialog.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							trackInfoTask = task;
							try {
								String uri = item.uri;
								String path = uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// A non-empty folder is joined to the uri, so folder radio and uri
								// a.mp3 give the asset path radio/a.mp3; an empty or null folder
								// uses the uri alone.
								if ((folder != null) && ("".equals(folder) == false)) {
									path = folder + "/" + uri;
								}
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								task.execute(descriptor);
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showToast(getString(R.string.unable_to_get_track_info));
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(listener);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				}
				else {
					// With no item to fetch, the spinner removal and toast are posted, so they run
					// after this preparation returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
								showToast(getString(R.string.no_available_track_info));
							}
						});
					}
				}
				break;
			case 2:
				// Fields are written only while trackInfoShowing is true. Each section's heading,
				// divider and text are hidden together when its field is null or empty, and an
				// empty title shows track_has_no_title instead.
				if (trackInfoShowing) {
					if (trackInfoView != null) {
						TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (text != null) {
							text.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
									trackInfoTitle : getString(R.string.track_has_no_title));
						}
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistDivider = trackInfoView.findViewById(R.id.artist_line);
						text = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if (artistDivider != null) {
								artistDivider.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoArtist);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if (artistDivider != null) {
								artistDivider.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumDivider = trackInfoView.findViewById(R.id.album_line);
						text = (TextView)trackInfoView.findViewById(R.id.album_text);
						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if (albumDivider != null) {
								albumDivider.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoAlbum);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if (albumDivider != null) {
								albumDivider.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearDivider = trackInfoView.findViewById(R.id.year_line);
						text = (TextView)trackInfoView.findViewById(R.id.year_text);
						if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if (yearDivider != null) {
								yearDivider.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoYear);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if (yearDivider != null) {
								yearDivider.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
						text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if (shoutcastDivider != null) {
								shoutcastDivider.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoShoutcast);
								text.setVisibility(View.VISIBLE);
							}
						} else {
							if (shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if (shoutcastDivider != null) {
								shoutcastDivider.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						View descHeading = trackInfoView.findViewById(R.id.description_heading);
						View descDivider = trackInfoView.findViewById(R.id.description_line);
						text = (TextView)trackInfoView.findViewById(R.id.description_text);
						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
							if (descHeading != null) {
								descHeading.setVisibility(View.VISIBLE);
							}
							if (descDivider != null) {
								descDivider.setVisibility(View.VISIBLE);
							}
							if (text != null) {
								text.setText(trackInfoDescription);
								text.setVisibility(View.VISIBLE);
								final ScrollView scrollView =
										(ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// The saved scroll offset is posted to the scroll view, so it
									// is applied later on the UI thread after this preparation
									// returns.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if (descHeading != null) {
								descHeading.setVisibility(View.GONE);
							}
							if (descDivider != null) {
								descDivider.setVisibility(View.GONE);
							}
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * Returns true only for a non-null uri that differs from lastBadHtml. For example, if
	 * lastBadHtml is "u1", then "u2" gives true and "u1" gives false.
	 */
	private boolean isNewHtml(String html) {
		boolean newHtml = false;
		if (html != null) {
			if (html.equals(lastBadHtml) == false) {
				newHtml = true;
			}
		}
		return newHtml;
	}

	/**
	 * Can be called from a task callback. It clears the fetch state at once, then posts the UI
	 * steps: remove the spinner, fill the fields, reset the scroll, mark the dialog as showing,
	 * and open dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats info) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfoFields(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/** Clears the track-info fields before a result fills them. */
	void clearTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
	}

	/** The fetch is over: no task or item is kept, and the dialog opens at its top. */
	void prepareTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
		trackInfoScrollY = 0;
	}

	/** Puts the fields into the track-info dialog's views while it is shown. */
	void refreshTrackInfoView() {
		if (trackInfoShowing && (trackInfoView != null)) {
			// Calling showDialog on a dialog that is already created runs onPrepareDialog again,
			// which rewrites its views from the fields.
			showDialog(2);
		}
	}

	/**
	 * Stats are added only when info is not the ListenerStats.empty() instance, which is compared
	 * by identity. For example, title "Jazz" with now playing "Song" becomes "Jazz", a blank line,
	 * then "Song". Artist, album and year are cleared, so those sections are hidden.
	 */
	private void setTrackInfoFields(AudioItem item, ListenerStats info) {
		String title;
		String shoutcast;
		if ((info != null) && (info != ListenerStats.empty())) {
			// The Shoutcast block has five lines joined by the platform line separator: status,
			// current and unique listeners, peak, maximum and bitrate.
			String lineFeed = System.getProperty("line.separator");
			title = item.title;
			String nowPlaying = info.getSongTitle();
			if (nowPlaying.length() > 0) {
				title += lineFeed + lineFeed + nowPlaying;
			}
			shoutcast = "";
			String status =
					info.online != 0 ? getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
			shoutcast += status;
			shoutcast += lineFeed;
			shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
					info.uniqueListeners);
			shoutcast += lineFeed;
			shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcast += lineFeed;
			shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcast += lineFeed;
			shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			title = item.title;
			shoutcast = "";
		}
		trackInfoTitle = title;
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description comes from the item whether or not stats were found.
		trackInfoDescription = item.description;
	}

	/**
	 * Returns false when there is no cache service or the path is null or empty; otherwise it
	 * checks that the resolved file exists. The background sync task calls it.
	 */
	private boolean isCachedFile(String path) {
		return (audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
		// receiver expand the playlist instead.
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.action.LOAD", null, this,
				Radio62639_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio62639_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu optionsMenu) {
		// Inflate the menu items for use in the action bar
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, optionsMenu);
		// With sharing enabled, the share item is always shown as an action with its icon;
		// otherwise it is removed.
		if (showShareAction) {
			MenuItem shareItem = optionsMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			optionsMenu.removeItem(R.id.share);
		}
		// The refresh item is kept only when a refresh is possible. A spinner requested before the
		// menu existed is started now that the item can be found.
		if (actionRefreshNeeded) {
			refreshMenuItem = optionsMenu.findItem(R.id.refresh);
			if (progressStartPending) {
				updateRefreshMenu();
			}
		} else {
			refreshMenuItem = null;
			optionsMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, optionsMenu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu optionsMenu) {
		return super.onPrepareOptionsMenu(optionsMenu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases leave handled false, so super also receives those items and its result
		// is returned.
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				// This always answers with the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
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
			case R.id.share: {
				String text = "";
				// When the service has a track, the share text uses its now-playing text unless
				// that equals the no_track string, and remote items add their uri. Otherwise the
				// playlist's current item is described. If both come out empty, the app name is
				// used.
				if ((audioService != null) && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) &&
							(title.equals(getString(R.string.no_track)) == false)) {
						text = getString(R.string.listening_to, title);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
						if (text.length() > 0) {
							text += " ";
						}
						text += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentItem = playlist.getCurrentItem();
					text = buildNowPlayingText(currentItem);
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to,
							AppUtils.getAppName(this, appStyleId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.refresh:
				// The scroll position and playback state are saved before expanding, so
				// refreshPlaylistView can scroll back to the same row.
				savePlaybackState();
				expandPlaylist();
				String event = getAnalyticsEventName();
				String activity = getActivityTitleForAnalytics();
				handled = true;
				break;
		}

		if (handled == false) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds "title (album, artist, year)", leaving out empty parts. For example, title "Song",
	 * album "Live", year "1999" gives "Song (Live, 1999)". Remote items add a space and the uri.
	 * With no title, the uri alone is used. A non-empty result is wrapped in the listening_to
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				text = title;
				if (hasAlbum || hasArtist || hasYear) {
					text += " (";
					if (hasAlbum) {
						text += album;
						if (hasArtist) {
							text += ", " + artist;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasArtist) {
							text += artist;
							if (hasYear) {
								text += ", " + year;
							}
						} else {
							if (hasYear) {
								text += year;
							}
						}
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				String uri = item.uri;
				if ((uri != null) && (uri.length() > 0)) {
					text = item.uri;
				}
			}
		}
		return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * statusText is kept so it can be saved and restored. The view is looked up lazily because
	 * onStop and playTrackAt clear the reference.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeText);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status expands the playlist again
		// and SAVED reloads it with the 24-hour maximum age; any other status does nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio62639_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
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
		// The bind uses the START action with player type 3. audioServiceBinding blocks a second
		// bind until onStop resets it.
		if ((audioServiceBound == false) && (audioServiceBinding == false)) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		if (cacheServiceBound == false) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets the field back to null, so a receiver is never registered twice.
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
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// On a first start audioService is still null, so this does nothing until the connection
		// callback calls it again.
		syncPlaybackUi();
	}

	private boolean isActivePlaylist() {
		// True only when the service holds a playlist that matches this one; most playback UI
		// updates are gated on it.
		return (audioService != null) && (playlist != null) && (playlist.matches(audioService.getPlaylist()));
	}

	private void syncPlaybackUi() {
		if (audioService != null) {
			if (isActivePlaylist()) {
				if (audioService.hasCurrentTrack()) {
					// The title is taken from the service only when trackTitleView has been
					// cleared, which happens in onStop and playTrackAt.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					// A position of -1 means none, and it is shown as 0:00.
					String time = seekPos != -1 ?
							TimeFormatter.format(seekPos) :
							"0:00";
					setCurrentTimeText(time);
					if (audioService.isPlaying() && (currentTimeView != null)) {
						// Any queued tick is removed before the new one is posted, so only one
						// once-a-second update chain runs.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				} else {
					setCurrentTimeText("0:00");
				}
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable) {
			if (Radio62639_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// onServiceConnected starts the blink again when playback is still paused.
		resetTimeBlink();
		// Unbinding happens while a bind is pending as well as when it is connected.
		if (audioServiceBound || audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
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
		// Cached views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row, or 0 when none is, is stored with the player state name
			// and current index in the activity's own preferences. refreshPlaylistView reads
			// listIndex back to scroll.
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

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys mirror those read in onCreate. The dialog's scroll offset is captured only
		// while the info dialog is showing.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && (trackInfoView != null)) {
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", actionRefreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from setSoundWithPermission. On a grant, the stored item index is
		// used; a denial does nothing. The pending request is cleared for every code, including
		// those passed to super.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(permissionItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	private void updateRefreshMenu() {
		// When the refresh item does not exist yet, the request is remembered for
		// onCreateOptionsMenu. Otherwise the item's action view is expanded at once and the
		// pending flag is cleared.
		boolean startProgress = refreshMenuItem == null ? true : false;
		if (startProgress == false) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		progressStartPending = startProgress;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio62639_PlaylistManager.class);
		// The manager receives a playlist shell with this path, these modes and this id before the
		// EXPAND intent is sent. The resource array ids it must expand go in the intent, and
		// SAVE_AFTER_EXPANDING asks for the result to be saved to the JSON file.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio62639/radio_playlist_230055_130378_62639";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio62639_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio62639_track_files);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio62639_track_titles);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio62639_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio62639_track_types);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio62639_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		updateRefreshMenu();
	}

	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			// The adapter is created once with this activity as both click and context-menu
			// listener; later calls only swap in the current playlist.
			playlistView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio62639));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
		// Autoplay runs only when the service is stopped, or paused on a different playlist, so a
		// paused track of this list is not restarted. autoPlayPending is cleared whenever a
		// service exists, and autoPlayTrackIndex is cleared even when nothing was played.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrackIndex >= 0) {
					boolean match = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && (match == false))) {
						playTrackAt(autoPlayTrackIndex);
					}
					autoPlayTrackIndex = -1;
				}
				else if (autoPlayPending) {
					boolean match = playlist.matches(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && (match == false))) {
						playTrackAt(0);
					}
				}
				autoPlayPending = false;
			}
		}
	}

	private void playTrackAt(int index) {
		if (playlist != null) {
			// The item comes from the adapter, so nothing is sent when the adapter is missing or
			// returns no item for the index.
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing trackTitleView makes syncPlaybackUi take the title from the service.
			trackTitleView = null;
			// If the service is not bound, the same play intent is used to bind, and the
			// connection callback then syncs the UI.
			if (audioServiceBound == false) {
				audioServiceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			}
			else {
				syncPlaybackUi();
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.action.SAVE", null, this,
				Radio62639_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio62639_playlist.json");
		// The playlist is handed to the manager through its static setter before the SAVE intent
		// is sent.
		Radio62639_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button replaces the play button only while playing and while the service holds
		// this playlist; exactly one of the two is visible.
		boolean showPauseButton = (playing != false) && isActivePlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseButton) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseButton) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Reads the position once a second and reposts itself only while the service is
			// playing, so the chain stops on pause or stop. Without a seek bar, it posts through
			// currentTimeView, which syncPlaybackUi requires to be set.
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPos));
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

	private void setPlaylistOrder(Playlist.ShuffleMode mode, String toast) {
		if (playlist != null) {
			// The mode is applied to both this playlist and the service's, then stored as
			// PLAYLIST_MODE. The options menu passes a null toast, so no message is shown there.
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		if (audioService != null) {
			// The mode goes to the service and this playlist and is stored as REPEAT_MODE, which
			// PlaylistManagerReceiver reads back on every load.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((toast != null) && (toast.length() > 0)) {
			showToast(toast);
		}
	}

	// Carries the service's current track over to the given playlist when both
	// hold the same tracks, then hands the playlist to the service.
	private void syncAudioPlaylist(Playlist ourPlaylist) {
		if ((audioService != null) && (ourPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// Identical instances need no index mapping; a different list that does not match
				// is left alone and the service keeps its own.
				if (servicePlaylist != ourPlaylist) {
					if (servicePlaylist.matches(ourPlaylist) == false) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// When the service's index is -1 or points at an item other than the service's
					// current one, the current item is looked up in the new playlist, first by
					// item and then by uri. If it is not found, the new playlist keeps its current
					// index.
					if ((trackIndex == -1) || (AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem()) == false))
					{
						AudioItem audioCurrentItem = audioService.getCurrentItem();
						if (audioCurrentItem != null) {
							int index = ourPlaylist.indexOf(audioCurrentItem);
							if (index == -1) {
								String uri = audioCurrentItem.uri;
								index = ourPlaylist.indexOf(uri);
							}
							trackIndex = index;
						} else {
							trackIndex = -1;
						}
					}
					if (ourPlaylist.isValidIndex(trackIndex)) {
						ourPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's playback state is copied, and then the playlist is handed to the
				// service even when the service had none.
				ourPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(ourPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		String event = getAnalyticsEventName();
		String activity = getActivityTitleForAnalytics();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored while the service is playing another playlist.
			if (isActivePlaylist() == false) {
				return;
			}
			else if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						// Preparing shows the pause button and a zeroed time before audio starts;
						// Playing restarts the once-a-second updates through syncPlaybackUi.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						resetTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						syncPlaybackUi();
						updatePlayPauseButtons(true);
						resetTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					case Stopped:
						// The seek bar is looked up only here, and onStop clears it again.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						resetTimeBlink();
						// The title is cleared on stop unless it currently shows the no_track
						// text.
						if ((statusText != null) &&
								(statusText.equals(getString(R.string.no_track)) == false)) {
							setTrackTitle("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so the row indicators follow the
				// service.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION counts as 0.
					int seekPos = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
				else {
					int seekPos = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				}
			}
			else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text arriving while the
				// service is stopped blanks the title, unless the title already shows no_track.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getState() ==
								AudioService.PlaybackState.Stopped) &&
							(statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
					text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the track title.
				String message =
						intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
			String action = intent.getAction();
			if (!"com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// playerMatches is computed against the outgoing playlist, before the field is
				// replaced.
				boolean playerMatches = (audioService != null) &&
							((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().matches(playlist));
				// Repeat comes from the stored REPEAT_MODE and shuffle from getPlaylistMode on every
				// load, whatever the stored file held.
				Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				// getPlaylistMode still reads the outgoing playlist here, so its shuffle mode
				// carries over to the new one.
				Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio62639_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					// The service's current track is carried over first; the view is then rebuilt,
					// and the list is saved so the applied modes are written to the file.
					syncAudioPlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					// The service gets the new list when it had none or was holding the old
					// matching one.
					if (playerMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if ((audioService != null) && isActivePlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startTimeBlink();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the stored file cannot be loaded, the playlist is expanded from the
				// resources instead.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED except that no save is sent, since the expand
				// request already asked the manager to save, and the spinner is hidden afterwards.
				boolean playerMatches = (audioService != null) &&
							((audioService.getPlaylist() == null) ||
								(audioService.getPlaylist().matches(playlist)));
				Playlist.RepeatMode prevRepeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode prevShuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio62639_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = prevRepeatMode;
					playlist.shuffleMode = prevShuffleMode;
					syncAudioPlaylist(playlist);
					refreshPlaylistView();
					if (playerMatches) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshProgress();
			} else if ("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app230055.Radio62639.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusValue = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
				if (statusValue != null) {
					// A status name that PlaylistStatus does not contain makes valueOf throw. Only
					// ERROR_EXPANDING hides the spinner; loading and saving errors change nothing
					// here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING: // List unchanged
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
