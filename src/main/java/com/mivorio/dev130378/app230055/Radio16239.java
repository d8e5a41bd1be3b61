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

import com.mivorio.dev130378.app230055.Playlist.AdvanceMode;
import com.mivorio.dev130378.app230055.Playlist.RepeatMode;
import com.mivorio.dev130378.app230055.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio16239 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * Dialog ids for the legacy showDialog/removeDialog API. The progress dialog is the one whose
	 * onPrepareDialog starts the metadata fetch, and the fetch callbacks then swap it for
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids that onContextItemSelected switches on. The item id of each menu
	 * entry is not a menu id but the playlist index of the pressed track, so the handler reads the
	 * track straight back from getItemId.
	 */
	private static final int GROUP_SET_RINGTONE = 1;
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM_FROM_PLAYLIST = 14;
	private static final int GROUP_PLAY_DOWNLOAD = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_RESET_PLAYLIST = 18;
	private static final int GROUP_DELETE_DOWNLOAD = 19;

	/**
	 * These codes serve as pendingRequestType values and also as the runtime-permission request
	 * codes, which lets onRequestPermissionsResult map them back to a RingtoneManager type.
	 * WRITE_SETTINGS_REQUEST_CODE is the result code of the system write-settings screen and must
	 * stay different from them.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheStatusListener playlistCallback;
	/**
	 * -1 means the accent colour has not been fetched yet; onCreate fills it from AppUtils, and
	 * the share fallback text passes it to AppUtils.getAppName.
	 */
	int accentColor = -1;
	/**
	 * -1 in either field means no ringtone request is waiting. Both are set before any permission
	 * prompt and reset to -1 on every path that finishes or abandons the request.
	 */
	private int pendingRequestType = -1;
	private int pendingItemId = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarThemeColor = 0xdfffffff;
	private int toolbarTintColor = 0xdfffffff;
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is true from the
	 * moment bindService is called. onStop unbinds when either is set, so a binding that is still
	 * in flight is released as well.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	/**
	 * Holds the return value of bindService, so a failed bind leaves it false and onStop does not
	 * unbind a connection that never existed.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private int toolbarColor;
	@Override
	protected void onToolbarSwatchReady(final int color, final int tint) {
		if(color != -1) {
			toolbarColor = color;
			final LinearLayout controlsLayout= (LinearLayout)findViewById(R.id.music_controls);
			if(controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(tint);
	}
	private void applyToolbarColors(final int color) {
		// A tint of -1 takes the primary colour of the toolbar_theme attribute; a themeId of 0
		// means the attribute is unset, and then the 0xdfffffff default stays. Any other value is
		// used as it is.
		if(color == -1) {
			// Get the configured toolbar theme color
			final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if(themeId != 0) {
				toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
			}
		}
		else {
			toolbarThemeColor = color;
		}
		// The tint colour is derived from the chosen theme colour and is only stored here. The
		// play, pause, stop, title and time views below are all coloured with toolbarThemeColor.
		toolbarTintColor = toolbarThemeColor;
		// Get the configured toolbar theme tint color
		final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if(themeId != 0) {
			toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeId), toolbarThemeColor);
		}
		// Every lookup is null-checked because the control views come from a ViewStub inflated in
		// onCreate, and this method can also run from onToolbarSwatchReady.
		final ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if(pauseIcon != null) {
			pauseIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null) {
			titleView.setTextColor(toolbarThemeColor);
		}
		final TextView timeView = (TextView) findViewById(R.id.time_current);
		if(timeView != null) {
			timeView.setTextColor(toolbarThemeColor);
		}
		final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if(stopIcon != null) {
			stopIcon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private TextView currentTimeView;
	// Toggles the visibility of the current time view
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Nothing is toggled while the time view is unknown, so blinkVisible keeps its value
			// until the view has been looked up.
			if(currentTimeView != null) {
				// blinkVisible holds the state to apply on this tick and is flipped afterwards.
				// Starting from false, the first tick hides the time view, the second shows it,
				// and so on.
				if(blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Track index from the launching intent, with -1 meaning none. It is consumed by whichever of
	 * refreshPlaylistAdapter and the audio ServiceConnection first sees both a playlist and a
	 * service, and each of them resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private boolean autoPlayPending;
	private static boolean enabled = true;

	private static ActivityHelper parentHelper = new ActivityHelper();

	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask pendingTask;
	/**
	 * Stream URL whose stats request last failed with one of the recorded error codes.
	 * isNewTrackHtml compares against it so that stream is not queried again, and it is kept in
	 * the saved instance state.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean retainingInstance;
	/**
	 * Null until the options menu is built, and stays null when needRefreshAction is false because
	 * the refresh item is then removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh or expansion starts before the menu item exists; onCreateOptionsMenu
	 * checks it and expands the action view once the item is there.
	 */
	private boolean progressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The steps below run in this order: inflate the controls, wire the buttons, set up the
		// list, restore saved state, read the autoplay extra, obtain a playlist, then apply theme
		// colours.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio16239_activity_title);
		// The controls stub is inflated from radio_controls. NO_ID as the inflated id leaves the
		// inflated root with the id from its own layout.
		final ViewStub vsControls = (ViewStub) findViewById(R.id.music_controls);
		if(vsControls != null) {
			vsControls.setLayoutResource(R.layout.radio_controls);
			vsControls.setInflatedId(View.NO_ID);
			final View controls = vsControls.inflate();
			if (controls == null) {
				vsControls.setVisibility(View.GONE);
			}
		}
		// The button fields are filled only when null and may stay null if the layout has no such
		// view, so every later use checks them.
		if(playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if(accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		// Restores what onSaveInstanceState wrote; the key strings must match those in that method
		// exactly, including the odd-looking LastBad7Html key.
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The restored status text is pushed straight into the title view so the control bar
			// shows it before any service broadcast arrives.
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		final Intent launchingIntent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation or other re-creation
		// does not start the same track again.
		if(launchingIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchingIntent.getIntExtra("AutoPlayTrack", -1);
			launchingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// Three cases. If the manager is idle and the list is expandable, a saved copy is
		// requested. If the manager is idle and the list is not expandable, the playlist is built
		// here from resources. If the manager is still loading, nothing is requested and the
		// running job's broadcast delivers the list.
		if(!Radio16239_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio16239_track_types, R.array.Radio16239_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Load the saved playlist, unless it is more than a day old
				final long maxAge;
				if(showingTrackInfo || (pendingTrackItem != null)) {
					// Force it to be loaded fresh, we're expecting extra data
					maxAge = 0L;
				}
				else {
					// 24*60*60*1000 is 86,400,000 ms, one day. It fits in an int and is widened to
					// the long maxAge.
					maxAge = 24*60*60*1000;
				}
				loadPlaylist(maxAge);
			}
			else {
				// The path, source, shuffle mode, repeat mode and id set here match those set in
				// expandPlaylist, so a list built here and one produced by the manager carry the
				// same id.
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio16239/radio_playlist_230055_130378_16239";
				final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio16239_track_files, R.array.Radio16239_track_titles,
					R.array.Radio16239_track_descriptions, R.array.Radio16239_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle mode comes from preferences with fallbacks, but repeat is fixed to OFF
				// here. The broadcast path applies the stored repeat preference instead.
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistAdapter();
			}
		}
		else {
			// Only a fresh start recomputes these flags; after re-creation the values restored
			// from the bundle above are kept.
			if(savedInstanceState == null) {
				// We were in the middle of loading a playlist, resume that
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio16239_track_types, R.array.Radio16239_track_files);
				needRefreshAction = playlistExpandable;
			}
			// We also might have been expanding...
			if(Radio16239_PlaylistManager.isExpanding(this)) {
				// The options menu does not exist yet at this point, so this call only sets
				// progressWhenReady, and the spinner appears once the menu is created.
				updateRefreshMenuItem();
			}
		}
		// Important! This will make tapping the volume buttons work as expected
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// The rotation is read once here; a null display leaves displayRotation at -1.
		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		// -1 applies the themed colours until onToolbarSwatchReady delivers a swatch.
		applyToolbarColors(-1);
	}
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }
	@Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio16239_activity_title);
	}
	@Override
	protected boolean isParentReachable() { return parentHelper.isReachable(this, "material"); }
	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	@Override
	public final void onItemClick(int index) {
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored rather than passed to
		// playTrack.
		if(index < 0) return;
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		// A menu is built only for a valid index. The track-info entry is added only when the item
		// exists, and the ringtone, notification, alarm and share entries follow their allow
		// flags; the ringtone entry also needs a telephony-capable device.
		if(playlist != null) {
			if(playlist.isValidIndex(index)) {
				final AudioItem trackItem = playlist.getItem(index);
				if(trackItem != null) {
					menu.setHeaderTitle(trackItem.title);
					menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if(ringtoneAllowed && hasTelephony()) menu.add(GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
				if(notificationAllowed) menu.add(GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
				if(alarmAllowed) menu.add(GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
				if(shareAllowed) menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index placed there by onCreateItemContextMenu; -1 bypasses the
		// switch and goes to the superclass.
		final int track = item.getItemId();
		if(track != -1) {
			Intent audioIntent = null;
			switch(item.getGroupId()) {
				case GROUP_SET_RINGTONE:
					if(ringtoneAllowed) {
						// Below Android M canWriteSettings is always true, so only the storage
						// permission is checked. On M and later the write-settings screen is
						// offered first, and the request resumes from onActivityResult.
						if(canWriteSettings()) {
							handleStoragePermission(RINGTONE_REQUEST, track);
						}
						else {
							requestWriteSettingsPermission(RINGTONE_REQUEST, track);
						}
					}
					return true;
				case GROUP_SET_NOTIFICATION:
					if(notificationAllowed) {
						if(canWriteSettings()) {
							handleStoragePermission(NOTIFICATION_REQUEST, track);
						}
						else {
							requestWriteSettingsPermission(NOTIFICATION_REQUEST, track);
						}
					}
					return true;
				case GROUP_SET_ALARM:
					if(alarmAllowed) {
						if(canWriteSettings()) {
							handleStoragePermission(ALARM_REQUEST, track);
						}
						else {
							requestWriteSettingsPermission(ALARM_REQUEST, track);
						}
					}
					return true;
				case GROUP_SHARE:
					// The share text falls back to the listening_to string with the app name when
					// buildNowPlayingText returns an empty string, which it does for a track with
					// neither a title nor a URI.
					if(shareAllowed) {
						if(playlist != null) {
							final AudioItem trackItem = playlist.getItem(track);
							if(trackItem != null) {
								String shareText = buildNowPlayingText(trackItem);
								if(shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
								}
								audioIntent = new Intent(Intent.ACTION_SEND);
								audioIntent.setType("text/plain");
								audioIntent.putExtra(Intent.EXTRA_TEXT, shareText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if(audioIntent != null) {
							startActivity(audioIntent);
						}
					}
					return true;
				case GROUP_TRACK_INFO:
					if(playlist != null) {
						final AudioItem trackItem = playlist.getItem(track);
						if(trackItem != null) {
							trackItem.type.isLiveStream();
							// Only the item is stored and the progress dialog is shown.
							// onPrepareDialog for DIALOG_GETTING_TRACK_INFO reads pendingTrackItem
							// and starts the fetch.
							pendingTrackItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					return true;
				case GROUP_DOWNLOAD_AND_PLAY:
					if(playlist != null) {
						final AudioItem trackItem = playlist.getItem(track);
						if(trackItem != null) {
							// Live streams and non-downloadable items are skipped. For the rest, a
							// PLAY intent for AudioService is wrapped in a PendingIntent and given
							// to the cache service as the action to fire once the download
							// completes.
							if(trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
								// Two RequestCodes.next() values keep the play and reload
								// PendingIntents distinct; with flags 0 a matching existing
								// PendingIntent would be reused together with its old extras.
								final int requestCode = RequestCodes.next();
								final Playlist parent = playlist;
								final String title = trackItem.title;
								Intent playIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", track);
								playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
								if(parent != null) {
									playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", parent.id);
								}
								playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio16239_PlaylistManager.getActionPrefix());
								if(title != null && !title.isEmpty()) {
									playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
								}
								// Create service intent to reload the current playlist, in case it needs to be re-created
								final Intent loadIntent = Radio16239_PlaylistManager.createLoadIntent(this, "Radio16239_playlist.json");
								playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
								final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if(pendingIntent != null) {
									// If cache service is bound, use it directly
									if(audioCacheService != null) {
										audioCacheService.download(trackItem.uri, false, true, pendingIntent);
									}
									else {
										final Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", trackItem.uri);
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
					return true;
				case GROUP_DOWNLOAD:
					if(playlist != null) {
						final AudioItem trackItem = playlist.getItem(track);
						// A plain download uses the same live-stream and downloadable checks but
						// no autoplay intent, so the track only lands in the cache.
						if(trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
							// If cache service is bound, use it directly
							if(audioCacheService != null) {
								audioCacheService.downloadFile(trackItem.uri);
							}
							else {
								final Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					return true;
				case GROUP_CANCEL_DOWNLOAD:
					// Cancelling needs the bound cache service; without it the selection is
					// consumed and nothing happens.
					if(playlist != null && audioCacheService != null) {
						final AudioItem trackItem = playlist.getItem(track);
						if(trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					return true;
				case GROUP_DELETE_DOWNLOAD:
					if(playlist != null) {
						final AudioItem trackItem = playlist.getItem(track);
						if(trackItem != null) {
							// If cache service is bound, use it directly to delete
							if(audioCacheService != null) {
								audioCacheService.deleteItem(trackItem.uri);
							}
							else {
								final Intent deleteIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", trackItem.uri);
								startService(deleteIntent);
							}
						}
					}
					return true;
				case GROUP_STREAM_FROM_PLAYLIST:
				case GROUP_PLAY_DOWNLOAD:
					// Both groups take the same path as a list tap: the track becomes current and
					// is sent to the service.
					playTrack(track);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				case GROUP_PAUSE:
					// Pause and stop act only when the service's playlist matches this one and the
					// selected track is the current one; otherwise the item is consumed with no
					// effect.
					if(audioService != null && playlist != null) {
						if(playlist.matches(audioService.getPlaylist())) {
							if(playlist.isCurrentIndex(track)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(pauseIntent);
							}
						}
					}
					return true;
				case GROUP_STOP:
					if(audioService != null && playlist != null) {
						if(playlist.matches(audioService.getPlaylist())) {
							if(playlist.isCurrentIndex(track)) {
								audioService.playerType = 3;
								audioService.setAutoStart(false);
								final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(stopIntent);
							}
						}
					}
					return true;
				case GROUP_RESET_PLAYLIST:
					if(audioService != null && playlist != null) {
						boolean redrawNeeded = false;
						// On the playing track, playback is stopped before the stored progress is
						// set to 0. On any other track, progress is reset only when the cache
						// service is bound. The list is redrawn only when something changed.
						if(playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
							audioService.playerType = 3;
							audioService.setAutoStart(false);
							audioService.stopPlayback();
							if(audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(track), 0);
							}
							redrawNeeded = true;
						}
						else {
							if(audioCacheService != null) {
								audioCacheService.setItemProgress(playlist.getUri(track), 0);
								redrawNeeded = true;
							}
						}
						if(redrawNeeded) {
							final RecyclerView.Adapter myAdapter = recyclerView.getAdapter();
							if(myAdapter != null) {
								myAdapter.notifyDataSetChanged();
							}
						}
					}
					return true;
				default:
					return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	private static String getAnalyticsEventName() {
		// Yields "radio_event": the literal is lower-cased and a suffix is appended.
		return "Radio".toLowerCase() + "_event";
	}

	private void expandPlaylist() {
		// Expansion hands the manager a fresh, empty list built with the same path, id and modes
		// as onCreate, through the static setCurrentPlaylist, plus the resource-array ids to fill
		// it from. The result is picked up by PlaylistManagerReceiver on PLAYLIST_EXPANDED.
		final Intent playlistManager = new Intent("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio16239_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio16239/radio_playlist_230055_130378_16239";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// The list is set before startService, so the manager already has it when it handles the
		// EXPAND intent.
		Radio16239_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistManager.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio16239_track_files);
		playlistManager.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio16239_track_titles);
		playlistManager.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio16239_track_descriptions);
		playlistManager.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio16239_track_types);
		playlistManager.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16239_playlist.json");
		// Asks the manager to write the expanded list to the same JSON file that loadPlaylist and
		// savePlaylist use.
		playlistManager.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistManager);
		updateRefreshMenuItem();
	}
	private void refreshPlaylistAdapter() {
		// Does nothing before onCreate has set up the RecyclerView. The adapter is created once
		// and later only given the new playlist, so the list view keeps its state.
		if(recyclerView == null) return;
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio16239));
		}
		else {
			final PlaylistAdapter myAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(myAdapter != null) {
				myAdapter.setPlaylist(playlist);
			}
		}
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			// The scroll restore uses the listIndex written by savePlaylistState, with 0 when
			// nothing was saved.
			final int topScroll = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(topScroll);
			}
		}
		if(playlist != null && audioService != null) {
			// A pending autoplay index is consumed whether or not it plays. For example, with
			// autoPlayTrack 3 and a stopped service, track 3 starts. If the service is paused on
			// this same playlist, nothing starts, but the index is still cleared.
			if(autoPlayTrack >= 0) {
				final boolean isMatch = playlist.matches(audioService.getPlaylist());
				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist.
				if(audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(!autoPlayPending) return;
			else {
				final boolean isMatch = playlist.matches(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !isMatch)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}
	/**
	 * Preferences shared under a fixed name, separate from the per-activity file that
	 * getPreferences uses for list position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", Context.MODE_PRIVATE);
	}
	private ShuffleMode getPlaylistMode() {
		// Order of precedence: the stored preference, then the current playlist's mode, then the
		// service's mode, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored
		// name is not a ShuffleMode constant.
		final String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
		ShuffleMode shuffleMode = (storedMode != null) ? ShuffleMode.valueOf(storedMode) : null;
		if(shuffleMode == null) {
			if(playlist != null) return playlist.shuffleMode;
			if(audioService != null) return audioService.getShuffleMode();
			shuffleMode = ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	private RepeatMode getRepeatMode() {
		// A missing REPEAT_MODE falls back to OFF; a stored name that is not a RepeatMode constant
		// makes valueOf throw.
		return RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}
	private void savePlaylistState() {
		if(layoutManager != null) {
			// Records the first fully visible row, with NO_POSITION stored as 0, and the
			// playlist's player state and current index. commit writes synchronously before the
			// activity pauses.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(firstVisible == RecyclerView.NO_POSITION) firstVisible = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				final SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", firstVisible);
					if(playlist != null) {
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
		savePlaylistState();
		// Cleared here and set again by onRetainCustomNonConfigurationInstance, which runs only
		// during a configuration-change restart.
		retainingInstance = false;
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		// On return from the background, an expandable list is refreshed from the manager's
		// status: EXPANDED triggers a new expansion, and SAVED reloads the saved copy if it is at
		// most DateUtils.DAY_IN_MILLIS (86,400,000 ms) old.
		if(playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus playlistStatus = Radio16239_PlaylistManager.getStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	private void loadPlaylist(long maxAge) {
		// The load result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; maxAge is
		// passed through so the manager can judge the saved copy's age.
		final Intent playlistManager = new Intent("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.action.LOAD", null,
			this, Radio16239_PlaylistManager.class);
		playlistManager.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16239_playlist.json");
		playlistManager.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistManager);
	}
	@Override
	protected void onDestroy() {
		// A metadata task still running is cancelled so its callbacks find no pending item after
		// the activity is gone.
		if(pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}
	/**
	 * Runs the cache pass over this list once the cache service is bound; a running pass is
	 * cancelled first.
	 */
	private void startCacheSync() {
		// Both ServiceConnections call this, since either service may connect first. It runs only
		// once the cache service and a playlist both exist, while the audio service may still be
		// null.
		if (audioCacheService != null && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.playlist = playlist;
			cacheSyncTask.audioService = audioService;
			cacheSyncTask.execute();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable list is saved unless the manager is already saving. Then the sync task is
		// cancelled, both services are unbound and the three receivers are unregistered and
		// nulled, so onStart re-creates each of them.
		if(playlistExpandable) {
			if(!Radio16239_PlaylistManager.isBusySaving(this)) {
				savePlaylist();
			}
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		if(serviceBound || bindRequested) {
			unbindService(playServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Stops the once-per-second progress updates while the screen is not visible.
		if(currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// Clearing trackTitleView makes syncPlayerUi look the view up and set the title again
		// after restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshProgress();
	}
	private void savePlaylist() {
		// The list travels to the manager through the static setCurrentPlaylist, not through the
		// intent, so it must be set before startService.
		final Intent playlistManager = new Intent("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.action.SAVE", null,
			this, Radio16239_PlaylistManager.class);
		playlistManager.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16239_playlist.json");
		Radio16239_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistManager);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the dialog is showing;
		// otherwise the bundle lacks that key and onCreate falls back to 0.
		if(showingTrackInfo) {
			// Get the scroll position from the current view
			if(trackInfoView != null) {
				final View scroller = trackInfoView.findViewById(R.id.scrollview);
				if(scroller != null) {
					trackInfoScrollY = scroller.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being recreated for a configuration change; onPause clears
		// the flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both objects exist and Playlist.matches reports this list as the one the
		// service holds; every service-event handler gates on this.
		return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
	}
	@Override
	protected void onStart() {
		super.onStart();

		// Binding to the cache service with BIND_AUTO_CREATE starts it if it is not running; the
		// result of bindService decides whether onStop unbinds.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound) {
			// The START intent with player type 3 doubles as the bind intent, so the service is
			// created and can set up its playlist before items are queried.
			if(!bindRequested) {
				// We need to force the audio service to create and set up the playlist,
				// if it's not already running, so that we can query items.
				bindRequested = true;
				Intent audioIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
				audioIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
				bindService(audioIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// Each receiver is created and registered only when null. onStop unregisters it and nulls
		// it, which keeps a second onStart from registering a duplicate.
		if(audioServiceReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
			}
		}
		if(setRingtoneReceiver == null) {
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		if(playlistManagerReceiver == null) {
			final IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}
		// Brings the title, time and buttons up to date if the service is already bound from an
		// earlier start.
		syncPlayerUi();
	}
	@Override
	protected void onUserLeaveHint() {
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the system write-settings screen: if permission was granted and a request is
		// waiting, it continues to the storage-permission step; otherwise the waiting request is
		// dropped.
		if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if(canWriteSettings()) {
				if(pendingRequestType != -1 && pendingItemId != -1) {
					handleStoragePermission(pendingRequestType, pendingItemId);
				}
			}
			else {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
		// Each request code maps to its RingtoneManager type and acts on the index stored in
		// pendingItemId. The pending pair is cleared after every result, including codes passed to
		// the superclass.
		switch(requestCode) {
			case RINGTONE_REQUEST:
				// An empty grantResults array, which happens when the request is interrupted,
				// counts as a denial.
				if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST:
				if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST:
				if(grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtoneFromItem(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestType = -1;
		pendingItemId = -1;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// The legacy dialog API caches each created dialog until removeDialog, so this runs once
		// per id and the per-use setup lives in onPrepareDialog.
		final Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Both OK and cancel clear the flag, so the dialog is not reopened or
							// its scroll saved after it closes.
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
				break;
			case DIALOG_GETTING_TRACK_INFO:
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running fetch and discards the
						// cached dialog, so the next request builds and prepares a new one.
						if(pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				dialog = progressDialog;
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
		// Runs on every showDialog, which is why the fetch starts here rather than in
		// onCreateDialog.
		switch(id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo) {
					updateTrackInfoViews();
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				if(pendingTrackItem != null) {
					final AudioItem item = pendingTrackItem;
					if(item.type.isLiveStream()) {
						// Live streams are queried for listener stats unless the URL is null or
						// matches lastBadHtml; in those cases the item's own info is shown at once
						// with empty stats.
						if(isNewTrackHtml(item.uri)) {
							pendingTrackItem = item;
							final ShoutcastInfoTask.ResolveListener shoutcastHandler = new ShoutcastInfoTask.ResolveListener() {
								@Override
								public void onResolved(final ListenerStats stats) {
									showTrackInfo(item, stats);
								}
								// The empty stats that follow an error show the item's own info. A
								// stream without a stats page is not asked again.
								@Override
								public void onError(String streamUrl, int code) {
									if (code == -1 || code == -3) {
										lastBadHtml = streamUrl;
									}
								}
							};
							final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastHandler);
							pendingTask = shoutcastTask;
							shoutcastTask.execute(item.uri);
						}
						else {
							showTrackInfo(item, ListenerStats.empty());
						}
					}
					else {
						// Non-stream items are read for file metadata; the callback fills the
						// dialog fields or reports that nothing could be read.
						pendingTrackItem = item;
						final TrackInfoCallback infoHandler = new TrackInfoCallback() {
							// A null info means the file could not be read.
							@Override
							public void onTrackInfo(TrackInfo info) {
								if(info != null) {
									onInfoReady(info);
								}
								else {
									onNoInfo();
								}
							}
							public void onInfoReady(final TrackInfo streamItem) {
							// Empty metadata fields fall back to the playlist item. For example,
							// an empty artist takes item.artist and a null year becomes "". The
							// description is always taken from the item, so its fallback check
							// changes nothing.
							String artist = streamItem.artist;
							String title = streamItem.title;
							String album = streamItem.album;
							String year = streamItem.year;
							String shoutcast = "";
							String description = item.description;
							if((artist == null) || (artist.length() == 0)) {
								artist = item.artist;
							}
							if(title == null || title.length() == 0) {
								title = item.title;
							}
							if((album == null) || (album.length() == 0)) {
								album = item.album;
							}
							if(year == null) {
								year = "";
							}
							if((description == null) || (description.length() == 0)) {
								description = item.description;
							}
							// Null fields become empty strings, which updateTrackInfoViews treats
							// as absent and hides.
							final String trackArtist = (artist != null) ? artist : "";
							final String trackTitle = (title != null) ? title : "";
							final String trackAlbum = (album != null) ? album : "";
							final String trackYear = (year != null) ? year : "";
							final String trackShoutcast = (shoutcast != null) ? shoutcast : "";
							final String trackDescription = (description != null) ? description : "";
							pendingTask = null;
							pendingTrackItem = null;
							if(handler != null) {
								// The dialog work is posted to handler, which belongs to the
								// thread that built the activity, so removeDialog and showDialog
								// run there whichever thread delivered the callback.
								handler.post(new Runnable() {
									@Override
									public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									showingTrackInfo = true;
									trackInfoTitle = trackTitle;
									trackInfoArtist = trackArtist;
									trackInfoAlbum = trackAlbum;
									trackInfoYear = trackYear;
									trackInfoShoutcast = trackShoutcast;
									trackInfoDescription = trackDescription;
									trackInfoScrollY = 0;
									showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
							}
							// The failure path stores the could-not-read message as the status
							// text and still opens the info dialog. Since showingTrackInfo is
							// false here, onPrepareDialog does not refill its views.
							public void onNoInfo() {
								pendingTask = null;
								pendingTrackItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
										removeDialog(DIALOG_GETTING_TRACK_INFO);
										showingTrackInfo = false;
										statusText = getString(R.string.metadata_could_not_read);
										syncPlayerUi();
										showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}
						};
						if(item.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
							pendingTask = assetTask;
							try {
								String assetFile = item.uri;
								final String folderPath = (playlist != null) ? playlist.folder : null;
								// Asset paths are relative to the playlist folder when it is set.
								// For example, folder "radio" and uri "a.mp3" give "radio/a.mp3".
								// openFd throws IOException when the asset cannot be opened, which
								// leads to the error dialog below.
								if((folderPath != null) && !"".equals(folderPath)) {
									assetFile = folderPath + "/" + assetFile;
								}
								assetTask.execute(getAssets().openFd(assetFile));
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingTrackItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											AppUtils.showMessageDialog(Radio16239.this, R.string.error_title, R.string.metadata_could_not_read);
										}
									});
								}
							}
						}
						else {
							final StreamInfoTask streamTask = new StreamInfoTask(infoHandler);
							pendingTask = streamTask;
							streamTask.execute(item.uri);
						}
					}
				}
				else {
					// Reached when the progress dialog is prepared without a pending item; an
					// internal-error dialog is shown instead of fetching.
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								AppUtils.showMessageDialog(Radio16239.this, R.string.error_title, R.string.internal_error_message);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Clears the track-info fields before a new result fills them.
	 */
	void resetTrackInfoState() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
	}

	/**
	 * Gets the track-info dialog ready for a finished fetch: the task is done and the dialog opens
	 * at its top.
	 */
	void prepareTrackInfoDialog() {
		pendingTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Puts the track-info fields into the track-info dialog's views, once the dialog exists.
	 */
	void updateTrackInfoViews() {
		// Does nothing before the dialog's view exists. Each of the five sections shows its
		// heading, divider line and text together only when its field is non-empty, and hides all
		// three otherwise.
		if (trackInfoView != null) {
			TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if(titleView != null) {
				// An empty or null title shows the no-title string instead of hiding the row.
				titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
			}
			View headingView = trackInfoView.findViewById(R.id.artist_heading);
			View lineView = trackInfoView.findViewById(R.id.artist_line);
			TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
				if(headingView != null) headingView.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(artistView != null) {
					artistView.setText(trackInfoArtist);
					artistView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(headingView != null) headingView.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(artistView != null) artistView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
				if(headingView != null) headingView.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(albumView != null) {
					albumView.setText(trackInfoAlbum);
					albumView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(headingView != null) headingView.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(albumView != null) albumView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
				if(headingView != null) headingView.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(yearView != null) {
					yearView.setText(trackInfoYear);
					yearView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(headingView != null) headingView.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(yearView != null) yearView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
				if(headingView != null) headingView.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(shoutcastView != null) {
					shoutcastView.setText(trackInfoShoutcast);
					shoutcastView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if(headingView != null) headingView.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(shoutcastView != null) shoutcastView.setVisibility(View.GONE);
			}
			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
				if(headingView != null) headingView.setVisibility(View.VISIBLE);
				if(lineView != null) lineView.setVisibility(View.VISIBLE);
				if(descriptionView != null) {
					descriptionView.setText(trackInfoDescription);
					descriptionView.setVisibility(View.VISIBLE);
					// The saved scroll offset is applied in a post so the scroll view has been
					// laid out with its new text first; the restore happens only when a
					// description is shown.
					final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if(scroller != null) {
						scroller.post(new Runnable() {
							@Override
							public void run() {
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if(headingView != null) headingView.setVisibility(View.GONE);
				if(lineView != null) lineView.setVisibility(View.GONE);
				if(descriptionView != null) descriptionView.setVisibility(View.GONE);
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced onto the action bar when sharing is enabled and removed from
		// the menu when it is not.
		if(shareMenuEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for lists that need it, and a spinner requested before the
		// menu existed is started here.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressWhenReady) {
				updateRefreshMenuItem();
			}
		}
		else {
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
		// Handled items return true. Shuffle items and repeat items with no playlist leave
		// consumed false, so the superclass also sees the selection.
		boolean consumed = true;
		switch(item.getItemId()) {
			case R.id.refresh:
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.share:
				String shareText = "";
				// With a current service track, the text is listening_to with the now-playing
				// title, skipping the no_track placeholder, and a remote item appends its URI. For
				// example, title "Song B" with a remote URI gives the listening text followed by a
				// space and the URI.
				if (!(audioService == null || !audioService.hasCurrentTrack())) {
					String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0)) {
						if(!title.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && (currentItem.isRemote())) {
							if (shareText.length() > 0) {
								shareText = shareText + " ";
							}
							shareText = shareText + currentItem.uri;
					}
				}
				else if (!((playlist == null) || (playlist.getCurrentIndex() == -1))) {
					final AudioItem trackItem = playlist.getCurrentItem();
					shareText = buildNowPlayingText(trackItem);
				}
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				consumed = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				consumed = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) setRepeatMode(RepeatMode.OFF, null);
				else consumed = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) setRepeatMode(RepeatMode.ONE_TRACK, null);
				else consumed = false;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) setRepeatMode(RepeatMode.ALL_TRACKS, null);
				else consumed = false;
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			default:
				consumed = false;
				break;
		}
		return (consumed ? true : super.onOptionsItemSelected(item));
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if(view == null) return;
		final int id = view.getId();
		// Play hands this playlist to the service and starts the playlist's current index, or
		// index 0 when there is no playlist.
		if(id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
				playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if(id == R.id.stop) {
			if (audioService != null) {
				final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if(id == R.id.prev) {
			// When the service is playing this list, previous and next go to the service.
			// Otherwise only the local cursor moves and the list is redrawn, with no playback
			// started.
			if(isPlayingThisPlaylist()) {
				final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.next) {
			if(isPlayingThisPlaylist()) {
				final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else if(playlist != null) {
				playlist.advance(AdvanceMode.MANUAL);
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if(id == R.id.indicator_shuffle) {
			// Toggles based on the resolved mode from getPlaylistMode, so a missing preference
			// falls back to the playlist's or the service's mode.
			if(getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if(id == R.id.indicator_repeat) {
			// The configured repeat mode is always the starting point
			final RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, stepping from the stored
			// preference rather than the playlist's field.
			switch(repeatMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	private void showToast(final String message) {
		// One Toast is reused, so repeated taps replace its text instead of queueing a new toast
		// each time; null or empty messages are ignored.
		if(message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	private void setPlaylistMode(final ShuffleMode shuffleMode, final String message) {
		// The mode is written to this playlist, to the service's playlist, which may be the same
		// object, and to the preferences, so later lists loaded in PlaylistManagerReceiver pick it
		// up too.
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		final Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	private void setRepeatMode(RepeatMode repeatMode, final String message) {
		// Repeat mode goes to the service through its setter, to the local playlist and to
		// preferences; the toast shows only when a message is given.
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}
	private TextView trackTitleView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private String statusText;

	private void setTrackTitle(final String title) {
		// statusText mirrors the title text even when no view is found, so onSaveInstanceState can
		// restore it.
		statusText = title;
		if(trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	private void playTrack(final int index) {
		// The playlist cursor moves first, but the item itself is read from the adapter, so
		// nothing plays without an adapter, without an item at that index, or without a bound
		// service.
		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter myAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem item = myAdapter != null ? myAdapter.getItem(index) : null;
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
				startService(playIntent);
				// Clearing the cached title view makes the next syncPlayerUi rewrite the title for
				// the new track.
				trackTitleView = null;
				// We might still be binding
				if(!serviceBound) {
					// While binding is still pending, the play intent is bound as well so a
					// connection is guaranteed; once bound, the UI is synced right away.
					bindRequested = true;
					bindService(playIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					syncPlayerUi();
				}
			}
		}
	}
	private void setCurrentTimeText(final String text) {
		// The time view is looked up lazily and cached; the blinker and progress updater rely on
		// this field being set here.
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	private void updatePlayPauseButtons(final boolean playing) {
		// Pause shows only when playing is true and this playlist is playing; in every other case
		// play shows.
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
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
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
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
	private void hideRefreshProgress() {
		// Collapsing the refresh action view ends the spinner, and clearing progressWhenReady
		// stops a later menu rebuild from restarting it.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}
	private void updateRefreshMenuItem() {
		// With the menu item present, the spinner starts now; without it, progressWhenReady defers
		// it to onCreateOptionsMenu.
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}
	/**
	 * Hands the given playlist to the audio service, keeping the current track if the
	 * service is already playing a matching playlist.
	 */
	private void syncServicePlaylist(final Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			final Playlist otherList = audioService.getPlaylist();
			if(otherList != null) {
				Playlist.prepare();
				// The index search runs only when the service holds a different list object. When
				// they differ, the new list is handed over only if it matches the service's list;
				// otherwise the service keeps what it has.
				if(otherList != newPlaylist) {
					if(!otherList.matches(newPlaylist)) {
						return;
					}
					// Re-finds the playing track when the service's index no longer points at its
					// current item. For example, index 2 holding a different item than the
					// service's current one makes the new list be searched by item and then by
					// URI; a hit at 5 makes 5 current, and -1 leaves the index unchanged.
					int currentIndex = otherList.getCurrentIndex();
					if((currentIndex == -1) || !AudioItem.areSame(otherList.getItem(currentIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if(currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						}
						else currentIndex = -1;
					}
					if(newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The player state is copied even when both references are the same list, so the
				// adapter can show the state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If audio is playing, and is for this playlist, we need to sync
				// the new playlist to whatever is playing.
				final boolean needsSync = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist loadedPlaylist = Radio16239_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null) {
					// Stored repeat and shuffle preferences override whatever modes were saved
					// with the loaded list.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// The loaded list is saved back at once, which also hands it to the manager as
					// its current playlist.
					savePlaylist();
					if(needsSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlayerUi();
					// A paused track stops the time blinker, matching the Paused handling in
					// AudioServiceReceiver.
					if(audioService != null && isPlayingThisPlaylist()) {
						if(audioService.getState() == AudioService.PlaybackState.Paused) {
							if(blinker != null) {
								blinker.stop();
							}
						}
					}
				}
			}
			else if("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// We need to re-create the playlist
				expandPlaylist();
			}
			else if("com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// If audio is playing, and is for this playlist, we need to sync
				// the new playlist to whatever is playing.
				final boolean needsSync = (audioService != null) &&
					((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				final Playlist expandedPlaylist = Radio16239_PlaylistManager.getCurrentPlaylist();
				if(expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					if(needsSync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh spinner is hidden even when the manager had no expanded list to
				// return.
				hideRefreshProgress();
			}
			else if(!"com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev130378.app230055.Radio16239.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING changes the UI, by ending the refresh spinner. valueOf
				// throws if the status string is not a PlaylistStatus name.
				final String statusString = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
					switch(playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Refreshes the seek bar and time every 1000 ms and reposts itself only while playing,
			// so it ends on its own after pause or stop. A position of -1 shows "0:00".
			if(audioService != null) {
				if(seekBar != null) {
					final int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						// The seek bar serves as the posting view when present; otherwise the time
						// view, which setCurrentTimeText has just looked up, is used.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					final int position = audioService.getPosition();
					if(position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every broadcast is ignored while the service is playing a different list, so another
			// screen's playback never drives these controls.
			String action = intent.getAction();
			// Make sure the currently playing track matches this playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
				// The state name must be an AudioService.PlaybackState constant; valueOf throws
				// otherwise.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					// Preparing shows the pause button and now-playing title, starts the blinker
					// and resets the position to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopped resets the position and buttons and clears the title, unless the
					// title already shows the no_track text.
					case Stopped:
						if(seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						syncPlayerUi();
						updatePlayPauseButtons(true);
						if (blinker != null) {
							if (currentTimeView != null) {
								blinker.start();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused shows the play button and stops the blinker; the time view keeps
					// whichever visibility the last tick left.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					default:
						break;
				}
				// After any state change, the list is redrawn so row indicators follow the
				// playback state.
				RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else {
					final int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. While stopped, other text is blanked
				// unless the title already reads no_track, which keeps a stopped screen from
				// showing a stale title.
				if(nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if (!"com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
				// Only ERROR broadcasts with a message change the title; TRACK_CHANGED is accepted
				// by the filter but does nothing here.
				String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	private ServiceConnection playServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service object, so audioService is the same
			// instance the service uses.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// Update player
			syncPlayerUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.stop();
					}
				}
			}
			if (playlist != null && audioService != null) {
				final Playlist otherList = audioService.getPlaylist();
				// If the service already holds a non-empty matching list, that list object is
				// adopted and handed to the adapter, so both sides share one cursor. An empty or
				// missing service list is replaced by this playlist.
				if (otherList != null && (otherList.size() != 0)) {
					if(playlist.matches(otherList)) {
						playlist = otherList;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// Make sure the RecyclerView is using the correct list
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(otherList);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// Restart playback if we were asked to do so
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if(autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The shared cache file is selected before the screen-specific file is passed to
			// mergeAndDelete, and a sync pass then runs against the selected file.
			audioCacheService = ((AudioCacheService)serviceBinder.serviceRef.get());
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio16239_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Only the bound flag and playlistCallback are cleared; audioCacheService keeps its
			// old reference.
			playlistCallback = null;
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * This task scans the local playlist and synchronizes cache state
	 * data with the on-disk file cache.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		Radio16239 activity;
		/**
		 * The activity's list and audio service, taken on the main thread before execute.
		 */
		Playlist playlist;
		AudioService audioService;

		@Override
		protected final Object doInBackground(Object[] params) {
			// The result is true when any cache entry was changed, which tells onPostExecute to
			// redraw.
			boolean cacheUpdated = false;
			if((playlist != null) && (activity.audioCacheService != null)) {
				boolean online = NetworkState.isOnline();
				if(audioService != null) {
					final boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
					// On another playlist, the comparison item is AudioItem.empty(), so isCurrent
					// is false for every row.
					final AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int count = playlist.size();
					// Cancellation is checked before each item, so onStop or a new sync pass ends
					// the loop between items.
					for(int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String fromUri = item.uri;
							final boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								// A flagged item keeps its flag only while the file is present.
								if (cacheItem.flagged) {
									// Make sure the cached file still exists
									if (!activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, false);
										cacheUpdated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An unflagged DOWNLOADED item gets the flag when its file is
									// found; otherwise it drops back to NONE.
									if (activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										// We should be marked as NOT downloaded.
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									cacheUpdated = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued, downloadable, non-stream item starts downloading only
								// while the device is online.
								if (online && (cacheState == CacheItem.CacheState.QUEUED)) {
									// No saving live streams as files
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING)) {
									// Have we stopped?
									if (!isCurrentPlaylist || !isCurrent) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
										cacheUpdated = true;
									}
								}
							}
							// The current track's state mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED when paused, and unchanged otherwise.
							if (isCurrentPlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									cacheUpdated = true;
								}
								else if(audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									cacheUpdated = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the flag and file checks run; playback states are
					// left as they are.
					final int count = playlist.size();
					for(int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if(item != null) {
							String fromUri = item.uri;
							if (activity.audioCacheService.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
								if (cacheItem.flagged) {
									if (activity.cacheFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(fromUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.cacheFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(fromUri, true);
									} else {
										activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
								}
								cacheUpdated = true;
							}
						}
					}
				}
			}
			return Boolean.valueOf(cacheUpdated);
		}
		@Override
		protected final void onCancelled() {
		}
		@Override
		protected final void onPostExecute(Object updated) {
			// Redraws only when the pass was not cancelled and changed something; this callback
			// runs on the main thread.
			if(!isCancelled() && (Boolean) updated && activity.recyclerView != null) {
				RecyclerView.Adapter playlistAdapter = activity.recyclerView.getAdapter();
				if (playlistAdapter != null) {
					playlistAdapter.notifyDataSetChanged();
				}
			}
		}
	}
	private boolean cacheFileExists(final String fileName) {
		// False when the cache service is missing or the name is null or empty; otherwise the
		// service maps the name to a path that is checked on disk.
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}
	private boolean isNewTrackHtml(final String url) {
		// False for a null URL or for the last URL whose stats request failed.
		return url != null && !url.equals(lastBadHtml);
	}
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {
		// Pending state is cleared immediately, while the dialog swap is posted to handler so it
		// runs on the activity's thread.
		pendingTask = null;
		pendingTrackItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, stats);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewTrackHtml(item.uri);
				}
			});
		}
	}
	private void setTrackInfo(final AudioItem item, final ListenerStats stats) {
		final String shoutcastText;
		// ListenerStats.empty() is compared by reference and marks the absence of stats.
		if(stats != null && stats != ListenerStats.empty()) {
			final String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = stats.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
			// Five lines joined by the system line separator: online status, current and unique
			// listeners, peak, maximum and bitrate.
			shoutcastText = new StringBuilder()
				.append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
				.append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, stats.peakListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, stats.maxListeners))
				.append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, stats.bitrate))
				.toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared, so the dialog for a stream shows only title, stats
		// text and description.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}
	private boolean hasTelephony() {
		final TelephonyManager telephony = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
		// A missing TelephonyManager counts as telephony present; otherwise any phone type other
		// than NONE does.
		return (telephony == null || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private String getRingtoneTypeName(final int ringtoneType) {
		final int resId;
		// Maps the three supported RingtoneManager types to labels; any other type throws
		// IllegalArgumentException.
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	private void setRingtoneFromItem(final int trackIndex, final int ringtoneType) {
		// Requires mounted external storage, a valid index, a non-stream item and, for ringtones,
		// telephony. The item, folder and type then go to SetRingtoneService, whose result
		// broadcasts SetRingtoneReceiver listens for.
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if(item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						final Intent ringtoneService = new Intent(this, SetRingtoneService.class);
						ringtoneService.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneService.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneService.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneService);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Sets the track as a sound of the requested type, asking for the storage permission first if needed.
	 * @param requestType The permission request code for the sound type.
	 * @param trackIndex Index of the playlist track in the adapter.
	 */
	private void handleStoragePermission(final int requestType, final int trackIndex) {
		// The request is stored before any prompt, so the asynchronous permission result knows
		// which track and sound type to use.
		pendingRequestType = requestType;
		pendingItemId = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// pendingRequestType is passed as the permission request code, so
								// onRequestPermissionsResult receives the sound type back.
								ActivityCompat.requestPermissions(Radio16239.this,new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestType = -1;
								pendingItemId = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestType = -1;
						pendingItemId = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			}
		}
		else {
			// With the permission already granted, the sound is set at once and the pending pair
			// is cleared.
			switch(requestType) {
				case RINGTONE_REQUEST:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestType = -1;
			pendingItemId = -1;
		}
	}
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
			final DialogInterface.OnCancelListener cancelListener) {
		// One click listener serves both buttons and tells them apart by the which argument;
		// dismissing the dialog goes to the cancel listener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}
	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant, so this is always true
		// there.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
	}
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		// Stores the request, then asks the user to open the system write-settings screen for this
		// app; the answer arrives in onActivityResult with WRITE_SETTINGS_REQUEST_CODE.
		pendingRequestType = requestType;
		pendingItemId = trackIndex;
		final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package URI names this app's package so the settings screen opens on
						// its entry.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingItemId = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestType = -1;
				pendingItemId = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}
	/**
	 * Builds playing text string.
	 * @param item the AudioItem
	 */
	private String buildNowPlayingText(final AudioItem item) {
		// Format is Title (Album, Artist, Year).
		// If there is no title, display the URL.
		String text = "";
		if(item != null) {
			String nowPlayingText = item.title;
			if (!((nowPlayingText == null) || (nowPlayingText.length() <= 0))) {
				String albumText = item.album;
				String artistText = item.artist;
				String yearText = item.year;
				boolean hasAlbum = (albumText != null) && (albumText.length() > 0);
				boolean hasArtist = (artistText != null) && (artistText.length() > 0);
				boolean hasYear = (yearText != null) && (yearText.length() > 0);
				// Present fields are joined with commas in album, artist, year order. For example,
				// title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)"; a
				// remote item then adds a space and its URI.
				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText = nowPlayingText + " (";
					if (hasAlbum) {
						nowPlayingText = nowPlayingText + albumText;
						if (hasArtist) {
							nowPlayingText = nowPlayingText + ", " + artistText;
						}
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + yearText;
						}
					} else if (hasArtist) {
						nowPlayingText = nowPlayingText + artistText;
						if (hasYear) {
							nowPlayingText = nowPlayingText + ", " + yearText;
						}
					} else if (hasYear) {
						nowPlayingText = nowPlayingText + yearText;
					}
					nowPlayingText = nowPlayingText + ")";
				}
				text = nowPlayingText;
				if (item.isRemote()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				// A track without a title is described by its URI alone; with neither, the text
				// stays empty.
				String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					text = item.uri;
				}
			}
		}
		// Passed through listening_to only when not empty, so callers can fall back to the app name.
		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}
		return text;
	}
	private void syncPlayerUi() {
		// Acts only while the service is bound and playing this list, so another screen's playback
		// leaves these controls untouched.
		if(audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasCurrentTrack()) {
					// The title is rewritten only when the cached view was cleared, as after
					// onStop or playTrack, so broadcast-set titles are not overwritten.
					if(trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int seekPosition = audioService.getPosition();
					if(seekPosition != -1) {
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
					else {
						setCurrentTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						if(currentTimeView != null) {
							// Callbacks are removed before reposting so repeated syncs never run
							// two update chains at once.
							currentTimeView.removeCallbacks(progressUpdater);
							currentTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				} else {
					setCurrentTimeText("0:00");
				}
				// The pause button shows only while playing; updatePlayPauseButtons repeats the
				// playlist check itself.
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}
}
