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
 * The activity is the click listener for the player buttons and both the item-click and the
 * context-menu listener for the PlaylistAdapter it creates in refreshAdapter. Taps on rows
 * therefore arrive in onItemClick, and long presses build their menu in onCreateItemContextMenu.
 */
public class Radio16245
  extends MivorioActivity
  implements View.OnClickListener
  , PlaylistAdapter.ItemClickListener
  , PlaylistAdapter.ItemContextMenuListener {

    private static boolean sEnabled = true;
    /**
     * Returned by getActivityTypeForAnalytics and lowercased by getAnalyticsEventName into the
     * event name, giving "radio_event".
     */
    private static final String sAnalyticsType = "Radio";
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about sParentKey.
     */
    private static MivorioActivity.ActivityHelper sParentChecker = new MivorioActivity.ActivityHelper();
    private static final String sParentKey = "material";

    /**
     * Ids for the managed dialogs. showDialog with either id goes through onCreateDialog once and
     * through onPrepareDialog on every show, and removeDialog discards the instance so the next
     * show builds it afresh.
     */
    private static final int kTrackInfoDialog = 2;
    private static final int kGettingTrackInfoDialog = 3;
    /**
     * Request code for the system write-settings screen, which onActivityResult matches on. It
     * stays clear of the runtime permission request codes 1 to 3, which carry the sound type.
     */
    private static final int kWriteSettingsRequestCode = 50;

    // shared preferences file
    private static final String kPrefs = "com.mivorio.dev130378.app230055.AudioActivity";
    /**
     * These three keys live in getPreferences(MODE_PRIVATE), the activity's own preferences file,
     * not in the kPrefs file that holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private static final String kListIndex = "listIndex";
    private static final String kPlayerState = "playerState";
    private static final String kCurrentTrack = "currentTrack";

    /**
     * Background color for the player controls, taken from onToolbarSwatchReady whenever the
     * swatch is not -1.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance state and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * Taken from the binder's serviceRef in onServiceConnected, so it can be null even while
     * bound. onServiceDisconnected leaves it set and onDestroy clears it, which is why each use
     * checks for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set from the result of bindService in onStart and again when the connection arrives; onStop
     * unbinds only while it is true.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The running cache pass, kept so onStop can cancel it; each cache service connection starts a
     * new one.
     */
    private PlaylistCacheSyncTask cacheSyncTask;

    /**
     * The track info layout inflated by onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info text. It is reset to 0 for each new lookup and carried
     * through the instance state, so a recreated dialog reopens at the same place.
     */
    int trackInfoScrollY;
    /**
     * Text for each track info section. An empty or null value hides that section, and an empty
     * title shows the track_has_no_title placeholder instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, read in
     * onPrepareDialog to start the lookup, and cleared when the result arrives or the lookup is
     * cancelled.
     */
    AudioItem pendingTrack;
    /**
     * The lookup in flight, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The last live stream URL whose lookup failed with code -1 or -3. isNewHtml turns that URL
     * away, so the next request for the same stream shows the dialog without listener stats. The
     * field is volatile so a write from the task's error callback is seen by whichever thread
     * reads it next.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that Radio16245_PlaylistManager loads or
     * expands. It decides whether the refresh menu item is kept, whether onStop saves the playlist
     * and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // options menu items that need updating
    private MenuItem refreshMenuItem;

    // indicates we need to start the progressbar when we create the option menu
    private boolean refreshProgressActive;

    // indicates whether a menu item may indicate refresh progress
    private boolean needRefreshAction;

    /**
     * True while the track info dialog should be showing. It is set when a result is shown,
     * cleared by the dialog's OK button and by cancel, and saved across recreation.
     * onPrepareDialog fills the views only while it is true.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusListener cacheStatusListener;

    /**
     * Looked up only when a Stopped state arrives, and cleared in onStop. While it is null, the
     * position code updates the time text alone.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not resolved yet. onCreate fills it with the accent color, which the share fallback
     * passes to AppUtils.getAppName.
     */
    int themeColor = -1;
    /**
     * A ringtone request waiting on a permission: type 1, 2 or 3 for ringtone, notification or
     * alarm, plus the playlist index. -1 in either field means no request, and each decline or
     * completion resets both.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused for every later message.
     */
    private Toast toast = null;
    /**
     * Defaults until applyToolbarColors runs; 0xDFFFFFFF is white with an alpha of 0xDF.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set when bindService is issued, and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still pending at stop is released as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The sound-setting entries appear in the context menu only when their flag is true. At these
     * initial values, only track info and share are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread together with the activity, so runnables posted to it from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    // track to play when service is finally ready
    private int autoPlayTrack = -1;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service from the binder's serviceRef. get() can yield null, which the
            // checks below allow for, yet serviceBound is set either way.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes title, time and buttons at once; updatePlaybackViews does nothing unless
            // the service plays a playlist matching this one.
            updatePlaybackViews();
            // A service paused on this playlist starts the elapsed time blinking, as a Paused
            // broadcast would, because that broadcast may have been sent while the receivers were
            // unregistered.
            if (audioService != null && isServicePlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciles the two playlists. A non-empty service playlist that matches this one
            // replaces the local instance, so both share one current index and state. A non-empty
            // one that does not match is left alone. A missing or empty one is replaced by this
            // playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Sets player type 3 and turns auto start off, as playTrack does before
                        // playing.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A track from the launching intent wins over the pending first-track request.
                // Both are cleared so playback starts only once, and the return skips the second
                // check.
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
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops here; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at audio_cache.dat and runs mergeAndDelete with this
            // activity's own cache file name before the sync pass starts, so the pass reads the
            // cache after that call.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio16245_cache.dat");
            // The cache pass brings the rows' cache states in line with the cached files
            cacheSyncTask = new PlaylistCacheSyncTask();
            cacheSyncTask.activity = Radio16245.this;
            // The pass runs in the background and is cancelled in onStop; each reconnection starts
            // a fresh one.
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache status listener is dropped together with the service connection.
            cacheStatusListener = null;
        }
    };

    // toggles the visibility of the elapsed time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick applies blinkVisible and then flips it, so the time text alternates
            // between visible and hidden. Nothing happens before the time view has been found.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            // While a seek bar exists, each run copies the service position into it and into the
            // time text. It then reposts itself one second later, but only while the service is
            // playing, so the loop ends by itself on pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // The else branch covers -1, which means the service has no position: the bar
                    // is given -1, which ProgressBar clamps to its lower bound, and the time reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the text is updated and the repost goes through the
                // time view. updatePlaybackViews removes pending runs from that view before it
                // posts a new one.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share or now-playing line. With title "Song", artist "A", no album and year "Y",
     * it gives "Song (A, Y)". A remote item also gets its URI appended after a space. Without a
     * title, only the URI is used. A non-empty result is wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                title = itemTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised group is added only when at least one of artist, album and
                // year is present. Missing parts drop out along with their commas, so album "B"
                // and year "Y" alone give "Song (B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    title = item.uri;
                }
            }
        }
        // An empty result, from a null item or one with neither title nor URI, is returned as ""
        // without wrapping. The share paths test for that and fall back to the app name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * The request is stored first because the permission callbacks carry only a request code. The
     * sound type itself is used as that code, so onRequestPermissionsResult knows which sound to
     * set and reads the index from pendingTrackIndex.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
            // When the user has declined before, a rationale dialog comes first, and the system
            // prompt appears only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // showPermissionRationale wires this listener to both buttons, so
                            // which tells them apart. Any button other than OK falls through to
                            // the negative case and drops the pending request.
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio16245.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                    return;
                                default:
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }
            // No rationale is needed, so the permission is requested at once. The pending values
            // stay set until onRequestPermissionsResult clears them.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // request codes 1-3 map to ringtone, notification and alarm sound
        switch (type) {
            case 1:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Reached only with the permission held; the request is finished, so the pending values
        // are reset.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Radio16245_PlaylistManager, as a started service, to load the saved
     * Radio16245_playlist.json, with maxAge as its age limit in milliseconds. The answer comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter makes the
     * receiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.action.LOAD", null,
            this, Radio16245_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16245_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // The track-info steps of the TrackInfoListener/TrackInfoFallback helpers: clear the fields,
    // refill the shown dialog from them, and open the dialog at the top.
    void clearTrackInfo() {
        // Sets all six to the empty string rather than null. onPrepareDialog treats the two alike,
        // hiding each section and showing the no-title placeholder.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    void updateTrackInfoViews() {
        // showDialog runs onPrepareDialog on each call, which copies the current fields into the
        // open dialog's views.
        if (showingTrackInfo) showDialog(kTrackInfoDialog);
    }

    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then posts the view work to the main-thread handler, so it
     * runs on the UI thread whichever thread delivers the result.
     */
    void onTrackInfoLoaded(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(kGettingTrackInfoDialog);
                    // Listener stats are used only when they are non-null and not
                    // ListenerStats.empty(), the value passed when a known failing stream is
                    // skipped.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // With stats, the song playing is shown under the station title after a
                        // blank line: station "Jazz" with song "Blue" gives "Jazz", an empty line,
                        // then "Blue". An empty song title leaves the station title alone.
                        trackInfoTitle = (stats.getSongTitle().length() > 0) ?
                            item.title + lineSeparator + lineSeparator + stats.getSongTitle() :
                            item.title;
                        // Five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        trackInfoShoutcast =
                            getString(stats.online !=
                                0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // A stream carries no artist, album or year here, so those sections stay
                    // hidden, and the scroll resets to the top for the new content.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(kTrackInfoDialog);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's, which may be a separate
     * instance, then stores its name under PLAYLIST_MODE so getShuffleMode and later playlist
     * builds use it. commit writes synchronously. A null or empty message, as passed from the
     * options menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode and the local playlist gets it directly; the
     * mode's name is stored under REPEAT_MODE in the kPrefs file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both OK and Cancel, so it must switch on which. Dismissing with
     * back or an outside touch goes to cancelListener instead.
     */
    private void showPermissionRationale(String message,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Pause shows only while playing a playlist that matches this one, so a service playing some
     * other list leaves Play visible here. Exactly one of the two buttons is visible after each
     * call, provided both are found.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaylist();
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

    /**
     * Returns false for a null URI and for the one URI remembered as failing. Only the latest
     * failure is kept, so a second failing stream makes the first eligible again.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Opens the system write-settings screen for this package after a rationale. The result
     * arrives in onActivityResult under kWriteSettingsRequestCode, which continues with the stored
     * type and index.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                            startActivityForResult(settingsIntent, kWriteSettingsRequestCode);
                            return;
                        }
                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            return;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    // Brings the new playlist in line with the one the service is playing, then hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; otherwise nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service's position is carried over only when the service holds a different
                // instance. A service playlist that does not match the new one is left playing,
                // and the new list is not handed over.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if that slot still holds the service's
                    // current item. Otherwise the current item is searched for in the new list,
                    // first as an item and then by URI. For example, if index 4 no longer holds
                    // the current track and that track sits at index 2 in the new list, index 2 is
                    // used.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                        || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's index as it was.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state into the new list, so a later
                // savePlaybackState stores what the service is actually doing.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing; a single toast is created lazily and reused.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int color) {
        // -1 asks for the primary color of the theme's toolbar. When that theme attribute is
        // missing, primaryColor keeps its previous value.
        if (color == -1) {
            // find primary color from theme
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor falls back to primaryColor, and becomes the theme's tint for it when the
        // toolbar theme resolves.
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Tints the play, pause and stop icons and colors the title and time text with
        // primaryColor; views missing from the layout are skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio. Each failure shows a long toast and stops. On success,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use and caches it; onStop leaves this cached view in place.
     */
    private void setTimeText(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * Marks the index as current on the local playlist and takes the item from the adapter, which
     * therefore must show that same playlist. Only with both an item and a service does it hand
     * over the playlist and send the play action with TRACK_INDEX. recyclerView must already be
     * set, as onCreate does.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updatePlaybackViews set the title
            // again, since it writes the title only while that view is null.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same intent, and
            // onServiceConnected then refreshes the views.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackViews();
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives an instance state
     * save.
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
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int textId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    textId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    textId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            textId = R.string.alarm_sound;
        }
        return getString(textId);
    }

    private static String getAnalyticsEventName() {
        return sAnalyticsType.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and to save it
     * as Radio16245_playlist.json afterwards. The builder carries the settings the result keeps:
     * the stored shuffle mode, repeat off, and the class name as id. The refresh spinner runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio16245_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.path = "Radio16245/radio_playlist_230055_130378_16245";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio16245_PlaylistManager.setLastPlaylist(expander.build());    // must be set before call to startService
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio16245_track_files);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio16245_track_titles);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio16245_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio16245_track_types);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16245_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter once, with this activity as click and context menu listener, and
     * afterwards only swaps its playlist. It then scrolls to the position savePlaybackState
     * stored, or 0 when none is stored.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this, this, this, playlist, R.layout.audio_list_row_radio16245));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollPos = prefs.getInt(kListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPos);
            }
        }

        // Deferred auto-play starts only if the service is stopped, or is paused on a different
        // playlist. Both requests are consumed either way.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||, so a stopped service plays, a paused one plays only
                // when it holds a different playlist, and a playing service is left alone. For
                // example, a service paused on this same playlist drops the request without
                // playing.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With nothing pending, the method leaves without touching the flags.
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

    private SharedPreferences getPrefs() {
        return getSharedPreferences(kPrefs, MODE_PRIVATE);
    }

    /**
     * Sources in order: the stored PLAYLIST_MODE, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Saves the first fully visible row, or 0 when none qualifies, for example with an empty list.
     * With a playlist, it also saves the player state and current index. Nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int savedPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (savedPosition == RecyclerView.NO_POSITION) {
                savedPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt(kListIndex, savedPosition);
                    if (playlist != null) {
                        edit.putString(kPlayerState, playlist.playerState.name());
                        edit.putInt(kCurrentTrack, playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    // true if the service is playing this activity's playlist
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Forces the time text visible, so stopping during a blink does not leave it hidden; nothing
     * happens before the time view has been found.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so the method returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device that reports PHONE_TYPE_NONE, such as a tablet without a radio, cannot take a
     * ringtone; a missing TelephonyManager counts as capable.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Until the options menu exists there is no refresh item, so the request is remembered in
     * refreshProgressActive, and onCreateOptionsMenu starts the spinner once it finds the item.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        refreshProgressActive = pending;
    }

    /**
     * Clears the remembered request as well, so a later menu creation does not restart the
     * spinner.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Acts only when the service plays a playlist matching this one. With a current track, it sets
     * the title if the cached title view was dropped, shows the position, and restarts the
     * one-second position loop from the time view while playing.
     */
    private void updatePlaybackViews() {
        if (audioService != null && isServicePlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(positionUpdater);
                    timeCurrentView.postDelayed(positionUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager and asks it to write Radio16245_playlist.json.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.action.SAVE", null,
            this, Radio16245_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16245_playlist.json");
        Radio16245_PlaylistManager.setLastPlaylist(playlist);    // must be set before call to startService
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id names the action and its item id carries the row position, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. Track info is offered only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio16245_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return sAnalyticsType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
        return sParentChecker.isReachable(this, sParentKey);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Back from the write-settings screen: if writing is now allowed and a request is pending,
        // the flow continues to the storage permission step; if not, the request is dropped.
        if (requestCode == kWriteSettingsRequestCode) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and starts from its current index, or
            // from index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // Prev and next go to the service only while it plays this playlist. Otherwise
                // they move the local current index and redraw the rows, without playing anything.
                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isServicePlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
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
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Handles the context menu items; the group id tells which action was chosen
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position; -1 marks an item that does not carry a position,
        // and it goes to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The lookup itself starts in onPrepareDialog for the progress dialog,
                        // which reads pendingTrack.
                        pendingTrack = audioItem;
                        showDialog(kGettingTrackInfoDialog);
                    }
                }
                break;
            case 1:
                // Set ringtone
                if (ringtoneAllowed) {
                    // Two permissions are needed in turn: write settings first, through the system
                    // screen, then external storage at run time. Each step resumes the next with
                    // the stored type and index.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    }
                    else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                // Set notification tone
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                // Set alarm tone
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                // Share
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String itemText = nowPlayingText(audioItem);
                            // When the item yields no text, the message names the app instead.
                            String message = itemText.length() == 0 ?
                                getString(R.string.listening_to, AppUtils.getAppName(this, themeColor)) :
                                itemText;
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
                break;
            case 11:
                // Play from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code for each PendingIntent keeps it from matching an
                        // earlier one, because PendingIntent matching ignores extras and would
                        // otherwise return the old play intent.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;

                        String audioTitle = audioItem.title;
                        Intent audioPlayIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY",
                            null, this, AudioService.class);
                        audioPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", position);
                        audioPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            audioPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                        }
                        audioPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio16245_PlaylistManager.getPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            audioPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", audioTitle);
                        }
                        // Also passes a PendingIntent, under its own request code, that reloads
                        // Radio16245_playlist.json through the playlist manager.
                        Intent loadIntent = Radio16245_PlaylistManager.buildLoadIntent(this, "Radio16245_playlist.json");
                        audioPlayIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent audioPlayPendingIntent = PendingIntent.getService(this, requestCode, audioPlayIntent, 0);
                        // The play intent is attached as the download's autoplay intent and sent
                        // straight to the bound cache service, or through a DOWNLOAD intent when
                        // that service is not bound.
                        if (audioPlayPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, audioPlayPendingIntent);
                            }
                            else {
                                // download via service
                                Intent cacheIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT",
                                    audioPlayPendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads without playing, through the bound cache service or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Play
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row the service is currently on, and only while it
            // plays this playlist; other rows are ignored.
            case 16:
                // Pause
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null &&
                    playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Clear resets the item's stored progress to 0. On the row the service is playing from
            // this list, playback stops first; on other rows the reset needs the bound cache
            // service. Rows are redrawn only when something changed.
            case 18:
                // Clear
                if (audioService != null && playlist != null) {
                    boolean cleared = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        }
                        cleared = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getUri(position), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes to the bound cache service, or as a DELETE intent when that service is
            // not bound.
            case 19:
                // Delete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // Needed before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio16245_activity_title);

        // inflate player controls if available
        ViewStub compactControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (compactControlsStub != null) {
            compactControlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the ids from their own layout.
            compactControlsStub.setInflatedId(View.NO_ID);
            // inflate returns the inflated controls; a null result hides the stub.
            if (compactControlsStub.inflate() == null) {
                compactControlsStub.setVisibility(View.GONE);
            }
        }

        // Listeners are attached only to the buttons found in the layout.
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

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Content changes do not change the RecyclerView's own size, so it need not re-measure
        // itself when the adapter changes.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }
        boolean isRestoring;
        // isRestoring becomes true when the saved state had the track info dialog open or a lookup
        // in progress.
        if (savedState != null) {
            // Restore value of members from saved state
            isRestoring = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isRestoring;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrack = savedState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                isRestoring = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshProgressActive = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        else {
            isRestoring = false;
        }
        Intent intent = getIntent();
        // Auto play comes from the launching intent only on a fresh start, so a recreated activity
        // does not replay it.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is made, and its
        // broadcast delivers the playlist.
        if (!Radio16245_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio16245_track_types,
                R.array.Radio16245_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a stored playlist up to a day old is used unless track info is being restored
                loadPlaylist(!showingTrackInfo && !isRestoring ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Not expandable: the playlist is built straight from the resource arrays, with
                // the stored shuffle mode and repeat off, and shown at once; playback waits for
                // the service connection.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.path = "Radio16245/radio_playlist_230055_130378_16245";
                Playlist.PlaylistBuilder resources = expander.withResources(this,
                    R.array.Radio16245_track_files,
                    R.array.Radio16245_track_titles,
                    R.array.Radio16245_track_descriptions,
                    R.array.Radio16245_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshAdapter();
            }
        } else {
            // On recreation, playlistExpandable and needRefreshAction come from the saved state;
            // on a fresh start they are computed here.
            if (savedState == null) {
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this,
                        R.array.Radio16245_track_types,
                        R.array.Radio16245_track_files
                    );
            }
            // Restores the spinner for an expansion that is still running.
            if (Radio16245_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Set the stream which should be adjusted by the Volume Control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // detect initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case kTrackInfoDialog:
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach it; the
                // dialog is built once and refilled on each show.
                trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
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
            case kGettingTrackInfoDialog:
                ProgressDialog trackInfoProgress = new ProgressDialog(this);
                trackInfoProgress.setMessage(getString(R.string.getting_track_info));
                trackInfoProgress.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next request
                // builds a fresh one and onPrepareDialog starts a new lookup.
                trackInfoProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(kGettingTrackInfoDialog);
                        }
                    }
                });
                return trackInfoProgress;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareMenuVisible is set, share is pinned to the action bar with its icon; otherwise
        // the item is removed.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep the refresh item, and a spinner requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshProgress();
            }
        }
        else {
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
        // Stops the lookup and drops the service reference before the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    // This is the actual callback for the menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean used;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                used = true;
                break;
            }
            case R.id.goto_current_track: {
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                used = true;
                break;
            }
            // Shuffle items report themselves unused after changing the mode, so the item still
            // reaches the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                used = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                used = false;
                break;
            // Repeat items need a playlist; without one they pass to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    used = true;
                    break;
                }
                used = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    used = true;
                    break;
                }
                used = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    used = true;
                    break;
                }
                used = false;
                break;
            // Message sources in order: the service's now-playing text, unless it is empty or the
            // no_track string, with the current item's URI added for a remote item; then the local
            // current item through nowPlayingText; then the app name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = nowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                used = true;
                break;
            }
            // Saves the list position first, then rebuilds the playlist from resources;
            // refreshAdapter later scrolls back to that position.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                used = true;
                break;
            default:
                used = false;
                break;
        }
        if (!used) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the scroll position and playback state each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case kTrackInfoDialog: {
                // Fills the dialog only while showingTrackInfo is set. Each section's heading,
                // divider line and text are shown together when its text is non-empty and hidden
                // together otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out.
                            final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case kGettingTrackInfoDialog: {
                // Starts the lookup for pendingTrack. A live stream asks a ShoutcastInfoTask for
                // listener stats unless its URL failed before, an asset is read through
                // AssetInfoTask, and anything else goes through StreamInfoTask. Each path ends in
                // the track info dialog.
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrack = item;
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(ListenerStats stats) {
                                    Radio16245.this.onTrackInfoLoaded(item, stats);
                                }

                                @Override
                                public void onError(String streamUrl, int code) {
                                    // Only error codes -1 and -3 mark the URL as failing; other
                                    // errors leave it eligible.
                                    if (code == -1 || code == -3) lastBadHtml = streamUrl;
                                }
                            });
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                            break;
                        }
                        // A stream that failed before is shown straight away with empty stats,
                        // skipping the network.
                        onTrackInfoLoaded(item, ListenerStats.empty());
                        break;
                    }
                    pendingTrack = item;
                    TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo meta) {
                            // The callback clears the lookup state, then posts the dialog switch
                            // to the main thread.
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(kGettingTrackInfoDialog);
                                        if (meta != null && meta != null) {
                                            trackInfoTitle = meta.title;
                                            trackInfoAlbum = meta.album;
                                            String artist = meta.artist;
                                            String albumArtist = meta.artist;
                                            if (artist != null && artist.length() > 0) {
                                                trackInfoArtist = artist;
                                                if (albumArtist != null && albumArtist.length() > 0 && !artist.equals(albumArtist)) {
                                                    trackInfoArtist += ", " + albumArtist;
                                                }
                                            } else {
                                                trackInfoArtist = albumArtist;
                                            }
                                            String year = meta.year;
                                            String date = meta.year;
                                            if (date != null && date.length() > 0 && !date.equals(year)) {
                                                trackInfoYear = year + " (" + date + ")";
                                            } else {
                                                trackInfoYear = year;
                                            }
                                            // The description always comes from the playlist item.
                                            trackInfoDescription = item.description;
                                        } else {
                                            // Without metadata, the item's title and description
                                            // are shown and the other sections hide.
                                            trackInfoTitle = item.title;
                                            trackInfoAlbum = "";
                                            trackInfoArtist = "";
                                            trackInfoYear = "";
                                            trackInfoDescription = item.description;
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(kTrackInfoDialog);
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // Assets live under the playlist folder when it is set: folder F and
                            // uri a.mp3 give F/a.mp3, while an empty or null folder gives a.mp3.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(kGettingTrackInfoDialog);
                                        trackInfoTitle = item.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(kTrackInfoDialog);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                    trackInfoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    break;
                }
                // With no pending track, the progress dialog is removed through a post, which runs
                // after showDialog has finished with it.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(kGettingTrackInfoDialog);
                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type from setSoundWithPermission, and a grant sets the
        // stored index as that sound. Whatever the result, the pending request is cleared.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from stopped, an expandable playlist checks the manager's last status:
        // EXPANDED expands again, SAVED reloads the saved file with a one-day limit, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio16245_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the instance is being carried across a configuration change; onPause clears
        // the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Save the user's state
        if (pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // value is stored, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds with the START action and player type 3; the flags stop a second bind from
        // starting while one is pending or held.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this,
                AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service, for the cache pass
        if (!cacheBound) {
            // The bind result is stored, so a failed bind leaves cacheBound false and the next
            // onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start through LocalBroadcastManager, so only
        // broadcasts sent inside this process reach it; onStop unregisters and nulls each one.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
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
            IntentFilter intentFilter = new IntentFilter(
                "com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerIntentFilter = new IntentFilter(
                "com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerIntentFilter.addAction(
                "com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerIntentFilter.addAction(
                "com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerIntentFilter.addAction(
                "com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerIntentFilter.addAction(
                "com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.broadcast.ERROR");
            playlistManagerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerIntentFilter);
            }
        }
        // Refreshes at once when a service is already connected; before the connection it does
        // nothing.
        updatePlaybackViews();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop, unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio16245_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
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
        // Stops the position loop on both views it may be posted to.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(positionUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(positionUpdater);
        }
        stopBlinking();
        // Dropping the cached views makes the next start look them up again, and in the title's
        // case write it again.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
        // -1 means no swatch, which leaves the controls' background unchanged. The text color is
        // applied either way, with -1 falling back to the theme.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(bodyTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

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
     * Handles the playlist manager's answers while the activity is started; loads and expansions
     * replace the activity's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is measured against the old playlist before it is replaced. It is
                // true when the service has no playlist or its playlist matches the old one, and
                // false when there is no service.
                boolean samePlaylist = false;
                if (audioService != null) {
                    samePlaylist = audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio16245_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    // The loaded list always starts with repeat off and the stored shuffle mode;
                    // it is synced into the service, shown, and written back to disk.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    // When the service had no playlist or held the old one, the new list is handed
                    // over even if syncServicePlaylist declined it.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Views and blinking follow the service's state for the new list.
                    updatePlaybackViews();
                    if (audioService != null && isServicePlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like a load, except that the manager has already saved the expanded list,
                // and the spinner stops even when no playlist came back.
                boolean samePlaylist = false;
                if (audioService != null) {
                    samePlaylist = audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist);
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio16245_PlaylistManager.getLastPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app230055.Radio16245.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // An unknown status name makes valueOf throw. Only an expansion error is acted
                    // on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Receives playback broadcasts from the service while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about a playlist other than this one are ignored.
            if (!isServicePlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant; valueOf throws on anything
                // else, including a missing extra.
                String audioState = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(audioState)) {
                    // Preparing: show the new title, the pause button and a zeroed time, and stop
                    // any blink.
                    case Preparing: {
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
                    }
                    // Stopped: zero the bar and the time, show play, and blank the title unless it
                    // is the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing: updatePlaybackViews restarts the position loop.
                    case Playing: {
                        updatePlaybackViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Each state change redraws every row, so the rows' play states follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                // Empty text means no track. Otherwise, when the service is stopped and a real
                // title is showing, the title is blanked instead of updated.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        // override when stopped, but a current track is assigned
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                // An error message replaces the title, and statusText keeps it.
                String message = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player
    final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The activity whose playlist, services and list view the pass reads and updates.
         */
        Radio16245 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Records whether any cache state changed, so onPostExecute redraws only then.
            boolean updated = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null) {
                // The online state is sampled once for the whole pass.
                boolean online = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean samePlaylist = playlist.matches(
                        activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist, so
                    // samePosition stays false for every item and no item is marked as the one
                    // playing.
                    AudioItem currentItem = samePlaylist ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int size = playlist.size();
                    // Cancellation is checked before each item, so onStop stops the pass between
                    // items.
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            // PlaylistCacheSyncTask.doInBackground runs off the main thread but
                            // reads the activity's fields directly, so the activity field must be
                            // set before execute.
                            boolean samePosition = audioItem.isSameAs(currentItem);
                            // For a downloaded item, a flagged one whose file is gone is
                            // unflagged. An unflagged one in DOWNLOADED state is flagged when its
                            // file exists and reset to NONE when it does not.
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.flagged) {
                                    boolean fileExists =
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(
                                            cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        updated = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists =
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A download left QUEUED is restarted only while online, and only
                                // for downloadable items that are not live streams.
                                if (online && itemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // restart download
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING ||
                                    itemState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark becomes STOPPED on any item
                                    // other than the service's current one, and on every item when
                                    // the service plays another list.
                                    if (!(samePlaylist && samePosition)) {
                                        // stop playing
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current item is then marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves its mark
                            // as it is.
                            if (samePlaylist && samePosition) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the file checks run. continue skips items
                    // whose state is already right, so updated is set only when a flag or state
                    // changed.
                    int size = playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String itemUri = audioItem.uri;
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.flagged) {
                                    boolean fileExists =
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(
                                            cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists =
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getFilePath(
                                                cacheItem.fileName)).exists();
                                        if (fileExists) {
                                            activity.audioCacheService.setItemFlag(itemUri, true);
                                        } else {
                                            activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean updated) {
            // Redraws only for a pass that finished, changed something, and still has a list view.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
