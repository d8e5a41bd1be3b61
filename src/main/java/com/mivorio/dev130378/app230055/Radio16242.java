/*
 * Shows an audio playlist in a RecyclerView and drives playback through a bound AudioService,
 * while a playlist manager service loads, expands and saves the playlist as a JSON file and an
 * AudioCacheService tracks downloaded items. onStart binds both services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so the connections and receivers
 * exist only between those two calls. The playlist comes either straight from resource arrays in
 * onCreate or from the manager's PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts, which replace
 * the playlist field, reconcile it with the service's list and rebind the adapter. Context menu
 * and options items dispatch on group or item id, and ringtone requests pass through
 * write-settings and storage permission steps, with pendingRequestCode and pendingRequestTrack
 * carrying the request across the callbacks. A background CacheSyncTask keeps each item's cache
 * state in line with what the service is playing.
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
 * The activity is passed three times to the PlaylistAdapter constructor in setupAdapter, so it
 * receives row clicks, row context menu creation and, through onClick, the control button clicks.
 */
public class Radio16242 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The list shown in the RecyclerView and handed to the audio service. It is replaced as a
	 * whole by manager broadcasts and by onServiceConnected when the service already holds a
	 * matching list, so no other code should keep its own reference to it.
	 */
	private Playlist playlist;

	/**
	 * These flags gate the context menu entries both when the menu is built and again when an
	 * entry is selected, so an entry that slips through is still ignored.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * True when the playlist is managed by the playlist manager service (loaded, expanded and
	 * saved as a file) rather than built once from resource arrays. It decides whether onRestart
	 * re-syncs and onStop saves, and it survives recreation through the saved state.
	 */
	private boolean playlistExpandable;
	/**
	 * When set and no explicit start track is given, setupAdapter or onServiceConnected start
	 * track 0 once both the playlist and the service are available, then clear the flag.
	 */
	private boolean autoPlayPending;
	/**
	 * Set while the activity is being recreated for a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;

	/**
	 * The refresh menu item, or null before the menu exists or when refresh is removed from the
	 * menu; showRefreshAction defers through progressPending while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to show the refresh progress that came before the menu existed;
	 * onCreateOptionsMenu replays it once refreshItem is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh item stays in the options menu; it is set whenever the playlist is
	 * expandable and is saved across recreation.
	 */
	private boolean needRefresh;

	private static boolean featureEnabled = true;
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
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

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio16242_activity_title);
	}

	/**
	 * Context menu group ids. onContextItemSelected dispatches on the group while the item id
	 * carries the playlist position. The ringtone, notification and alarm ids are also used as
	 * permission request codes, which lets onRequestPermissionsResult tell which sound type to
	 * set.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_READ_MORE = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_GROUP_PLAY = 14;
	private static final int CONTEXT_MENU_GROUP_CONTINUE = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE = 19;

	/**
	 * The same file name goes into every manager request (load, save, expand and the load intent
	 * built for download-and-play), so all of them work on one saved playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio16242_playlist.json";
	private static final String PLAYLIST_ARTIFACT = "Radio16242/radio_playlist_230055_130378_16242";

	// Extra argument for receiving a track index for an activity
	private static final String EXTRA_TRACK_INDEX = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Start track taken from the launch intent, -1 meaning none. Whichever of setupAdapter or
	 * onServiceConnected first runs with both a playlist and a service consumes it and resets it
	 * to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Preferences file for the shuffle and repeat modes, kept apart from the activity-private
	 * preferences that savePlaylistState uses for scroll position and player state.
	 */
	private static final String SETTINGS_PREFS = "com.mivorio.dev130378.app230055.AudioActivity";
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";

	/**
	 * Local broadcasts stay inside this app's process; the manager is obtained in onCreate so it
	 * exists before onStart registers the receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	// View references --must keep track of these so they can get updated while the activity is in the background
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means the accent colour has not been read yet; it is fetched once in onCreate and later
	 * used when building the app-name share text.
	 */
	int accentColor = -1;

	/**
	 * Uri of the last live stream whose info query failed. isNewTrackHtml compares against it so
	 * that stream is not queried again, and it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Item whose track info is being fetched for the progress dialog. If it is non-null in the
	 * saved state, onCreate treats the activity as restoring and loads the playlist with a zero
	 * maximum age.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, cancelled by the progress dialog's cancel listener and cleared once
	 * results are shown.
	 */
	TrackInfoTask infoTask;

	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * The last text passed to setTrackTitle, kept even when the title view is missing so it can be
	 * saved and restored; it is compared with the no_track string when deciding whether to blank
	 * the title.
	 */
	private String statusText;
	/**
	 * One Toast is created and reused, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;

	/**
	 * Default tint for the controls until applyTheme resolves a colour from the toolbar theme or
	 * swatch.
	 */
	private int themeColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * Before API 23 (M) there is no runtime grant for writing system settings, so the check only
	 * runs on newer systems and returns true otherwise.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}

		return true;
	}

	// Used to handle requesting permissions on Marshmallow
	private int pendingRequestCode = -1;
	/**
	 * Both pending values are -1 when no ringtone request is waiting; every path that finishes or
	 * abandons a request resets them.
	 */
	private int pendingRequestTrack = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private int toolbarColor;

	/**
	 * A background of -1 means no swatch colour, and the control bar keeps its background. The
	 * contrast colour goes to applyTheme, where -1 makes it fall back to the toolbar theme's
	 * primary colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int background, int contrast) {
		if (background != -1) {
			toolbarColor = background;
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyTheme(contrast);
	}

	/**
	 * With -1 the tint is the primary colour of the toolbar theme; if that theme attribute does
	 * not resolve (0), themeColor keeps its previous value, initially 0xdfffffff. Any other colour
	 * is used as given. The tint is applied as an SRC_IN colour filter on play, pause and stop and
	 * as the text colour of the title and time, and views that are missing are skipped.
	 */
	private void applyTheme(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		// The secondary colour starts equal to themeColor and is replaced by a tint only when a
		// toolbar theme resolves.
		secondaryColor = themeColor;
		int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), themeColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(themeColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null) {
			time.setTextColor(themeColor);
		}
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null) {
			stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Inflates the controls and wires the buttons, restores saved state, then picks the playlist
	 * source: a manager load when the list is expandable, a list built from resources when it is
	 * not, or waiting on an operation the manager is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio16242_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// View.NO_ID keeps the ids from radio_controls. The lookups of R.id.play, pause and
			// stop below depend on them.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not cached yet, the same lazy lookup updateControls
		// uses; a layout without that button just gets no listener.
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

		// setHasFixedSize tells RecyclerView that adapter content changes don't change its own
		// size, so the notifyDataSetChanged calls elsewhere don't force it to measure itself
		// again.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Becomes true when a track-info dialog was showing or an info fetch was pending; a true
		// value makes the playlist load below use a zero maximum age.
		boolean restoringInstance = false;
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}
		if (savedInstanceState != null) {
			restoringInstance = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringInstance;
			// Each key read here must match the one written in onSaveInstanceState, or the value
			// silently comes back null, false or 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringInstance = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored status text goes straight into the title view, so the last message shows
			// before the service reconnects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// See if we were given a starting track to play
		Intent intent = getIntent();
		// Only a fresh launch reads the start track; a recreated activity keeps autoPlayTrack at
		// -1.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		autoPlayPending = false;

		// If the manager is already loading or expanding, no second load is started; the activity
		// waits for that operation's broadcast and only shows the refresh progress when it is
		// expanding.
		boolean loading = Radio16242_PlaylistManager.isLoadingOrExpanding(this);
		if (!loading) {
			// Whether the list is expandable is decided from the track types and track files
			// resource arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio16242_track_types, R.array.Radio16242_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// Decide the age of playlist to load: normally 1 day (specified as millisecs)
				long maxAge = 24L * 60L * 60L * 1000L;
				if (restoringInstance || showingTrackInfo) {
					// We were showing or fetching the track info. Give the playlist a short
					// lifetime, since we may have already updated it.
					maxAge = 0L;
				}

				// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
				// makes the receiver call expandPlaylist. The default age of 24 × 60 × 60 × 1000
				// is 86,400,000 ms.
				loadPlaylist(maxAge);
			} else {
				// A non-expandable list is built at once from four resource arrays, with repeat
				// off, shuffle from the saved preference and this class's name as id, the same id
				// expandPlaylist gives its template.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = PLAYLIST_ARTIFACT;
				Playlist.PlaylistBuilder tracks = builder.withResources(this, R.array.Radio16242_track_files,
						R.array.Radio16242_track_titles, R.array.Radio16242_track_descriptions,
						R.array.Radio16242_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getPlaylistMode();
				tracks.repeatMode = Playlist.RepeatMode.OFF;
				tracks.id = getClass().getName();
				playlist = tracks.build();
				// audioService is still null at this point, since it is set only after onStart
				// binds, so setupAdapter only attaches the adapter and restores the scroll
				// position; autoplay waits for onServiceConnected.
				setupAdapter();
			}
		} else {
			// On recreation the expandable and refresh flags were already restored from the
			// bundle, so they are computed only on a fresh start.
			if (savedInstanceState == null) {
				// A playlist manager operation is ongoing. Set playlist as expandable since
				// one of the possible operations may be expanding.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio16242_track_types, R.array.Radio16242_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio16242_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Let the volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Show ads, if any
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the initial orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		// Starts with the theme colour; onToolbarSwatchReady calls applyTheme again once a swatch
		// contrast colour is known.
		applyTheme(-1);
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(SETTINGS_PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * The saved preference wins; without one the mode of the current playlist is used, then the
	 * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		String saved = prefs != null ? prefs.getString(PLAYLIST_MODE_PREF, null) : null;
		if (saved != null) {
			mode = Playlist.ShuffleMode.valueOf(saved);
		}

		if (mode == null) {
			// If there is an existing playlist or audio service, use the same mode it has
			if (playlist != null) {
				// Returns at once, so a playlist's mode is not written back to the preferences
				// here.
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	// Called when a row of the playlist is clicked
	@Override
	public void onItemClick(int position) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored instead of being
		// passed to playTrack.
		if (position < 0) {
			return;
		}
		playTrack(position);

		eventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each time the activity leaves the foreground, the scroll position and the player state are
	 * saved, so setupAdapter can scroll back to the same row.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistState();
		retainingInstance = false;
	}

	/**
	 * After the activity was stopped, it re-syncs with the manager's last status: EXPANDED starts
	 * another expansion, SAVED reloads with a one-day maximum age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			// Update ads, if any
			AdManager.resume();
			PlaylistStatus status = Radio16242_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24L * 60L * 60L * 1000L);
			}
		}
	}

	/**
	 * Runs the cache pass over this list once the cache service is bound; a running pass is
	 * cancelled first.
	 */
	private void startCacheSync() {
		// This is called from both service connections, so a pass runs only once both the cache
		// service and a playlist exist; a pass still running is cancelled so that only the newest
		// one reports.
		if (audioCacheService != null && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Undoes onStart in roughly reverse order, and also stops the progress updater and blinking so
	 * nothing keeps touching views while the activity is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Don't save the playlist if it's being saved or expanded
			boolean working = Radio16242_PlaylistManager.isSavingOrExpanding(this);
			if (!working) {
				savePlaylist();
			}
		}
		// The task reads audioCacheService from a background thread, so it is cancelled before the
		// cache connection goes away.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (audioCacheBound) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
		}

		// Unbind from the service
		if (serviceBound || serviceBinding) {
			// Unbinding also happens while a bind is only pending, since bindService already
			// registered the connection; both flags are cleared so onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Decouple from audio service broadcasts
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

		// The progress updater reposts itself every second while playing, so it must be removed
		// here or it would keep running on a stopped activity.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (blinkTimer != null) {
			blinkTimer.stop();
		}

		// Cleared so the next setTrackTitle or resetProgress looks the views up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	private boolean blinkState = false;
	/**
	 * Each tick flips the time view between visible and invisible, which makes the time blink
	 * while playback is paused; startBlinking is called on the Paused state.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Leaves the time view visible, so it does not stay hidden if blinking stops on an invisible
	 * tick.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Puts the seek bar at 0 and the time text at "0:00", looking up the seek bar first if it was
	 * cleared in onStop.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Writes to the activity-private preferences (getPreferences), not to SETTINGS_PREFS: the
	 * first fully visible row, the player state name and the current track index. Nothing is
	 * written when there is no layout manager.
	 */
	private void savePlaylistState() {
		int listIndex;

		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) means no row is completely visible, for example an empty list, and
			// is stored as 0.
			if (listIndex == RecyclerView.NO_POSITION) {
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
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Creates the adapter the first time and swaps the playlist into it afterwards, restores the
	 * saved scroll row, then starts a pending autoplay if the service is bound.
	 */
	private void setupAdapter() {
		// If no such view exists, do nothing
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio16242);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null) {
			// Autoplay starts only if the service is stopped, or paused on a different list.
			// Example: a service that is playing another list is neither stopped nor paused, so
			// nothing starts, yet autoPlayTrack is still reset to -1 and the request is dropped.
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			} else {
				// With no start track and no pending autoplay the method returns here, which skips
				// the flag reset below.
				return;
			}

			autoPlayPending = false;
		}
	}

	// Hands the new playlist to the service, keeping the current track if the service plays the same list
	private void updateServicePlaylist(Playlist newList) {
		// Does nothing without a bound service or a new list; a service with no list simply
		// receives newList.
		if (audioService != null && newList != null) {
			Playlist srvList = audioService.getPlaylist();
			if (srvList != null) {
				Playlist.prepare();
				// The index is only reconciled when the service holds another list object than
				// the new one. A service list that is not the same list as the new one is left
				// alone and the service keeps it.
				if (srvList != newList) {
					if (!srvList.matches(newList)) {
						return;
					}
					// Playlists match but one is behind the other. See if the currently playing track can also be matched.
					int currentTrack = srvList.getCurrentIndex();
					// The service's list index is kept only if it is valid and points at the item
					// the service is actually playing; otherwise the playing item is searched in
					// the new list.
					if (currentTrack == -1 || !AudioItem.areSame(srvList.getItem(currentTrack), audioService.getCurrentItem())) {
						// Locate the service's current item in the updated playlist, by item first and then by uri
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							currentTrack = newList.indexOf(item);
							if (currentTrack == -1) {
								currentTrack = newList.indexOf(item.uri);
							}
						} else {
							currentTrack = -1;
						}
					}
					// Only a valid index is applied; -1 (item not found) leaves newList with its
					// own current index.
					if (newList.isValidIndex(currentTrack)) {
						newList.setCurrentIndex(currentTrack);
					}
				}
				// The new list takes on the service's playback state, so rows and controls show
				// the same state as before the swap.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.playerType = 3;
		}
	}

	/**
	 * The manager reads the list from the static setCurrentPlaylist, so it has to be set before
	 * the SAVE intent is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.action.SAVE", null, this, Radio16242_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio16242_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The maximum age limits how old the saved file may be before the manager reports it as not
	 * loaded; the answer arrives as a broadcast, not as a return value.
	 */
	private void loadPlaylist(long maximumAge) {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.action.LOAD", null, this, Radio16242_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAge);
		startService(intent);
	}

	/**
	 * The manager receives an empty template list (path, modes and id) plus the ids of the four
	 * resource arrays to fill it from, and is told to save the result; the refresh progress is
	 * hidden as soon as the request is sent.
	 */
	private void expandPlaylist() {
		// Start the expansion
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio16242_PlaylistManager.class);

		Playlist.PlaylistBuilder template = new Playlist.PlaylistBuilder(this);
		template.path = PLAYLIST_ARTIFACT;
		template.source = Playlist.PlaylistSource.AUTOMATIC;
		template.shuffleMode = getPlaylistMode();
		template.repeatMode = Playlist.RepeatMode.OFF;
		template.id = getClass().getName();
		Radio16242_PlaylistManager.setCurrentPlaylist(template.build());

		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio16242_track_files);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio16242_track_titles);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio16242_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio16242_track_types);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		hideRefreshAction();
	}

	/**
	 * Updates the activity's list and the service's list, then stores the mode even when neither
	 * exists, so getPlaylistMode returns it next time.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String statusMessage) {
		// If we have previously set a playlist, update its mode
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}

		// If there's a playlist that's attached to the service, update its mode too
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = mode;
		}

		// Save the newly selected mode, no matter what
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * True only when the service is bound, a list is loaded and the service's list matches it;
	 * receivers, controls and the UI refresh use this as their gate.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	private static String eventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Does nothing unless the service plays this activity's list, so another list's progress never
	 * shows here.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null || !isPlayingThisPlaylist()) {
			return;
		}
		int posn;

		if (audioService.hasCurrentTrack()) {
			// Show the service's text if no title is shown yet
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			// Update time display
			posn = audioService.getPosition();
			// A position of -1 from the service is shown as "0:00".
			setTimeText(posn != -1 ? TimeFormatter.format(posn) : "0:00");

			// Start time display updater if needed
			if (audioService.isPlaying() && currentTimeView != null) {
				// Removing before posting keeps at most one updater pending, with the first tick
				// 1000 ms from now.
				currentTimeView.removeCallbacks(progressUpdater);
				currentTimeView.postDelayed(progressUpdater, 1000);
			}
		} else {
			// If not playing, reset time display
			setTimeText("0:00");
		}
		updateControls(audioService.isPlaying());
	}

	private int rotation = -1;

	private final Handler handler = new Handler();
	/**
	 * Each tick reads the service position, updates the seek bar (if present) and the time, and
	 * reposts itself after 1000 ms only while the service is playing, so it stops on its own once
	 * playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setTimeText(TimeFormatter.format(progress));
					} else {
						seekBar.setProgress(progress);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int progress = audioService.getPosition();
					if (progress != -1) {
						setTimeText(TimeFormatter.format(progress));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	// The connection to the audio service that lets us talk to it.
	private AudioService audioService;

	/**
	 * serviceBinding is set when bindService is called and serviceBound once the service connects;
	 * onStart checks both so it does not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * On connect, refreshes the UI, resumes blinking if paused, reconciles the service's list with
	 * this one, runs any pending autoplay and finally starts a cache pass.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Get a typed instance we can call directly
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder gives out the service through a reference whose get() may yield null,
			// which the later null checks allow for.
			audioService = (AudioService)serviceBinder.serviceRef.get();

			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()) {
				AudioService.PlaybackState state = audioService.getState();
				if (state == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// An empty or missing service list is replaced with this one; a matching service list
			// is adopted instead, so both sides share one object with the same index and state.
			if (playlist != null && audioService != null) {
				// Get the playlist that's in the service
				Playlist current = audioService.getPlaylist();
				if (current == null || current.size() == 0) {
					// Set the playlist in the service, since there's none or it's empty
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				} else {
					// Update the playlist we're using with the one in the service
					if (playlist.matches(current)) {
						// The activity now holds the service's own list object, so later index
						// changes made here are seen by the service.
						playlist = current;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						// Update the adapter with our new playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(current);
						}
					}
				}

				// Unlike setupAdapter, this runs the pending autoplay without checking whether the
				// service is already playing.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Runs for every connect; startCacheSync itself waits until the cache service is also
			// bound.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Get a typed instance we can call directly
			ServiceBinder serviceBinder = (ServiceBinder)binder;
			audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
			audioCacheBound = true;

			// Since this is an activity-specific cache, set up files for use with this cache
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio16242_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the cache service also drops the cache status listener. The binding stays
			// registered, so audioCacheBound stays set and onStop still unbinds.
			cacheStatusListener = null;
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
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles audio service broadcasts only while the service plays this activity's list, and
	 * ignores them otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// ignore this intent if it's not for the same playlist
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state name is missing or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing:
						// Show the title of the current item
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updateControls(false);
						stopBlinking();
						// After a stop the title is blanked, unless it currently shows the
						// no_track message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updateControls(true);
						stopBlinking();
						break;
					case Paused:
						updateControls(false);
						startBlinking();
						break;
					default:
						break;
				}

				// Every state change redraws all rows, so each row's state indicator follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. While the service is stopped and the title holds
				// other text, the title is blanked instead of showing the new text.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					status = "";
				}
				setTrackTitle(status);
			} else if (!"com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
				// Error broadcasts put their message in the title line; a missing message leaves
				// the title as it was.
				String messageText = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
				if (messageText != null) {
					setTrackTitle(messageText);
				}
			}
		}
	}

	/**
	 * Handles the manager's broadcasts: a loaded or expanded list replaces the current one, a
	 * failed load starts an expansion, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// If the service has no playlist or is playing this one, prepare to update it
				boolean isPlayingPlaylist = false;
				// Decided against the old list before it is replaced: the service counts as
				// playing this list if it has no list or its list matches.
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					if (current == null || current.matches(playlist)) {
						isPlayingPlaylist = true;
					}
				}
				// The saved repeat and shuffle modes are applied to the loaded list, so a file on
				// disk does not override the user's choice; with no saved repeat mode it is OFF.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode mode = getPlaylistMode();

				// Get the playlist from the manager
				Playlist newPlaylist = Radio16242_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The service is updated first, then the adapter, and then the list is saved
					// back through the manager.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					// Update the service with the newly loaded playlist
					updateServicePlaylist(playlist);
					setupAdapter();
					savePlaylist();

					// Is the service still playing this playlist? If so, update it
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					if (audioService != null && isPlayingThisPlaylist()) {
						AudioService.PlaybackState state = audioService.getState();
						if (state == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too-old saved file leads to a fresh expansion from the resource
				// arrays, which saves the result when done.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same as the loaded case, except the list is not saved again here (the expansion
				// was asked to save it) and the refresh progress is hidden.
				boolean isPlayingPlaylist = false;
				if (audioService != null) {
					Playlist current = audioService.getPlaylist();
					if (current == null || current.matches(playlist)) {
						isPlayingPlaylist = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode mode = getPlaylistMode();

				// Fetch the updated playlist from the manager
				Playlist newPlaylist = Radio16242_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;

					// Update the service with the newly loaded playlist
					updateServicePlaylist(playlist);
					setupAdapter();

					// Is the service still playing this playlist? If so, update it
					if (isPlayingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A status name that names no PlaylistStatus constant makes valueOf throw; only
				// ERROR_EXPANDING changes the UI, by hiding the refresh progress.
				PlaylistStatus error = null;
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					error = PlaylistStatus.valueOf(statusName);
					switch (error) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefreshAction();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Binds the cache and audio services, registers the three local receivers, then refreshes the
	 * UI; onStop undoes each of these steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		if (!audioCacheBound) {
			// The stored result of bindService is false when binding fails, so the next onStart
			// tries again.
			audioCacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
		}

		playerType = PodcastPreferences.getPlayerType(this);

		// Connect to the audio service
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so that onStop unbinds even if the connection has not arrived
			// yet.
			serviceBinding = true;
			final Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Couple to audio service broadcasts
		if (audioServiceReceiver == null) {
			// Listens for state, now-playing text, position, track and error broadcasts from the
			// audio service.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio16242.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// After a restart the previous service reference may still be set and the UI can refresh
		// at once; otherwise this returns and onServiceConnected refreshes later.
		refreshPlaybackUi();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Empty or null messages are ignored, and the single Toast is reused so messages replace each
	 * other.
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
	 * Every key written here is read back in onCreate under the same name.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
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
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks a configuration change in progress; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * True when the uri is non-null and differs from lastBadHtml. Example: with lastBadHtml equal
	 * to "x", uri "y" gives true, "x" gives false and null gives false.
	 */
	private boolean isNewTrackHtml(String uri) {
		if (uri != null) {
			if (!uri.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True while the track-info dialog (id 2) is shown; its OK button and cancel listener clear
	 * it, and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog for id 2, so it stays null until that dialog is first created.
	 */
	private View trackInfoView;

	// Handle the appearance of the dialog
	@Override
	protected Dialog onCreateDialog(int id) {
		// Id 2 is the track-info dialog and id 3 the progress dialog shown while the info is
		// fetched; managed dialogs are created once and then passed to onPrepareDialog before
		// every show.
		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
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
					});
				return builder.create();
			}

			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling stops the task, clears the pending item and removes the dialog, so
				// the next showDialog(3) builds it anew.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				return dialog;
			}
		}

		return super.onCreateDialog(id);
	}

	// Handle updates to the info dialog
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// For id 3, preparing the dialog is what starts the fetch, so each showDialog(3) begins a
		// lookup for pendingItem.
		switch (id) {
			case 2: {
				if (showingTrackInfo) {
					updateTrackInfoViews();
				}
				break;
			}

			case 3: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams are queried for listener stats unless their uri failed before;
					// a known-bad uri goes straight to the item's own info.
					if (item.type.isLiveStream()) {
						if (isNewTrackHtml(item.uri)) {
							pendingItem = item;
							// On success the stats and item are shown together; on error only
							// lastBadHtml is updated here.
							ShoutcastInfoTask.ResolveListener callback = new ShoutcastInfoTask.ResolveListener() {
								@Override
								public void onResolved(ListenerStats stats) {
									showTrackInfo(item, stats);
								}

								// The empty stats that follow an error show the item's own info.
								@Override
								public void onError(String streamUrl, int code) {
									// Remember the failing stream so it isn't queried again
									lastBadHtml = item.uri;
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ListenerStats.empty());
						}
					} else {
						pendingItem = item;
						// Other items are read either from an asset file descriptor or from the
						// stream uri, depending on whether the item is an asset; both report to
						// the same listener.
						TrackInfoCallback callback = new Radio16242TrackInfoListener(this, item);

						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								String fullPath = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A non-empty playlist folder is put in front of the asset path;
								// for example folder "a" and uri "b.mp3" give "a/b.mp3".
								if (folder != null && !"".equals(folder)) {
									fullPath = folder + "/" + fullPath;
								}
								AssetFileDescriptor asset = getAssets().openFd(fullPath);
								task.execute(new AssetFileDescriptor[]{asset});
							} catch (IOException e) {
								// If the asset cannot be opened, the task is dropped and the
								// item's own info is shown with empty stats, posted so it runs
								// after this prepare call returns.
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, ListenerStats.empty());
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							infoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, such as after recreation lost it, the progress dialog
					// is removed through a post instead of during its own show.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}

				break;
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
	void saveTrackInfoState() {
		infoTask = null;
		pendingItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Puts the track-info fields into the track-info dialog's views, once the dialog exists.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView != null) {

			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null) {
				// An empty or missing title falls back to the track_has_no_title string.
				String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
							trackInfoTitle :
							getString(R.string.track_has_no_title);
				titleText.setText(title);
			}

			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section (artist, album, year, listener info, description) shows its heading,
			// divider line and text only when its text is non-empty, and hides all three
			// otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the text has been laid out;
						// scrolling before that would be limited by the old content height.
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
	}

	/**
	 * May be called from task callbacks, so the work is posted to the main-thread handler before
	 * any dialog or field is touched.
	 */
	void showTrackInfo(AudioItem item, ListenerStats stats) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			final ListenerStats info = stats;
			final AudioItem finalItem = item;
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String line = System.getProperty("line.separator");
					String shoutcast = "";
					// Stats are compared by identity with ListenerStats.empty(); any other
					// non-null object counts as real data.
					if (info != null && info != ListenerStats.empty()) {
						// A non-empty song title is added under the item title after two line
						// separators; otherwise only the item title is shown.
						trackInfoTitle = info.getSongTitle().length() > 0 ?
								finalItem.title + line + line + info.getSongTitle() :
								finalItem.title;

						// A non-zero online value picks the online string, followed by lines for
						// current and unique listeners, peak, maximum and bitrate.
						shoutcast = getString(info.online != 0 ?
														R.string.metadata_status_online : R.string.metadata_status_offline)
										+ line +
										getString(R.string.metadata_current_listeners,
														info.currentListeners, info.uniqueListeners)
										+ line +
										getString(R.string.metadata_peak_listeners,
														info.peakListeners)
										+ line +
										getString(R.string.metadata_max_listeners,
														info.maxListeners)
										+ line +
										getString(R.string.metadata_bitrate, info.bitrate)
										;
					} else {
						trackInfoTitle = finalItem.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewTrackHtml(finalItem.uri);
				}
			});
		}
	}

	/**
	 * The pause button shows only when playing is true and the service plays this list; in every
	 * other case the play button shows. Example: playing true but another list in the service
	 * shows play.
	 */
	private void updateControls(boolean playing) {
		final boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Sets the mode on the service, on the activity's list and in the preferences, and toasts only
	 * when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showToast(statusMessage);
		}
	}

	/**
	 * Stores the request first, then either asks for the storage permission (with a rationale
	 * dialog when the system suggests one) or sets the sound at once when it is already granted.
	 * The permission answer arrives in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int type, int track) {
		pendingRequestCode = type;
		pendingRequestTrack = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_POSITIVE:
								// Ok button
								ActivityCompat.requestPermissions(Radio16242.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Cancel button
								pendingRequestCode = -1;
								pendingRequestTrack = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);

			} else {
				// No explanation needed. Request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// The save permission has been granted. Do the deed.
			switch (type) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					setRingtone(track, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION:
					setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_GROUP_ALARM:
					setRingtone(track, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestTrack = -1;
		}
	}

	/**
	 * Opens the system screen for the write-settings grant; the answer comes to onActivityResult
	 * as request code 50, which continues with the stored type and track.
	 */
	private void requestWriteSettingsPermission(int type, int track) {
		pendingRequestCode = type;
		pendingRequestTrack = track;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_POSITIVE:
						// Ok button
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open for this app's own entry.
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Cancel button
						pendingRequestCode = -1;
						pendingRequestTrack = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingRequestTrack = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * Checks in order that external storage is mounted, that a list and a valid item exist, that
	 * the item is not a live stream and that a ringtone needs a phone radio, then hands the item
	 * and folder to SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones can only be set on devices with a phone radio
						if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types map to a name; the callers in this class pass only
	 * those three.
	 */
	private String ringtoneTypeName(int type) {
		int resId;
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * A missing telephony manager counts as having a radio, so the ringtone entry is not hidden in
	 * that case.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return manager == null ||
				manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The text is kept in statusText even when the view cannot be found, so it can still be saved
	 * and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private CacheStatusListener cacheStatusListener;
	/**
	 * The list index is set first, even if nothing plays. Playback starts only when the adapter
	 * has an item at pos and the service is bound; the title view is cleared so refreshPlaybackUi
	 * fetches the service's now-playing text.
	 */
	private void playTrack(int pos) {
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(pos) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoStart(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", pos);
			startService(intent);

			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Expands the refresh action view when the menu item exists, and otherwise records the request
	 * for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else {
			progressPending = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	/**
	 * The same click listener is attached to both buttons, so each listener tells them apart by
	 * the button argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Each entry uses the action as group id and the row position as item id, which is how
	 * onContextItemSelected recovers both values.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_READ_MORE, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneRadio()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Code 50 is the write-settings request; when the grant is now present the stored ringtone
	 * request continues, otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if (canWriteSettings()) {
					// Note that we received the requested permission and act on it now
					if (pendingRequestCode == -1 || pendingRequestTrack == -1) {
						break;
					}
					setRingtoneWithPermission(pendingRequestCode, pendingRequestTrack);
				} else {
					pendingRequestCode = -1;
					pendingRequestTrack = -1;
				}
				break;

			default:
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The item id is the playlist position; an id of -1 belongs to another menu and goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		final int index = menuItem.getItemId();

		if (index == -1) {
			return super.onContextItemSelected(menuItem);
		}
		switch (menuItem.getGroupId()) {
			// Sets the pending item and shows the progress dialog, whose onPrepareDialog starts
			// the actual fetch.
			case CONTEXT_MENU_GROUP_READ_MORE: {
				if (playlist != null) {
					final AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.type.isLiveStream();
						pendingItem = item;
						showDialog(3);
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_RINGTONE: {
				// Each sound type first needs the write-settings grant and then the storage
				// permission, so a missing grant leads to the settings screen first.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_RINGTONE, index);
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_NOTIFICATION, index);
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(CONTEXT_MENU_GROUP_ALARM, index);
					} else {
						requestWriteSettingsPermission(CONTEXT_MENU_GROUP_ALARM, index);
					}
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_SHARE: {
				if (shareAllowed) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							// An item with neither title nor uri gives an empty description, and
							// the app name is shared instead.
							String message = describeItem(item);
							if (message.length() == 0) {
								message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				return true;
			}

			// Only downloadable items that are not live streams qualify. The play intent carries
			// the track index, player type, playlist id and manager prefix, plus a PendingIntent
			// for the manager's load intent. Each PendingIntent gets a fresh request code from
			// RequestCodes.next(), so neither replaces an existing one.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						int requestCode = RequestCodes.next();
						Playlist current = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
						if (current != null) {
							playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", current.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio16242_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
						}
						Intent loadIntent = Radio16242_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingPlayIntent != null) {
							// A bound cache service is called directly; otherwise the cache
							// service is started with a DOWNLOAD intent that carries the autoplay
							// intent.
							if (audioCacheService != null) {
								audioCacheService.download(item.uri, false, true, pendingPlayIntent);
							} else {
								Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
								intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
								intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", pendingPlayIntent);
								startService(intent);
							}
							eventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				return true;
			}

			// Same checks as download-and-play, but without autoplay.
			case CONTEXT_MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(item.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
						intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
				return true;
			}

			// Cancelling needs a bound cache service; without one the entry does nothing.
			case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						audioCacheService.cancelDownload(item.uri);
					}
				}
				return true;
			}

			// Play and continue both restart the row through playTrack.
			case CONTEXT_MENU_GROUP_PLAY:
			case CONTEXT_MENU_GROUP_CONTINUE: {
				playTrack(index);
				eventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause and stop act only when the row is the current track of a list the service is
			// playing.
			case CONTEXT_MENU_GROUP_PAUSE: {
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent intent;
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			case CONTEXT_MENU_GROUP_STOP: {
				if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);

					Intent intent;
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;
			}

			// If the row is the service's current track, playback stops and its saved progress is
			// reset; for any other row only the progress is reset, which needs the cache service.
			// The rows are redrawn when anything changed.
			case CONTEXT_MENU_GROUP_RESET: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getUri(index), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Deletes through the bound cache service, or by starting it with a DELETE intent.
			case CONTEXT_MENU_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(item.uri);
							return true;
						}
						Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
						startService(intent);
					}
				}
				return true;
			}

			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	/**
	 * Example: title "T", no album, artist "A", year "Y" gives "T (A, Y)"; a remote item then gets
	 * a space and its uri. Without a title the uri alone is used, and without both the result is
	 * empty.
	 */
	private String describeItem(AudioItem item) {
		// Build a description of the item from its title, album, artist and year
		String title = "";

		if (item != null) {
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;

				title = itemTitle;
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title = title + album;
						if (haveArtist) {
							title = title + ", " + artist;
						}
						if (haveYear) {
							title = title + ", " + year;
						}
					} else if (haveArtist) {
						title = title + artist;
						if (haveYear) {
							title = title + ", " + year;
						}
					} else if (haveYear) {
						title = title + year;
					}
					title = title + ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					title = item.uri;
				}
			}
		}

		// A non-empty result is wrapped in the "listening to" string. An empty one stays empty,
		// so the callers fall back to the app name.
		if (title.length() > 0) {
			title = getString(R.string.listening_to, title);
		}

		return title;
	}

	/**
	 * Looks the time view up lazily, because onStop does not keep it and it may be missing from
	 * the layout.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The request codes are the context menu group ids stored in setRingtoneWithPermission. An
	 * empty result array (a cancelled request) sets nothing, and the pending values are cleared in
	 * every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
		// If request is cancelled, the result arrays are empty.
		switch (requestCode) {
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (results.length > 0
						&& results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (results.length > 0
						&& results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case CONTEXT_MENU_GROUP_ALARM:
				if (results.length > 0
						&& results[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, results);
				break;
		}
		pendingRequestCode = -1;
		pendingRequestTrack = -1;
	}

	/**
	 * Runs off the main thread over the activity's playlist, checking downloaded files and setting
	 * each item's cache state from the service's playback. It stops between items when cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio16242 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			CacheItem cacheItem;
			CacheItem.CacheState state;
			boolean isCurrent;
			int trackCount;
			// The playlist reference is read once, so a list replaced during the pass does not
			// change which items are visited.
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.audioCacheService != null) {
				boolean online = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean playlistPlaying = playlist.matches(activity.audioService.getPlaylist());
					// When the service plays another list, the current item is the empty item, so
					// no row of this list counts as current.
					AudioItem current = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							// current is AudioItem.empty() when the service plays another list, so
							// no item of this list counts as current.
							isCurrent = audioItem.isSameAs(current);
							// Only entries the cache reports as downloaded have their file
							// checked.
							if (activity.audioCacheService.isDownloaded(key)) {
								cacheItem = activity.audioCacheService.getItem(key);
								boolean valid;
								// A downloaded entry stays downloaded only while its file name is
								// non-empty and the file exists under the cache path.
								if (cacheItem.flagged) {
									valid = activity.audioCacheService != null
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!valid) {
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									valid = activity.audioCacheService != null
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (valid) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								state = cacheItem.state;

								// While online, queued items are queued again only if they are
								// downloadable and are not streams.
								if (online
								  && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable()
									&& !audioItem.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
												&& (!playlistPlaying || !isCurrent)) {
									// A playing or streaming state on a row that is no longer the
									// service's current track is set to STOPPED.
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The current row takes its state from the service: STREAMING or
							// PLAYING while playing, PAUSED while paused, and unchanged otherwise.
							if (playlistPlaying && isCurrent) {
								if (activity.audioService.isPlaying()) {
									state = activity.audioService.isStreaming()
														? CacheItem.CacheState.STREAMING
														: CacheItem.CacheState.PLAYING;
									activity.audioCacheService.setItemStatus(key, state);
									changed = true;

								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the downloaded files are checked, and no
					// playback states change.
					trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); ++i) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String key = audioItem.uri;
							if (activity.audioCacheService.isDownloaded(key)) {
								cacheItem = activity.audioCacheService.getItem(key);
								boolean valid;
								if (cacheItem.flagged) {
									valid = activity.audioCacheService != null
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (!valid) {
										activity.audioCacheService.setItemFlag(key, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									valid = activity.audioCacheService != null
													&& cacheItem.fileName != null && cacheItem.fileName.length() > 0
													&& new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									if (valid) {
										activity.audioCacheService.setItemFlag(key, true);
									} else {
										activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// The flag is boxed because this raw AsyncTask returns an Object.
			return new Boolean(changed);
		}

		/**
		 * Runs on the main thread and redraws the rows only when the pass changed something and
		 * was not cancelled.
		 */
		@Override
		protected void onPostExecute(Object result) {
			if (!isCancelled()) {
				boolean changed = false;
				if (result != null) {
					changed = ((Boolean)result).booleanValue();
				}
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	private CacheSyncTask cacheSyncTask;

	/**
	 * Dispatches on the clicked view's id to the transport, shuffle and repeat controls.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		int id = v.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Play starts the list's current index, or 0 when there is no list.
				intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
				startService(intent);

				eventName();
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
			// When the service plays this list, previous and next go to the service; otherwise
			// only the list's own index moves and the rows are redrawn.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; with no list it counts as OFF, so
			// the first click sets ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

	@SuppressWarnings("deprecation")
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share item is shown as an action or removed from the menu entirely.
		if (shareVisible) {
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
		// The refresh item is kept only when needRefresh is set, and a progress request that came
		// before the menu existed is replayed here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items left unhandled go to the superclass; the shuffle items keep handled false, so the
		// superclass sees them as well.
		int id = item.getItemId();
		boolean handled = false;
		switch (id) {
			case R.id.goto_current_track: {
				// This item always shows the no_current_track message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				// The repeat items count as handled only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.refresh: {
				// Saves the scroll position, then asks the manager to expand the list again from
				// the resource arrays.
				savePlaylistState();
				expandPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share: {
				String shareableMessage = "";
				// A service with a current track supplies the now-playing text and, if shareable, its uri.
				// Otherwise the playlist's current item is described.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String trackName = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a track name.
					if (trackName != null
					&& trackName.length() > 0
					&& !trackName.equals(getString(R.string.no_track))) {
						shareableMessage = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareableMessage.length() > 0) {
							shareableMessage += " ";
						}
						shareableMessage += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareableMessage = describeItem(playlist.getCurrentItem());
				}

				// With nothing to describe, the share text names the app.
				if (shareableMessage.length() == 0) {
					shareableMessage = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareableMessage);
				startActivity(intent);

				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}
		}

		// Returns false only when neither this method nor the superclass handled the item.
		if (!handled) {
			if (!super.onOptionsItemSelected(item)) {
				return false;
			}
		}

		return true;
	}

}
