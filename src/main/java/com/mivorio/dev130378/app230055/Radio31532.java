/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with play, pause, stop, previous and next controls, a blinking time while paused, and a progress
 * loop. onStart binds the audio and cache services and registers three local broadcast receivers;
 * onStop undoes all of that. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by Radio31532_PlaylistManager, whose broadcasts replace the
 * playlist field and pass it to the service. Row menus start cache downloads, set a track as
 * ringtone, notification or alarm sound after settings and storage permission steps, share text,
 * or open a track-info dialog filled by background metadata tasks. Shuffle and repeat modes and
 * the list scroll row are stored in SharedPreferences, and the dialog state is kept through the
 * instance-state bundle.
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
 * Acts as its own click listener for the control buttons and as both row listeners of
 * PlaylistAdapter. setupList passes this activity to the adapter three times, so a row tap reaches
 * onItemClick and a row menu is built by onCreateItemContextMenu, whose choices come back through
 * onContextItemSelected.
 */
public class Radio31532
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Intent extra read only in onCreate on a fresh start, never after recreation. A value of 0 or
     * more becomes autoPlayTrack and is played once the service connects or setupList runs; -1,
     * the default when the extra is absent, means no auto-play.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Name of the app-wide preferences file returned by getPrefs. It holds the shuffle and repeat
     * mode names and is separate from the activity-private preferences that savePlaybackState
     * writes with getPreferences.
     */
    private static final String APP_PREFS = "com.mivorio.dev130378.app230055.AudioActivity";
    /**
     * PLAYER_STATE, CURRENT_TRACK and LIST_INDEX are keys in the activity-private preferences
     * written by savePlaybackState; setupList reads LIST_INDEX back to restore the scroll row.
     */
    private static final String PLAYER_STATE = "playerState";
    /**
     * Keys in the app-wide preferences: PLAYLIST_MODE holds a ShuffleMode name and REPEAT_MODE a
     * RepeatMode name. Each is written by its setter with name() and parsed back with valueOf, so
     * a renamed enum constant would make the stored value fail to parse.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    private static final String CURRENT_TRACK = "currentTrack";

    private static final String LIST_INDEX = "listIndex";

    // Keys for instance save state
    private static final String KEY_TRACK_INFO_ITEM = "GettingTrackInfo";
    /**
     * Saves lastBadHtml, the stream URL whose stats lookup last failed, so a recreated activity
     * still skips the lookup for that stream and shows its stored text at once.
     */
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Saves whether the metadata dialog was open. On restore this flag, or a saved pending item,
     * makes onCreate ask for a playlist load with a max age of 0.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Saved only while the dialog is open and its ScrollView is found; onCreate reads it with a
     * default of 0, so the dialog reopens at the top when the key is absent.
     */
    private static final String KEY_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    /**
     * Saves progressWhenReady, so a refresh spinner requested before the options menu existed is
     * still shown when onCreateOptionsMenu runs after recreation.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * stashed sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set from bindService's return value in onStart and again when the connection arrives; onStop
     * unbinds the cache service only while it is true, then clears it.
     */
    private boolean cacheBound;
    /**
     * When the cache service connects, this selects the shared cache file, passes the activity's
     * own cache file to mergeAndDelete, and then starts the cache pass. The task reference is kept
     * in cacheSyncTask so onStop can cancel it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
                ComponentName name,
                IBinder iBinder) {
            // The binder carries the service in serviceRef, read with get(); the cast assumes this
            // connection is only ever bound to AudioCacheService, as onStart does.
            audioCacheService =
                    (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            // The shared file audio_cache.dat is selected before the merge call, so the merge runs
            // with that file already chosen.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(
                    "Radio31532_cache.dat");
            // The cache pass brings the rows' cache states in line with the cached files
            cacheSyncTask = new CacheSyncTask();
            // doInBackground reads every value through this radio field rather than the outer
            // instance, so it has to be set before execute(); a null here would fail on the first
            // read of radio.playlist.
            cacheSyncTask.radio = Radio31532.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(
                ComponentName name) {
            cacheRequest = null;
        }
    };

    private CacheStatusListener cacheRequest;
    /**
     * Null until the cache connection fires. Every use here tests it for null; the download and
     * delete actions then start AudioCacheService with an intent instead, while cancel and reset
     * do nothing without it.
     */
    private AudioCacheService audioCacheService;
    /**
     * True from a bindService call until onStop. It keeps onStart from binding a second time while
     * the first bind is still pending, and lets onStop unbind a connection that has not arrived
     * yet.
     */
    private boolean serviceBinding;
    /**
     * Set when the audio connection arrives and cleared on disconnect or onStop. playTrack binds
     * again with its PLAY intent when it is false.
     */
    private boolean serviceBound;
    /**
     * The bound playback service, null before the connection arrives and after onDestroy; each
     * method tests it, directly or through isPlayingThisPlaylist, before calling it.
     */
    private AudioService audioService;
    /**
     * On connect this syncs the controls, restarts the blink when this playlist is paused,
     * reconciles playlists, and last runs any pending auto-play. An empty service playlist is
     * replaced by this activity's one with auto-start off; a service already holding a matching
     * playlist lends its object to this activity and its adapter.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;

            // Always sync the UI with the latest from the service
            refreshPlaybackUi();

            // Fire up the blinker if we're already paused
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciling needs a playlist; if it has not loaded yet, PlaylistManagerReceiver and
            // setupList hand it to the service later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service playlist takes this one, with auto-start turned off,
                // so the service has a playlist to play without starting by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    // Make sure this activity is sync'd with the service already playing the playlist.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // autoPlayTrack takes precedence over autoPlayPending, and each is cleared after
                // use so a later reconnect does not start playback again. Example: launched with
                // AutoPlayTrack 2, the connection plays row 2 and sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Looked up lazily by resetProgress and set to null in onStop. While it is null,
     * progressRunnable and the position broadcast update only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Cached by setTrackTitle. playTrack and onStop set it to null, and refreshPlaybackUi writes
     * the now-playing text only when it is null, so nulling it forces the title to be rewritten on
     * the next sync.
     */
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with
     * R.string.no_track to decide whether a stop or an empty now-playing text clears the title.
     */
    private String statusText;

    /**
     * The playlist shown in the list. It is replaced by load and expand broadcasts or by the
     * service's matching object, and stays null until one of those or onCreate supplies it.
     */
    private Playlist playlist;
    /**
     * Local broadcast channel created in onCreate; onStart registers the receivers on it and
     * onStop removes them.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private static boolean enabled = true;
    /**
     * Shared by all instances of the activity and used only for the parent-reachability check.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    private int toolbarColor;
    /**
     * -1 means not yet set; onCreate fills it from the app's accent color, and it is passed to
     * AppUtils.getAppName when a share falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Stash for a sound request waiting on a permission: the type (1 ringtone, 2 notification, 3
     * alarm) and the row index. Both go back to -1 when the request finishes, is refused or is
     * cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so quick mode changes replace the text on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Colors for the control icons and texts; applyThemeColors replaces them from the toolbar
     * theme or from the swatch passed to it.
     */
    private int toolbarThemeColor = 0xdfffffff;
    private int toolbarTintColor = 0xdfffffff;

    /**
     * Switches for the row menu. Each is checked when the menu is built and again when an item is
     * chosen, so an entry is ignored if its switch is off.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Blink phase: the next tick shows the time when it is true and hides it when false, then
     * flips it.
     */
    private boolean blinkOn = false;

    /**
     * Set in onCreate. Several methods call recyclerView.getAdapter() without a null test, so they
     * rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Held only while needRefreshAction is true; otherwise null, and showRefreshSpinner then
     * records the request in progressWhenReady instead of expanding the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when a spinner was asked for before the refresh item existed; onCreateOptionsMenu shows
     * it then, and hideRefreshSpinner clears it.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while the metadata dialog should show its fields. Its OK button and its cancel clear
     * it, and onPrepareDialog fills the views only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog and onSaveInstanceState
     * look up its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog's ScrollView. It is reset to 0 for each new result and restored
     * from the bundle after recreation; onPrepareDialog posts a scroll to it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row item whose info dialog 3 is fetching. It is saved in the bundle, so after recreation
     * onPrepareDialog can read it again when the dialog is shown.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it;
     * cleared when a result arrives.
     */
    TrackInfoTask metadataTask;
    /**
     * Declared volatile so that a write from the stats task's error callback is seen by later
     * calls to isNewTrackInfo.
     */
    volatile String lastBadHtml;

    /**
     * Whether the playlist is built through the manager's expand step. It decides whether onStop
     * saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private int rotation = -1;
    /**
     * Row to play once the service and the list are ready; -1 means none. It is reset to -1 after
     * the first attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * The running cache pass, kept so onStop can cancel it with cancel(true).
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the thread that builds the activity, the main thread, so runnables posted from
     * task callbacks run their dialog work there.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time's visibility, so the time is visible on every other tick;
            // with no time view the phase is left as it is.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the bar and time once, then reposts itself after 1000 ms only while the service
     * reports playing, so the loop ends by itself after a pause or stop. onStop removes posts from
     * both views.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {

            // After onDestroy clears audioService, a pending post ends here.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means none is known, and the text shows 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setTimeText("0:00");
                }
                // The repost goes on the seek bar when it exists and on the time view otherwise;
                // onStop removes it from both.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
                return;
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                setTimeText(TimeFormatter.format(pos));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeView.postDelayed(progressRunnable, 1000);
            }
        }
    };

    // Item click listener interface

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored; any other index goes to playTrack, which also binds the
        // service when it is not bound yet.
        if (itemIndex < 0) {
            return;
        }
        playTrack(itemIndex);

        // Analytics
        getEventName();
        getActivityTitleForAnalytics();
    }

    // Context menu

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each entry stores the row index as its item id and the action as its group id, which
        // onContextItemSelected reads back. Example: on row 5 with sharing on, Share is added with
        // group 4 and id 5.
        if (playlist == null
                || !playlist.isValidIndex(itemIndex)) {
            return;
        }
        AudioItem item = playlist.getItem(itemIndex);
        // Track info is offered only for a real item; a null item gets the generic header and no
        // info entry.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // A ringtone also needs telephony; hasTelephony counts a missing TelephonyManager as
        // present.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row index set when the menu was built; -1 marks an entry with no row,
        // which goes to the superclass.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent;
        int errorId;
        // The group id picks the action and the item id the row. Groups 1 to 3 are sound types, 4
        // is share, 6 is track info, and 11 to 19 are download, playback and cache actions.
        switch (item.getGroupId()) {

            case 1: // ringtone
                // With its switch off a sound entry breaks out of the switch, and the method still
                // returns true at the end without acting.
                if (!ringtoneAllowed) {
                    break;
                }
                // Write-settings access comes first. If it is already granted the flow moves
                // straight to the storage-permission step; otherwise the user is asked, and
                // onActivityResult continues with the stashed type and row.
                if (canWriteSettings()) {
                    requestSoundPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                return true;

            case 2: // notification sound
                if (!notificationAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSoundPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                return true;

            case 3: // alarm sound
                if (!alarmAllowed) {
                    break;
                }
                if (canWriteSettings()) {
                    requestSoundPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                return true;

            case 4: // share
                if (!shareAllowed) {
                    break;
                }
                // The text comes from buildNowPlayingText; an empty result, for an item with
                // neither title nor URI, falls back to the listening_to text with the app name.
                intent = null;
                if (playlist != null) {
                    AudioItem songItem = playlist.getItem(trackIndex);
                    if (songItem != null) {
                        String shareText = buildNowPlayingText(songItem);
                        if (shareText.length() == 0) {
                            String defaultText = AppUtils.getAppName(this, accentColor);
                            shareText = getString(R.string.listening_to, defaultText);
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        errorId = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                } else {
                    errorId = R.string.error_no_playlist;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                }
                // Only a built share intent returns here; the error paths fall through to break
                // and the final return true.
                if (intent != null) {
                    startActivity(intent);
                    return true;
                }
                break;

            case 6: // track info
                // Stores the item for onPrepareDialog and opens progress dialog 3, whose
                // preparation starts the lookup that fits the item.
                if (playlist != null) {
                    AudioItem songItem = playlist.getItem(trackIndex);
                    if (songItem != null) {
                        songItem.type.isLiveStream();
                        pendingTrackItem = songItem;
                        showDialog(3);
                    }
                }
                break;

            // Download and play: builds a PLAY intent for AudioService with the row index, player
            // type 3, the playlist id and the manager's action prefix, wraps it in a
            // PendingIntent, and hands it to the cache service with the download. Live streams and
            // items that are not downloadable are skipped.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem songItem = playlist.getItem(trackIndex);
                    if (songItem != null && songItem.isDownloadable() && !songItem.type.isLiveStream()) {
                        // The request code comes from RequestCodes.next(). With flags 0,
                        // getService returns an existing PendingIntent, keeping its old extras,
                        // when the request code and intent match one already held.
                        int pendingDownloadPurpose =
                                RequestCodes.next();
                        // Parameters needed for intents we'll send to the cache service
                        Playlist pl = playlist;
                        String itemTitle = songItem.title;
                        Intent actionPlayIntent =
                                new Intent(
                                        "com.mivorio.dev130378.app230055.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                        actionPlayIntent.putExtra(
                                "com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
                                trackIndex);
                        actionPlayIntent.putExtra(
                                "com.mivorio.dev130378.app230055.extra.PLAYER_TYPE",
                                3);
                        if (pl != null) {
                            actionPlayIntent.putExtra(
                                    "com.mivorio.dev130378.app230055.extra.PLAYLIST_ID",
                                    pl.id);
                        }
                        actionPlayIntent.putExtra(
                                "com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio31532_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            actionPlayIntent.putExtra(
                                    "com.mivorio.dev130378.app230055.extra.TITLE",
                                    itemTitle);
                        }
                        // The play intent also carries a PendingIntent that starts a load of
                        // Radio31532_playlist.json through Radio31532_PlaylistManager.
                        Intent loadIntent =
                                Radio31532_PlaylistManager.newLoadIntent(
                                        this,
                                        "Radio31532_playlist.json");
                        actionPlayIntent.putExtra(
                                "com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pi =
                                PendingIntent.getService(
                                        this,
                                        pendingDownloadPurpose,
                                        actionPlayIntent,
                                        0);
                        // A bound cache service gets the call directly; without one,
                        // AudioCacheService is started with a DOWNLOAD intent carrying the URI,
                        // autoplay true and the same PendingIntent.
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        songItem.uri,
                                        false,
                                        true,
                                        pi);
                            } else {
                                Intent cacheAction =
                                        new Intent(
                                                "com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                cacheAction.putExtra(
                                        "com.mivorio.dev130378.app230055.extra.FROM_URI",
                                        songItem.uri);
                                cacheAction.putExtra(
                                        "com.mivorio.dev130378.app230055.extra.AUTOPLAY",
                                        true);
                                cacheAction.putExtra(
                                        "com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT",
                                        pi);

                                startService(cacheAction);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            errorId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Plain download: the same guards as download-and-play but no play intent; the
            // started-service path sends AUTOPLAY false.
            case 12: // download
                if (playlist != null) {
                    AudioItem songItem = playlist.getItem(trackIndex);
                    if (songItem != null && songItem.isDownloadable() && !songItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(songItem.uri);
                        } else {
                            Intent cacheAction =
                                    new Intent(
                                            "com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                            cacheAction.putExtra(
                                    "com.mivorio.dev130378.app230055.extra.FROM_URI",
                                    songItem.uri);
                            cacheAction.putExtra(
                                    "com.mivorio.dev130378.app230055.extra.AUTOPLAY",
                                    false);

                            startService(cacheAction);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; with none the choice does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem songItem =
                            playlist.getItem(trackIndex);

                    if (songItem != null) {
                        audioCacheService.cancelDownload(songItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the row, just as a tap would.
            case 14:
            case 15:
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of a service playlist that
            // matches this one; the intent uses the service's own action string and class.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack =
                            playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack =
                            playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex);
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent =
                                new Intent(
                                        audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Resets a row's cache progress to 0. For the current track, playback is stopped
            // first. The rows are redrawn only when a change was handed to the cache service,
            // tracked by handled.
            case 18: // reset cache progress
                if (audioService != null
                        && playlist != null) {
                    boolean isCurrentTrack =
                            playlist.matches(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(trackIndex);
                    boolean handled = false;
                    if (isCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getUri(trackIndex),
                                    0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(
                                playlist.getUri(trackIndex),
                                0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adp = recyclerView.getAdapter();
                        if (adp != null) {
                            adp.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the cached file through the bound service or, when unbound, by starting
            // AudioCacheService with a DELETE intent and the URI.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem songItem = playlist.getItem(trackIndex);
                    if (songItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(songItem.uri);
                        } else {
                            Intent cacheAction =
                                    new Intent(
                                            "com.mivorio.dev130378.app230055.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);

                            cacheAction.putExtra(
                                    "com.mivorio.dev130378.app230055.extra.FROM_URI",
                                    songItem.uri);

                            startService(cacheAction);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ActivityHelper, passing this activity and the key "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds "title (artist, album, year) url", leaving out empty parts, and wraps it in
     * R.string.listening_to. Title "Song", artist "A" and year "1999" give the inner text "Song
     * (A, 1999)". With only album "B" it is "Song (B)". The URL is added only when isRemote is
     * true. Without a title the URL alone is used. A null item, or an item with neither title nor
     * URL, formats an empty string.
     */
    private String buildNowPlayingText(
            AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // Each field that is present is added in the order artist, album, year, the first
                // without a separator and each later one after ", ". Example: artist A, album B,
                // year 1999 give "Song (A, B, 1999)".
                if (haveArtist || haveAlbum || haveYear) {
                    result = title + " (";
                    if (haveArtist) {
                        result += artist;
                        if (haveAlbum) {
                            result += ", " + album;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            result += album;
                            if (haveYear) {
                                result += ", " + year;
                            }
                        } else if (haveYear) {
                            result += year;
                        }
                    }
                    result += ")";
                } else {
                    result = title;
                }
                // Only remote items get their URI added, after a space; title Song with remote URI
                // u gives "Song u".
                if (item.isRemote()) {
                    String url = item.uri;
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += url;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    result = item.uri;
                }
            }
        }
        // Only non-empty text is wrapped, so callers can test length() == 0 to choose their own
        // fallback.
        if (result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }
        return result;
    }

    /**
     * Before API level 23 (M) write-settings access is granted at install, so only newer systems
     * are checked.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only PHONE_TYPE_NONE, as on devices without a phone radio, makes this false; a missing
     * TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stashes the type and row, then asks through a confirm dialog. OK opens the system
     * write-settings screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult
     * picks up the stash; Cancel or back clears it.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int result) {
                        switch (result) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry.
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev130378.app230055"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * True for a non-null URL other than lastBadHtml; a null URL counts as not new, so a stream
     * without a URI never starts a lookup.
     */
    private boolean isNewTrackInfo(
            String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Resolves the cache file name to a path through the cache service and checks that the file
     * exists on disk. It is false when the service is not bound or the name is null or empty.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null
                && path != null
                && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }


    /**
     * Second step of the sound flow. With storage permission already granted the sound is set at
     * once and the stash cleared; otherwise permission is requested, first with an explanation if
     * the user refused before. The request code is the sound type, and onRequestPermissionsResult
     * maps it back: 1 ringtone, 2 notification, 3 alarm.
     */
    private void requestSoundPermission(final int ringtoneType, int trackIndex) {

        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        int permissionState =
                ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            // Permission already granted
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Shown if the user has denied the permission before
            showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int result) {
                            switch (result) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stashed type as the request code, the same code the
                                    // direct request below uses.
                                    ActivityCompat.requestPermissions(
                                            Radio31532.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
        } else {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant it receives;
     * the cancel listener handles back-press and outside taps.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called from the stats lookup. It clears the task and pending item at once, then on the
     * handler's thread closes progress dialog 3, fills the fields from the stats and opens dialog
     * 2 at the top.
     */
    void showStreamInfo(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            setStreamTrackInfo(item, stats);
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                            isNewTrackInfo(item.uri);
                        }
                    });
        }
    }

    /**
     * Clears the track-info fields, the step that Radio31532TrackInfoListener and
     * Radio31532TrackInfoFallback take first.
     */
    void clearTrackInfo() {
        // All six fields become empty strings rather than null, so onPrepareDialog hides every
        // optional section and shows the no-title text.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Shows the fields in the track-info dialog when it is already open. */
    void refreshTrackInfoViews() {
        // showDialog on a managed dialog calls onPrepareDialog again, which rewrites the fields
        // into the open view.
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(2);
        }
    }

    /** The next track-info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        // onPrepareDialog posts a scroll to this offset, so 0 brings the description back to its
        // top.
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields for a live stream from its listener stats: the current song goes
     * below the item title after a blank line, and the stats text lists status, current and
     * unique, peak and max listeners, and bitrate, one per line. Without stats only the item title
     * and description are set.
     */
    private void setStreamTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        // The check compares by reference with ListenerStats.empty(), the value showStreamInfo
        // receives when the lookup is skipped.
        if (stats != null && stats != ListenerStats.empty()) {
            String lineBreak =
                    System.getProperty("line.separator");
            // Example: item title Station with song title Tune gives Station, two line separators,
            // then Tune; an empty song title leaves Station alone.
            trackInfoTitle =
                    (stats.getSongTitle().length() > 0)
                            ? item.title
                            + lineBreak
                            + lineBreak
                            + stats.getSongTitle()
                            : item.title;
            shoutcastText =
                    getString(
                            stats.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline) +
                    lineBreak +
                    getString(
                            R.string.metadata_current_listeners,
                            stats.currentListeners,
                            stats.uniqueListeners) +
                    lineBreak +
                    getString(
                            R.string.metadata_peak_listeners,
                            stats.peakListeners) +
                    lineBreak +
                    getString(
                            R.string.metadata_max_listeners,
                            stats.maxListeners) +
                    lineBreak +
                    getString(
                            R.string.metadata_bitrate,
                            stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Streams have no tag fields, so artist, album and year are cleared and their sections
        // hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Asks the playlist manager to load Radio31532_playlist.json, passing maxAge in milliseconds
     * through; onCreate passes 0 while track info is shown or being restored.
     * PlaylistManagerReceiver handles the broadcasts that follow.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent loadIntent;
        loadIntent = new Intent("com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.action.LOAD", null, this,
                Radio31532_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio31532_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Sets the shuffle mode on this playlist and on the service's playlist, which may be a
     * different object, then stores the mode name in the app-wide preferences and shows the
     * message if there is one.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode mode, String message) {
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

        // Save new setting for use next time the app runs
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE, mode.name());
                // commit() writes at once on this thread; getPlaylistMode reads the name back the
                // next time a playlist is built or loaded.
                ed.commit();
            }
        }

        // Notify user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode and this playlist through its field, and the name
     * is stored so the next load restores it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Save new setting for use next time the app runs
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE, mode.name());
                ed.commit();
            }
        }

        // Confirm change to user
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once, then reused through setText, so a new message replaces
            // the one on screen.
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
     * -1 means no swatch: the color is the primary color of the toolbar theme, and stays as it was
     * if the theme attribute is missing. Any other value is used as it is. toolbarTintColor is
     * then derived from the same theme, and the play, pause and stop icons and the title and time
     * texts are tinted with toolbarThemeColor.
     */
    private void applyThemeColors(int songListColor) {
        if (songListColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            toolbarThemeColor = songListColor;
        }
        toolbarTintColor = toolbarThemeColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme),
                    toolbarThemeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's shape and replaces its color.
            play.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarThemeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarThemeColor);
        }
        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pause shows only when the service is playing and holds this playlist; in every other case
     * play shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean showPause;
        showPause = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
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
     * Hands a loaded playlist to the service while keeping the track it is on. If the service
     * holds another playlist object that matches, the current index is carried over; a playlist
     * that does not match returns early and leaves the service untouched. Example: the service is
     * at index 3 but plays item X, now at 5 in the new list, so the new list is set to 5.
     */
    private void mergeAndSelect(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index transfer below is skipped when the service already holds this
                // activity's playlist instance.
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The old index is kept only when the item there is the same as the one the
                    // service plays; otherwise the item is searched for, first as an item and then
                    // by URI, and -1 is left when it is missing.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist takes the service's playback state, so savePlaybackState later
                // stores the live state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Routes the control views by id. Play, pause and stop need the bound service; previous and
     * next fall back to moving this playlist's index; the shuffle and repeat indicators change the
     * modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and sends its play action with the playlist's
        // current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent =
                        new Intent(
                                audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                int track = 0;
                if (playlist != null) {
                    track = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra(
                        "com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
                        track);
                serviceIntent.putExtra(
                        "com.mivorio.dev130378.app230055.extra.PLAYER_TYPE",
                        3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent =
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent =
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(serviceIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise they
            // move this playlist's index and redraw the rows without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent =
                        new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(serviceIntent);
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
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent =
                        new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass());
                startService(serviceIntent);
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
            // SEQUENTIAL becomes SHUFFLE, and any other value, a null from getPlaylistMode
            // included, becomes SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a null playlist or mode
            // counts as OFF.
            Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                mode = playlist.repeatMode;
            }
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

    /**
     * Saves the dialog fields and flags that onCreate restores; playback state is not part of the
     * bundle, since the service holds it.
     */
    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);


        // Stored only while a lookup is running; its presence makes onCreate treat track info as
        // being restored.
        if (pendingTrackItem != null) {
            saveState.putParcelable(KEY_TRACK_INFO_ITEM, pendingTrackItem);
        }
        saveState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        saveState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live ScrollView only while the dialog is open;
        // otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                saveState.putInt(KEY_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }

        saveState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        saveState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        saveState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        saveState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        saveState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        saveState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        saveState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        saveState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        saveState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        saveState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Sets a playlist built from the path, modes and id as the manager's current one, then asks
     * the manager to expand the four resource arrays into it and save the result to
     * Radio31532_playlist.json. The PLAYLIST_EXPANDED broadcast brings the playlist back.
     */
    private void reloadPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio31532_PlaylistManager.class);
        Playlist.PlaylistBuilder plBuilder =
                new Playlist.PlaylistBuilder(this);
        // Same path and id as the playlist onCreate builds directly, so both routes give playlists
        // with the same identity fields.
        plBuilder.path = "Radio31532/radio_playlist_230055_130378_31532";
        plBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        plBuilder.shuffleMode = getPlaylistMode();
        plBuilder.repeatMode = Playlist.RepeatMode.OFF;
        plBuilder.id = getClass().getName();
        Radio31532_PlaylistManager.setCurrentPlaylist(plBuilder.build());
        expandIntent.putExtra(
                "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio31532_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio31532_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio31532_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio31532_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
                "Radio31532_playlist.json");
        expandIntent.putExtra(
                "com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        // The PLAYLIST_EXPANDED and ERROR_EXPANDING handlers hide the spinner again.
        showRefreshSpinner();
    }

    /**
     * Stores the first fully visible row and, with a playlist, its state name and current index.
     * It runs in onPause and before a refresh, so setupList can restore the row afterwards.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            // No row fully visible, such as one row taller than the list, gives -1; 0 is stored
            // then.
            if (firstVisibleIndex == -1) {
                firstVisibleIndex = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor ed = state.edit();
                if (ed != null) {
                    ed.putInt(LIST_INDEX, firstVisibleIndex);
                    if (playlist != null) {
                        ed.putString(
                                PLAYER_STATE,
                                playlist.playerState.name());
                        ed.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it later, restores the
     * saved scroll row, then runs any auto-play request. Auto-play starts only when the service is
     * stopped, or paused on another playlist, so a paused playback of this playlist is left alone.
     */
    private void setupList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            RecyclerView.Adapter adapter =
                    new PlaylistAdapter(
                            Radio31532.this,
                            Radio31532.this,
                            Radio31532.this,
                            playlist,
                            R.layout.audio_list_row_radio31532);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int firstVisibleIndex = state.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        // Auto-play needs both a playlist and a bound service; without the service,
        // onServiceConnected runs the request instead.
        if (playlist != null
                && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist =
                        playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !isCurrentPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing to auto-play: return before autoPlayPending is touched.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Private app-wide preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(APP_PREFS, MODE_PRIVATE);
    }

    /**
     * A stored mode wins; without one the playlist's mode, then the service's mode, then
     * SEQUENTIAL. A stored name with no matching constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode result = null;
        String savedMode = getPrefs().getString(PLAYLIST_MODE, null);
        if (savedMode != null) {
            result = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored repeat and computed shuffle modes, merge it into the service and
     * rebuild the list; NOT_LOADED falls back to expanding from resources; an expand error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // wasPlaying is true when the service has no playlist or one matching the old playlist
            // field; it is worked out before the field is replaced.
            boolean wasPlaying = false;
            if ("com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))) {
                    wasPlaying = true;
                }
                // Repeat comes from the stored mode, shuffle from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist =
                        Radio31532_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeAndSelect(playlist);
                    setupList();
                    // A loaded playlist is saved back after the merge.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // Fire up the blinker if we're already paused
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            // With no loadable playlist, the list is rebuilt from the resource arrays through
            // reloadPlaylist, which also shows the spinner.
            if ("com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                reloadPlaylist();
                return;
            }

            if ("com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist))) {
                    wasPlaying = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist =
                        Radio31532_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeAndSelect(playlist);
                    setupList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
                return;
            }

            if ("com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The ERROR broadcast carries a PlaylistStatus name. Only ERROR_EXPANDING has an
            // effect here, hiding the spinner reloadPlaylist showed; a name with no matching
            // constant makes valueOf throw.
            if ("com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Dialog 2 inflates a fresh trackInfoView, which onPrepareDialog fills; both buttons clear
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * running task and removes the dialog, so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: // Metadata
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                        (new AlertDialog.Builder(this))
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;

            // The lookup is not started here: onPrepareDialog starts it, and runs on every
            // showDialog(3).
            case 3: // Getting stream info
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dlg;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2 each optional section, artist, album, year, stats and description, shows its
     * heading, line and text when its field is non-empty and is hidden otherwise. For dialog 3 it
     * starts the lookup: stats for live streams, tags from the asset or from the URI for other
     * items.
     */
    @Override
    protected void onPrepareDialog(
            int id,
            Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: // Metadata
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        titleText.setText(
                                trackInfoTitle != null
                                        && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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

                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling before layout would be limited by the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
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

            case 3: { // Getting stream info
                // With no pending item, such as after recreation with no lookup running, the
                // progress dialog is removed at once through the handler.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // A URL that failed before skips the network lookup and opens the dialog
                        // with ListenerStats.empty(), so only the item's title and description
                        // show.
                        if (isNewTrackInfo(item.uri)) {
                            pendingTrackItem = item;

                            ShoutcastInfoTask.ResolveListener listener =
                                    new ShoutcastInfoTask.ResolveListener() {
                                        @Override
                                        public void onResolved(
                                                ListenerStats stats) {
                                            showStreamInfo(item, stats);
                                        }

                                        @Override
                                        public void onError(String streamUrl, int code) {
                                            // Only codes -3 and -1 keep the stream from being
                                            // asked again.
                                            if (code == -3 || code == -1) {
                                                lastBadHtml = streamUrl;
                                            }
                                        }
                                    };

                            ShoutcastInfoTask task =
                                    new ShoutcastInfoTask(listener);
                            metadataTask = task;
                            // The task is stored before execute(), so the progress dialog's cancel
                            // can stop it.
                            task.execute(item.uri);
                        } else {
                            showStreamInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoCallback listener =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onTrackInfo(
                                            final TrackInfo info) {
                                        // The callback may arrive off the main thread, so the
                                        // fields are set and the dialogs swapped in a runnable
                                        // posted to the handler; a null info leaves artist, album
                                        // and year empty.
                                        metadataTask = null;
                                        pendingTrackItem = null;
                                        if (handler != null) {
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                    // The title and description come from the playlist
                                                    // item, the rest from the file's tags; a file that
                                                    // could not be read shows none.
                                                    trackInfoTitle = item.title;
                                                    trackInfoAlbum = info != null ? info.album : "";
                                                    trackInfoArtist = info != null ? info.artist : "";
                                                    trackInfoYear = info != null ? info.year : "";
                                                    trackInfoShoutcast = "";
                                                    trackInfoDescription = item.description;
                                                    trackInfoScrollY = 0;
                                                    showingTrackInfo = true;
                                                    showDialog(2);
                                                }
                                            });
                                        }
                                    }
                                };

                        // Assets are opened under the playlist folder when one is set: folder
                        // music and URI a.mp3 give music/a.mp3. An IOException from openFd drops
                        // the task and the pending item and removes the progress dialog.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            metadataTask = task;
                            try {
                                String url = item.uri;
                                String folder =
                                        playlist.folder;
                                if (folder != null
                                        && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                AssetFileDescriptor fd =
                                        getAssets().openFd(url);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task =
                                    new StreamInfoTask(listener);
                            metadataTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int typeNameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Applies the audio service's broadcasts to the controls and rows, ignoring all of them while
     * the service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore events from the audio service if this playlist isn't the one playing.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                // Preparing shows pause and resets the bar and time; Stopped resets them and
                // clears the title unless it already reads no_track; Playing resyncs from the
                // service; Paused shows play and starts the blink.
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The rows are redrawn after every state change so the list follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text is blanked while the
                // service is stopped and the title does not already read no_track; the title then
                // shows nothing until playback starts again.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * Sets the current index, then sends PLAY with that index to the service, handing it this
     * playlist with player type 3 and auto-start off first. An index the adapter cannot resolve
     * stops the method, but the index set above stays.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter plAdapter =
                (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (plAdapter != null) {
            item = plAdapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            Radio31532.this,
                            audioService.getClass());
            intent.putExtra(
                    "com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
                    trackIndex);
            startService(intent);
            // Dropping the cached title view makes the next refreshPlaybackUi write the new
            // track's title.
            titleView = null;
            // When not yet bound, the PLAY intent doubles as the bind intent, and
            // onServiceConnected resyncs the controls; when bound they resync now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(
                        intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    // Refresh button
    private void showRefreshSpinner() {
        // Expanding the refresh item's action view shows the spinner; with no item yet,
        // progressWhenReady records the request for onCreateOptionsMenu.
        boolean delay = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delay = false;
        }
        progressWhenReady = delay;
    }

    // Refresh button
    private void hideRefreshSpinner() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time is made visible when blinking stops, since the blinker may have left it hidden;
     * with no time view nothing is stopped.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the bar at 0 and the time at 0:00, looking the bar up first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Brings the controls in line with the service when it holds this playlist: title, time,
     * progress loop and buttons. With another playlist playing, nothing changes.
     */
    private void refreshPlaybackUi() {
        // Sync to the current state of the service

        if (audioService == null) {
            return;
        }
        if (isPlayingThisPlaylist()) {

            // Show the track title
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the view is not cached yet, so the text set by
                // broadcasts is not replaced on every sync.
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                setTimeText(
                        pos != -1
                                ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Earlier posts are removed first, so repeated syncs do not stack progress
                    // loops on the time view.
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(
                            progressRunnable,
                            1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text is still saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * True only when the service is bound, this playlist exists, and it matches the service's
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {

        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Walks every row in the background and brings its cache record in line with the disk and the
     * player. A flagged record whose file is gone loses its flag; an unflagged DOWNLOADED record
     * is flagged when its file exists and reset to NONE otherwise. With a bound player, QUEUED
     * items are downloaded when online, stale PLAYING or STREAMING marks become STOPPED, and the
     * current item gets STREAMING, PLAYING or PAUSED. The result tells whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio31532 radio;

        @Override
        protected Object doInBackground(Object[] objects) {
            Playlist pl = radio.playlist;
            boolean changed = false;

            if (pl != null && radio.audioCacheService != null) {
                // The network state is read once, before the loop.
                boolean downloadAllowed = NetworkState.isOnline();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist =
                            pl.matches(radio.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), and the checks below also require isCurrentPlaylist.
                    AudioItem currentItem = (isCurrentPlaylist
                            ? radio.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int playlistLength = pl.size();
                    // isCancelled() is checked for each row, so onStop's cancel(true) ends the
                    // loop at the next row.
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = pl.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = radio.audioCacheService.getItem(uri);
                                // A flagged record keeps its flag only while its file exists.
                                if (ci.flagged) {
                                    if (!radio.cachedFileExists(ci.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (radio.cachedFileExists(ci.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // ci.state comes from the record fetched before the updates above,
                                // so a status set just now is not seen.
                                CacheItem.CacheState state = ci.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        radio.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // record as it is.
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run; rows that need no change
                    // are skipped by continue and do not set changed.
                    int playlistLength = pl.size();
                    for (int i = 0; i < playlistLength && !isCancelled(); i++) {
                        AudioItem item = pl.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.isDownloaded(uri)) {
                                CacheItem ci = radio.audioCacheService.getItem(uri);
                                if (ci.flagged) {
                                    if (radio.cachedFileExists(ci.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (radio.cachedFileExists(ci.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object changedResult) {
            // Runs on the main thread; the rows are redrawn only when not cancelled, something
            // changed and the list still exists.
            Boolean changed = (Boolean)changedResult;
            if (!isCancelled()
                    && changed
                    && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Hands the item, the playlist folder and the sound type to SetRingtoneService after these
     * checks: external storage mounted, a playlist, a valid row, not a live stream, and telephony
     * when setting a ringtone. Each failed check shows its own toast.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem itm =
                        playlist.isValidIndex(trackIndex)
                                ? playlist.getItem(trackIndex)
                                : null;
                if (itm != null) {
                    if (itm.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony()
                            && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent =
                                new Intent(Radio31532.this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM",
                                itm);
                        intent.putExtra(
                                "com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist is set as the manager's current one before the SAVE intent for
     * Radio31532_playlist.json is sent.
     */
    private void savePlaylist() {
        Intent saveIntent;
        saveIntent = new Intent("com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.action.SAVE", null, this,
                Radio31532_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio31532_playlist.json");
        Radio31532_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Back from the write-settings screen, the result code is not used; canWriteSettings decides
     * whether the stashed request continues.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    // Continue with the stashed request now that the user has
                    // allowed the app to write settings.
                    requestSoundPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                // The user didn't give us access, so just clear pending state
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {

        // Codes 1 to 3 are the sound types used when asking. An empty grant array, which the
        // platform sends when the request is interrupted, counts as denied. The stash is cleared
        // in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A dark color of -1 leaves the controls' background as it is; the body swatch goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(
            int colorPrimaryDark,
            int swatchBody) {
        if (colorPrimaryDark != -1) {
            toolbarColor = colorPrimaryDark;

            LinearLayout musicControls =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchBody);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio31532_activity_title);
    }

    /**
     * Lowercases "Radio" and adds "_event", giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Share is kept as an always-visible action while shareMenuVisible is set and removed
     * otherwise. The refresh item stays only while needRefreshAction is set, and a spinner asked
     * for earlier is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(
            Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(
                R.menu.radio_list_options_menu,
                menu);

        // Show the share button as an action if enabled, otherwise remove it.
        if (shareMenuVisible) {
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

        // Show the refresh button only when the playlist can be refreshed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(
                inflater,
                menu,
                true);
    }

    @Override
    public boolean onOptionsItemSelected(
            MenuItem item) {
        boolean handled = false;

        // Stop and refresh mark the item handled; the shuffle choices leave handled false, so they
        // also go to the superclass, and the repeat choices count as handled only with a playlist.
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent =
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistOrder(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistOrder(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handled = true;
                }
                break;

            // The scroll row is saved before the reload, so setupList restores it after the
            // expand.
            case R.id.refresh:
                savePlaybackState();
                reloadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // With a current track in the service, the text is its now-playing text, unless
                // that reads no_track, followed by the URI for a remote item. Otherwise the
                // playlist's current item is formatted, and empty text falls back to the app name.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null
                            && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = buildNowPlayingText(currentItem);
                }
                if (shareText.length() == 0) {
                    String defaultText = AppUtils.getAppName(this, accentColor);
                    shareText = getString(R.string.listening_to, defaultText);
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
        }

        boolean result = handled;
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(
            Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the controls, wires the buttons and list, restores the dialog state, then gets the
     * playlist. If the manager is not already loading, an expandable playlist is loaded through
     * startPlaylistLoad and a fixed one is built from the resource arrays and shown at once. If it
     * is loading, only the flags and spinner are set, and a broadcast brings the playlist later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio31532_activity_title);

        // The stub is inflated before the buttons are looked up, since findViewById finds them
        // only once they are in the view tree.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated controls keep the id set in their own layout.
            vs.setInflatedId(View.NO_ID);
            View stubView = vs.inflate();
            if (stubView == null) {
                vs.setVisibility(View.GONE);
            }
        }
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its size, so it
        // can skip a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // True when the dialog was open or a lookup was pending at save time; it only affects the
        // max age of the load below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(KEY_TRACK_INFO_ITEM);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start; after recreation the request has already been
        // handled.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not loading, the playlist is started here; expandable playlists also
        // get the refresh item.
        if (!Radio31532_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio31532_track_types,
                            R.array.Radio31532_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is PLAYLIST_CACHE_MILLISECS, 24 h. When track info is shown or being
                // restored, 0 is passed instead.
                startPlaylistLoad(
                        !showingTrackInfo && !restoringTrackInfo
                                ? Radio31532_PlaylistManager.PLAYLIST_CACHE_MILLISECS
                                : 0L);
            } else {
                Playlist.PlaylistBuilder plBuilder = new Playlist.PlaylistBuilder(this);
                plBuilder.path = "Radio31532/radio_playlist_230055_130378_31532";
                Playlist.PlaylistBuilder tracksBuilder = plBuilder
                        .withResources(this,
                                R.array.Radio31532_track_files,
                                R.array.Radio31532_track_titles,
                                R.array.Radio31532_track_descriptions,
                                R.array.Radio31532_track_types);

                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                setupList();
            }
        } else {
            // A load is already running; on a fresh start the flags are worked out again, and the
            // spinner is shown while the manager is still expanding.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio31532_track_types,
                                R.array.Radio31532_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio31532_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout =
                (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadAd(this, adLayout);

        WindowManager manager =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display =
                manager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Binds the audio service with a START intent and the cache service, registers the three local
     * receivers, and syncs the controls with a service that is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent =
                    new Intent(
                            "com.mivorio.dev130378.app230055.audio.action.START",
                            null,
                            this,
                            AudioService.class);
            intent.putExtra(
                    "com.mivorio.dev130378.app230055.extra.PLAYER_TYPE",
                    3);
            bindService(
                    intent,
                    audioConnection,
                    Context.BIND_AUTO_CREATE);
        }
        // The cache service, for the cache pass
        if (!cacheBound) {
            // bindService returns whether the bind was made, and that value decides whether onStop
            // unbinds.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters and clears
        // them, so each start registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver,
                        filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31532.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is running, cancels the cache
     * pass, unbinds both services, unregisters the receivers, and stops the progress and blink
     * loops.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop unless the manager is already saving, so
        // its index and modes are on disk when onRestart reloads it.
        if (playlistExpandable && !Radio31532_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding covers a bind whose connection has not arrived yet; unbinding still
        // releases it.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }
        stopBlinking();
        // titleView and seekBar are cleared so the next start looks them up again; a null
        // titleView also makes refreshPlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * For an expandable playlist the manager's status decides the reload: EXPANDED expands again
     * from resources, SAVED loads the file with PLAYLIST_CACHE_MILLISECS as max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio31532_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(Radio31532_PlaylistManager.PLAYLIST_CACHE_MILLISECS);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancels a running info task and drops the pending item and the service reference, so later
     * callbacks find null.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Loads the ad into contentAdLayout again when the base class reports a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }
}
