/*
 * Shows a fixed radio playlist, binds to an audio playback service and an audio cache service, and
 * keeps its play and pause buttons, time text and track title in step with local broadcasts from
 * the playback service. The playlist is either built in memory from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager service, which replies with broadcasts
 * that PlaylistManagerReceiver turns into the playlist field and passes on to the audio service.
 * onStart binds both services and registers three receivers, and onStop saves the playlist,
 * cancels the cache pass, unbinds and unregisters. Row context menus lead to track info, sharing,
 * or setting a track as ringtone, notification or alarm sound once storage and system-settings
 * write access are granted. Shuffle and repeat modes are written to a named preference file and
 * copied onto both the local playlist and the one the service is running.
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
 * Acts as click listener for the play, pause and stop buttons and as item and context-menu
 * listener for the playlist adapter, so button taps go to onClick, row taps to playTrack through
 * onItemClick, and row menus to onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio38710 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * These three codes are stored in pendingPermissionRequest and later pick the ringtone type in
	 * setAsSound and onRequestPermissionsResult, so they must stay distinct from each other and
	 * from REQUEST_WRITE_SETTINGS, which onActivityResult switches on.
	 */
	private static final int SET_RINGTONE_PERMISSION_REQUEST = 1;
	private static final int SET_NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
	private static final int SET_ALARM_SOUND_PERMISSION_REQUEST = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * The group id tells onContextItemSelected which action an entry stands for, while the item id
	 * carries the row position; onCreateItemContextMenu adds entries only for the track info,
	 * ringtone, notification, alarm and share groups.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD = 12;
	private static final int CONTEXT_GROUP_REMOVE_FROM_QUEUE = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_TRACK = 15;
	private static final int CONTEXT_GROUP_PAUSE_PLAYBACK = 16;
	private static final int CONTEXT_GROUP_STOP_PLAYBACK = 17;
	private static final int CONTEXT_GROUP_CLEAR_PROGRESS = 18;
	private static final int CONTEXT_GROUP_DELETE_FROM_CACHE = 19;
	/**
	 * Ids for the managed showDialog and onCreateDialog calls; preparing DIALOG_GETTING_TRACK_INFO
	 * starts the background fetch and DIALOG_TRACK_INFO shows its result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Passed as the color argument to AppUtils.getAppName when share text falls back to the app
	 * name.
	 */
	int appColor = 0xFFFFFFFF;
	/**
	 * Hold the request code and row index between asking for a permission and receiving the
	 * answer; -1 in either means nothing is pending, and onActivityResult resumes only when both
	 * are set.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int themeColor = 0xDFFFFFFF;
	private int accentColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding marks a bind already
	 * requested, so onStart and playTrack do not bind twice and onStop unbinds in either state.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private String statusText;
	/**
	 * The cache pass in flight; startCacheSync cancels it before starting a new one and onStop
	 * cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	private CacheStatusListener playlistRefresher;
	/**
	 * The three sound flags start false, which keeps those menu entries hidden and makes their
	 * menu handlers do nothing unless they are set true; sharing starts enabled.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Inflated anew each time DIALOG_TRACK_INFO is created; onPrepareDialog fills its fields and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These fields are what onPrepareDialog shows; they are written by the fetch callbacks and
	 * carried across recreation by onSaveInstanceState and onCreate.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The row whose info is being fetched; it is saved in the instance state, and a restored
	 * non-null value makes onCreate treat the activity as resuming a fetch.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the most recent live stream whose listener stats came back empty; volatile so a write
	 * on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;
	/**
	 * Set in onCreate and kept in the instance state; onRestart and onStop only talk to the
	 * playlist manager when it is true.
	 */
	private boolean playlistExpandable;
	private boolean pendingPlaylistLoad;
	private boolean retainingInstance;
	/**
	 * Flipped on every blink tick, so the time view alternates between visible and invisible.
	 */
	private boolean timeBlinkVisible = false;
	// handler used for delayed events
	private final Handler handler = new Handler();

	/**
	 * A named preference file holding the shuffle and repeat modes, separate from the activity's
	 * own getPreferences file that savePlaybackState uses for scroll position and player state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
	}

	private int initialRotationIndex = -1;

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

	/**
	 * Writes the first fully visible row, the player state name and the current index;
	 * refreshPlaylistView reads listIndex back to restore the scroll. Nothing is written before
	 * onCreate has set layoutManager.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION, which happens with an empty or not yet laid out list, is stored as 0 so
			// the later scrollToPosition gets a real row.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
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
					// returns or before a refresh starts expanding.
					editor.commit();
				}
			}
		}
	}

	/**
	 * Looks in order at the stored preference, the local playlist, the running service and finally
	 * SEQUENTIAL, so a stored choice always wins once setShuffleMode has run.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		if (savedMode != null) {
			// A stored name that is not a ShuffleMode constant makes valueOf throw
			// IllegalArgumentException.
			mode = Playlist.ShuffleMode.valueOf(savedMode);
		}
		if (mode != null) {
			return mode;
		} else if (playlist != null) {
			return playlist.shuffleMode;
		} else if (audioService != null) {
			return audioService.getShuffleMode();
		} else {
			return Playlist.ShuffleMode.SEQUENTIAL;
		}
	}

	/**
	 * Sets the mode on the local playlist and on the service's running playlist, which can be the
	 * same object after onServiceConnected adopted it, then stores the name so getPlaylistMode
	 * returns it first; a null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
		}
		Playlist runningPlaylist;
		if (audioService != null) {
			runningPlaylist = audioService.getPlaylist();
		} else {
			runningPlaylist = null;
		}
		if (runningPlaylist != null) {
			runningPlaylist.shuffleMode = newMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Goes through the service's setter rather than its playlist field, and stores the name under
	 * REPEAT_MODE, which PlaylistManagerReceiver reads back onto every loaded or expanded
	 * playlist.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * True only with a bound service, a local playlist and a service playlist that matches it; the
	 * broadcast receiver and the UI sync use this to ignore playback of other playlists.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * A null uri gives false, so such a row never starts a stats fetch; for example lastBadHtml
	 * "s1" with uri "s1" gives false and with uri "s2" gives true.
	 */
	private boolean differsFromLastBad(String urlString) {
		if (urlString != null) {
			if (!urlString.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Before Android 6.0 the check is skipped and true returned; from then on the user must grant
	 * system-settings write access on the settings screen.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * yields an item, the item is not a live stream, and a ringtone has phone hardware; only then
	 * SetRingtoneService is started with the item, the playlist folder and the type. Each failed
	 * check shows a long toast instead.
	 */
	private void setAsSoundChecked(int index, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.
					unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
					.show();
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				// Live streams are refused with a message naming the sound type, before the
				// phone-hardware check.
				if (item.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.
							unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
							.show();
				} else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.
							unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
							.show();
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Stores the pending pair before showing the dialog so onActivityResult can resume after the
	 * system screen returns; OK opens that screen with REQUEST_WRITE_SETTINGS, while cancel, back
	 * or dismissal clears the pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode, int index) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = index;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// The package uri names this app, so the system opens the write-settings
						// switch for it directly.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back and outside touches.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * Reached only once write-settings access is present; it adds the external storage permission
	 * and then hands over to setAsSoundChecked with the ringtone type chosen by requestCode.
	 */
	private void setAsSound(int requestCode, int index) {
		// The pair is stored before the permission check because onRequestPermissionsResult gets
		// no row index and reads it from pendingTrackIndex.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = index;
		// always need permission for external storage
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When Android asks for an explanation, a confirm dialog comes first and OK requests
			// the permission; otherwise the request goes straight out.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored code rather than the parameter, so the answer
								// arrives under whatever request is pending when OK is pressed.
								ActivityCompat.requestPermissions(Radio38710.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						};
				showConfirmDialog(message, listener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// With storage permission already granted, the work runs at once and the pending pair
			// is cleared, so a later onActivityResult does not repeat it.
			switch (requestCode) {
				case SET_RINGTONE_PERMISSION_REQUEST:
					setAsSoundChecked(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
					setAsSoundChecked(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_SOUND_PERMISSION_REQUEST:
					setAsSoundChecked(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is returned; only a reported PHONE_TYPE_NONE, as
	 * on a Wi-Fi-only tablet, gives false.
	 */
	private boolean hasPhoneHardware() {
		boolean result = true;
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			int phoneType = manager.getPhoneType();
			result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return result;
	}

	/**
	 * A color of -1 resolves the primary color of the toolbar theme; when that attribute is
	 * missing, themeColor keeps its previous value. The accent is the tint for the toolbar theme
	 * and falls back to themeColor.
	 */
	private void applyThemeColor(int color) {
		// 0xFFFFFFFF is also opaque white, so a white text color from onToolbarSwatchReady is
		// treated as a request to resolve the theme color.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				themeColor = color;
			}
		} else {
			themeColor = color;
		}
		// The accent starts as themeColor so it has a value even when the toolbar theme lookup
		// below finds nothing.
		accentColor = themeColor;
		int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			// compute accent color based on toolbar theme
			accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme),
					themeColor);
		}
		// icons
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		// text
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		// stop button
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Turns a RingtoneManager type into its display label for toasts; any other value throws
	 * IllegalArgumentException, so callers pass only the three types used here.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameId);
	}

	/**
	 * Registered on the local broadcast manager in onStart for the RINGTONE_SET and ERROR actions,
	 * and unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Lowercases the fixed word and appends the suffix, giving "radio_event".
	 */
	private static String analyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * The built playlist is handed over through setCurrentPlaylist before the service starts, so
	 * the manager can read it. The track data travels only as resource array ids.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio38710_PlaylistManager.class);
		// The builder gets the same path and id as the in-memory playlist in onCreate, so a
		// manager-expanded playlist carries the same identity.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio38710/radio_playlist_230055_130378_38710";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		// Repeat starts OFF here; when PLAYLIST_EXPANDED arrives the receiver replaces it with the
		// stored REPEAT_MODE.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The activity class name serves as the playlist id, which the download-and-play intent
		// later sends to the audio service.
		builder.id = this.getClass().getName();
		Radio38710_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio38710_track_files);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio38710_track_titles);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio38710_track_descriptions);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio38710_track_types);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
				"Radio38710_playlist.json");
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Shows progress on the refresh menu item, or defers it until onCreateOptionsMenu when the
		// menu does not exist yet.
		updateRefreshAction();
	}

	/**
	 * Asks the manager to read the saved playlist file; the answer comes back as PLAYLIST_LOADED,
	 * or PLAYLIST_NOT_LOADED, which makes the receiver expand from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.action.LOAD", null,
				this, Radio38710_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
				"Radio38710_playlist.json");
		// onCreate passes one day, or 0 while a track-info dialog is due, and onRestart passes one
		// day.
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Once connected, the shared cache file is selected and this screen's own cache file passed to
	 * mergeAndDelete before the cache pass starts.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			// audioCacheService must be set before startCacheSync runs, which returns without work
			// while it is null.
			audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Radio38710_cache.dat");
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag and refresher are cleared; audioCacheService keeps its last reference
			// and the next onStart binds again.
			cacheServiceBound = false;
			playlistRefresher = null;
		}
	};

	/**
	 * On connect it syncs the UI, starts the blinker if this playlist is paused, then either
	 * adopts the service's matching playlist or gives an empty service this one, and finally plays
	 * any waiting auto-play track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			// Runs before the playlist exchange below, so it reflects whatever the service was
			// already playing.
			syncPlaybackUi();
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist of size 0 counts as none, so the service is given this
				// screen's list.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// On a match the activity takes the service's instance, so index and state
					// changes made by playback show in the adapter; a non-matching service list is
					// left untouched.
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter =
								(PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// autoPlayTrack comes from the start intent and is reset to -1 after use, so a
				// later rebind does not play it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingPlaylistLoad = false;
					return;
				}
				if (pendingPlaylistLoad) {
					playTrack(0);
					pendingPlaylistLoad = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Only the flag is cleared; audioService stays referenced until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Does nothing unless the bound service is playing this playlist. A position of -1 shows 0:00,
	 * and while playing it restarts the one-second progress loop after removing any queued run, so
	 * only one loop is ever scheduled on that view.
	 */
	private void syncPlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			boolean hasTrack = audioService.hasCurrentTrack();
			if (hasTrack) {
				// The title is only refreshed when the cached view was dropped, which playTrack
				// and onStop do, so an existing label is not overwritten here.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				String timeText = "0:00";
				if (position != -1) {
					timeText = TimeFormatter.format(position);
				}
				setTimeText(timeText);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Play and pause are shown one at a time; playback of another playlist counts as not playing,
	 * so the play button stays visible for this list.
	 */
	private void updateControls(boolean playing) {
		boolean actuallyPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (actuallyPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (actuallyPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Sets the index on the local playlist, takes the item from the adapter at the same position,
	 * and does nothing without that item or a service reference; otherwise it hands the playlist
	 * over and starts the service with the play action and index.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem item = null;
		// playlistView is set in onCreate, so this assumes onCreate has run.
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached title view makes syncPlaybackUi rewrite the title for the
				// new track.
				if (trackTitleView != null) {
					trackTitleView = null;
				}
				// Without a connection the same play intent is used to bind, and
				// onServiceConnected then syncs the buttons; with one, the UI syncs at once.
				if (!serviceBound) {
					serviceBinding = true;
					// this will sync play button state after binding finishes
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					syncPlaybackUi();
				}
			}
		}
	}

	/** Clears the track-info fields before a new result fills them. */
	void clearTrackInfo() {
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
	}

	/** Shows the fields in the track-info dialog when it is already open. */
	void updateTrackInfoViews() {
		if (showingTrackInfo && trackInfoView != null) {
			showDialog(DIALOG_TRACK_INFO);
		}
	}

	/** The fetch is over and the next track-info dialog opens at its top. */
	void prepareTrackInfoDialog() {
		trackInfoTask = null;
		pendingTrackItem = null;
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the task fields on the calling thread, then on the main thread removes the progress
	 * dialog, fills the fields and shows DIALOG_TRACK_INFO. With stats, the title becomes the row
	 * title, two line separators and the song title, for example "Radio One", blank line, "Song".
	 */
	void showTrackInfo(final AudioItem rowItem, final ListenerStats listenerStats) {
		trackInfoTask = null;
		pendingTrackItem = null;
		// handle in UI thread (task may have finished in background)
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// empty() is compared by reference, so only that exact shared instance counts
					// as no stats. Null is treated the same way, and then the title falls back to
					// the row title with no listener block.
					if (listenerStats != null && listenerStats != ListenerStats.empty()) {
						// The system line separator joins the title parts and the stats lines.
						String lineSep = System.getProperty("line.separator");
						if (listenerStats.getSongTitle().length() > 0) {
							trackInfoTitle = rowItem.title + lineSep
									+ lineSep + listenerStats.getSongTitle();
						} else {
							trackInfoTitle = rowItem.title;
						}
						// Builds five lines in a fixed order: online or offline status, current
						// and unique listeners, peak, maximum, then bitrate; any non-zero online
						// value counts as online.
						shoutcast = getString(listenerStats.online != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
								lineSep +
								getString(R.string.metadata_current_listeners,
										listenerStats.currentListeners,
										listenerStats.uniqueListeners) + lineSep +
								getString(R.string.metadata_peak_listeners,
										listenerStats.peakListeners) + lineSep +
								getString(R.string.metadata_max_listeners,
										listenerStats.maxListeners) + lineSep +
								getString(R.string.metadata_bitrate, listenerStats.bitrate);
					} else {
						trackInfoTitle = rowItem.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = rowItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBad(rowItem.uri);
				}
			});
		}
	}

	/**
	 * True while the info dialog is up; its OK and cancel listeners clear it, and onCreate
	 * restores it and then asks for a playlist load with a max age of 0.
	 */
	boolean showingTrackInfo;

	/**
	 * For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". A public uri
	 * follows after a space. With no title, the uri alone is used. A non-empty result is wrapped in
	 * the listening_to text.
	 */
	private String buildNowPlayingText(AudioItem runningItem) {
		// With no artist the album leads, as in "Song (Album, 1999)", and a year alone gives "Song
		// (1999)".
		String nowPlayingText = "";
		if (runningItem != null) {
			String titleName = runningItem.title;
			String artist = runningItem.artist;
			String album = runningItem.album;
			String year = runningItem.year;
			if (titleName != null && titleName.length() > 0) {
				nowPlayingText = titleName;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// The parenthesis is added only when at least one of artist, album or year is
				// non-empty; a bare title stays "Song".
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
					nowPlayingText += ')';
				}
				// A remote item's uri follows the text after a space, as in "Song (A)" then a
				// space and the uri.
				if (runningItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += ' ';
					}
					nowPlayingText += runningItem.uri;
				}
			} else if (runningItem.uri != null && runningItem.uri.length() > 0) {
				nowPlayingText = runningItem.uri;
			}
		}
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
	}

	/**
	 * Each tick toggles the time view, so the time blinks while paused; it starts on Paused and
	 * stops on Preparing, Playing, Stopped and in onStop, where the view is forced back to
	 * visible.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(
						timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Looks the view up on first use and keeps it for later calls.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so the loop ends by
	 * itself after a pause or stop; it posts on the seek bar when one exists and on the time view
	 * otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					// A position of -1 means none is known and shows 0:00; the seek bar gets -1,
					// which ProgressBar clamps to its minimum.
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}
					// Checked after the update, so the final position is still shown on the tick
					// where playback has stopped.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Views are looked up lazily and cached; onStop drops trackTitleView and seekBar so they are
	 * found again on the next start.
	 */
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	/**
	 * Set once in onCreate; every handler that calls getAdapter on it relies on that.
	 */
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Replaced by the service's instance when the two match and by the manager's playlist when one
	 * is loaded or expanded.
	 */
	private Playlist playlist;
	private int swatchColor;
	/**
	 * Row to play once the list and service are ready, or -1 for none.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Delivers broadcasts only within this app's process; all three receivers are registered on it
	 * in onStart.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * LOADED applies the new playlist, refreshes the list, saves it and hands it to the service;
	 * NOT_LOADED asks for an expansion; EXPANDED applies and refreshes then hides the progress;
	 * ERROR hides the progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean isThisPlaylist;
				if (audioService != null) {
					// Worked out before the playlist field is replaced, so it compares the
					// service's list with the old local one; a service holding no playlist counts
					// as this one.
					isThisPlaylist = (audioService.getPlaylist() == null ||
							audioService.getPlaylist().matches(playlist));
				} else {
					isThisPlaylist = false;
				}
				// Loaded playlists get the stored repeat mode and the shuffle mode from
				// getPlaylistMode, whatever the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio38710_PlaylistManager.getCurrentPlaylist();
				// A null result from the manager leaves the current playlist and view as they
				// were.
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistView();
					// Saves right after loading, so the file holds the repeat and shuffle modes
					// just applied.
					savePlaylist();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();
					if (audioService != null) {
						if (isPlayingThisPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (timeBlinker != null) {
									timeBlinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist could be read, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isThisPlaylist;
				if (audioService != null) {
					isThisPlaylist = (audioService.getPlaylist() == null ||
							audioService.getPlaylist().matches(playlist));
				} else {
					isThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				Playlist newPlaylist = Radio38710_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylist(playlist);
					refreshPlaylistView();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when no playlist came back, so the refresh progress never stays up
				// after an expansion ends.
				hideRefreshAction();
			} else if ("com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String errorStatus = intent.getStringExtra(
						"com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
				if (errorStatus != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant;
					// ERROR_LOADING and ERROR_SAVING fall through without any UI change.
					switch (PlaylistStatus.valueOf(errorStatus)) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
					}
				}
			}
		}

		/**
		 * Gives the service the new playlist, keeping its place: a still-valid running index is
		 * reused, otherwise the service's current item is looked up in the new list by item and
		 * then by uri. For example, if the running list says index 2 but the service plays what is
		 * index 5 in the new list, the new list's index becomes 5.
		 */
		private void applyPlaylist(Playlist newPlaylist) {
			if (audioService != null) {
				if (newPlaylist != null) {
					Playlist runningPlaylist = audioService.getPlaylist();
					if (runningPlaylist != null) {
						Playlist.prepare();
						// At this point the playlist field already refers to newPlaylist, since
						// the caller assigns it first. A running playlist that is that same
						// instance needs no index remap; only the player state is copied.
						if (runningPlaylist != newPlaylist) {
							// A different playlist returns before setPlaylist, so the service
							// keeps playing its own list.
							if (!runningPlaylist.matches(newPlaylist)) {
								// different playlists - nothing to do
								return;
							}
							// The running index is kept only when it still points at the item the
							// service is playing; otherwise it is recomputed from the new list.
							int runningTrack = runningPlaylist.getCurrentIndex();
							if (runningTrack == -1 || !AudioItem.areSame(
									runningPlaylist.getItem(runningTrack),
									audioService.getCurrentItem())) {
								runningTrack = -1;
								AudioItem runningItem = audioService.getCurrentItem();
								if (runningItem != null) {
									runningTrack = newPlaylist.indexOf(runningItem);
									if (runningTrack == -1) {
										runningTrack = newPlaylist.indexOf(runningItem.uri);
									}
								}
							}
							// A lookup that finds nothing gives -1, and the index is only set when
							// the new list accepts it as valid.
							if (newPlaylist.isValidIndex(runningTrack)) {
								newPlaylist.setCurrentIndex(runningTrack);
							}
						}
						// The new list takes the service's player state, so the UI shows the same
						// play, pause or stop state as before the swap.
						newPlaylist.playerState = audioService.getState();
					}
					// Also reached when the service has no running playlist; then no remap happens
					// and the list is simply handed over.
					audioService.setPlaylist(newPlaylist);
					audioService.playerType = 3;
				}
			}
		}
	}

	/**
	 * Runs the cache pass over this list once the cache service is bound; a running pass is
	 * cancelled first.
	 */
	private void startCacheSync() {
		// The old task is cancelled with interruption and checks isCancelled between rows; the new
		// one gets the activity before execute because doInBackground reads everything through it.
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
	 * Creates the adapter on the first call and swaps its playlist afterwards, starts a cache
	 * pass, restores the stored scroll row, then plays the auto-play track when the service allows
	 * it.
	 */
	private void refreshPlaylistView() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio38710));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				// Auto-play only starts when the service is stopped, or paused on another
				// playlist; anything playing, or a pause of this playlist, is left alone, and the
				// request is dropped either way.
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingPlaylistLoad) {
					return;
				}
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(0);
				}
			}
			pendingPlaylistLoad = false;
		}
	}

	/**
	 * statusText is kept even when no view is found; it is saved in the instance state and
	 * compared with the no_track label when playback stops.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * True only for a bound cache service, a non-empty file name and an existing file at the path
	 * the service builds for it.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is dropped unless this screen's playlist is the one the service plays, error
	 * messages included.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
				// A missing state extra makes valueOf throw NullPointerException, and a name that
				// is not a PlaybackState constant throws IllegalArgumentException.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing already shows the pause button, stops the blink and resets the
					// progress to zero before any audio plays.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if (timeBlinker != null) {
							if (timeCurrentView != null) {
								timeBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updateControls(false);
						if (timeBlinker != null) {
							if (timeCurrentView != null) {
								timeBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						// only reset label to values before service started
						if (statusText != null && !statusText.equals(getString(
								R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						syncPlaybackUi();
						updateControls(true);
						if (timeBlinker != null) {
							if (timeCurrentView != null) {
								timeBlinker.stop();
								timeCurrentView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// After a pause the progress loop ends on its next tick, since the service no
					// longer reports playing.
					case Paused:
						updateControls(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
					default:
				}
				// Every state change redraws all rows, so rows rebind against the new playback
				// state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
				// A missing position extra is read as 0 and shows 0:00.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setTimeText(TimeFormatter.format(newPosition));
				} else {
					int newPosition = intent.getIntExtra(
							"com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String newText = intent.getStringExtra(
						"com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no_track label; while stopped, a label other than
				// no_track is blanked instead of being replaced.
				if (newText == null || newText.length() == 0) {
					newText = getString(R.string.no_track);
				} else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(
							R.string.no_track))) {
						newText = "";
					}
				}
				setTrackTitle(newText);
			} else if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra(
						"com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Like expandPlaylist, the playlist reaches the manager through the static setCurrentPlaylist
	 * before the service starts; the reply is PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.action.SAVE", null,
				this, Radio38710_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
				"Radio38710_playlist.json");
		Radio38710_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Walks the playlist on a worker thread, brings each row's cache record in line with the files
	 * on disk and the playback state, and returns whether anything changed; onPostExecute then
	 * redraws the list once. It reads activity fields from that worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio38710 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Being online only gates starting queued downloads; flag and state fixes happen
				// offline too.
				boolean downloadAllowed = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean usingThisPlaylist =
							currentPlaylist.matches(activity.audioService.getPlaylist());
					// When another playlist is playing, a placeholder item stands in;
					// usingThisPlaylist being false already keeps the status branch below from
					// running.
					AudioItem currentItem = (usingThisPlaylist ?
							activity.audioService.getCurrentItem() :
							AudioItem.empty());
					int size = currentPlaylist.size();
					for (int x = 0; x < size && !isCancelled(); x++) {
						AudioItem item = currentPlaylist.getItem(x);
						if (item != null) {
							String itemUri = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							// Only rows the cache service knows get checked: a flagged row whose
							// file is gone loses its flag, and an unflagged DOWNLOADED row is
							// flagged when its file exists or reset to NONE when not.
							if (activity.audioCacheService.isDownloaded(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.flagged) {
									if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(itemUri, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState itemState = cacheItem.state;
								// QUEUED rows start downloading when online, but only if
								// downloadable and not live; a row marked PLAYING or STREAMING
								// that is not the current item of this playlist becomes STOPPED.
								if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING ||
										itemState == CacheItem.CacheState.STREAMING) &&
										(!usingThisPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemStatus(itemUri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes its state from the service: playing and
							// streaming gives STREAMING, playing gives PLAYING, paused gives
							// PAUSED, and any other state leaves the row as it is.
							if (usingThisPlaylist && isCurrentItem) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									newState = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setItemStatus(itemUri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the playback service only the flag and file checks run; no downloads
					// start and no play states change.
					int size = currentPlaylist.size();
					for (int x = 0; x < size && !isCancelled(); x++) {
						AudioItem item = currentPlaylist.getItem(x);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.audioCacheService.isDownloaded(itemUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
								if (cacheItem.flagged) {
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(itemUri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(itemUri, true);
									} else {
										activity.audioCacheService.setItemStatus(itemUri,
												CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			// A cancelled task skips the redraw, so a pass cancelled by onStop or a newer pass
			// does not touch the list.
			if (!isCancelled()) {
				if (((Boolean) result).booleanValue()) {
					if (activity.playlistView != null) {
						RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio38710_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the playlist to the service and starts it with the current index, or 0
			// without a playlist; starting rather than only binding keeps the service running
			// after onStop unbinds.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
					// make sure service is started
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// When this playlist is playing the service moves to the previous track; otherwise
				// only the local index moves and the rows redraw, and nothing starts playing.
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles: SEQUENTIAL goes to SHUFFLE and any other mode back to
				// SEQUENTIAL.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; no playlist or a
				// null mode starts from OFF, and the service and preferences are still updated.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
				}
			}
		}
	}

	/**
	 * The row position becomes each entry's item id; a position the playlist rejects gets no
	 * entries at all.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		// only add track-specific menu options on track rows
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_GROUP_TRACK_INFO, position,
						0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs phone hardware, matching the check in
			// setAsSoundChecked.
			if (canSetRingtone && hasPhoneHardware()) {
				menu.add(CONTEXT_GROUP_RINGTONE, position,
						0, R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, position,
						0, R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(CONTEXT_GROUP_ALARM_SOUND, position,
						0, R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(CONTEXT_GROUP_SHARE, position,
						0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		// Item ids hold the playlist position, since onCreateItemContextMenu passes it as the id.
		// An id of -1 is not a track row and goes to super.
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info stores the row and opens the progress dialog; onPrepareDialog starts the
		// fetch for pendingTrackItem.
		if (groupId == CONTEXT_GROUP_TRACK_INFO) {
			if (playlist != null) {
				AudioItem trackItem = playlist.getItem(index);
				if (trackItem != null) {
					pendingTrackItem = trackItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		switch (groupId) {
			case CONTEXT_GROUP_RINGTONE:
				if (canSetRingtone) {
					// Write-settings access is checked first and storage permission second, inside
					// setAsSound; both requests keep the same pending pair, so either answer can
					// resume the job.
					if (canWriteSettings()) {
						setAsSound(SET_RINGTONE_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(SET_RINGTONE_PERMISSION_REQUEST, index);
					}
				}
				return true;
			case CONTEXT_GROUP_NOTIFICATION_SOUND:
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						setAsSound(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_PERMISSION_REQUEST,
								index);
					}
				}
				return true;
			case CONTEXT_GROUP_ALARM_SOUND:
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						setAsSound(SET_ALARM_SOUND_PERMISSION_REQUEST, index);
					} else {
						requestWriteSettingsPermission(SET_ALARM_SOUND_PERMISSION_REQUEST, index);
					}
				}
				return true;
			// The row text comes from buildNowPlayingText, falling back to the listening_to text
			// with the app name when it is empty.
			case CONTEXT_GROUP_SHARE:
				if (canShare) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem rowItem = playlist.getItem(index);
						if (rowItem != null) {
							String nowPlayingText = buildNowPlayingText(rowItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppUtils.getAppName(this, appColor));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				return true;
			case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isDownloadable()
							&& !downloadItem.type.isLiveStream()) {
						// Two request codes are taken from RequestCodes, one per PendingIntent, so
						// the play and load pending intents do not replace each other, since
						// PendingIntent matching ignores extras.
						int requestCode = RequestCodes.next();
						Playlist downloadPlaylist = playlist;
						String downloadTitle = downloadItem.title;
						Intent playIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
						if (downloadPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID",
									downloadPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
								Radio38710_PlaylistManager.getPrefix());
						if (downloadTitle != null && !downloadTitle.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", downloadTitle);
						}
						// add intent to load playlist if it has been canceled during download
						Intent loadIntent = Radio38710_PlaylistManager.createLoadIntent(this,
								"Radio38710_playlist.json");
						playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this,
								requestCode, playIntent, 0);
						// A null pending intent stops the action with a toast before any download
						// is queued.
						if (playPendingIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service queues the download directly; otherwise the
						// service is started with the DOWNLOAD action and the same pending play
						// intent.
						if (audioCacheService != null) {
							// AudioCacheService is running and can handle queuing the track
							audioCacheService.download(downloadItem.uri, false, true, playPendingIntent);
						} else {
							Intent downloadIntent = new Intent(
									"com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI",
									downloadItem.uri);
							downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT",
									playPendingIntent);
							startService(downloadIntent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case CONTEXT_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem downloadItem = playlist.getItem(index);
					if (downloadItem != null && downloadItem.isDownloadable()
							&& !downloadItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(downloadItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent(
								"com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI",
								downloadItem.uri);
						downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				return true;
			case CONTEXT_GROUP_REMOVE_FROM_QUEUE:
				// Removing from the queue needs the bound cache service; without it the entry does
				// nothing.
				if (playlist != null && audioCacheService != null) {
					AudioItem queuedItem = playlist.getItem(index);
					if (queuedItem != null) {
						audioCacheService.cancelDownload(queuedItem.uri);
					}
				}
				return true;
			case CONTEXT_GROUP_PLAY:
			case CONTEXT_GROUP_PLAY_TRACK:
				playTrack(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case CONTEXT_GROUP_PAUSE_PLAYBACK:
				if (audioService != null && playlist != null) {
					boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
					// Pause and stop act only when the row is the current index of the playlist
					// the service is playing.
					if (isThisPlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case CONTEXT_GROUP_STOP_PLAYBACK:
				if (audioService != null && playlist != null) {
					boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
					if (isThisPlaylist && playlist.isCurrentIndex(index)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(intent);
					}
				}
				return true;
			case CONTEXT_GROUP_CLEAR_PROGRESS:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
					// On the current row of the playing list, playback stops and the saved
					// progress is reset; any other row only has its progress reset, and only when
					// the cache service is bound.
					if (isThisPlaylist && playlist.isCurrentIndex(index)) {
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
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			// Deletes through the bound cache service, or by starting it with the DELETE action
			// when it is not bound.
			case CONTEXT_GROUP_DELETE_FROM_CACHE:
				if (playlist != null) {
					AudioItem cachedItem = playlist.getItem(index);
					if (cachedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(cachedItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent(
								"com.mivorio.dev130378.app230055.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI",
								cachedItem.uri);
						startService(deleteIntent);
					}
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean progressWhenReady;

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise progressWhenReady
	 * makes onCreateOptionsMenu do it once the menu is built.
	 */
	private void updateRefreshAction() {
		boolean canStart = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			canStart = false;
		}
		progressWhenReady = canStart;
	}

	/**
	 * Collapses the action view and clears the deferred flag, so a later menu build does not show
	 * progress again.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen gives no usable result code, so access is checked again; when
		// granted, setAsSound resumes with the stored pair and then asks for storage permission;
		// otherwise the pair is cleared.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
						setAsSound(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the SET_*_PERMISSION_REQUEST constant passed in setAsSound. The row
	 * index is not in the result, so it comes from pendingTrackIndex. Both pending fields are
	 * cleared afterwards in every case: granted, denied, empty grantResults, or a code handed to
	 * super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case SET_RINGTONE_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSoundChecked(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case SET_NOTIFICATION_SOUND_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSoundChecked(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case SET_ALARM_SOUND_PERMISSION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSoundChecked(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle) {
		super.onSaveInstanceState(outBundle);
		// The keys written here must match those onCreate reads back.
		if (pendingTrackItem != null) {
			outBundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outBundle.putString("LastBad7Html", lastBadHtml);
		outBundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the info dialog is showing; otherwise onCreate
		// restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outBundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outBundle.putString("TrackInfoTitle", trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", trackInfoArtist);
		outBundle.putString("TrackInfoYear", trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", trackInfoDescription);
		outBundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outBundle.putBoolean("NeedRefreshAction", needRefreshAction);
		outBundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outBundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before anything else in onCreate because onStart registers the receivers on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio38710_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated layout keep its own root id; the button lookups below come
			// after the inflation.
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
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
		// The layout must contain the recycler; later handlers use playlistView without a null
		// check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// 0xFFFFFFFF, which is -1, marks the color as not yet read from AppUtils.
		if (appColor == 0xFFFFFFFF) {
			appColor = AppUtils.getAccentColor(this);
		}
		boolean resuming = false;
		// A restored pendingTrackItem marks a fetch that was under way, which later forces a
		// playlist load with max age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(
					"ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString(
					"LastBad7Html");
			pendingTrackItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				resuming = true;
			}
			trackInfoTitle =
					savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =
					savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =
					savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =
					savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast =
					savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =
					savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);

			statusText =
					savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(
					"StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean(
							"NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean(
					"PlaylistIsExpandable");
		}
		Intent startIntent = getIntent();
		// The auto-play row is read only on a fresh start, so a recreation after rotation does not
		// play it again.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
		}
		// Unless the manager is already loading, an expandable one is loaded through the playlist manager. A
		// LOADED or NOT_LOADED broadcast finishes the job. A fixed playlist is built in memory
		// straight from the resource arrays.
		pendingPlaylistLoad = false;
		if (!Radio38710_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
							R.array.Radio38710_track_types,
							R.array.Radio38710_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || resuming) {
					// track info dialog is about to come up
					maxAgeMillis = 0L;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// define in-memory playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio38710/radio_playlist_230055_130378_38710";
				Playlist.PlaylistBuilder trackBuilder = builder.withResources(this,
						R.array.Radio38710_track_files,
						R.array.Radio38710_track_titles,
						R.array.Radio38710_track_descriptions,
						R.array.Radio38710_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the expandable flag is worked out only on a fresh start,
			// because a recreation restored it; the manager's broadcast will deliver the playlist.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio38710_track_types,
						R.array.Radio38710_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion already under way shows the refresh progress now or when the menu is
			// built.
			if (Radio38710_PlaylistManager.isExpanding(this)) {
				updateRefreshAction();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			initialRotationIndex = display.getRotation();
		}
		// -1 asks applyThemeColor to resolve the toolbar theme color.
		applyThemeColor(0xFFFFFFFF);
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so quick toggles replace the text instead of queuing new
			// toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:
				// Cancelling this dialog stops the fetch and clears the pending row only while a
				// task is stored.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			case DIALOG_TRACK_INFO:
				// A new view is inflated each time the dialog is created, and trackInfoView always
				// points at the newest one.
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info,
						null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
													  int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Each of the five sections is shown only when its text is non-empty, toggling
			// heading, divider and text together; a missing title shows the track_has_no_title
			// text.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View divider = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.album_heading);
				divider = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.year_heading);
				divider = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				divider = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				heading = trackInfoView.findViewById(R.id.description_heading);
				divider = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (divider != null) {
						divider.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so it runs after the dialog is laid out; it restores
							// trackInfoScrollY, which is 0 for a fresh result and the saved offset
							// after recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (divider != null) {
						divider.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The fetch starts whenever this dialog is prepared, including after recreation with a
			// restored pendingTrackItem.
			final AudioItem rowItem = pendingTrackItem;
			if (rowItem != null) {
				if (rowItem.type.isLiveStream()) {
					// A live stream whose last stats lookup came back empty has its uri in
					// lastBadHtml. Asking again for that same stream skips the network and shows
					// the info with ListenerStats.empty(). Any other uri, or a null lastBadHtml,
					// triggers a new fetch.
					if (differsFromLastBad(rowItem.uri)) {
						// save track
						pendingTrackItem = rowItem;
						ShoutcastInfoTask.ResolveListener shoutcastInfoTaskListener =
								new ShoutcastInfoTask.ResolveListener() {
									@Override
									public final void onError(String streamUrl, int code) {
										// The empty result that follows remembers the stream.
									}

									@Override
									public final void onResolved(ListenerStats listenerStats) {
										// Non-empty stats clear lastBadHtml, so only the most
										// recent failing stream is remembered. An empty result
										// stores this stream's uri, so the next request for it
										// goes straight to the empty() branch.
										if (listenerStats != null && listenerStats != ListenerStats.empty()) {
											lastBadHtml = null;
										} else {
											lastBadHtml = rowItem.uri;
										}
										showTrackInfo(rowItem, listenerStats);
									}
								};
						// The task is stored so the progress dialog's cancel and onDestroy can
						// stop it.
						ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastInfoTaskListener);
						trackInfoTask = shoutcastInfoTask;
						String[] params = new String[1];
						params[0] = rowItem.uri;
						shoutcastInfoTask.execute(params);
					} else {
						showTrackInfo(rowItem, ListenerStats.empty());
					}
					return;
				}
				// save track
				pendingTrackItem = rowItem;
				// Used for both asset files and remote files; unlike the stream path it removes
				// the progress dialog itself.
				TrackInfoCallback infoListener = new TrackInfoCallback() {
					@Override
					public final void onTrackInfo(TrackInfo info) {
						// No info (an unreadable file) leaves the tags empty.
						String title = info != null ? info.title : null, artist = info != null ? info.artist : null;
						String album = info != null ? info.album : null, year = info != null ? info.year : null;
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						trackInfoTitle = (title != null && title.length() > 0) ? title : rowItem.title;
						trackInfoArtist = artist;
						trackInfoAlbum = album;
						trackInfoYear = year;
						trackInfoShoutcast = "";
						trackInfoDescription = rowItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				};
				// send request
				if (rowItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
					trackInfoTask = assetInfoTask;
					try {
						String filePath = rowItem.uri;
						// A non-empty playlist folder prefixes the asset path, so folder "music"
						// and uri "a.mp3" open "music/a.mp3".
						String audioFolder = playlist != null ? playlist.folder : null;
						if (audioFolder != null && !"".equals(audioFolder)) {
							filePath = audioFolder + '/' + filePath;
						}
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
					} catch (IOException e) {
						e.printStackTrace();
						// When the asset cannot be opened, the info still appears with no stats,
						// showing the row title and description.
						trackInfoTask = null;
						pendingTrackItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(rowItem, null);
								}
							});
						}
					}
				} else {
					StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
					trackInfoTask = streamInfoTask;
					String[] params = new String[1];
					params[0] = rowItem.uri;
					streamInfoTask.execute(params);
				}
			} else {
				// No pending row is left, for example after the fetch was cancelled, so the
				// progress dialog is just removed on a later loop turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// cancel track info calls
		if (trackInfoTask != null) {
			// Cancels a fetch still running and drops the service reference; unbinding already
			// happened in onStop.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// don't bind multiple times (one attempt per cycle)
		if (!serviceBound && !serviceBinding) {
			// The flag is set before bindService so a second onStart before connection does not
			// bind again.
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service, for the cache pass
		if (!cacheServiceBound) {
			// The bind result is stored, so a failed bind is tried again on the next start.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when none exist, and onStop unregisters and clears all three.
		if (audioServiceReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
			broadcastFilter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter broadcastFilter = new IntentFilter(
					"com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcastFilter.addAction(
					"com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			broadcastFilter.addAction(
					"com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcastFilter.addAction(
					"com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			broadcastFilter.addAction(
					"com.mivorio.dev130378.app230055.Radio38710.PlaylistManager.broadcast.ERROR");
			broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
			}
		}
		// Uses whatever service reference exists, which can be one kept from an earlier connection
		// until onServiceConnected runs again.
		syncPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, an EXPANDED status expands again and a SAVED status
		// loads with a one-day max age; any other status does nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus playlistStatus = Radio38710_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Called on every pause, so the scroll row and player state are stored even when the
		// activity is not destroyed.
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding it. Cached
	 * views are dropped so they are found again after the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The save is skipped while the manager is already busy saving.
		if (playlistExpandable &&
				!Radio38710_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		// activity being stopped - no longer need to keep service around
		if (serviceBound || serviceBinding) {
			// Unbinds even when only a bind request is pending, since bindService already
			// registered the connection.
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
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
		// The progress updates and the blinker start again from syncPlaybackUi and
		// onServiceConnected on the next start.
		timeBlinker.stop();
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
			timeCurrentView.setVisibility(View.VISIBLE);
		}
		// Cleared so setTrackTitle and the Stopped handler look the views up again after the next
		// start.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 keeps the current controls background; the text color goes to applyThemeColor, where
		// white, also -1, means resolve the theme color.
		if (color != 0xFFFFFFFF) {
			swatchColor = color;
			LinearLayout linearLayout = (LinearLayout) findViewById(
					R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is forced into the toolbar when sharing is on and removed otherwise.
		if (showShareAction) {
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
		// The refresh item stays only for expandable playlists; progress deferred by
		// updateRefreshAction starts here once the item exists.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				updateRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		// Shuffle items leave handled false, so super also receives them; repeat items without a
		// playlist fall through to super as well.
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				// The null message means the menu change shows no toast, unlike the indicator
				// buttons.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			// Saves scroll and player state first, then asks the manager to rebuild the playlist
			// and shows the refresh progress.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				// The service's now-playing text is used whenever it has a track, even for another
				// playlist, unless it equals the no_track label; a remote current item adds its
				// uri.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String statusText = audioService.getNowPlayingText();
					if (statusText != null && statusText.length() > 0 &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, statusText);
					}
					AudioItem runningItem = audioService.getCurrentItem();
					if (runningItem != null) {
						boolean hasUrl = runningItem.isRemote();
						if (hasUrl) {
							if (nowPlayingText.length() > 0) {
								nowPlayingText += ' ';
							}
							nowPlayingText += runningItem.uri;
						}
					}
				} else if (playlist != null) {
					// Without a service track, the local current item is described, and only when
					// a current index is set.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						AudioItem runningItem = playlist.getCurrentItem();
						nowPlayingText = buildNowPlayingText(runningItem);
					}
				}
				// Any empty result falls back to the listening_to text with the app name, so a
				// share always carries text.
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to,
							AppUtils.getAppName(this, appColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			default:
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
