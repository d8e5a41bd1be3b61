/*
 * Runs a radio playlist screen: a RecyclerView list of tracks, a play, pause and stop bar, and
 * per-track context actions, all driven by a bound AudioService and a bound AudioCacheService. The
 * playlist is either built at once from resource arrays or, when expandable, loaded, expanded and
 * saved by the Radio31533_PlaylistManager service, which hands the result back through a static
 * slot and a local broadcast to PlaylistManagerReceiver. Player state, position and now-playing
 * text arrive as local broadcasts to AudioServiceReceiver, which updates the title, time, buttons
 * and rows. Setting a track as a sound passes through a write-settings check and a
 * storage-permission request, carried across the dialogs by pendingType and pendingIndex. Services
 * are bound and receivers registered in onStart and released in onStop; track-info dialog state
 * and the title survive recreation through the saved bundle.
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
 * The same instance is passed to PlaylistAdapter for row clicks and row context menus, and is set
 * as the click listener of the control buttons, so every user action lands in a method of this
 * class.
 */
public class Radio31533 extends MivorioActivity implements
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ItemContextMenuListener,
		View.OnClickListener {
	/**
	 * getActivityTypeForAnalytics returns this value as it is; getAnalyticsEventName lowercases it
	 * and appends "_event", giving "radio_event".
	 */
	private static final String ANALYTICS_BASE_EVENT_NAME = "Radio";

	/**
	 * The values 1, 2 and 3 serve as pendingType and as the request code for the runtime
	 * permission request, so onRequestPermissionsResult can switch on them. They must stay
	 * distinct from each other and from -1, which marks no pending request.
	 */
	private static final int REQUEST_PERMISSION_WRITE_RING_SETTINGS = 1;
	private static final int REQUEST_PERMISSION_WRITE_NOTIFICATION_SETTINGS = 2;
	private static final int REQUEST_PERMISSION_WRITE_ALARM_SETTINGS = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * the pending sound request.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The playlist manager loads, expands and saves under this name, and the download callback
	 * builds a load intent for it too.
	 */
	private static final String PLAYLIST_FILE_NAME = "Radio31533_playlist.json";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day. onCreate passes 0 instead when track
	 * info is showing or a track-info query was pending at save time.
	 */
	private static final long PLAYLIST_MAX_AGE = 24 * 60 * 60 * 1000;

	/**
	 * onServiceConnected of cacheConnection selects STARTUP_CACHE_FILE_NAME first and then merges
	 * AUDIO_CACHE_FILE_NAME into it.
	 */
	private static final String AUDIO_CACHE_FILE_NAME = "Radio31533_cache.dat";
	private static final String STARTUP_CACHE_FILE_NAME = "audio_cache.dat";

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Together with pendingIndex this holds a sound request while the settings screen or the
	 * permission dialog is up, because the answer comes back in a later callback. Both are -1 when
	 * nothing is pending and are reset on every finish, refusal or cancel.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private Playlist playlist;

	private CacheStatusListener pendingLoader;
	/**
	 * True when Playlist.isExpandable says the resource arrays need the manager service; it
	 * decides between loading through the service and building the list in onCreate, and gates the
	 * save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; without it onCreateOptionsMenu removes the item.
	 */
	private boolean refreshNeeded;
	/**
	 * Records a spinner request made before the menu item existed; onCreateOptionsMenu starts the
	 * spinner once refreshItem is found. Saved in the bundle so a rotation does not lose it.
	 */
	private boolean refreshStarted;
	/**
	 * Null whenever the menu has not been built or the refresh item was removed; the spinner
	 * methods test it before touching the action view.
	 */
	private MenuItem refreshItem;

	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver playerReceiver;

	/**
	 * Taken from the binder in onServiceConnected. playerBound becomes true there, while
	 * bindRequested is set as soon as a bind is issued so onStart and playTrack do not bind twice
	 * before the connection arrives. onStop clears both flags.
	 */
	private AudioService player;
	private boolean playerBound = false;
	private boolean bindRequested = false;
	/**
	 * Found lazily in onCreate and updatePlaybackControls; play and pause swap visibility, never
	 * showing together.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView timeView;

	/**
	 * The last text written to the title view. It is kept even when the view is missing, saved in
	 * the bundle, and shown again by onCreate.
	 */
	private String statusText;

	private static boolean enabled = true;

	private static String getAnalyticsEventName() {
		return ANALYTICS_BASE_EVENT_NAME.toLowerCase() + "_event";
	}

	/**
	 * Static, so one helper serves every instance of this activity.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio31533_activity_title);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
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
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ANALYTICS_BASE_EVENT_NAME;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Read from the default display in onCreate; stays -1 if the display is null.
	 */
	private int rotation = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio31533_activity_title);

		// The stub is swapped for the radio control layout. NO_ID as the inflated id lets the
		// inflated root keep the id from its own layout.
		ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
		if (playerControls != null) {
			playerControls.setLayoutResource(R.layout.radio_controls);
			playerControls.setInflatedId(View.NO_ID);
			if (playerControls.inflate() == null) {
				playerControls.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only while still null and gets this activity as listener, so
		// onClick sees play, pause and stop.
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

		// setHasFixedSize tells the RecyclerView that item changes do not alter its own size, so
		// notifyDataSetChanged does not trigger a full relayout of the parent.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the colour as not yet resolved; a value already set is kept.
		if (accentColor == -1) {
			accentColor = AppUtils.getAccentColor(this);
		}

		// Set when a track-info query was in flight at save time, so the reload below uses a max
		// age of 0.
		boolean needToLoadPlaylist = false;

		// Restores the track-info fields, title and refresh flags written by onSaveInstanceState.
		// The managed dialogs come back through onCreateDialog and onPrepareDialog, which read
		// these fields.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_SHOUTCAST_HTML);
			pendingItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingItem != null) {
				needToLoadPlaylist = true;
			}
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTitleText(statusText);
			}
			refreshStarted = savedInstanceState.getBoolean(REFRESH_STARTED);
			refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		// Only a fresh start reads AutoPlayTrack, so a recreated activity does not start the same
		// track again. -1 means no track to start.
		if (intent != null && savedInstanceState == null) {
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;

		// When the manager is idle: an expandable list is requested from the service and arrives
		// later in PlaylistManagerReceiver; otherwise the list is built here from four parallel
		// resource arrays and shown at once.
		if (!Radio31533_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio31533_track_types, R.array.Radio31533_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				loadPlaylist(showingTrackInfo || needToLoadPlaylist ? 0 : PLAYLIST_MAX_AGE);
			} else {
				// Built with OFF repeat and the saved shuffle mode; the class name serves as the
				// playlist id, which matches and isPlayingThisPlaylist rely on.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio31533/radio_playlist_230055_130378_31533";
				builder = builder.withResources(
						this,
						R.array.Radio31533_track_files,
						R.array.Radio31533_track_titles,
						R.array.Radio31533_track_descriptions,
						R.array.Radio31533_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				this.playlist = builder.build();
				refreshRecyclerAdapter();
			}
		} else {
			// The manager is already working, for example after a rotation. A fresh start still
			// records whether the list is expandable, and a running expansion gets its spinner,
			// which is deferred through refreshStarted if the menu is not built yet.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio31533_track_types, R.array.Radio31533_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Radio31533_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys then change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Color.WHITE makes applyThemeColors read the colour from the toolbar theme instead of
		// using white as given.
		applyThemeColors(Color.WHITE);
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are dropped before any index
		// reaches the playlist.
		if (position < 0) {
			return;
		}
		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the position as current, then starts playback only when the adapter returns an item
	 * and a player is bound; with no player only the selection moves. The service gets the play
	 * action with EXTRA_TRACK_INDEX.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(position);
		}
		if (item != null && player != null) {
			player.setPlaylist(playlist);
			player.playerType = 3;
			player.setAutoStart(false);
			Intent playIntent = new Intent(player.getPlayAction(), null, this, player.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(playIntent);
			// Nulling titleView makes refreshPlaybackUi look the view up again and write the
			// now-playing text, which it only does while titleView is null.
			titleView = null;
			if (playerBound) {
				refreshPlaybackUi();
			} else {
				// Not yet connected: bindRequested blocks a second bind from onStart, and
				// onServiceConnected refreshes the controls once the service arrives.
				bindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// Group id carries the action and item id carries the position, as onContextItemSelected
		// decodes them. With the allowed flags as declared below, only track info and share are
		// added; ringtone also needs a device with a phone radio.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(AUDIO_ITEM_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isOnCellular()) {
				menu.add(AUDIO_ITEM_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(AUDIO_ITEM_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(AUDIO_ITEM_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(AUDIO_ITEM_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Before Android M (API 23) there is no runtime check, so true is returned without asking the
	 * system.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * First stage of the sound request: stores the request, asks the user, and on OK opens the
	 * system write-settings screen for this package. The answer returns to onActivityResult under
	 * REQUEST_WRITE_SETTINGS; Cancel or dismissal clears the pending request.
	 */
	private void requestWriteSettingsPermission(int typeOfRequest, int trackIndex) {
		pendingType = typeOfRequest;
		pendingIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE: {
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The package URI opens the settings page for this app instead of
								// the general list.
								intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							default: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				}
		);
	}

	/**
	 * Second stage: needs storage permission. If it is missing, the request goes out either after
	 * a rationale dialog or at once, with the request type as request code, and
	 * onRequestPermissionsResult finishes it using pendingIndex. If it is granted, the sound is
	 * set right away and the pending request cleared.
	 */
	private void setRingtoneWithPermission(int typeOfRequest, int trackIndex) {
		pendingType = typeOfRequest;
		pendingIndex = trackIndex;
		if (!(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog,
									int which) {
								switch (which) {
									case Dialog.BUTTON_POSITIVE: {
										// pendingType is passed as request code, so the switch in
										// onRequestPermissionsResult picks the matching sound
										// type.
										ActivityCompat.requestPermissions(
												Radio31533.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType);
										break;
									}
									default: {
										pendingType = -1;
										pendingIndex = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingType = -1;
								pendingIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, typeOfRequest);
			}
		} else {
			// Maps the request type to a RingtoneManager sound type; for example type 2 becomes
			// TYPE_NOTIFICATION. Unknown types do nothing.
			switch (typeOfRequest) {
				case REQUEST_PERMISSION_WRITE_RING_SETTINGS: {
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_PERMISSION_WRITE_NOTIFICATION_SETTINGS: {
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_PERMISSION_WRITE_ALARM_SETTINGS: {
					setTrackAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The user may leave the settings screen without a result code that says anything, so
		// writability is checked again instead of reading resultCode. If writing is now allowed
		// the stored request moves on to the storage step, otherwise it is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingIndex != -1) {
					setRingtoneWithPermission(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		// super still runs for every request code, including this one.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Managed dialogs: onCreateDialog builds each id once, and onPrepareDialog fills it before
	 * every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final ProgressDialog dialog;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// trackInfoView is kept so onPrepareDialog can fill the fields and
				// onSaveInstanceState can read the scroll offset.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Clearing showingTrackInfo on OK or cancel stops a later
								// recreation from showing the dialog again.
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
			// An indeterminate spinner shown while track info is fetched. Cancelling it cancels
			// the task and removes the dialog, so the next query builds a fresh one.
			case DIALOG_QUERY_TRACK_INFO:
				dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingFetch != null) {
							pendingFetch.cancel(true);
							pendingFetch = null;
							pendingItem = null;
							removeDialog(DIALOG_QUERY_TRACK_INFO);
						}
					}
				});
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Runs before each show of a managed dialog, including the automatic reshow after recreation.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Fills five sections: artist, album, year, stream stats and description. Each
				// section's heading, divider and text show only for a non-empty value; an empty
				// title falls back to the no-title string.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						titleTextView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
					}
					View headerView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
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
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}

						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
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
					if (trackYear != null && trackYear.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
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
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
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
					if (trackDescription != null && trackDescription.length() > 0) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out the
								// description; trackInfoScrollY is 0 for a new query and the saved
								// offset after recreation.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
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
				break;
			// Starts the fetch for pendingItem. Live streams use ShoutcastInfoTask unless their
			// URI is the one recorded as failing, which shows empty stats directly. Assets are
			// opened from the playlist folder and other items go to StreamInfoTask; every path
			// ends in showTrackInfo or onTrackInfo.
			case DIALOG_QUERY_TRACK_INFO:
				if (pendingItem != null) {
					final AudioItem trackItem = pendingItem;
					if (trackItem.type.isLiveStream()) {
						if (isNewBadHtml(trackItem.uri)) {
							pendingItem = trackItem;
							final ShoutcastInfoTask.ResolveListener streamInfoCallback = new ShoutcastInfoTask.ResolveListener() {
								@Override
								public void onResolved(
										ListenerStats listenerStats) {
									showTrackInfo(trackItem, listenerStats);
								}

								@Override
								public void onError(
										String url,
										int error) {
									// Only error codes -3 and -1 keep the stream from being
									// queried again; the empty stats that follow show the dialog.
									if (error == -3 || error == -1) {
										lastBadHtml = url;
									}
								}
							};

							ShoutcastInfoTask fetch = new ShoutcastInfoTask(streamInfoCallback);
							pendingFetch = fetch;
							fetch.execute(trackItem.uri);
						} else {
							showTrackInfo(trackItem, ListenerStats.empty());
						}
					} else {
						pendingItem = trackItem;
						final TrackInfoCallback streamInfoCallback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo info) {
								// The item's title and description with the file's tags; a file
								// that could not be read shows none.
								pendingFetch = null;
								pendingItem = null;
								removeDialog(DIALOG_QUERY_TRACK_INFO);
								trackTitle = trackItem.title;
								trackArtist = info != null ? info.artist : "";
								trackAlbum = info != null ? info.album : "";
								trackYear = info != null ? info.year : "";
								trackShoutcast = "";
								trackDescription = trackItem.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(DIALOG_TRACK_INFO);
							}
						};

						if (trackItem.isAsset()) {
							AssetInfoTask fetch = new AssetInfoTask(streamInfoCallback);
							pendingFetch = fetch;
							AssetFileDescriptor fileDescriptor;
							try {
								String fileName = trackItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								// A folder "radio" and URI "a.mp3" give the asset path
								// "radio/a.mp3"; an empty or missing folder leaves the URI alone.
								if (folder != null && !"".equals(folder)) {
									fileName = folder + '/' + fileName;
								}
								fileDescriptor = getAssets().openFd(fileName);
								fetch.execute(fileDescriptor);
							} catch (IOException e) {
								e.printStackTrace();
								pendingFetch = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_QUERY_TRACK_INFO);
										}
									});
								}
							}
						} else {
							StreamInfoTask fetch = new StreamInfoTask(streamInfoCallback);
							pendingFetch = fetch;
							fetch.execute(trackItem.uri);
						}
					}
				} else {
					// No pending item, as when the dialog is reshown after the query already
					// ended; the spinner is removed through the handler rather than inside its own
					// prepare call.
					if (uiHandler != null) {
						uiHandler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_QUERY_TRACK_INFO);
							}
						});
					}
				}
				break;
		}
	}

	/**
	 * Ends a stream query. Pending state is cleared at once, while the dialog work is posted to
	 * uiHandler so it runs on the UI thread whatever thread the callback used.
	 */
	void showTrackInfo(final AudioItem trackItem, final ListenerStats listenerStats) {
		pendingFetch = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_QUERY_TRACK_INFO);

					String infoStr = "";
					// Listener lines are added only for a stats object other than the
					// ListenerStats.empty() instance, compared by reference. The title then
					// becomes the track title, two line separators and the song title.
					if (listenerStats != null && listenerStats != ListenerStats.empty()) {
						String lineBreak = System.getProperty("line.separator");
						String songTitle = listenerStats.getSongTitle();
						// For a track titled "Station A" and a song "Song B" the title becomes
						// "Station A", two line separators, then "Song B"; an empty song title
						// leaves the track title alone.
						trackTitle = songTitle.length() > 0
								? (trackItem.title + lineBreak + lineBreak + songTitle)
								: trackItem.title;
						// Five lines: online or offline status, current and unique listeners,
						// peak, maximum and bitrate, each formatted by its string resource.
						infoStr += getString(listenerStats.online != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						infoStr += lineBreak;
						infoStr += getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners);
						infoStr += lineBreak;
						infoStr += getString(R.string.metadata_peak_listeners, listenerStats.peakListeners);
						infoStr += lineBreak;
						infoStr += getString(R.string.metadata_max_listeners, listenerStats.maxListeners);
						infoStr += lineBreak;
						infoStr += getString(R.string.metadata_bitrate, listenerStats.bitrate);
					} else {
						trackTitle = trackItem.title;
					}

					trackShoutcast = infoStr;
					// A stream query has no file tags, so artist, album and year are emptied and
					// those sections hide.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = trackItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(trackItem.uri);
				}
			});
		}
	}

	/** Clears the track-info fields (the step the named track-info helpers take first). */
	void resetTrackInfo() {
		// Empty strings rather than null, so onPrepareDialog hides each section and shows the
		// no-title fallback.
		trackTitle = trackArtist = trackAlbum = trackYear = "";
		trackShoutcast = trackDescription = "";
	}

	/** Ends the query: its spinner goes and nothing is pending any more. */
	void dismissTrackInfoSpinner() {
		// Unlike showTrackInfo this removes the dialog at once rather than through uiHandler.
		pendingFetch = null;
		pendingItem = null;
		removeDialog(DIALOG_QUERY_TRACK_INFO);
	}

	/** Shows the fields in the track-info dialog when it is already open. */
	void updateTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
			// Calling showDialog on an open managed dialog runs onPrepareDialog again, which
			// refreshes the fields in place.
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Context menu group ids; the group id alone picks the action in onContextItemSelected, so
	 * every value here must be distinct.
	 */
	private static final int AUDIO_ITEM_TRACK_INFO = 6;

	private static final int AUDIO_ITEM_RINGTONE = 1;
	private static final int AUDIO_ITEM_NOTIFICATION = 2;
	private static final int AUDIO_ITEM_ALARM = 3;
	private static final int AUDIO_ITEM_SHARE = 4;

	private static final int AUDIO_ITEM_PLAY = 14;
	private static final int AUDIO_ITEM_PLAY_NOW = 15;
	private static final int AUDIO_ITEM_PAUSE = 16;
	private static final int AUDIO_ITEM_STOP = 17;
	private static final int AUDIO_ITEM_RESET = 18;

	private static final int AUDIO_ITEM_DOWNLOAD = 11;
	private static final int AUDIO_ITEM_DOWNLOAD_FILE = 12;
	private static final int AUDIO_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int AUDIO_ITEM_DELETE = 19;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id carries the action, as set in
		// onCreateItemContextMenu. An id of -1 goes to the superclass.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Intent intent = null;
		switch (item.getGroupId()) {
			// Sets pendingItem and shows the spinner; onPrepareDialog for that dialog then starts
			// the fetch.
			case AUDIO_ITEM_TRACK_INFO: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						trackItem.type.isLiveStream();
						pendingItem = trackItem;
						showDialog(DIALOG_QUERY_TRACK_INFO);
					}
				}
				break;
			}
			// Ringtone, notification and alarm share one path: with writable settings go straight
			// to the storage step, otherwise ask for write settings first. Each option also needs
			// its allowed flag.
			case AUDIO_ITEM_RINGTONE: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_PERMISSION_WRITE_RING_SETTINGS, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_RING_SETTINGS, trackIndex);
					}
				}
				break;
			}
			case AUDIO_ITEM_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_PERMISSION_WRITE_NOTIFICATION_SETTINGS, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_NOTIFICATION_SETTINGS, trackIndex);
					}
				}
				break;
			}
			case AUDIO_ITEM_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setRingtoneWithPermission(REQUEST_PERMISSION_WRITE_ALARM_SETTINGS, trackIndex);
					} else {
						requestWriteSettingsPermission(REQUEST_PERMISSION_WRITE_ALARM_SETTINGS, trackIndex);
					}
				}
				break;
			}
			// Shares the track as plain text; if buildNowPlayingText returns nothing, the text is
			// the listening_to string with the app name.
			case AUDIO_ITEM_SHARE: {
				if (shareAllowed) {
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(trackIndex);
						if (trackItem != null) {
							String text = buildNowPlayingText(trackItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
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
				break;
			}
			// Both play ids start the chosen track through playTrack.
			case AUDIO_ITEM_PLAY:
			case AUDIO_ITEM_PLAY_NOW: {
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case AUDIO_ITEM_PAUSE: {
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the player holds; other rows do nothing.
				if (player != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
					player.playerType = 3;
					player.setAutoStart(false);

					intent = new Intent(player.getPauseAction(), null, this, player.getClass());
					startService(intent);
				}
				break;
			}
			case AUDIO_ITEM_STOP: {
				if (player != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
					player.playerType = 3;
					player.setAutoStart(false);

					intent = new Intent(player.getStopAction(), null, this, player.getClass());
					startService(intent);
				}
				break;
			}
			// Starts the track from the beginning next time: the current track is stopped, and
			// either way the stored progress is set to 0. Rows are redrawn only when something
			// changed; with no cache service and a non-current track nothing changes.
			case AUDIO_ITEM_RESET: {
				if (player != null && playlist != null) {
					boolean updateNeeded = false;
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
						player.playerType = 3;
						player.setAutoStart(false);

						player.stopPlayback();
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						}
						updateNeeded = true;
					} else {
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
							updateNeeded = true;
						}
					}
					if (updateNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Downloads a stored track and plays it when done. The callback intent carries the
			// track index, player type, playlist id, manager prefix, title and a PendingIntent
			// that reloads the playlist, so the service can rebuild the list on its own.
			case AUDIO_ITEM_DOWNLOAD: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						// A fresh request code from RequestCodes.next() for each PendingIntent
						// keeps the system from handing back an earlier one with old extras.
						int callbackId = RequestCodes.next();
						PendingIntent callback;

						Playlist playlist = this.playlist;
						String itemTitle = trackItem.title;

						Intent serviceIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);

						serviceIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
						serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 3);
						if (playlist != null) {
							serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", playlist.id);
						}
						serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio31533_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty()) {
							serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", itemTitle);
						}

						Intent loadIntent = Radio31533_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
						serviceIntent.putExtra(
								"com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this,
										RequestCodes.next(),
										loadIntent,
										0));

						callback = PendingIntent.getService(this, callbackId, serviceIntent, 0);

						if (callback != null) {
							// When bound, the cache service is called directly; otherwise its
							// download action is started with the same callback.
							if (cacheService != null) {
								cacheService.download(trackItem.uri, false, true, callback);
							} else {
								Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", trackItem.uri);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", callback);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Same download without autoplay, bound or through the service action.
			case AUDIO_ITEM_DOWNLOAD_FILE: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(trackItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}
			case AUDIO_ITEM_CANCEL_DOWNLOAD: {
				// Cancelling needs a bound cache service; without one the choice does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			}
			case AUDIO_ITEM_DELETE: {
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(trackIndex);
					if (trackItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(trackItem.uri);
						} else {
							intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// true tells the menu system the choice was handled; unknown groups returned through super
		// above.
		return true;
	}

	/**
	 * Must differ from DIALOG_TRACK_INFO (2); showDialog and removeDialog key on these ids.
	 */
	private static final int DIALOG_QUERY_TRACK_INFO = 3;

	/**
	 * -1 marks an accent colour not yet resolved; onCreate fills it.
	 */
	int accentColor = -1;

	private int toolbarColor;

	/**
	 * Track index from the launching intent; consumed once by refreshRecyclerAdapter or the player
	 * connection, then reset to -1.
	 */
	private int autoPlayIndex = -1;
	private boolean pendingAutoPlay;
	/**
	 * Set while the activity is retained across a configuration change and cleared in onPause.
	 */
	private boolean retainingInstance;

	@Override
	protected void onDestroy() {
		// Cancelling the fetch keeps its callback from showing dialogs for a destroyed activity;
		// the blinker is stopped so it no longer toggles the time view.
		if (pendingFetch != null) {
			pendingFetch.cancel(true);
			pendingFetch = null;
		}
		pendingItem = null;
		player = null;
		if (blinker != null) {
			blinker.stop();
		}
		super.onDestroy();
	}

	/**
	 * Background pass that brings cache entries in line with files on disk and with the player,
	 * returning whether any entry changed. It holds the activity in a field set before execute;
	 * onStop cancels it, and each loop checks isCancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio31533 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			final Playlist playlist = activity.playlist;
			final AudioService player = activity.player;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				final boolean online = NetworkState.isOnline();

				AudioItem currentItem;
				if (player != null) {
					// With a player, each downloaded track gets the file check, queued downloads
					// are restarted when online, stale playing entries become STOPPED, and the
					// player's current track gets its live state.
					boolean isPlayingThisPlaylist = playlist.matches(player.getPlaylist());
					if (isPlayingThisPlaylist) {
						currentItem = player.getCurrentItem();
					} else {
						// Used as the current item when the player holds another playlist.
						currentItem = AudioItem.empty();
					}
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							boolean isCurrentItem = track.isSameAs(currentItem);
							if (activity.cacheService.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.flagged) {
									// A flagged entry whose file is missing is unflagged.
									boolean fileFound = activity.cachedFileExists(cacheItem.fileName);
									if (!fileFound) {
										changed = true;
										activity.cacheService.setItemFlag(fromUri, false);
									}
								} else {
									// An unflagged DOWNLOADED entry is flagged if its file exists,
									// or reset to NONE if the file is gone.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										changed = true;
										boolean fileFound = activity.cachedFileExists(cacheItem.fileName);
										if (fileFound) {
											activity.cacheService.setItemFlag(fromUri, true);
										} else {
											activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
										}
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Offline, queued entries stay queued; live streams and items that
								// cannot be downloaded are never started here.
								if (online && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.type.isLiveStream()) {
										activity.cacheService.downloadFile(track.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Only the player's current track of this playlist may keep a
									// playing or streaming state; any other is marked STOPPED.
									if (!isPlayingThisPlaylist || !isCurrentItem) {
										changed = true;
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									}
								}
							}
							// The current track takes STREAMING or PLAYING while the player plays,
							// PAUSED when it is paused, and keeps its state when the player is
							// stopped.
							if (isPlayingThisPlaylist && isCurrentItem) {
								if (player.isPlaying()) {
									changed = true;
									if (player.isStreaming()) {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
								} else if (player.isPaused()) {
									changed = true;
									activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
								}
							}
						}
					}
				} else {
					// Without a player only the file check runs, so no playback state changes.
					int trackCount = playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String fromUri = track.uri;
							if (activity.cacheService.isDownloaded(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.flagged) {
									boolean fileFound = activity.cachedFileExists(cacheItem.fileName);
									if (!fileFound) {
										changed = true;
										activity.cacheService.setItemFlag(fromUri, false);
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										changed = true;
										boolean fileFound = activity.cachedFileExists(cacheItem.fileName);
										if (fileFound) {
											activity.cacheService.setItemFlag(fromUri, true);
										} else {
											activity.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
										}
									}
								}
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object changedResult) {
			Boolean result = (Boolean)changedResult;
			// Rows are redrawn only when the pass finished and changed something.
			if (!isCancelled() && result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise the service supplies
	 * the full path and the file is checked on disk.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The first call creates the adapter, with this activity as its three listeners and the radio
	 * row layout; later calls only swap the playlist. Then the saved scroll position is restored
	 * and any pending autoplay runs.
	 */
	private void refreshRecyclerAdapter() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio31533));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if (pref != null) {
			// LIST_INDEX is the key that savePlaybackState writes to these activity preferences.
			int listIndex = pref.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && player != null) {
			// Needs both a playlist and a player, so an autoplay requested before the player
			// connects is left for onServiceConnected.
			if (autoPlayIndex >= 0) {
				Playlist currentPlaylist = player.getPlaylist();
				boolean sameAsLastPlaylist = playlist.matches(currentPlaylist);
				// && binds tighter than ||. The track plays when the player is stopped, or when
				// it is paused on another playlist. autoPlayIndex is cleared either way, so it
				// fires at most once.
				if (player.isStopped() || player.isPaused() && !sameAsLastPlaylist) {
					playTrack(autoPlayIndex);
				}
				autoPlayIndex = -1;
			} else if (pendingAutoPlay) {
				Playlist currentPlaylist = player.getPlaylist();
				boolean sameAsLastPlaylist = playlist.matches(currentPlaylist);
				if (player.isStopped() || player.isPaused() && !sameAsLastPlaylist) {
					playTrack(0);
				}
			} else {
				// Nothing to autoplay, so pendingAutoPlay is left as it is.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	/**
	 * These strings are keys in stored preferences and in the saved bundle; renaming one loses the
	 * values saved under the old name.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";

	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_SHOUTCAST_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String REFRESH_STARTED = "StartProgressWhenActionReady";
	private static final String REFRESH_NEEDED = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * Order: the saved preference, then the playlist's mode, then the player's mode, then
	 * SEQUENTIAL. valueOf throws for an unknown name; saved names come from mode.name() in
	 * setPlaylistMode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences pref = getAudioPreferences();
		String savedMode = pref != null ? pref.getString(PLAYLIST_MODE, null) : null;
		if (savedMode != null) {
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (player != null) {
				mode = player.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order for repeat: saved preference, then the playlist's non-null mode, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences pref = getAudioPreferences();
		String savedMode = pref != null ? pref.getString(REPEAT_MODE, null) : null;
		if (savedMode != null) {
			return Playlist.RepeatMode.valueOf(savedMode);
		}
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	private SharedPreferences getAudioPreferences() {
		// A named preferences file rather than getPreferences, so shuffle and repeat modes live
		// outside this activity's own preferences.
		return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share stays in the action bar with its icon when visible, and is removed otherwise.
		if (shareVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for a playlist that needs it; a spinner requested before
		// the menu existed starts here.
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshStarted) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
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
		boolean processed = true;
		switch (item.getItemId()) {
			case R.id.share: {
				String text = "";
				// Share text: the player's now-playing text unless it is the no-track string, then
				// a remote URI after a space. Without a current track the playlist's current item
				// is used, and an empty result falls back to the app name.
				if (player != null && player.hasCurrentTrack()) {
					String nowPlayingText = player.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0) {
						if (!nowPlayingText.equals(getString(R.string.no_track))) {
							text = getString(R.string.listening_to, nowPlayingText);
						}
					}
					AudioItem currentItem = player.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (text.length() > 0) {
							text += ' ';
						}
						text += currentItem.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
				}

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				break;
			}
			case R.id.stop:
				if (player != null) {
					Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
					startService(intent);
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// The shuffle options set the mode without a toast and still report unprocessed, so
			// the superclass also sees the item.
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;
			}
			case R.id.repeat_mode_single: {
                // The repeat options need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
			}
			case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
			}
			case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
			}
			case R.id.refresh: {
				// The list position and playback state are saved before the expansion replaces the
				// playlist.
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			default:
				processed = false;
				break;
		}

		// Items not handled here go to the superclass, and its answer is returned.
		if (!processed) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * A Handler made with no arguments uses the looper of the thread building the activity, so
	 * runnables posted to it run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Each tick shows the time view when blinkOn is true and hides it otherwise, then flips
	 * blinkOn; starting from false, the first tick hides the view and the next shows it.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	private boolean blinkOn = false;

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.indicator_repeat: {
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (currentRepeat) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
				}
				break;
			}
			case R.id.indicator_shuffle: {
				Playlist.ShuffleMode currentShuffle = getPlaylistMode();
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// back to SEQUENTIAL.
				if (currentShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(
							Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(
							Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.play: {
				// Gives the player this playlist and asks it to play the current index, or index 0
				// without a playlist.
				if (player != null) {
					player.setPlaylist(playlist);
					player.playerType = 3;

					Intent intent = new Intent(player.getPlayAction(), null, this, player.getClass());
					intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra(EXTRA_PLAYER_TYPE, 3);
					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause: {
				if (player != null) {
					Intent intent = new Intent(player.getPauseAction(), null, this, player.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop: {
				if (player != null) {
					Intent intent = new Intent(player.getStopAction(), null, this, player.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.next: {
				// When the player holds this playlist the service moves the track; otherwise only
				// the selection moves and the rows are redrawn.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(player.getNextAction(), null, this, player.getClass());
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
				break;
			}
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(player.getPreviousAction(), null, this, player.getClass());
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
				break;
			}
		}
	}

	/**
	 * Writes the mode to the player, the playlist and the shared preferences, so getRepeatMode
	 * returns it next time; commit writes synchronously.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (player != null) {
			player.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(REPEAT_MODE, mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The local playlist shadows the field: the field's playlist and the player's playlist both
	 * get the mode, and they may be the same object.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist playlist = null;
		if (player != null) {
			playlist = player.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(PLAYLIST_MODE, mode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Runs only while the player holds this playlist. A position of -1 shows "0:00", and while
	 * playing the progress updater is rescheduled one second out.
	 */
	private void refreshPlaybackUi() {
		if (player != null && isPlayingThisPlaylist()) {
			if (player.hasCurrentTrack()) {
				if (titleView == null) {
					setTitleText(player.getNowPlayingText());
				}
				int position = player.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				} else {
					setTimeText("0:00");
				}
				if (player.isPlaying() && timeView != null) {
					// removeCallbacks first, so repeated calls leave one pending updater instead
					// of a growing chain.
					timeView.removeCallbacks(progressUpdater);
					timeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlaybackControls(player.isPlaying());
		}
	}

	/**
	 * statusText is updated even when no view is found, so the title can still be saved and
	 * restored.
	 */
	private void setTitleText(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void setTimeText(String time) {
		if (timeView == null) {
			timeView = (TextView) findViewById(R.id.time_current);
		}
		if (timeView != null) {
			timeView.setText(time);
		}
	}

	/**
	 * Once a second while playing it copies the player's position to the seek bar and time view
	 * and reposts itself; when playback stops it no longer reposts. onStop removes it from both
	 * views.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (player != null) {
				if (seekBar != null) {
					int position = player.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (player.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = player.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (player.isPlaying()) {
						timeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * The playlist goes to the service through the static setLastPlaylist slot, not the intent;
	 * the service writes it under PLAYLIST_FILE_NAME.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.action.SAVE", null, this, Radio31533_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Radio31533_PlaylistManager.setLastPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * The result returns as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
	 * which starts an expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.action.LOAD", null, this, Radio31533_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		loadIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Seeds the manager with an empty playlist carrying path, source, mode and id, and passes the
	 * ids of the four resource arrays. The service fills the list, saves it as the last extra
	 * asks, and reports PLAYLIST_EXPANDED or an error; the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
				new Intent(
						"com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Radio31533_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio31533/radio_playlist_230055_130378_31533";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio31533_PlaylistManager.setLastPlaylist(builder.build());

		expandIntent.putExtra(
				"com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio31533_track_files);
		expandIntent.putExtra(
				"com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio31533_track_titles);
		expandIntent.putExtra(
				"com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio31533_track_descriptions);
		expandIntent.putExtra(
				"com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio31533_track_types);
		expandIntent.putExtra(
				"com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE_NAME);
		expandIntent.putExtra(
				"com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * With a menu item the action view expands now; otherwise refreshStarted defers it to
	 * onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshStarted = false;
		} else {
			refreshStarted = true;
		}
	}

	/**
	 * The flag is cleared even without a menu item, so a deferred spinner does not start later.
	 */
	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshStarted = false;
	}

	// Hands the newly loaded playlist to the player, keeping the player's current track selected.
	private void syncPlayerPlaylist(Playlist newPlaylist) {
		if (player != null && newPlaylist != null) {
			Playlist playerPlaylist = player.getPlaylist();
			if (playerPlaylist != null) {
				Playlist.prepare();
				// Callers set playlist = newPlaylist before calling, so playlist and newPlaylist
				// are one object here. This branch runs only when the player still holds a
				// different playlist object. If that object fails matches against the new list,
				// the method returns before setPlaylist, so the player keeps its other playlist.
				if (playerPlaylist != playlist) {
					if (!playerPlaylist.matches(newPlaylist)) {
						return;
					}
					// If the player's index is -1 or does not point at its current item, the item
					// is looked up in the new list, first as an item, then by URI. A track at old
					// index 4 that sits at index 2 of the new list gives 2.
					int index = playerPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), player.getCurrentItem())) {
						AudioItem currentItem = player.getCurrentItem();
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
				// The new list takes the player's state, so savePlaybackState stores it.
				newPlaylist.playerState = player.getState();
			}
			// Also runs when the player had no playlist, which installs the new list directly.
			player.setPlaylist(newPlaylist);
			player.playerType = 3;
		}
	}

	/**
	 * Handles the manager's replies. LOADED and EXPANDED both install the list from
	 * getLastPlaylist with the saved modes, sync it to the player and refresh the rows. LOADED
	 * also saves the list and refreshes the controls; EXPANDED stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			boolean playerReady = false;

			if ("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// playerReady is worked out before playlist is replaced, so it compares the
				// player's list with the old one. It is true when the player has no list or a
				// matching one.
				if (player != null &&
						(player.getPlaylist() == null ||
								player.getPlaylist().matches(playlist))) {
					playerReady = true;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist newPlaylist = Radio31533_PlaylistManager.getLastPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlayerPlaylist(playlist);
					refreshRecyclerAdapter();
					savePlaylist();

					if (playerReady) {
						player.setPlaylist(playlist);
						player.playerType = 3;
					}
					refreshPlaybackUi();

					if (player != null && isPlayingThisPlaylist()) {
						if (player.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.stop();
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// Nothing usable was stored, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				if (player != null &&
						(player.getPlaylist() == null ||
								player.getPlaylist().matches(playlist))) {
					playerReady = true;
				}

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist newPlaylist = Radio31533_PlaylistManager.getLastPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncPlayerPlaylist(playlist);
					refreshRecyclerAdapter();

					if (playerReady) {
						player.setPlaylist(playlist);
						player.playerType = 3;
					}
				}
				stopRefreshSpinner();
			} else if ("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String status = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws for a status name not in PlaylistStatus. Only an expansion
					// error stops the spinner; load and save errors change nothing.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING: {
							// ignore
							break;
						}
						case ERROR_EXPANDING: {
							stopRefreshSpinner();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// A query still running is saved so onCreate reloads the list and the spinner dialog can
		// restart its fetch.
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}

		outState.putString(LAST_BAD_SHOUTCAST_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

		// The scroll offset is read from the live dialog, since trackInfoScrollY is only set when
		// a query starts.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}

		outState.putString(TRACK_INFO_TITLE, trackTitle);
		outState.putString(TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackArtist);
		outState.putString(TRACK_INFO_YEAR, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
		outState.putBoolean(REFRESH_STARTED, refreshStarted);

		outState.putBoolean(REFRESH_NEEDED, refreshNeeded);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Track-info values shown by onPrepareDialog; set by showTrackInfo or onTrackInfo and kept in
	 * the saved bundle.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	boolean showingTrackInfo;
	private View trackInfoView;

	/**
	 * volatile, so a write from another thread is seen by the UI thread when isNewBadHtml reads
	 * it.
	 */
	volatile String lastBadHtml;

	/**
	 * Both are non-null while a track-info query runs and are cleared when it ends or is
	 * cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingFetch;

	/**
	 * True for a non-null URI that is not the last one recorded as failing; a null URI gives
	 * false, so such a stream shows empty stats without a query.
	 */
	private boolean isNewBadHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int stringId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(stringId);
	}

	/**
	 * Checks in order: storage mounted, a valid index, not a live stream, and for ringtones a
	 * device with a phone radio. Each failure shows a toast and stops. SetRingtoneService then
	 * receives the item, the playlist folder and the sound type.
	 */
	private void setTrackAsRingtone(int trackIndex, int typeOfSound) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(
					this,
					getString(
							R.string.unable_to_set_no_external_storage,
							getSoundTypeName(typeOfSound)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		if (playlist != null) {
			AudioItem trackItem = playlist.isValidIndex(trackIndex)
					? playlist.getItem(trackIndex)
					: null;

			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					Toast.makeText(
							this,
							getString(
									R.string.unable_to_set_live_stream,
									getSoundTypeName(typeOfSound)),
							Toast.LENGTH_LONG)
							.show();
					return;
				}

				if (!isOnCellular() && (typeOfSound == RingtoneManager.TYPE_RINGTONE)) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", trackItem);
				intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", typeOfSound);

				startService(intent);
			} else {
				Toast.makeText(
						this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	@SuppressWarnings("deprecation")
	private boolean isOnCellular() {
		// Starts true, so a missing telephony service counts as a phone; only PHONE_TYPE_NONE
		// gives false.
		boolean onCellular = true;
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				onCellular = false;
			}
		}
		return onCellular;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_PERMISSION_WRITE_RING_SETTINGS: {
				// grantResults may be empty when the request was interrupted, so its length is
				// checked before the first entry. The index comes from pendingIndex, stored before
				// the request.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_PERMISSION_WRITE_NOTIFICATION_SETTINGS: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_PERMISSION_WRITE_ALARM_SETTINGS: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending state is cleared for every request code, granted or not.
		pendingType = -1;
		pendingIndex = -1;
	}

	private void showToast(String msg) {
		if (msg != null && msg.length() > 0) {
			// One Toast is reused, so quick mode changes replace its text instead of queuing
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Local broadcasts stay inside this app process; all three receivers register with it in
	 * onStart.
	 */
	private LocalBroadcastManager broadcastManager;

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();

			// Broadcasts are ignored unless the player holds this playlist, so another screen's
			// playback does not change these controls.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateString = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// valueOf throws if the state extra is missing or unknown.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
					// Preparing shows the coming title, the pause button, the blinking time and a
					// zeroed seek bar.
					case Preparing: {
						if (player != null) {
							setTitleText(player.getNowPlayingText());
						}
						updatePlaybackControls(true);

						if (blinker != null) {
							if (timeView != null) {
								blinker.start();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
					// Stopped zeroes the seek bar and time, shows play, and blanks any title other
					// than the no-track text.
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlaybackControls(false);

						if (blinker != null) {
							if (timeView != null) {
								blinker.start();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					}
					case Playing: {
						refreshPlaybackUi();
						updatePlaybackControls(true);
						if (blinker != null) {
							if (timeView != null) {
								blinker.start();
								timeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					}
					case Paused: {
						updatePlaybackControls(false);
						if (blinker != null) {
							blinker.stop();
						}
						break;
					}
				}
				// Each state change redraws the rows so they show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					final int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				} else {
					final int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no-track string. While stopped, a new text blanks the title
				// unless it currently shows the no-track string.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (player != null && player.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTitleText(text);
			} else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(intentAction)) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
				if (text != null) {
					setTitleText(text);
				}
			}
		}
	}

	/**
	 * Color.WHITE takes the primary colour of the toolbar theme; if the theme attribute is 0,
	 * textColor keeps its previous value. The secondary colour is a tint of the text colour, and
	 * the text colour is applied to the play, pause and stop icons and both text views.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == Color.WHITE) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}
		this.secondaryColor = this.textColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.textColor);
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

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String intentAction = intent.getAction();

			if (!"com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
				"com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(intentAction);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	private AudioCacheService cacheService;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service; after this the UI is refreshed and the
			// blinker stops for a paused player.
			player = (AudioService) ((ServiceBinder) service).serviceRef.get();
			playerBound = true;

			refreshPlaybackUi();
			if (player != null && isPlayingThisPlaylist()) {
				if (player.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.stop();
					}
				}
			}

			if (playlist != null && player != null) {
				Playlist currentPlaylist = player.getPlaylist();
				// A player with no list or an empty one gets this playlist. One with a matching
				// list keeps its own object, which the activity and adapter then adopt so both
				// share one current index and state.
				if (currentPlaylist == null || currentPlaylist.size() == 0) {
					player.setPlaylist(playlist);
					player.playerType = 3;
					player.setAutoStart(false);
				} else if (playlist.matches(currentPlaylist)) {
					playlist = currentPlaylist;
					player.playerType = 3;
					player.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(currentPlaylist);
					}
				}
				// A start requested before the connection runs now, once.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; player keeps its reference until onDestroy.
			playerBound = false;
		}
	};

	private boolean cacheBound;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Selects the startup cache file and merges the other file into it before the sync
			// pass reads the entries.
			cacheService.selectFile(STARTUP_CACHE_FILE_NAME);
			cacheService.mergeAndDelete(AUDIO_CACHE_FILE_NAME);
			// The cache pass brings the rows' cache states in line with the cached files
			pendingTask = new CacheSyncTask();
			pendingTask.activity = Radio31533.this;
			pendingTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			pendingLoader = null;
		}
	};

	private CacheSyncTask pendingTask;

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen an expandable list is expanded again if the manager's last
		// status was EXPANDED, or reloaded with the one-day age if it was SAVED.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Radio31533_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE);
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, since the activity may be stopped or killed before onStop does
		// anything more.
		savePlaybackState();
		retainingInstance = false;
	}

	private Toast toast = null;

	private void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row, or 0 when none is (NO_POSITION); refreshRecyclerAdapter
			// scrolls back to it.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences pref = getPreferences(MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor edit = pref.edit();
				if (edit != null) {
					edit.putInt(LIST_INDEX, index);
					if (playlist != null) {
						// The player state's name and current index go to the activity
						// preferences; commit writes synchronously.
						edit.putString(PLAYER_STATE, playlist.playerState.name());
						edit.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both exist and the player's playlist matches this one; every control path
		// that talks to the service relies on it.
		return player != null && playlist != null && playlist.matches(player.getPlaylist());
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is read on every start, so a change made elsewhere applies on
		// return.
		streamMode = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first is still connecting.
		if (!playerBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
			intent.putExtra(EXTRA_PLAYER_TYPE, 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service, for the cache pass
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is tried again on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so the next onStart registers afresh.
		if (playerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playerReceiver = new AudioServiceReceiver();
			if (playerReceiver != null) {
				broadcastManager.registerReceiver(playerReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev130378.app230055.Radio31533.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlaybackUi();
	}

	private void updatePlaybackControls(boolean showPause) {
		// Pause replaces play only when asked and the player holds this playlist.
		showPause = showPause && isPlayingThisPlaylist();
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

	@Override
	protected void onStop() {
		super.onStop();

		// The list is saved only when the manager is neither saving nor expanding.
		if (playlistExpandable && !Radio31533_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}

		// Unbinds when connected or when a bind is still pending, so a connection still in flight
		// is released too.
		if (playerBound || bindRequested) {
			unbindService(playerConnection);
			playerBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (playerReceiver != null) {
			broadcastManager.unregisterReceiver(playerReceiver);
			playerReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if (timeView != null) {
			timeView.removeCallbacks(progressUpdater);
		}
		if (seekBar != null) {
			seekBar.removeCallbacks(progressUpdater);
		}
		// Nulling titleView and seekBar makes later code look them up again in the next visible
		// session.
		titleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * OK and Cancel share one listener, so callers switch on the button id; Back or an outside
	 * touch goes to cancelListener.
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
	 * Extra keys read by AudioService for the track index and player type.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev130378.app230055.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev130378.app230055.extra.PLAYER_TYPE";

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no toolbar colour; the control bar then keeps its background and only the text
		// colour changes.
		if (color != -1) {
			toolbarColor = color;

			LinearLayout playControls = (LinearLayout) findViewById(R.id.music_controls);
			if (playControls != null) {
				playControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(textColor);
	}

	/**
	 * Gate the context menu and its handler; as declared only share is allowed, so the three sound
	 * options stay hidden.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;

	/**
	 * Replaced in onStart by the player type saved in preferences.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Title with artist "A" and year "1999" but no album gives "Song (A, 1999)". Remote items add
	 * a space and the URI, and an item without a title gives its URI alone. Non-empty text is
	 * wrapped in listening_to; empty text stays empty so callers can fall back.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean gotArtist = artist != null && artist.length() > 0;
				boolean gotAlbum = album != null && album.length() > 0;
				boolean gotYear = year != null && year.length() > 0;
				if (gotArtist || gotAlbum || gotYear) {
					title += " (";
					if (gotArtist) {
						title += artist;
						if (gotAlbum) {
							title += ", " + album;
						}
						if (gotYear) {
							title += ", " + year;
						}
					} else if (gotAlbum) {
						title += album;
						if (gotYear) {
							title += ", " + year;
						}
					} else if (gotYear) {
						title += year;
					}
					title += ")";
				}
				if (audioItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				text = title;
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					text = audioItem.uri;
				}
			}
		}
		if (text.length() > 0) {
			text = getString(R.string.listening_to, text);
		}
		return text;
	}

	/**
	 * Starting colours, used until applyThemeColors sets them from the theme or the toolbar
	 * swatch.
	 */
	private int textColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
}
