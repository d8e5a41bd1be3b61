/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound AudioService while a bound AudioCacheService keeps per-track cache records. onStart
 * binds both services and registers local receivers for player state, ringtone results and
 * playlist-manager results, and onStop saves an expandable playlist, cancels the cache pass,
 * unbinds and unregisters them. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Radio16240_PlaylistManager, whose broadcasts install it, copy
 * the service's current track onto it and rebind the list adapter. Context-menu choices carry a
 * track index into track-info dialogs, sharing, cache actions and ringtone setting, where
 * permissionRequestCode and permissionRequestTrack hold the pending choice across the
 * write-settings screen and the storage permission request.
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

public class Radio16240 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing this activity and the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * Ids passed to showDialog. DIALOG_GETTING_TRACK_INFO shows an indeterminate spinner while a
     * fetch runs, and its result removes the spinner and opens DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Last text handed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText" and put back on recreation, and the Stopped and now-playing handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheStatusListener cacheHelper;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding marks a bind
     * request that may not have connected yet; onStop unbinds when either is set, so a bind still
     * in flight is released too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags gate both the adding of the ringtone, notification and alarm entries in
     * the track context menu and the handling of those entries in onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * A ringtone request waiting on a permission step: the request code 1, 2 or 3 and the track
     * index. -1 in either means nothing is pending, and every path that finishes or abandons the
     * request puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    /**
     * canShare gates the Share entry of the track context menu; canShowShareAction decides whether
     * the options-menu share item is shown as an action or removed.
     */
    private boolean canShare = true;
    private boolean canShowShareAction = true;
    /**
     * True when the playlist is loaded, expanded and saved by Radio16240_PlaylistManager rather
     * than built in place from resources. It decides whether onStop saves the list and whether
     * onRestart reloads it, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the options menu has created the refresh item, so
     * onCreateOptionsMenu can show the progress as soon as the item exists. Saved under
     * "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    // Player controls
    private boolean blinkVisible = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast kept for showToast, so a new message replaces the text of the toast already on
     * screen instead of queueing another.
     */
    private Toast toast = null;
    private TextView trackTitleView;
    /**
     * At most one cache pass is kept here; startCacheSync cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * Colours written by applyThemeColor; currentColor is the one applied to the player buttons
     * and texts.
     */
    private int currentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Header colour from onToolbarSwatchReady, used as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * The service taken from the binder on connection. It stays null until then and is cleared in
     * onDestroy, so most uses check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The playlist this screen shows. It may be swapped for the service's own instance when that
     * one matches, or for the list the playlist manager loads or expands.
     */
    private Playlist playlist;
    /**
     * Track index from the "AutoPlayTrack" intent extra, read only on a fresh start; -1 means
     * none. It is consumed once, either when the player service connects or in bindAdapter, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks for track 0 to start once both the playlist and the service are there; cleared whenever
     * an auto-play is handled.
     */
    private boolean autoPlayPending;
    /**
     * Created on the thread that builds the activity, so runnables posted to it run on the UI
     * thread; track-info results use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info description, saved from the live view in
     * onSaveInstanceState and applied after the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the track-info dialog. These fields outlive the dialog and are saved in the
     * instance state, so a dialog rebuilt after recreation shows the same contents.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is parcelled under "GettingTrackInfo", so after
     * recreation the fetch can start again from onPrepareDialog.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info fetch, cancelled when the spinner dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the live stream whose stats lookup last ended with error code -1 or -3; isHtmlChanged
     * returns false for it, so no new lookup is made. volatile makes a write from one thread
     * visible to readers on others.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is meant to be up; the dialog's OK and cancel listeners
     * clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configRetained;

    /**
     * Display rotation read in onCreate; -1 until then or when there is no default display.
     */
    private int rotation = -1;

    /**
     * Connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player service binding connects: it stores the service, syncs the UI,
        // reconciles which Playlist object the service and this screen share, then handles any
        // auto-play request.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            hasTimeDisplay();
            // Does nothing visible unless the service already holds a playlist matching this one.
            refreshPlaybackUi();
            // If this playlist is paused, blink the time display
            if ((audioService != null) && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Use the service's playlist if it is the same as this one, otherwise hand this one to the service
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that matches is adopted so both sides share one
                // object and the rows show the service's current index and state. A non-empty one
                // that does not match is left playing untouched, and only an empty or missing
                // service playlist is replaced by this screen's list.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(isCacheEnabled());
                }
                isCacheEnabled();
                // A specific track requested through the intent wins over the plain first-track
                // request. The return also skips the startCacheSync call below for this
                // connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The cache pass needs both services; whichever of the two connections arrives second
            // is the one whose startCacheSync call actually starts it.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs when the cache service binding connects.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first, so the records merged from this screen's
            // own file, which is then deleted, go into it.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio16240_cache.dat");
            startCacheSync();
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // The cache service is marked gone so later commands fall back to startService
            // intents.
            cacheBound = false;
            cacheHelper = null;
            isCacheEnabled();
        }
    };
    /**
     * Blink timer, for times when song is paused
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        // Each tick flips the time view between visible and invisible; stopBlinking stops the
        // timer and leaves the view visible whatever phase it was in.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Progress update handler
     */
    private Runnable progressUpdater = new Runnable() {
        // Shows the player position and reposts itself every 1000 ms only while the service is
        // playing, so the chain ends once playback pauses or stops. With a seek bar the bar and
        // text are updated and the runnable is reposted on the bar; otherwise only the text is
        // updated and it is reposted on the time view.
        @Override
        public final void run() {
            // If service bound, get position and set text
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Radio16240.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasTimeDisplay();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio16240.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        // The event name and analytics title are built here but their values are not used.
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int track) {
        // Each entry's group id names the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share) and its item id carries the track index, which onContextItemSelected reads back.
        // Invalid indices get no menu entries at all.
        if ((playlist != null) && playlist.isValidIndex(track)) {
            AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs telephony; devices reporting PHONE_TYPE_NONE get no ringtone
            // entry.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, track, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, track, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, track, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, track, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio16240_activity_title);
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
    public String[] getParentClassNamesArray() {
        // Class names of the screens that may act as this one's parent, read from an array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if ((permissionRequestCode != -1) && (permissionRequestTrack != -1)) {
                    requestStorageAndSet(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks on the player buttons.
     *
     * @param view The view that was clicked.
     */
    @Override
    public void onClick(View view) {
        // Dispatches the player buttons by view id. Play, pause and stop only do anything once the
        // service is connected, since each intent is built from the service's own action strings
        // and class.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service is handed this playlist before the play intent, and the intent
                // carries the current index (0 with no playlist) so playback starts where the list
                // cursor is.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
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
            // When the service is on this playlist the skip goes to the service; otherwise only
            // this list's cursor moves and the rows are redrawn, without starting playback.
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
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, with a toast naming
            // the new state.
            Playlist.ShuffleMode mode = getPlaylistOrder();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; from
            // ONE_TRACK, for example, the next press selects ALL_TRACKS and toasts
            // repeating_all_songs.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index set in onCreateItemContextMenu. Items with id -1
        // are not track items and go to the superclass.
        int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Only records the item and opens the spinner dialog; the actual fetch is started from
        // onPrepareDialog when the dialog is shown.
        if (groupId == 6) {
            // Show track info
            if (playlist != null) {
                AudioItem infoItem = playlist.getItem(track);
                if (infoItem != null) {
                    infoItem.type.isLiveStream();
                    pendingTrackItem = infoItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // For groups 1 to 3 the group id is also the request code: with write-settings access
            // the storage step runs now, otherwise the write-settings screen is requested first.
            // Both paths store the code and track for later.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSystemSettings()) {
                        requestStorageAndSet(1, track);
                    } else {
                        requestWriteSettingsAndSet(1, track);
                    }
                    return true;
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSystemSettings()) {
                        requestStorageAndSet(2, track);
                    } else {
                        requestWriteSettingsAndSet(2, track);
                    }
                    return true;
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSystemSettings()) {
                        requestStorageAndSet(3, track);
                    } else {
                        requestWriteSettingsAndSet(3, track);
                    }
                    return true;
                }
                break;
            case 4: {
                if (canShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(track);
                        if (selectedItem != null) {
                            String text = describeItem(selectedItem);
                            // describeItem returns an empty string for an item with neither title
                            // nor uri; the share text then falls back to listening_to with the app
                            // name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            }
            case 11: {
                // Play from cache, downloading first
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(track);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = downloadItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio16240_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent that asks the playlist
                        // manager to load the saved list file, along with the playlist id and
                        // manager action prefix.
                        Intent loadIntent = Radio16240_PlaylistManager.createLoadIntent(this, "Radio16240_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When bound the cache service is called directly; otherwise the same
                        // request is sent as a DOWNLOAD intent with the autoplay flag and
                        // PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(downloadItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // Download to cache
                if (playlist != null) {
                    AudioItem downloadItem = playlist.getItem(track);
                    if ((downloadItem != null) && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(downloadItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem cancelItem = playlist.getItem(track);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15:
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: {
                // Pause
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: {
                // Stop
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 18: {
                // Restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean restarted = false;
                    // For the current track the service stops playback and the saved progress is
                    // set to 0; for any other track only the saved progress is reset, which needs
                    // the cache service. Rows are redrawn when either happened.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(track), 0);
                        }
                        restarted = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(track), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete cached file
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(track);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(deleteItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", deleteItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // A recognised group whose conditions failed still reports the item as handled, so it does
        // not reach the superclass.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen: inflates the player controls, sets up the list, restores saved state,
        // then either builds the playlist from resources, asks the playlist manager to load it, or
        // waits for a load or expansion already in progress.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio16240_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // setInflatedId(View.NO_ID) leaves the inflated root with the id the radio_controls
            // layout gives it.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                // Something went wrong
                stub.setVisibility(View.GONE);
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
        // The layout must contain R.id.recycler; this method dereferences it without a check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        boolean showingInfo;
        if (savedInstanceState != null) {
            // showingInfo is true when the info dialog was up or a fetch was pending, and later
            // decides how old a saved playlist may be.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            // Keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A pending track info request also counts as showing track info
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingInfo = true;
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
            // Player status
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The playlist path in onCreate never sets auto-play pending; only a value restored or set
        // elsewhere would start track 0.
        autoPlayPending = false;
        // Skip loading the playlist while the playlist manager is already loading or expanding it
        if (Radio16240_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio16240_track_types, R.array.Radio16240_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // With a dialog involved the maximum age is 0 ms; otherwise it is 1000 × 60 × 60 ×
                // 24 = 86,400,000 ms, one day, which fits in an int before widening to long.
                long maxAge = (showingTrackInfo || showingInfo) ? 0 : (1000 * 60 * 60 * 24);
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // A non-expandable playlist is built at once from the file, title, description and
                // type arrays, using the stored shuffle order, repeat OFF, and this class's name
                // as id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio16240/radio_playlist_230055_130378_16240";
                Playlist.PlaylistBuilder builderWithList = builder.withResources(this, R.array.Radio16240_track_files, R.array.Radio16240_track_titles, R.array.Radio16240_track_descriptions, R.array.Radio16240_track_types);
                builderWithList.source = Playlist.PlaylistSource.AUTOMATIC;
                builderWithList.shuffleMode = getPlaylistOrder();
                builderWithList.repeatMode = Playlist.RepeatMode.OFF;
                builderWithList.id = getClass().getName();
                playlist = builderWithList.build();
                bindAdapter();
            }
        } else {
            // While the manager is already busy, a fresh start computes the expandable flags
            // itself, whereas a recreation keeps the values restored from the bundle; the finished
            // load or expansion arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio16240_track_types, R.array.Radio16240_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio16240_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyThemeColor take the toolbar theme's primary colour until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so updateTrackInfoViews and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                Radio16240.this.showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Radio16240.this.showingTrackInfo = false;
                            }
                        }).
                        create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the fetch and drops the pending item.
                        // removeDialog discards the cached spinner, so the next showDialog builds
                        // a new one and onPrepareDialog starts a fresh fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is set to always show as an action with a share icon; when sharing from
        // the menu is off it is removed.
        if (canShowShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A refresh progress requested
        // before this point is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled and the pending item dropped before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (audioService != null) {
            audioService = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share:
                String text = "";
                // Share text comes from the service's now-playing text when it is set and is not
                // the no_track placeholder. A remote item adds its uri after a space, giving
                // listening_to("News") followed by " " and the uri when the now-playing text is
                // "News".
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if ((currentTitle != null) && (currentTitle.length() > 0) && (currentTitle.equals(getString(R.string.no_track)) == false)) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.refresh:
                // The list position and state are saved before the manager replaces the playlist,
                // so bindAdapter can scroll back to them.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams get listener stats from a ShoutcastInfoTask unless their URL is
                    // the one recorded as failing, in which case the item's own title and
                    // description are shown at once with empty stats.
                    if (trackItem.type.isLiveStream()) {
                        if (isHtmlChanged(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            ShoutcastInfoTask.ResolveListener shoutcastListener = new ShoutcastInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(ListenerStats stats) {
                                    scheduleTrackInfo(trackItem, stats);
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
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{trackItem.uri});
                        } else {
                            scheduleTrackInfo(trackItem, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener = new Radio16240TrackInfoListener(this, trackItem);
                        // Files bundled as assets are read through an AssetFileDescriptor; any
                        // other item is read from its uri by a StreamInfoTask.
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String filepath = trackItem.uri;
                                String assetFolder = (playlist != null) ? playlist.folder : null;
                                // The asset path joins the playlist folder and the item uri:
                                // folder "music" and uri "a.mp3" give "music/a.mp3", while a null
                                // or empty folder leaves "a.mp3".
                                String assetPath = ((assetFolder != null) && !"".equals(assetFolder)) ? assetFolder + "/" + filepath : filepath;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            scheduleTrackInfo(trackItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item, as after a recreation that saved none, the spinner is
                    // removed after this call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    void resetTrackInfoState() {
        // Fields become empty strings, not null, which updateTrackInfoViews treats as missing:
        // each section is hidden and the title shows track_has_no_title.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /**
     * Gets the track-info dialog ready for a finished fetch: the task is done and the dialog opens
     * at its top.
     */
    void prepareTrackInfoDialog() {
        // Scroll is reset so the new contents open at the top rather than at the last saved
        // offset.
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Puts the track-info fields into the track-info dialog's views, once the dialog exists.
     */
    void updateTrackInfoViews() {
        // Does nothing until onCreateDialog has inflated trackInfoView. Each section's heading,
        // divider line and text are shown together only when its field is non-empty, and hidden
        // together otherwise.
        if (trackInfoView != null) {
            // Title
            TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                // A missing or empty title shows the track_has_no_title string instead of a blank
                // line.
                titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }
            // Artist
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            // Album
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            // Year
            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            // Shoutcast: Listeners, peak listeners, etc
            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }
            // Description
            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new description has been laid
                        // out; it is only restored when a description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio16240.this.trackInfoScrollY);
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
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, including codes passed to the
        // superclass.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio16240_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // mark again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // track info: save pending track item if any
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // If dialog is showing, get the scroll Y value
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll is read from the live view, so the value saved is where the user left
                // the description.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // Track info strings
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Player status
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheBound) {
            // cacheBound takes bindService's return value, so it is true as soon as the bind is
            // accepted, before onServiceConnected runs.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Load defaults
        playbackMode = PodcastPreferences.getPlayerType(this);

        // Connect to Audio service now
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; the connection callback
            // does the rest once the service answers.
            Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        if (null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        // On a first start the service is usually not connected yet, so this only updates the UI
        // when the service already is.
        refreshPlaybackUi();
    }

    /**
     * Runs the cache pass over this list once the cache service is bound; a running pass is
     * cancelled first.
     */
    private void startCacheSync() {
        // The task is given the activity, playlist and both services as they are now; a null
        // audioService makes it run its flag-only loop.
        if (audioCacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.playlist = playlist;
            cacheSyncTask.audioCacheService = audioCacheService;
            cacheSyncTask.audioService = audioService;
            cacheSyncTask.execute();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save an expandable playlist unless the manager is already saving or expanding it
        if (playlistExpandable && (Radio16240_PlaylistManager.isSavingOrExpanding(this) == false)) {
            // An expandable list is saved only when the manager is not already saving or expanding
            // it.
            savePlaylistToFile();
        }

        // Cancel any existing cache sync task
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        stopBlinking();

        // The cached title view and seek bar are dropped so they are looked up again after the
        // next start, and refreshPlaybackUi sets the title anew.
        trackTitleView = null;

        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int headerColor, int primaryColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "radio_event" from the activity type.
     */
    private static String getEventName() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Fixed per-screen choices: no seek bar, a time display and a track title, and cache features
     * turned off.
     */
    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasTrackTitle() {
        return true;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Reads the repeat mode name stored under "REPEAT_MODE", defaulting to OFF. A stored name that
     * is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPreferencesStore();
        String storedMode = (preferences != null) ? preferences.getString("REPEAT_MODE", null) : null;
        return (storedMode != null) ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager to expand the playlist from the resources and save it.
     */
    private void expandPlaylist() {
        // The manager receives a template playlist through its static setter and the resource
        // array ids through extras, and saves the list after expanding it; the refresh progress is
        // shown until PLAYLIST_EXPANDED or ERROR_EXPANDING hides it.
        Intent expandIntent = new Intent("com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio16240_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio16240/radio_playlist_230055_130378_16240";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistOrder();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();

        Radio16240_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio16240_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio16240_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio16240_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio16240_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16240_playlist.json");
        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Binds the playlist to the RecyclerView and starts any pending auto-play.
     */
    private void bindAdapter() {
        // The adapter is created only once; later calls hand it the new playlist, so the list
        // keeps its layout manager and scroll.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio16240));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        // Scroll to saved item
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Play selected track
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a pause on this same list or a track already playing is left alone;
                // the request is cleared either way.
                if (audioService.isStopped() || (audioService.isPaused() && (samePlaylist == false))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (samePlaylist == false))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
     * getPreferences store that holds the list position.
     */
    private SharedPreferences getPreferencesStore() {
        return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode for this activity's playlists: the stored one, else the playlist's or the
     * service's, else sequential.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        SharedPreferences preferences = getPreferencesStore();
        String storedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        Playlist.ShuffleMode mode = (storedMode != null) ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Save playback state (top item in list, player state, current track)
     */
    private void savePlaybackState() {
        // Stores the first fully visible row, the playlist's player state and current index;
        // commit writes synchronously before returning.
        if (layoutManager != null) {
            // When no row is completely visible, NO_POSITION is stored as row 0.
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
     * Carries the current track and playback state of the service's playlist over to a newly
     * loaded playlist, and hands it to the service.
     */
    private void syncPlaylistState(Playlist newPlaylist) {
        // Moves the service's current index and playback state onto a freshly loaded playlist,
        // then hands that playlist to the service. If the service holds a playlist that does not
        // match the new one, it is left alone and nothing is handed over. If the service has no
        // playlist at all, the new one is handed over without any state copied.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    // If the service's index is -1 or does not point at the item the service says
                    // it is playing, the playing item is looked up in the new list, first by item
                    // and then by uri. For example an item moved from index 3 to index 5 gives 5,
                    // and an item not found gives -1, which leaves the new list's index as it was.
                    if ((playingIndex == -1) || !AudioItem.areSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1) {
                                playingIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The state is copied even when the service already holds the new playlist, so the
                // list rows show the right playing or paused marker.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private boolean canWriteSystemSettings() {
        // Below API 23 the write-settings permission is granted at install, so no check is needed
        // and the answer is true.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager is
        // treated as having it.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private void showRefreshAction() {
        // Expanding the refresh item's action view shows the progress; without the item yet, the
        // request is parked in progressWhenReady.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            // Show the progress once the menu item exists
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Updates the title, time and buttons only when the service holds this playlist.
     */
    private void refreshPlaybackUi() {
        // Update UI to current state
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the cached title view was dropped, as after onStop or
                // playTrack, so an error or status text shown meanwhile is not overwritten on
                // every refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                String position;
                if (currentPosition != -1) {
                    position = TimeFormatter.format(currentPosition);
                } else {
                    position = "0:00";
                }
                setTimeText(position);

                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Removing before posting keeps a single updater chain running rather than one
                    // more per refresh.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlVisibility(audioService.isPlaying());
        }
    }

    private void savePlaylistToFile() {
        // The manager reads the playlist from its static holder, so it is set before the SAVE
        // intent is sent.
        Intent saveIntent = new Intent("com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.action.SAVE", null, this, Radio16240_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16240_playlist.json");
        Radio16240_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True when the service holds a playlist matching this one, whether or not it is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Called from the cache pass's background thread; true only when the cache service is bound,
     * the name is non-empty and the file exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    // For example, title "Song", artist "Band" and album "Live" give "Song (Band,
                    // Live)". When sharing the uri is allowed, a space and the uri follow. Without
                    // a title the uri alone is used. A non-empty result is wrapped in the
                    // listening_to string.
                    String details = title + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    title = details + ")";
                }
                // Remote items add their uri after the title and a space, so "Song (Band)" with a
                // remote uri becomes "Song (Band) " followed by the uri.
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Null or empty messages are ignored, which lets callers pass null to change a mode silently.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * The service's repeat mode is set even when it holds another playlist, and the mode is stored
     * so later playlists start with it; the options menu passes a null message, so only the
     * indicator shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Set the mode of the service playlist and the current activity playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both the activity's playlist and whatever playlist object the service holds get the new
     * mode, and the name is stored under "PLAYLIST_MODE" for getPlaylistOrder.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set the mode of the activity playlist and the service playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPreferencesStore();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Records the pending request, then explains why write-settings access is needed. OK opens the
     * system screen for this package with request code 50, and onActivityResult picks the request
     * up from there; cancel or dismiss clears it.
     */
    private void requestWriteSettingsAndSet(int permissionRequestCode, int track) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionRequestTrack = track;

        String explanation = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onButton = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                switch (whichButton) {
                    case AlertDialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                        startActivityForResult(intent, 50);
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                        Radio16240.this.permissionRequestCode = -1;
                        Radio16240.this.permissionRequestTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio16240.this.permissionRequestCode = -1;
                Radio16240.this.permissionRequestTrack = -1;
            }
        };
        showPermissionRationale(explanation, onButton, onCancel);
    }

    /**
     * The same click listener serves both buttons, and the button id passed to it tells them
     * apart.
     */
    private void showPermissionRationale(String explanation, DialogInterface.OnClickListener onButton, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(explanation)
                .setPositiveButton(android.R.string.ok, onButton)
                .setNegativeButton(android.R.string.cancel, onButton)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Stores the request, then asks for storage access, showing the rationale first when the
     * platform says one is due. The request code doubles as the permission request code, so
     * onRequestPermissionsResult can map 1, 2 or 3 back to a sound type.
     */
    private void requestStorageAndSet(int requestCode, int track) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String explanation = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onButton = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case AlertDialog.BUTTON_POSITIVE:
                                // Uses the field, which still holds the requestCode stored on
                                // entry unless a cancel has cleared it.
                                ActivityCompat.requestPermissions(Radio16240.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                };
                showPermissionRationale(explanation, onButton, onCancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With access already granted the sound is set at once and the pending request
            // cleared; codes other than 1 to 3 only clear it.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Returns the display name of a ringtone type.
     *
     * @param type one of the RingtoneManager values (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM).
     */
    private String getRingtoneTypeName(int type) {
        // Any type other than alarm, notification or ringtone throws IllegalArgumentException.
        int nameResId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                nameResId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                nameResId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    /**
     * Refuses with a toast when external storage is not mounted, the index is invalid, the item is
     * a live stream, or a ringtone is asked for on a device without telephony. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int item, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem selectedItem = null;
            if (playlist.isValidIndex(item)) {
                selectedItem = playlist.getItem(item);
            }
            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    String typeName = getRingtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void applyThemeColor(int color) {
        // -1 asks for the toolbar theme's primary colour; when the theme attribute does not
        // resolve, currentColor keeps its previous value.
        if (color == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                currentColor = color;
            }
        } else {
            currentColor = color;
        }
        // tintColor starts as currentColor and is replaced by the theme's tint for it when the
        // toolbar theme resolves.
        tintColor = currentColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), currentColor);
        }
        // Only currentColor is applied to the play, pause and stop buttons and the title and time
        // texts.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(currentColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(currentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateControlVisibility(boolean playing) {
        // Show pause while this playlist is playing, play otherwise
        boolean showPause = playing && isPlayingThisPlaylist();
        // Buttons are looked up again when missing, so this works even if onCreate found no
        // controls.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    private void stopBlinking() {
        // Restores the time view to visible, so stopping in the hidden phase of a blink does not
        // leave it blank; without the time view the timer is left running.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Resets the seek bar, if one exists, and the time text to 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void setTimeText(String timeText) {
        // The time view is looked up once and cached; onStop leaves this cached view in place.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Moves the list cursor to the track, then, if the adapter has that row and the service is
     * connected, hands the list to the service and sends it a play intent with the index.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter audioAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = audioAdapter != null ? audioAdapter.getItem(track) : null;
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", track);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi set the now-playing text
            // again for the new track.
            trackTitleView = null;
            // If the service reference survived a disconnect, the same play intent is used to bind
            // again; the connection callback then refreshes the UI, so this call returns before
            // refreshing.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * statusText is stored even when the title view cannot be found, so it is still saved and
     * restored.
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

    /**
     * The manager loads the saved list file only if it is no older than maxAge; a file too old or
     * missing is reported as PLAYLIST_NOT_LOADED, which expandPlaylist answers.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.action.LOAD", null, this, Radio16240_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16240_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Clears the fetch state at once, then on the UI thread removes the spinner, fills the info
     * fields from the item and any stats, and shows the info dialog.
     */
    void scheduleTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcast;
                    // A null stats or the object returned by ListenerStats.empty() leaves only the
                    // item's own title and no listener section.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stats goes under the item title after a blank
                        // line: "Station" and "Tune" give "Station", an empty line, then "Tune".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The listener section has one line each for online status, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(stats.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URL other than the one recorded as failing; a null URL gives false.
     */
    private boolean isHtmlChanged(String url) {
        return ((url != null) && (url.equals(lastBadHtml) == false));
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
        /**
         * Handles playlist-manager results. Loaded and expanded lists replace this screen's list,
         * a list not loaded is expanded from resources, and an expansion error hides the refresh
         * progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The check runs before the playlist is replaced, so it says whether the service
                // had no list or was on the previous one, and only then is the new list handed to
                // the service.
                boolean samePlaylist = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist))) {
                    samePlaylist = true;
                }
                // Stored repeat and shuffle modes are read before the swap and applied to the new
                // list, so a reload does not lose the user's choice.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Radio16240_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistState(playlist);
                    bindAdapter();
                    // A loaded list is written back to the file through the manager.
                    savePlaylistToFile();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeDisplay();
                    refreshPlaybackUi();
                    // If the playlist is paused, blink the time display
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            // A list that could not be loaded is built from resources instead; PLAYLIST_EXPANDED
            // arrives when that is done.
            if ("com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Same installation as for a loaded list, without saving, since expandPlaylist asks
            // the manager to save after expanding; the refresh progress is then hidden.
            if ("com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = false;
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist))) {
                    samePlaylist = true;
                }
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Radio16240_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistState(playlist);
                    bindAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                hideRefreshAction();
                return;
            }
            if (!"com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app230055.Radio16240.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name, else valueOf throws. Only
                // ERROR_EXPANDING changes anything here, hiding the refresh progress.
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only react to broadcasts about this activity's playlist
            if (isPlayingThisPlaylist() == false) {
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState name; valueOf throws for anything
                // else, null included.
                String serializedState = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(serializedState)) {
                    // Preparing shows the pause button and resets the time to 0:00 before the
                    // position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updateControlVisibility(false);
                        stopBlinking();
                        // On stop a real track title is cleared; the no_track placeholder is kept.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        // Playing restarts the position updater through refreshPlaybackUi and ends
                        // any pause blink.
                        refreshPlaybackUi();
                        updateControlVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updateControlVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so their playing or paused markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                hasTimeDisplay();
                int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTrackTitle();
                String text = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped and a real title is
                // shown, the new text is replaced by an empty string, so "Song" becomes a blank
                // title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                    text = "";
                }
                setTrackTitle(text);
                return;
            }
            if (!"com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Brings the cache records for every track in the playlist into line with the files on disk
     * and with what the player is doing. `activity`, `playlist`, `audioCacheService` and
     * `audioService` must be set before execute. The task stops
     * early once cancelled and returns a Boolean that says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the task reads these from its background thread.
         */
        Radio16240 activity;
        Playlist playlist;
        AudioCacheService audioCacheService;
        AudioService audioService;

        @Override
        protected final Object doInBackground(Object[] objectArray) {
            boolean itemChanged = false;
            if ((playlist != null) && (audioCacheService != null)) {
                // Queued records are downloaded during the pass only when the device is online.
                boolean downloadAllowed = NetworkState.isOnline();
                if (audioService != null) {
                    boolean isThisPlaylist = playlist.matches(audioService.getPlaylist());
                    // When the service is on another playlist, items are compared with
                    // AudioItem.empty(), so no row counts as the current track.
                    AudioItem currentItem = isThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int index = 0; (index < count) && (isCancelled() == false); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                // A record flagged as cached loses the flag when its file is
                                // missing. A DOWNLOADED record without the flag gains it if the
                                // file exists and is reset to NONE if it does not.
                                if (cacheItem.flagged) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (isThisPlaylist == false || isCurrentTrack == false)) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }
                            // The current track's record follows the player whether or not it was
                            // downloaded: STREAMING or PLAYING while playing, PAUSED while paused,
                            // and unchanged otherwise.
                            if (isThisPlaylist && isCurrentTrack) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player service only the file flags are reconciled; continue
                    // skips records that need no change, so they do not set itemChanged.
                    int count = playlist.size();
                    for (int index = 0; (index < count) && (isCancelled() == false); ++index) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (audioCacheService.isDownloaded(url)) {
                                CacheItem cacheItem = audioCacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setItemFlag(url, true);
                                    } else {
                                        audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemChanged = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }
            return new Boolean(itemChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean itemsChanged = ((Boolean) result).booleanValue();
            if (isCancelled() == false && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
