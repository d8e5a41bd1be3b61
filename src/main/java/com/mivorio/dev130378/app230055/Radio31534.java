/*
 * Runs a radio station list screen. It builds or loads a Playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and sends play, pause, stop, previous and next requests to AudioService
 * as intents passed to startService. onStart binds AudioService and AudioCacheService and
 * registers three local broadcast receivers, and onStop unbinds and unregisters them. Playback
 * state comes back through AudioServiceReceiver, which updates the title, the elapsed time and the
 * play/pause buttons. PlaylistManagerReceiver takes each playlist that Radio31534_PlaylistManager
 * loads or expands and shares it with the service. The row context menu can show track info in a
 * dialog, share a track, manage cached downloads, or set a track as a ringtone, notification or
 * alarm sound once the permissions are granted.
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
 * Serves as the row click listener and the row context-menu listener for PlaylistAdapter, and as
 * the click listener for the play, pause and stop buttons. Before it asks AudioService to play, it
 * sets the service's playerType to 3.
 */
public class Radio31534 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

	/**
	 * -1 means not resolved yet. onCreate replaces it with the app accent colour, and the share
	 * fallback text passes it to AppUtils.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Created with the activity, so it posts to the thread that built the activity. Task callbacks
	 * use it to close and open dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refresh action in the options menu. It is null when the menu has not been built or the
	 * refresh entry was removed, and startRefreshProgress then records the request in
	 * progressActive instead.
	 */
	private MenuItem refreshItem;

	/**
	 * Last text passed to setTitleText. It is saved across recreation and compared with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;

	// Window colors
	private int swatchColor;
	/**
	 * Initial value that applyToolbarColors replaces when onCreate calls it and again when the
	 * toolbar swatch is ready.
	 */
	private int toolbarColor = 0xDFFFFFFF;
	private int toolbarTint = 0xDFFFFFFF;

	// Options
	private static boolean enabled = true;

	// Components
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Playlist shown in the list. It is replaced by a playlist the manager loads or expands, or by
	 * the service's own instance when the two match on connection.
	 */
	private Playlist playlist;

	// Player
	private AudioService audioService;
	/**
	 * Set only by onServiceConnected and cleared by onServiceDisconnected or onStop. bindRequested
	 * covers the time between bindService and the connection.
	 */
	private boolean serviceBound = false;

	/**
	 * Stops onStart from binding a second time while an earlier bind is still waiting to connect.
	 */
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	// UI
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * These flags control which sound-setting entries onCreateItemContextMenu adds, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private static ActivityHelper themeHelper = new ActivityHelper();
	private int rotation = -1;

	/**
	 * True while the track-info dialog should be visible. It is saved across recreation, and
	 * onPrepareDialog skips filling the dialog when it is false.
	 */
	boolean showingTrackInfo;

	/**
	 * The trackInfo fields hold the text for the track-info dialog. Callbacks fill them before
	 * showDialog, onPrepareDialog reads them, and onSaveInstanceState keeps them.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * A live-stream uri that is not asked for stats again while it stays here. hasNewHtml compares
	 * against it, and it is saved across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from Radio31534_PlaylistManager (load or expand broadcasts)
	 * rather than being built directly from resource arrays in onCreate.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;
	private LocalBroadcastManager broadcastManager;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * When true, track 0 is played once both the playlist and the service are ready. refreshList
	 * and onServiceConnected clear it after one attempt.
	 */
	private boolean playFirstPending;
	/**
	 * Records that the refresh progress was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it later. It is saved across recreation.
	 */
	private boolean progressActive;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh entry. It is true for manager-loaded
	 * playlists.
	 */
	private boolean needsActionRefresh;
	private CacheSyncTask cacheTask;
	/**
	 * A single reused Toast, so a new message replaces the visible one instead of queueing behind
	 * it.
	 */
	private Toast toast = null;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheStatusListener pendingCache;

	/**
	 * Negative indexes are ignored. Any other index goes to playTrack, which also handles the case
	 * where the adapter has no item there.
	 */
	@Override
	public final void onItemClick(final int trackIndex) {
		if (trackIndex < 0)
			return;
		playTrack(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Passing -1 takes the primary colour of the toolbar theme. If the theme attribute is 0, the
	 * previous toolbarColor stays. Any other value is used as given. The colour is then applied to
	 * the play, pause and stop icons and to the title and time texts.
	 */
	private void applyToolbarColors(final int newToolbarColor) {

		if (newToolbarColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveThemeAttr(Radio31534.this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio31534.this, toolbarThemeId));
			}
		} else
			toolbarColor = newToolbarColor;

		// The tint starts equal to the colour and is replaced by the theme's tint for that colour
		// when a toolbar theme is set.
		toolbarTint = toolbarColor;
		int toolbarThemeId = ThemeUtils.resolveThemeAttr(Radio31534.this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			toolbarTint = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(Radio31534.this, toolbarThemeId), toolbarColor);
		}

		// Each lookup may return null because the controls come from a ViewStub, so every view is
		// checked before it is coloured.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Each entry's group id selects the action and its item id carries the track index, and
	 * onContextItemSelected reads both back. For example, long-pressing row 4 with the defaults
	 * adds group 6 (track info) and group 4 (share), both with id 4.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {

		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			final AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info (group 6) is only offered when the row has an item. A row without one
				// gets the generic header and no info entry.
				menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs a phone-capable device, as reported by hasTelephony.
			if (ringtoneAllowed && hasTelephony())
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Creates the adapter on first use and otherwise swaps the playlist into the existing one. It
	 * then restores the saved scroll position and runs any pending auto-play.
	 */
	private void refreshList() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio31534);
			recyclerView.setAdapter(adapter);
		}

		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// listIndex is written by saveListPosition from onPause and from the refresh menu
			// action, and defaults to the top row.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		// Starts the requested track only if the service is stopped, or paused on a different
		// playlist. A service that is playing, or paused on this same playlist, is left alone. The
		// pending flags are cleared either way, so each request is tried once. Example:
		// autoPlayTrack 2 with a stopped service plays track 2 and resets autoPlayTrack to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstPending = false;
			} else if (playFirstPending) {
				boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isThisPlaylist)) {
					playTrack(0);
				}
				playFirstPending = false;
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio31534_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate from
	 * getPreferences, which holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Resolves the shuffle mode in this order: the stored PLAYLIST_MODE name, then the shown
	 * playlist's own field (returned even if null), then the service's mode, and finally
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode != null)
			return shuffleMode;

		if (playlist != null) {
			shuffleMode = playlist.shuffleMode;
			return shuffleMode;
		}

		if (audioService != null)
			return audioService.getShuffleMode();

		return Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Gives the label used in error toasts for a RingtoneManager type. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(final int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_ALARM: {
				return getString(R.string.alarm_sound);
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				return getString(R.string.notification_sound);
			}

			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
		}

		throw new IllegalArgumentException("Invalid type: " + soundType);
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
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Compares the shown playlist with the service's playlist. It does not check whether audio is
	 * actually playing, and it is false while no service is bound or no playlist is loaded.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
	}

	/**
	 * Asks the manager service to load the playlist JSON file, passing the allowed age. The result
	 * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast for
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(final long maxAgeMillis) {

		Intent theIntent = new Intent("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.action.LOAD", null,
				Radio31534.this, Radio31534_PlaylistManager.class);
		theIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio31534_playlist.json");
		theIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(theIntent);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// 50 is the code requestWriteSettingsPermission uses to open the system write-settings
		// page. If the permission is now granted, the saved sound request resumes through
		// setAsSound. Otherwise it is discarded.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					setAsSound(pendingPermissionType, pendingPermissionTrack);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {

		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play gives the service this playlist and starts at the playlist's current
					// index, or 0 when there is no playlist. Play, pause and stop do nothing while
					// no service is bound.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent theIntent = new Intent(audioService.getPlayAction(), null, Radio31534.this, audioService.getClass());
					theIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
							(playlist != null ? playlist.getCurrentIndex() : 0));
					theIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
					startService(theIntent);
					getEventName();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent theIntent = new Intent(audioService.getPauseAction(), null, Radio31534.this, audioService.getClass());
					startService(theIntent);
					return;
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent theIntent = new Intent(audioService.getStopAction(), null, Radio31534.this, audioService.getClass());
					startService(theIntent);
					return;
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous goes to the service. Otherwise
				// only the local current index moves, and the list is redrawn so the next play
				// starts from there.
				if (isPlayingThisPlaylist()) {
					Intent theIntent = new Intent(audioService.getPreviousAction(), null, Radio31534.this, audioService.getClass());
					startService(theIntent);
					return;
				}

				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio31534.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent theIntent = new Intent(audioService.getNextAction(), null, Radio31534.this, audioService.getClass());
					startService(theIntent);
					return;
				}

				if (playlist != null) {
					playlist.advance(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio31534.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles shuffle. Any mode other than SEQUENTIAL switches back to SEQUENTIAL, and
				// the toast text confirms the new state.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
			} else if (id == R.id.indicator_repeat) {
				// Cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing
				// playlist or a null mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track index given to menu.add. An id of -1 means the entry is not a
		// track entry, so the superclass handles it.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
			// Groups 1 to 3 set the track as ringtone, notification or alarm sound. The system
			// write-settings permission comes first; setAsSound then checks storage permission.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setAsSound(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
					return true;
				}
				break;
			}

			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setAsSound(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
					return true;
				}
				break;
			}

			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setAsSound(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
					return true;
				}
				break;
			}

			case 4: {
				if (shareAllowed) {
					Intent theIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String subject = buildNowPlayingText(audioItem);
							// An item with neither a title nor a uri gives an empty text, so the
							// share falls back to the listening_to string with the app name.
							if (subject.length() == 0) {
								subject = getString(R.string.listening_to, AppUtils.getAppName(Radio31534.this, themeColor));
							}

							theIntent = new Intent(Intent.ACTION_SEND);
							theIntent.setType("text/plain");
							theIntent.putExtra(Intent.EXTRA_TEXT, subject);
						} else
							Toast.makeText(Radio31534.this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(Radio31534.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					if (theIntent != null) {
						startActivity(theIntent);
						return true;
					}
				}
				break;
			}

			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The progress dialog reads pendingItem in onPrepareDialog and starts the
						// info fetch there.
						pendingItem = audioItem;
						showDialog(DIALOG_ID_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Download-and-play. It builds a PLAY intent for the track (index, player type 3,
			// playlist id, manager prefix, optional title, and a PendingIntent that loads the
			// playlist file), wraps it in a PendingIntent, and passes that with the download
			// request. Live streams and items that cannot be downloaded fall through to the shared
			// return.
			case 11: {
				if (playlist != null) {

					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh request code from RequestCodes.next, so
						// Android does not return an earlier matching PendingIntent with stale
						// extras.
						int downloadActionRequestId = RequestCodes.next();
						Playlist aPlaylist = playlist;
						String title = audioItem.title;

						Intent theIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null,
								Radio31534.this, AudioService.class);
						theIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);
						theIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
						if (aPlaylist != null)
							theIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", aPlaylist.id);
						theIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
								Radio31534_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty()) {
							theIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
						}

						Intent loadIntent;
						loadIntent = Radio31534_PlaylistManager.createLoadIntent(this, "Radio31534_playlist.json");
						theIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						PendingIntent downloadIntent = PendingIntent.getService(Radio31534.this,
								downloadActionRequestId, theIntent, 0);
						if (downloadIntent != null) {
							// Calls the bound cache service directly. When it is not bound, a
							// DOWNLOAD intent with AUTOPLAY true starts it with the same
							// PendingIntent.
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true, downloadIntent);
							} else {
								Intent cacheIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", downloadIntent);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}

						Toast.makeText(Radio31534.this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			}

			// Download only. The same checks as group 11 apply, and the fallback intent carries
			// AUTOPLAY false.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
						break;

					if (cacheService != null) {
						cacheService.downloadFile(audioItem.uri);
						return true;
					}

					Intent theIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					theIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
					theIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
					startService(theIntent);
					return true;
				}
				break;
			}

			// Cancelling needs the bound cache service; no intent fallback exists for it.
			case 13: {
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			}

			case 14:
			case 15: {
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Pause and stop (groups 16 and 17) act only when the row is the current track of the
			// playlist the service is playing. setAutoStart(false) is applied first.
			case 16: {
				if (audioService == null || playlist == null)
					break;

				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent theIntent = new Intent(audioService.getPauseAction(), null, Radio31534.this,
							audioService.getClass());
					startService(theIntent);
					return true;
				}
				break;
			}

			case 17: {
				if (audioService == null || playlist == null)
					break;

				if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoStart(false);
					Intent theIntent = new Intent(audioService.getStopAction(), null, Radio31534.this, audioService.getClass());
					startService(theIntent);
					return true;
				}

				break;
			}

			// Resets the cached playback progress of the row to 0 and, if the row is the current
			// track, stops playback. The list is redrawn so the row shows the reset.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean needRefresh = false;
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						audioService.stopPlayback();

						if (cacheService != null)
							cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						needRefresh = true;
					} else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
						needRefresh = true;
					}

					if (needRefresh) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			}

			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// the service is not bound.
			case 19: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
							return true;
						}

						Intent theIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						theIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
						startService(theIntent);
						return true;
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Cases that break out without acting, such as group 1 with ringtoneAllowed false, still
		// report the item as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(Radio31534.this);

		setToolbarTitle(R.string.Radio31534_activity_title);

		// Inflates radio_controls into the music_controls stub. NO_ID keeps the id from the
		// inflated layout's root instead of assigning a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// UI
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppUtils.getAccentColor(this);
		}

		// True when the dialog was open or a fetch was pending before recreation. The playlist is
		// then loaded with maximum age 0 rather than a day.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// These keys must match the ones written in onSaveInstanceState, including
			// LastBad7Html.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsActionRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent theIntent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so recreating the activity does
		// not restart playback.
		if (theIntent != null && savedInstanceState == null) {
			autoPlayTrack = theIntent.getIntExtra("AutoPlayTrack", -1);
			theIntent.getBooleanExtra("fromNotification", false);
		}
		playFirstPending = false;

		// If the manager is not already loading, an expandable playlist is requested from the
		// manager and any other one is built straight from the resource arrays. While a load is
		// running, the broadcast delivers the playlist and the refresh progress shows if it is
		// expanding.
		if (!Radio31534_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio31534_track_types,
					R.array.Radio31534_track_files);
			if (playlistExpandable) {
				needsActionRefresh = true;
				// 86400000 ms is one day. 0 is passed when track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.path = "Radio31534/radio_playlist_230055_130378_31534";
				builder = builder.withResources(this,
						R.array.Radio31534_track_files,
						R.array.Radio31534_track_titles,
						R.array.Radio31534_track_descriptions,
						R.array.Radio31534_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				// The id and path let later matches() calls recognise this playlist in the
				// service. refreshPlaylist builds its placeholder with the same values.
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// After recreation these flags come from the saved state, so they are only recomputed
			// on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio31534_track_types, R.array.Radio31534_track_files);
				needsActionRefresh = playlistExpandable;
			}
			if (Radio31534_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Sends the hardware volume keys to the music stream while this screen is visible.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();

		// -1 makes applyToolbarColors resolve the colour from the toolbar theme until
		// onToolbarSwatchReady provides one.
		applyToolbarColors(-1);

	}

	/**
	 * Body of the track-info dialog. It is kept so onPrepareDialog can fill its views and
	 * onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Managed dialogs are created once per id here and refreshed in onPrepareDialog each time
	 * showDialog runs.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

		final Dialog dialog;
		switch (id) {
			case DIALOG_ID_TRACK_INFO: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								// Closing with OK or by cancelling clears showingTrackInfo, so the
								// dialog is not restored after recreation.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				return dialog;
			}
			case DIALOG_ID_GETTING_TRACK_INFO: {
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch, drops the pending item
				// and removes the dialog, but only while a task is set.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						if (Radio31534.this.infoTask != null) {
							Radio31534.this.infoTask.cancel(true);
							Radio31534.this.infoTask = null;
							Radio31534.this.pendingItem = null;
							Radio31534.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
						}
					}
				});

				return dialog;
			}
		}

		dialog = super.onCreateDialog(id);
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share action is pinned to the action bar with its icon; when shareVisible is false
		// it is removed.
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);

		// The refresh entry is kept only when needsActionRefresh is true. A progress request made
		// before the menu existed is started here.
		if (needsActionRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running info fetch and drops the pending item and service reference before the
	 * activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				// This entry always shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				// Saves the scroll position before the playlist is rebuilt, so refreshList can
				// restore it after the EXPANDED broadcast.
				saveListPosition();
				refreshPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			// Share text: the service's now-playing text, unless it is empty or no_track, plus the
			// uri of a remote current item. Without a current service track, the text is built
			// from the playlist's current item. An empty result falls back to the app name.
			case R.id.share: {
				String subject = "";
				if (audioService != null && audioService.hasCurrentTrack()) {

					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (subject.length() > 0)
							subject += " ";
						subject += currentItem.uri;
					}
				} else {
					if (playlist != null) {
						if (playlist.getCurrentIndex() != -1) {
							subject = buildNowPlayingText(playlist.getCurrentItem());
						}
					}
				}

				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, AppUtils.getAppName(Radio31534.this, themeColor));
				}

				Intent theIntent = new Intent(Intent.ACTION_SEND);
				theIntent.setType("text/plain");
				theIntent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(theIntent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent theIntent = new Intent(audioService.getStopAction(), null,
							Radio31534.this, audioService.getClass());
					startService(theIntent);
				}
				handled = true;
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_off: {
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

			// The shuffle cases leave handled false, so after the mode changes the item still goes
			// to the superclass, whose result is returned.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item))
				return true;
		} else
			return true;

		return false;
	}

	@Override
	protected void onPause() {
		// Saves the list position and the current track and player state on every pause.
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Runs before each showDialog. It fills the track-info views, or for the progress dialog
	 * starts the fetch.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_ID_TRACK_INFO: {
				// After the dialog has been closed, showingTrackInfo is false and the views are
				// left unchanged.
				if (!showingTrackInfo) {
					return;
				}

				if (trackInfoView != null) {
					TextView textView;

					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or null title shows the track_has_no_title string.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Each optional field (artist, album, year, stream stats, description) shows
					// its heading, divider and text only when its text is non-empty; otherwise all
					// three are GONE.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text is laid out;
								// scrolling earlier would be limited by the old content height.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (textView != null)
							textView.setVisibility(View.GONE);
					}
				}
				return;
			}

			case DIALOG_ID_GETTING_TRACK_INFO: {
				// Live streams get listener stats through ShoutcastInfoTask. Assets and other
				// items get tag info through AssetInfoTask or StreamInfoTask. A missing item only
				// closes the dialog with a failure toast.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// Stream stats are fetched only when the uri differs from lastBadHtml.
						// When they are not fetched, the dialog opens with ListenerStats.empty().
						if (hasNewHtml(item.uri)) {
							pendingItem = item;
							// onResolved shows the stats through showTrackInfo. onError only
							// records the uri and leaves the progress dialog up.
							ShoutcastInfoTask.ResolveListener callback = new ShoutcastInfoTask.ResolveListener() {
								public void onResolved(final ListenerStats result) {
									Radio31534.this.showTrackInfo(item, result);
								}

								public void onError(final String streamUrl, final int code) {
									// Only codes -3 and -1 keep the stream from being asked again.
									if (code == -3 || code == -1)
										lastBadHtml = streamUrl;
								}
							};
							ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
							infoTask = task;
							task.execute(item.uri);
						} else
							showTrackInfo(item, ListenerStats.empty());
					} else {
						pendingItem = item;
						// On success it clears every field, fills title, album, artist and year
						// from the result and the description from the item, then opens the info
						// dialog. A null result only closes the progress dialog.
						TrackInfoCallback callback = new TrackInfoCallback() {
							public void onTrackInfo(final TrackInfo result) {
								infoTask = null;
								pendingItem = null;
								// The result is handled through the handler, so the dialog calls
								// run on the activity's thread rather than the task's.
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											Radio31534.this.removeDialog(DIALOG_ID_GETTING_TRACK_INFO);

											Radio31534.this.trackInfoAlbum = "";
											Radio31534.this.trackInfoArtist = "";
											Radio31534.this.trackInfoDescription = "";
											Radio31534.this.trackInfoTitle = "";
											Radio31534.this.trackInfoShoutcast = "";
											Radio31534.this.trackInfoYear = "";
											Radio31534.this.trackInfoScrollY = 0;

											if (result != null) {
												Radio31534.this.trackInfoTitle = result.title;
												Radio31534.this.trackInfoAlbum = result.album;
												Radio31534.this.trackInfoArtist = result.artist;
												Radio31534.this.trackInfoDescription = item.description;
												Radio31534.this.trackInfoYear = result.year;

												Radio31534.this.showingTrackInfo = true;
												Radio31534.this.showDialog(DIALOG_ID_TRACK_INFO);
											}
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							infoTask = task;
							try {
								String assetPath = item.uri;
								// Asset paths are relative to the playlist folder when it has one.
								// For example, folder "music" and uri "a.mp3" open "music/a.mp3".
								String folderName = playlist.folder;
								if (folderName != null && !"".equals(folderName)) {
									assetPath = folderName + "/" + assetPath;
								}
								AssetFileDescriptor afd = getAssets().openFd(assetPath);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
											showToast(String.format(getString(R.string
                                                            .getting_track_info_failed),
													item.title));
										}
									});
								}
							}
						} else {
							StreamInfoTask task = new StreamInfoTask(callback);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// With no pending item there is nothing to fetch, so the dialog closes and the
					// toast shows "???" as the name.
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DIALOG_ID_GETTING_TRACK_INFO);
							showToast(String.format(getString(R.string
									.getting_track_info_failed), "???"));
						}
					});
				}
				return;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
																				 final int[] grantResults) {
		// The request codes are the requestType values (1 to 3) that setAsSound passes to
		// requestPermissions. Each maps to its RingtoneManager type. The pending request is
		// cleared for every code afterwards.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only manager-loaded playlists are refreshed on restart. An EXPANDED status re-expands
		// the playlist, a SAVED status reloads the file with a one-day age, and other statuses do
		// nothing.
		if (!playlistExpandable)
			return;

		AdManager.resume();

		PlaylistStatus playlistStatus = Radio31534_PlaylistManager.readStatus(this);
		if (playlistStatus == PlaylistStatus.EXPANDED) {
			refreshPlaylist();
		} else if (playlistStatus == PlaylistStatus.SAVED) {
			loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The item being fetched is saved so that onCreate can restore and resume the fetch.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live view only while the dialog is showing. Otherwise
		// the last stored trackInfoScrollY is not written.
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
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", needsActionRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reads the player type preference on each start.
		streamType = PodcastPreferences.getPlayerType(Radio31534.this);

		// Binds with a START intent that carries player type 3. bindRequested blocks a duplicate
		// bind until onStop clears it.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent theIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null,
					Radio31534.this, AudioService.class);
			theIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
			bindService(theIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service, for the cache pass
		if (!cacheBound) {
			// cacheBound takes bindService's return value, so it is true only when the bind could
			// be started.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop unregisters
		// it and clears the field, so each start registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls from a service that is already connected. Before the connection,
		// updatePlaybackUi returns early and onServiceConnected calls it later.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Radio31534_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// The service is unbound when a connection was made or a bind was requested. That is also
		// the only place the two bind flags are reset.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Stops the one-second progress updates and the pause blinking, and leaves the time text
		// visible.
		if (timeView != null)
			timeView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);
		if (blinkTimer != null && timeView != null) {
			blinkTimer.stop();
			timeView.setVisibility(View.VISIBLE);
		}

		// updatePlaybackUi rewrites the title only while titleView is null, so clearing it makes
		// the next update fetch the now-playing text again.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {

		// -1 means no swatch colour, and the controls background is left unchanged. The text
		// colour still goes to applyToolbarColors, where -1 selects the theme colour.
		if (swatchColor != -1) {
			this.swatchColor = swatchColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.swatchColor);
			}
		}

		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Visibility to apply on the next blink tick. Each tick flips it.
	 */
	private boolean timeBlinkOn = false;

	/**
	 * While playback is paused, each tick hides or shows the time text. The Playing, Stopped and
	 * Preparing states, and onStop, stop it and leave the text visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeView != null) {
				timeView.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
				timeBlinkOn = !timeBlinkOn;
			}
		}
	});

	private SeekBar seekBar;
	/**
	 * On connection it stores the service, refreshes the controls and starts blinking when paused
	 * on this playlist. It then reconciles the two playlists and runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName className, final IBinder iBinder) {

			audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null)
					blinkTimer.start();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service has a non-empty playlist that matches, the service's instance is
				// adopted so its index and state show. A non-matching one is left as it is. An
				// empty or missing one is replaced with this playlist.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}

				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		// Clears only serviceBound; audioService keeps its last reference until onDestroy.
		public void onServiceDisconnected(final ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * On connection it calls selectFile and mergeAndDelete with the two cache file names, then
	 * starts CacheSyncTask on the bound service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		public void onServiceConnected(final ComponentName className, final IBinder iBinder) {

			cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Radio31534_cache.dat");
			// The cache pass brings the rows' cache states in line with the cached files
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Radio31534.this;
			cacheTask.execute();
		}

		public void onServiceDisconnected(final ComponentName className) {
			pendingCache = null;
		}
	};

	/**
	 * Moves the playlist's current index first, so the row shows as selected even when nothing
	 * plays. It returns if the adapter has no item there or no service is bound. Otherwise the
	 * service gets the playlist and a play intent with the index.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = adapter.getItem(trackIndex);

		if (item == null || audioService == null)
			return;

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoStart(false);

		Intent theIntent = new Intent(audioService.getPlayAction(), null, Radio31534.this, audioService.getClass());
		theIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);
		startService(theIntent);

		// Clearing titleView makes updatePlaybackUi fetch the new track's title. If the service is
		// not bound yet, the play intent is also used to bind it.
		titleView = null;
		if (!serviceBound) {
			bindRequested = true;
			bindService(theIntent, playerConnection, Context.BIND_AUTO_CREATE);
		} else
			updatePlaybackUi();
	}

	private TextView timeView;

	private void setTimeText(final String timeText) {

		// Looks the view up lazily. It may stay null when the controls layout has no such view,
		// and the text is then dropped.
		if (timeView == null)
			timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setText(timeText);
		}
	}

	private TextView titleView;

	private void setTitleText(final String text) {
		// statusText is updated even when the view is missing, so the saved state still holds the
		// latest title.
		statusText = text;

		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * -1 means no request. Otherwise these hold the sound type (1 to 3) and the track index while
	 * a permission dialog, a system permission request or the settings page is open.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * The running info fetch, or null. Cancel paths and completion callbacks clear it together
	 * with pendingItem.
	 */
	TrackInfoTask infoTask;
	AudioItem pendingItem;

	/**
	 * Track to start once the playlist and service are ready, or -1. It is set from the launching
	 * intent.
	 */
	private int autoPlayTrack = -1;

	private void updatePlaybackUi() {
		// Works only while the service holds this playlist, so another playlist's position never
		// shows here. A position of -1 shows as 0:00.
		if (audioService == null || !isPlayingThisPlaylist())
			return;

		if (audioService.hasCurrentTrack()) {
			String text;
			if (titleView == null) {
				text = audioService.getNowPlayingText();
				setTitleText(text);
			}
			int progress = audioService.getPosition();
			if (progress != -1) {
				text = TimeFormatter.format(progress);
			} else
				text = "0:00";
			setTimeText(text);

			if (audioService.isPlaying() && timeView != null) {
				// Removing the callback before posting leaves only one progress update pending,
				// even after repeated calls.
				timeView.removeCallbacks(progressUpdater);
				timeView.postDelayed(progressUpdater, 1000L);
			}
		}

		else
			setTimeText("0:00");

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Updates the position once and repeats every 1000 ms while the service plays. It posts
	 * through the seek bar when one exists and through the time view otherwise.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService == null)
				return;
			if (seekBar != null) {
				int progress = audioService.getPosition();
				String text;
				if (progress != -1) {
					seekBar.setProgress(progress);
					text = TimeFormatter.format(progress);
					setTimeText(text);
				} else {
					seekBar.setProgress(progress);
					setTimeText("0:00");
				}

				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000L);
				return;
			}

			int progress = audioService.getPosition();
			String text;
			if (progress != -1)
				text = TimeFormatter.format(progress);
			else
				text = "0:00";
			setTimeText(text);

			if (audioService.isPlaying())
				timeView.postDelayed(progressUpdater, 1000L);
		}
	};

	/**
	 * The pause button shows only when playback runs and the service holds this playlist;
	 * otherwise play shows.
	 */
	private void updatePlayPauseButtons(final boolean playing) {

		boolean showPause = false;
		if (playing && isPlayingThisPlaylist())
			showPause = true;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. It then handles state,
	 * position, now-playing text and error actions.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {

				String stateName = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
				intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
				// The state name must be a PlaybackState constant; a null or unknown name makes
				// valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					case Playing: {
						updatePlaybackUi();
						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						break;
					}

					// While paused, the time text blinks through blinkTimer.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;

					// Stopping resets the seek bar and time and shows the play button. The title
					// is blanked unless it is null or already no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);

						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							break;

						setTitleText("");
						break;

					// While preparing, the title shows the new track and the pause button is shown
					// before audio starts.
					case Preparing: {

						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());

						updatePlayPauseButtons(true);

						if (blinkTimer != null && timeView != null) {
							blinkTimer.stop();
							timeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					}
				}

				// Any state change redraws the rows so each row's state indicator follows the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// Sets the seek bar and time from the SEEK_POSITION extra, which is 0 when missing.
			if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals((action))) {

				if (seekBar != null) {
					int progress = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setTimeText(TimeFormatter.format(progress));
					return;
				}

				int progress = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(progress));

				return;
			}

			if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals((action))) {

				String text = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");

				// Empty or missing text shows no_track. When a stopped player sends a real title,
				// the title is blanked unless it currently shows no_track. Example: statusText
				// "Song A", state Stopped, new text "Song B" gives "".
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}

				else if (audioService != null) {
					if (audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}

				setTitleText(text);
				return;
			}

			// The error message is shown in the title; a broadcast without a message changes
			// nothing.
			if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals((action))) {
				String text = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
				if (text == null)
					return;
				setTitleText(text);
			}
		}
	}

	/**
	 * Applies the mode to the shown playlist and to the service's playlist, stores its name under
	 * PLAYLIST_MODE with a synchronous commit, then shows the message if there is one.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {

		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null)
			audioServicePlaylist = audioService.getPlaylist();

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Sets the mode through the service and on the shown playlist, and stores it under
	 * REPEAT_MODE. PlaylistManagerReceiver reads that value back onto each newly loaded playlist.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {

		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showToast(final String message) {

		// Empty or null messages are ignored. Otherwise the shared Toast is created once and
		// updated each time.
		if (message != null && message.length() > 0) {

			if (toast == null)
				toast = Toast.makeText(Radio31534.this, "", Toast.LENGTH_SHORT);

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void savePlaylist() {
		// Only the file name goes in the intent; the playlist itself is handed over through
		// setCurrentPlaylist just before the service is started.
		Intent theIntent = new Intent("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.action.SAVE", null,
				Radio31534.this, Radio31534_PlaylistManager.class);
		theIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio31534_playlist.json");
		Radio31534_PlaylistManager.setCurrentPlaylist(playlist);
		startService(theIntent);
	}

	/**
	 * Builds "title (artist, album, year)" using only the non-empty parts, and adds the uri for
	 * remote items. Without a title the uri is used alone. Example: title "Song", artist "A", year
	 * "1999", local item gives "Song (A, 1999)", which is then wrapped in listening_to.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {

		String text = "";
		if (audioItem != null) {
			String title = audioItem.title;
			String artist = audioItem.artist;
			String album = audioItem.album;
			String year = audioItem.year;
			boolean haveTitle = title != null && title.length() > 0;
			boolean haveArtist = artist != null && artist.length() > 0;
			boolean haveAlbum = album != null && album.length() > 0;
			boolean haveYear = year != null && year.length() > 0;
			if (haveTitle) {
				text = title;
				if (haveArtist || haveAlbum || haveYear) {
					text += " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum)
							text += ", " + album;
						if (haveYear)
							text += ", " + year;
					} else if (haveAlbum) {
						text += album;
						if (haveYear)
							text += ", " + year;
					} else if (haveYear)
						text += year;
					text += ")";
				}

				if (audioItem.isRemote()) {
					if (text.length() > 0)
						text += " ";
					text += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				text = audioItem.uri;
			}
		}

		// The result is wrapped in the listening_to string only when it is not empty.
		if (text.length() > 0)
			text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Checks the device for telephony hardware.
	 */
	private boolean hasTelephony() {

		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
		// false.
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			return true;

		if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
			return true;

		return false;
	}

	private void startRefreshProgress() {

		// Expands the refresh action view when the menu item exists. Otherwise it sets
		// progressActive, so onCreateOptionsMenu starts the progress once the menu is built.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
		progressActive = refreshItem == null;
	}

	private void stopRefreshProgress() {
		// Collapses the refresh action view when present and clears any deferred start request.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressActive = false;
	}

	/**
	 * Asks the manager to rebuild the playlist from the four resource arrays and save it to the
	 * JSON file afterwards. A placeholder playlist carries the path, modes and id through
	 * setCurrentPlaylist. The result arrives as PLAYLIST_EXPANDED, which stops the progress.
	 */
	private void refreshPlaylist() {

		Intent theIntent;
		theIntent = new Intent("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio31534_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.path = "Radio31534/radio_playlist_230055_130378_31534";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio31534_PlaylistManager.setCurrentPlaylist(builder.build());

		theIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31534_track_files);
		theIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31534_track_titles);
		theIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31534_track_descriptions);
		theIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31534_track_types);
		theIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio31534_playlist.json");
		theIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(theIntent);
		startRefreshProgress();
	}

	private void saveListPosition() {

		if (layoutManager == null)
			return;

		// Stores the first fully visible row, or 0 when none is. If a playlist exists, its player
		// state and current index are stored as well.
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (firstVisibleItem == RecyclerView.NO_POSITION)
			firstVisibleItem = 0;

		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisibleItem);
				if (playlist != null) {
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private boolean canWriteSettings() {
		// Before Android M no runtime write-settings check applies, so this returns true there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		return Settings.System.canWrite(this);
	}

	/**
	 * Records the request, then checks storage permission. If it is missing, an explanation dialog
	 * or the system prompt asks for it, using requestType as the request code that
	 * onRequestPermissionsResult maps back. If it is granted, the sound is set at once and the
	 * request cleared.
	 */
	private void setAsSound(final int requestType, final int trackIndex) {

		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Radio31534.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
								break;
							}

							default:
								pendingPermissionType = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {

				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			switch (requestType) {
				case 1:
					setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, index valid with an item, not a
	 * live stream, and telephony for ringtones. Each failure shows its own toast. The item, the
	 * playlist folder and the type then go to SetRingtoneService.
	 */
	private void setSound(final int trackIndex, final int soundType) {

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(Radio31534.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(Radio31534.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(trackIndex))
			audioItem = playlist.getItem(trackIndex);

		if (audioItem == null) {
			Toast.makeText(Radio31534.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream()) {
			Toast.makeText(Radio31534.this,
					getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(Radio31534.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent theIntent = new Intent(Radio31534.this, SetRingtoneService.class);
		theIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", audioItem);
		theIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		theIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", soundType);
		startService(theIntent);
	}

	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {

		pendingPermissionType = requestType;
		pendingPermissionTrack = trackIndex;

		// OK opens the system write-settings page for this package with request code 50, and
		// onActivityResult resumes the request. Cancel, the back button or any other button clears
		// it.
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
						startActivityForResult(intent, 50);
						break;
					}

					default:
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. Dismissing
	 * the dialog goes to the cancel listener instead.
	 */
	private void showPermissionDialog(final String message,
																		final DialogInterface.OnClickListener listener,
																		final DialogInterface.OnCancelListener cancelListener) {

		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Shows stats for a live stream. It clears the fetch state, then on the handler thread fills
	 * the fields and opens the info dialog. Example: station "Radio X" with song title "Tune"
	 * becomes "Radio X", a blank line, then "Tune".
	 */
	void showTrackInfo(final AudioItem item, final ListenerStats stats) {

		infoTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					Radio31534.this.removeDialog(
							DIALOG_ID_GETTING_TRACK_INFO);

					String msg = "";

					// The song title goes under the station title after a blank line. A non-zero
					// online status shows as online and zero shows as offline.
					if (stats != null && stats != ListenerStats.empty()) {
						String newline = System.getProperty("line.separator");
						Radio31534.this.trackInfoTitle = stats.getSongTitle().length() > 0 ?
								item.title + newline + newline + stats.getSongTitle() : item.title;
						// The stats text starts with the online or offline line, then adds current
						// and unique listeners, peak, maximum and bitrate, each on its own line.
						msg = getString(stats.online != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						msg += newline + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
						msg += newline + getString(R.string.metadata_peak_listeners, stats.peakListeners);
						msg += newline + getString(R.string.metadata_max_listeners, stats.maxListeners);
						msg += newline + getString(R.string.metadata_bitrate, stats.bitrate);
					} else
						Radio31534.this.trackInfoTitle = item.title;

					Radio31534.this.trackInfoShoutcast = msg;
					Radio31534.this.trackInfoArtist = "";
					Radio31534.this.trackInfoAlbum = "";
					Radio31534.this.trackInfoYear = "";
					Radio31534.this.trackInfoDescription = item.description;
					Radio31534.this.trackInfoScrollY = 0;

					Radio31534.this.showingTrackInfo = true;
					Radio31534.this.showDialog(DIALOG_ID_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Clears the track-info fields, the step that Radio31534TrackInfoListener and
	 * Radio31534TrackInfoFallback take first.
	 */
	void clearTrackInfo() {
		// The scroll offset is left as it is; prepareTrackInfoDialog resets it.
		trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
		trackInfoShoutcast = trackInfoDescription = "";
	}

	/** Shows the fields in the track-info dialog when it is already open. */
	void updateTrackInfoViews() {
		// Calling showDialog on the open managed dialog runs onPrepareDialog again, which refills
		// its views from the fields.
		if (showingTrackInfo && trackInfoView != null)
			showDialog(DIALOG_ID_TRACK_INFO);
	}

	/** The next track-info dialog opens at its top. */
	void prepareTrackInfoDialog() {
		trackInfoScrollY = 0;
	}

	private boolean hasNewHtml(String html) {
		// Example: with lastBadHtml "u1", "u2" returns true and "u1" returns false. A null uri
		// also returns false.
		return html != null && !html.equals(lastBadHtml);
	}

	/** Adopts the service's playback position and state for a freshly loaded playlist. */
	private void syncWithServicePlaylist(final Playlist newPlaylist) {
		// When the service holds a different matching instance, its current track is carried into
		// the new playlist. The service's index is used if it still points at the current item,
		// otherwise the item is searched by value and then by uri. The new playlist takes the
		// player state and is handed to the service. A non-matching service playlist leaves the
		// service unchanged.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.prepare();
			if (servicePlaylist != playlist) {
				if (!servicePlaylist.matches(newPlaylist))
					return;

				int index = servicePlaylist.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem current = audioService.getCurrentItem();
					if (current != null) {
						index = newPlaylist.indexOf(current);
						if (index == -1)
							index = newPlaylist.indexOf(current.uri);
					} else
						index = -1;
				}
				if (newPlaylist.isValidIndex(index)) {
					newPlaylist.setCurrentIndex(index);
				}
			}
			newPlaylist.playerState = audioService.getState();
		}
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	private boolean cachedFileExists(final String path) {
		// False while the cache service is unbound or the path is empty. Otherwise the path is
		// resolved by the cache service and checked on disk.
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_ID_TRACK_INFO = 2;
	private static final int DIALOG_ID_GETTING_TRACK_INFO = 3;

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}

	/**
	 * Replaced in onStart by the stored player type preference.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * Handles the manager's results. LOADED and EXPANDED both adopt the manager's playlist with
	 * the stored repeat mode and the resolved shuffle mode, sync it with the service and refresh
	 * the list. NOT_LOADED starts an expand from resources. ERROR stops the progress only for
	 * ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Checked against the old playlist before it is replaced. A service without a
				// playlist counts as a match, and no bound service counts as no match.
				boolean isThisPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null)
						isThisPlaylist = true;
					else
						isThisPlaylist = servicePlaylist.matches(playlist);
				}
				// A freshly loaded playlist takes the stored repeat mode and the shuffle mode from
				// getShuffleMode, whatever was stored in the file.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist thePlaylist = Radio31534_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();
					// Saves the loaded playlist again, now with the repeat and shuffle modes just
					// applied.
					savePlaylist();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			} else if ("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				refreshPlaylist();
			else if ("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isThisPlaylist = false;
				if (audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null) {
						isThisPlaylist = true;
					} else
						isThisPlaylist = servicePlaylist.matches(playlist);
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist thePlaylist = Radio31534_PlaylistManager.getCurrentPlaylist();
				if (thePlaylist != null) {
					playlist = thePlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshList();
					if (isThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The progress stops even when the manager returned no playlist.
				stopRefreshProgress();
			} else if ("com.mivorio.dev130378.app230055.Radio31534.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// A status name that is not a PlaylistStatus constant makes valueOf throw.
					switch (PlaylistStatus.valueOf(statusName)) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Together with ringtoneAllowed, these flags decide which context-menu and options-menu
	 * entries appear.
	 */
	private boolean alarmAllowed = false;
	private boolean notificationAllowed = false;
	private boolean shareVisible = true;
	private boolean shareAllowed = true;

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {

			String action = intent.getAction();
			if ("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/** Brings the cache entries of the playlist in line with the files on disk and the player state. */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set before execute. doInBackground reads the activity's playlist and services from the
		 * background thread through it.
		 */
		Radio31534 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.cacheService != null) {
				// Queued downloads are restarted only while NetworkState reports the device
				// online.
				boolean downloadAllowed = NetworkState.isOnline();
				if (activity.audioService != null) {
					boolean isThisPlaylist = playlist.matches(activity.audioService.getPlaylist());
					// Items are compared with the service's current item only when the service
					// holds this playlist. Otherwise they are compared with AudioItem.empty().
					AudioItem current = isThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);
							// For downloaded entries, a flagged entry whose file is gone loses its
							// flag. An unflagged DOWNLOADED entry is flagged if its file exists,
							// or reset to NONE if not.
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// Saved entries whose file is gone lose their saved flag.
								if (cacheItem.flagged) {
									if (!activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A QUEUED download restarts when online, but only for
								// downloadable items that are not live streams. A PLAYING or
								// STREAMING entry that is not the current track becomes STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.downloadFile(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isThisPlaylist || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's entry mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other state leaves it
							// unchanged.
							if (isThisPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.cacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without a bound player, only the flag and DOWNLOADED checks run, so playback
					// states are left as they are.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.cacheService.isDownloaded(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.flagged) {
									if (activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (activity.cachedFileExists(cacheItem.fileName)) {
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
			// Reports whether any entry was changed, so the list is redrawn only when needed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
