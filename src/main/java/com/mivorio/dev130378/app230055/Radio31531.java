/*
 * An Android screen that lists radio tracks in a RecyclerView, with play, pause and stop controls.
 * It drives a bound audio service by sending it intents and keeps cache state in step through a
 * second bound cache service. The playlist is built straight from resource arrays, or, when the
 * track resources say it can be expanded, a playlist manager service loads, expands and saves a
 * JSON file and reports back through local broadcasts. onStart binds both services and registers
 * three local receivers. onStop cancels the cache pass, unbinds and unregisters them.
 * Long-pressing a row opens a context menu for track info, which is fetched off the main thread
 * and shown in a managed dialog, and for sharing, sound settings, downloads and playback.
 */
package com.mivorio.dev130378.app230055;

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
 * Acts as the click listener for the control buttons and as both PlaylistAdapter callbacks. That
 * is why refreshPlaylistView passes this activity as the adapter's listener arguments.
 */
public class Radio31531
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * The values 1, 2 and 3 have three jobs. They are context menu group ids in
     * onCreateItemContextMenu and onContextItemSelected, storage permission request codes, and the
     * cases that onRequestPermissionsResult maps back to ringtone types. Changing one changes all
     * three uses.
     */
    private static final int REQUEST_CODE_WRITE_RINGTONE = 1;
    /**
     * Request code for the system write-settings screen opened by startActivityForResult, matched
     * again in onActivityResult. It is kept apart from 1, 2 and 3, which also serve as storage
     * permission request codes.
     */
    private static final int REQUEST_CODE_WRITE_SYSTEM = 50;
    private static final int REQUEST_CODE_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_WRITE_ALARM = 3;

    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog. They
     * share values with the permission codes, but dialogs and permission results are separate
     * channels, so the overlap does no harm.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Sent as the PLAYER_TYPE extra and assigned to audioService.playerType each time this screen
     * hands its playlist to the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Name of the playlist file that the manager loads, saves and expands into. It is also given
     * to the load PendingIntent that lets the audio service reload this list.
     */
    private static final String PLAYLIST_FILENAME = "Radio31531_playlist.json";
    /**
     * Maximum age passed to loadPlaylist in the normal case. onCreate passes 0 instead while a
     * track info dialog is showing or waiting to be fetched.
     */
    private static final long PLAYLIST_FILE_CACHE_MILLISECS = 86400000L; // 24 hours
    /**
     * The cache service merges this file into its own selected file when it connects, before the
     * cache pass starts.
     */
    private static final String CACHE_FILENAME = "Radio31531_cache.dat";

    /**
     * True while the track info dialog is visible. Both dialog buttons and cancel set it back to
     * false, and it survives rotation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the track info text. It is read from the scroll view when state is
     * saved and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by the track info callbacks and read by onPrepareDialog. A
     * null or empty value hides that section, except the title, which falls back to a placeholder
     * string.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, cleared
     * when the fetch finishes, fails or is cancelled, and saved as a Parcelable across rotation.
     */
    AudioItem pendingTrack;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the screen
     * can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose listener stats could not be read, so it is not queried
     * again. It is volatile because the info task callbacks write it.
     */
    volatile String lastBadHtml;
    /**
     * Chooses where the playlist comes from. When true, the playlist manager supplies it and saves
     * it in onStop. When false, onCreate builds it directly from resource arrays.
     */
    private boolean playlistExpandable;

    /**
     * When true and no explicit autoPlayTrack is set, the first track is played once both the
     * service and the playlist are available. It is cleared after use.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Keeps the refresh item in the options menu. It is set only for expandable playlists and is
     * saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Remembers that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean progressWhenReady;

    /**
     * Root view of the track info dialog, inflated once in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Set from the binder when the audio connection comes up and cleared in onDestroy. Every
     * caller checks it for null, because it is missing until the bind completes.
     */
    private AudioService audioService;
    /**
     * The list this screen shows. It may be replaced by the manager's loaded or expanded instance,
     * or by the service's own instance when both match.
     */
    private Playlist playlist;
    /**
     * Looked up only by the Stopped state handler and cleared in onStop. While it is null,
     * position updates change only the time text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private static boolean enabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu has not been built or the item was removed. The
     * refresh animation helpers check it before acting.
     */
    private MenuItem refreshItem;

    /**
     * The running cache pass. A new one starts on each cache service connection, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheTask;

    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Accent value from AppUtils, fetched once in onCreate. It is passed to getAppName for the
     * fallback share text.
     */
    int themeIndex = -1;
    /**
     * Holds one of the codes 1 to 3 while the user is away at a permission prompt, so
     * onActivityResult can resume the same sound type. Every path that finishes or declines a
     * request resets it and pendingItemIndex to -1 together.
     */
    private int permissionRequestCode = -1; // pending permission request, -1 if none
    private int pendingItemIndex = -1; // track position waiting to become a ringtone

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors, which onCreate calls before the controls are first tinted.
     */
    private int textColor = -536870913;
    /**
     * Toolbar swatch colour applied as the controls background once onToolbarSwatchReady reports
     * one.
     */
    private int toolbarColor;
    private int tintColor = -536870913;
    /**
     * serviceBound becomes true only in onServiceConnected. serviceBinding is set just before
     * bindService, so onStart does not bind twice while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags start false, so the three sound entries are neither added by
     * onCreateItemContextMenu nor acted on by onContextItemSelected while they stay false. The
     * share flag starts true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * onServiceConnected and refreshPlaylistView can act first uses it once and then resets it to
     * -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Toggled on every blink tick, so the time text alternates between visible and invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so the runnables posted by showTrackInfo and onPrepareDialog run
     * on the thread that built the screen.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to the cache service. Connecting starts a fresh cache pass, and disconnecting
     * only clears the local flags.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the service object. The cast assumes the cache
            // service returns a ServiceBinder.
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache file is selected before this screen's own cache file is merged into it,
            // and both steps happen before the sync task reads any cache entries.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete(CACHE_FILENAME);
            // The cache pass brings the rows' cache states in line with the cached files
            cacheTask = new CacheSyncTask();
            // The task reads the playlist and both services through this field, so it must be set
            // before execute.
            cacheTask.activity = Radio31531.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flags are reset here. audioCacheService keeps its last reference, so the
            // callers' null checks still pass.
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheStatusListener cacheServiceHandle;

    /* Audio service connection */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs when the bind started in onStart or playTrack completes. It refreshes the controls,
        // reconciles the two playlists and then performs any pending autoplay.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // syncPlayerUi runs before the playlist reconciliation below, so it compares this
            // screen's list against what the service held at connect time.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncPlayerUi();
            // A paused service that is playing this list starts the blink, so the time text
            // flashes while paused.
            if (audioService != null) {
                if (isPlayingOwnPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }

            // Both sides need a list before they can be reconciled. Without one, the autoplay
            // below also waits for refreshPlaylistView.
            if (playlist != null && audioService != null) {
                // Sync playlist with the one the service holds
                Playlist activePlaylist = audioService.getPlaylist();

                // A service with no list, or an empty one, takes this screen's list and is told
                // not to start on its own.
                if (activePlaylist == null || activePlaylist.size() == 0) {
                    // Newly initialized service: hand it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(activePlaylist)) {
                    // Service is already playing from the same list
                    playlist = activePlaylist;
                    // When the lists match, this screen adopts the service's instance so that
                    // index and state changes show up on both sides, and the adapter is pointed at
                    // it too.
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    // Make sure our adapter refers to this instance
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(activePlaylist);
                }
                // An explicit track from the launching intent takes priority over the generic
                // autoplay of the first track. Both markers are cleared so a later reconnect does
                // not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared. audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Both receivers are registered with the local broadcast manager in onStart and unregistered
     * in onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text given to setTrackTitle. It is saved across rotation and compared with no_track
     * when playback stops.
     */
    private String statusText;
    /**
     * The blink task shows and hides the time text on alternate runs. Callers that stop it also
     * set the view visible so it is not left hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (titleBlinkOn)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Shared by every instance. isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentHelper = new MivorioActivity.ActivityHelper();

    /**
     * Updates the time text, and the seek bar when present, from the service position. It reposts
     * itself one second later only while the service is playing, so the chain ends on its own
     * after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currSecs = audioService.getPosition();
                    // A position of -1 means the service has none, and the text shows 0:00.
                    if (currSecs != -1) {
                        seekBar.setProgress(currSecs);
                        setTimeText(TimeFormatter.format(currSecs));
                    } else {
                        seekBar.setProgress(currSecs);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currSecs = audioService.getPosition();
                    if (currSecs != -1) {
                        setTimeText(TimeFormatter.format(currSecs));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reconciles the cache service's entries with the files on disk and with the live playback
     * state, off the main thread. onPostExecute redraws the list only if an entry changed. onStop
     * cancels it, and the loops check isCancelled on each row.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio31531 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Set whenever any entry is rewritten. A current track that is neither playing nor
            // paused leaves it unchanged through the continue below.
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if (playlist != null && activity.audioCacheService != null) {
                // Queued downloads are started by this pass only on Wi-Fi.
                boolean netUnmetered = NetworkState.isWifi();

                if (activity.audioService != null) {
                    // Are we playing this playlist right now?
                    boolean playingThis = playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currAudioItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = playlist.size();
                    for (int ix = 0; ix < numItems && !isCancelled(); ix++) {
                        AudioItem playlistItem = playlist.getItem(ix);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            boolean isCurrent = playlistItem.isSameAs(currAudioItem);
                            // Entries the cache service does not report as downloaded skip the
                            // file checks and reach only the playback marks further down.
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(itemUri);
                                // Rule: an in-use entry stays marked only while its named file
                                // exists. An empty or null file name counts as missing.
                                if (ci.flagged) {
                                    // Drop the mark when the cached file is gone
                                    if (!(activity.audioCacheService != null
                                            && ci.fileName != null
                                            && ci.fileName.length() > 0 && new File(
                                            activity.audioCacheService.getFilePath(ci.fileName)).exists())) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Currently cached, see if it still is
                                    boolean keepCache = activity.audioCacheService != null
                                            && ci.fileName != null
                                            && ci.fileName.length() > 0 && new File(
                                            activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                    if (keepCache) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state comes from the entry fetched at the start of this
                                // iteration.
                                CacheItem.CacheState state = ci.state;
                                // Only downloadable, non-live items are fetched. Live streams stay
                                // queued.
                                if (netUnmetered && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable()
                                            && !playlistItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    // This item isn't playing now
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    // For example, a row left marked PLAYING after the user
                                    // switched to another track is moved to STOPPED here.
                                    changed = true;
                                }
                            }
                            // The current track of this list is marked STREAMING or PLAYING,
                            // depending on whether the service streams it, or PAUSED. This happens
                            // whether or not it is downloaded.
                            if (playingThis && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri,
                                            CacheItem.CacheState.PAUSED);
                                } else {
                                    // A current track that is neither playing nor paused, such as
                                    // one that is stopped, keeps its mark, and the row does not
                                    // count as changed.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no audio service, only the file checks run. Playback marks are not
                    // touched.
                    int numItems = playlist.size();
                    // With no audio service, playback marks are left as they are and only file
                    // presence is checked.
                    for (int ix = 0; ix < numItems && !isCancelled(); ix++) {
                        AudioItem playlistItem = playlist.getItem(ix);
                        if (playlistItem != null) {
                            String itemUri = playlistItem.uri;
                            if (activity.audioCacheService.isDownloaded(itemUri)) {
                                CacheItem ci = activity.audioCacheService.getItem(itemUri);
                                // Computed once for both branches. A null or empty file name
                                // counts as a missing file.
                                boolean fileAvailable = activity.audioCacheService != null
                                        && ci.fileName != null
                                        && ci.fileName.length() > 0 && new File(
                                        activity.audioCacheService.getFilePath(ci.fileName)).exists();
                                if (ci.flagged) {
                                    if (fileAvailable) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemUri, false);
                                } else {
                                    // Entries in any other state, such as QUEUED, are left alone
                                    // when no audio service is bound.
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (fileAvailable) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Always returns a Boolean, which onPostExecute unboxes.
            return new Boolean(changed);
        }

        /**
         * A cancelled task does no UI work. AsyncTask calls this instead of onPostExecute.
         */
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res) {
            Boolean resObj = (Boolean) res;
            // Update the list only if anything was changed
            if (!isCancelled() && resObj && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False for a null URI. For example, if lastBadHtml is "s1", then "s1" gives false and "s2"
     * gives true.
     */
    private boolean isDifferentFromLastBadHtml(final String testHtml) {
        return testHtml != null && !testHtml.equals(lastBadHtml);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio31531_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Decided by the shared static helper using the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Views with other ids, and a null view, do
     * nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int viewId = view.getId();
            // Play hands this list to the service again and starts it at the list's current index,
            // or at 0 when there is no list. Nothing happens before the service is connected.
            if (viewId == R.id.play) {
                // Restart this list
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent serviceIntent = new Intent(
                            audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent
                            .putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE",
                            PLAYER_TYPE_RADIO);
                    startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingOwnPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingOwnPlaylist()) {
                    Intent serviceIntent = new Intent(
                            audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the action chosen from a row's context menu. The item id is the row position and the
     * group id selects the action. Any action group falls through to return true even when its
     * conditions fail. Only the default case and a -1 item id defer to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        // The group ID tells the action: 1-3 set a sound, 4 shares, 6 shows
        // track info, 11-19 control playback and the cache.
        if (index != -1) {
            // The item id carries the playlist position that onCreateItemContextMenu passed to
            // menu.add. The group id selects the action.
            int groupId = item.getGroupId();
            // Group 6, track info, is handled in the else branch below the switch.
            if (groupId != 6) {
                switch (groupId) {
                    // Each sound type first needs write-settings access, so it either proceeds to
                    // the storage permission check or sends the user to the system settings
                    // screen. The pending type and position are stored for the return.
                    case REQUEST_CODE_WRITE_RINGTONE:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_CODE_WRITE_RINGTONE, index);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_WRITE_RINGTONE, index);
                            }
                            return true;
                        }
                        break;
                    case REQUEST_CODE_WRITE_NOTIFICATION:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_CODE_WRITE_NOTIFICATION, index);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_WRITE_NOTIFICATION, index);
                            }
                            return true;
                        }
                        break;
                    case REQUEST_CODE_WRITE_ALARM:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(REQUEST_CODE_WRITE_ALARM, index);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_WRITE_ALARM, index);
                            }
                            return true;
                        }
                        break;
                    // Shares a text line for the row's track. With no playlist or no item, a toast
                    // appears and the case falls through to return true.
                    case 4:
                        if (shareAllowed) {
                            Intent sharingIntent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(index);
                                if (audioItem != null) {
                                    String songTitle = getNowPlayingText(audioItem);
                                    // getNowPlayingText gives an empty string only when the item
                                    // has neither a title nor a URI. The app name then fills the
                                    // line instead.
                                    if (songTitle.length() == 0) {
                                        songTitle = getString(R.string.listening_to,
                                                AppUtils.getAppName(this, themeIndex));
                                    }
                                    sharingIntent = new Intent(Intent.ACTION_SEND);
                                    sharingIntent.setType("text/plain");
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
                                } else {
                                    Toast.makeText(this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (sharingIntent != null) {
                                startActivity(sharingIntent);
                                return true;
                            }
                        }
                        break;
                    // Builds a play intent for this row, wraps it in a PendingIntent, and gives it
                    // to the cache service as the intent to fire once the download ends. The
                    // extras also carry the playlist id, the manager's action prefix, the title,
                    // and a PendingIntent that reloads this playlist file.
                    case 11:
                        // Download an online track, then play it
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                // Each PendingIntent here gets its own request code from
                                // RequestCodes.next.
                                int requestCode = RequestCodes.next();
                                Playlist autoPlaylist = playlist;
                                String title = audioItem.title;
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev130378.app230055.audio.action.PLAY", null, this,
                                        AudioService.class);
                                serviceIntent
                                        .putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
                                serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE",
                                        PLAYER_TYPE_RADIO);
                                if (autoPlaylist != null) {
                                    serviceIntent
                                            .putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID",
                                                    autoPlaylist.id);
                                }
                                // Let it know what manages the playlist
                                serviceIntent
                                        .putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio31531_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty())
                                    serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
                                Intent loadIntent = Radio31531_PlaylistManager.createLoadIntent(this,
                                        PLAYLIST_FILENAME);
                                serviceIntent.putExtra(
                                        "com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(),
                                                loadIntent, 0));

                                PendingIntent autoplayIntent = PendingIntent.getService(
                                        this, requestCode,
                                        serviceIntent, 0);
                                // Without the autoplay intent the download is not started. A toast
                                // reports it and the menu event counts as handled.
                                if (autoplayIntent == null) {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // A bound cache service is called directly. Otherwise the same
                                // request goes to the cache service as a DOWNLOAD intent with the
                                // autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra(
                                            "com.mivorio.dev130378.app230055.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY",
                                            true);
                                    cacheIntent
                                            .putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT",
                                                    autoplayIntent);
                                    this.startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;
                    // Downloads without playing. Live streams and items that cannot be downloaded
                    // fall through with no action.
                    case 12:
                        // Download an online track
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app230055.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app230055.extra.AUTOPLAY",
                                        false);
                                this.startService(cacheIntent);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service. There is no intent fallback here.
                    case 13:
                        // Stop downloading this track
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                        break;
                    // Both play groups start the row through playTrack, which also binds the
                    // service if needed.
                    case 14:
                    case 15:
                        // Start playing file at index
                        playTrack(index);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pauses only when the service is playing this list and the row is the list's
                    // current track. For any other row, nothing is sent.
                    case 16:
                        // Pause service if this list is playing
                        if (audioService != null && playlist != null) {
                            boolean playingThis = playlist.matches(audioService.getPlaylist());
                            if (playingThis && playlist.isCurrentIndex(index)) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoStart(false);
                                Intent serviceIntent = new Intent(
                                        audioService.getPauseAction(), null, this,
                                        audioService.getClass());
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    case 17:
                        // Stop service if this list is playing
                        if (audioService != null && playlist != null) {
                            boolean playingThis = playlist.matches(audioService.getPlaylist());
                            if (playingThis && playlist.isCurrentIndex(index)) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoStart(false);
                                Intent serviceIntent = new Intent(
                                        audioService.getStopAction(), null, this,
                                        audioService.getClass());
                                startService(serviceIntent);
                                return true;
                            }
                        }
                        break;
                    // Resets the row's cache progress to 0. If the row is the track playing from
                    // this list, playback is stopped first. The rows are redrawn when anything
                    // changed.
                    case 18:
                        // Dequeue download, stop playback if it's this item
                        if (audioService != null && playlist != null) {
                            boolean playingThis = playlist.matches(audioService.getPlaylist());
                            boolean changed = false;
                            if (playingThis && playlist.isCurrentIndex(index)) {
                                audioService.playerType = PLAYER_TYPE_RADIO;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null)
                                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView
                                        .getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Deletes the row's cached file, either through the bound cache service or by
                    // a DELETE intent.
                    case 19:
                        // Delete this track from the cache
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioItem.uri);
                                    return true;
                                }
                                Intent cacheIntent = new Intent(
                                        "com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app230055.extra.FROM_URI",
                                        audioItem.uri);
                                this.startService(cacheIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // Show some track info
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // pendingTrack must be set before showDialog, because onPrepareDialog reads it
                    // to choose and start the info fetch.
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved state, and then picks the playlist source. The
     * controls and recycler must be found before the playlist is built, because
     * refreshPlaylistView and the button handlers use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All three local receivers registered in onStart use this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio31531_activity_title);

        // With inflated id View.NO_ID, the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The stub is given the radio controls layout before it is inflated. A null result
            // hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            // Hide it if not inflated
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already have been found by updatePlayButtons, so they are looked up only
        // when missing.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain the recycler, because it is used without a null check.
        // setHasFixedSize tells RecyclerView that content changes do not alter its size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1)
            themeIndex = AppUtils.getAccentColor(this);

        // Whether a track info dialog is shown or being fetched
        boolean trackInfoPending;
        // Restore state if applicable
        if (savedInstanceState != null) {
            // Restores the dialog state saved by onSaveInstanceState. The keys must match those
            // used there. A saved pendingTrack also counts as a pending dialog, so the playlist
            // load below uses 0 as its maximum age.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A non-null saved status text is put back on the title view.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent parentIntent = getIntent();
        // Intent extras are read only on first creation, so a rotation does not replay the
        // autoplay request.
        if (parentIntent != null && savedInstanceState == null) {
            autoPlayTrack = parentIntent.getIntExtra("AutoPlayTrack", -1);
            parentIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // If the manager is idle, the source is decided now. If it is already loading or
        // expanding, its broadcast will deliver the playlist instead.
        if (!Radio31531_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio31531_track_types, R.array.Radio31531_track_files);

            if (playlistExpandable) {
                // Show the refresh button
                needRefreshAction = true;

                // Loads the saved file with a 24-hour limit, or with 0 while a track info dialog
                // is showing or pending.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? PLAYLIST_FILE_CACHE_MILLISECS
                        : 0L);
            } else {
                // A playlist that cannot be expanded comes straight from the resource arrays, with
                // the stored shuffle mode, repeat off, and the class name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio31531/radio_playlist_230055_130378_31531";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio31531_track_files,
                        R.array.Radio31531_track_titles, R.array.Radio31531_track_descriptions,
                        R.array.Radio31531_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start. A
            // restored state keeps its saved values. A running expansion shows the refresh
            // animation.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio31531_track_types, R.array.Radio31531_track_files);
            }
            if (Radio31531_PlaylistManager.isExpanding(this)) {
                updateRefreshIcon();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Default: colors from the toolbar theme
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created here once per id and reused. onPrepareDialog fills them on every
     * showDialog, and removeDialog discards them so the next showDialog builds them again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder dbuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(
                        trackInfoView);
                // Both the OK button and cancel clear showingTrackInfo, so a later save does not
                // restore the dialog.
                dbuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                dbuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dbuilder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner shown while the info fetch runs.
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the fetch when someone hits cancel
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = pdialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {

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
        // refreshItem is kept for the animation helpers. A refresh animation requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshIcon();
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
     * Cancelling the fetch and clearing the service reference keep later callbacks from reaching a
     * destroyed screen through them.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Saves the first fully visible row, the player state and the current track every time the
     * screen pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Options that set handled return true. The shuffle items and a repeat item with no playlist
     * leave it false, so they are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        // This item only shows the no_current_track toast.
        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

            handled = true;
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.shuffle_mode_off) {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.refresh) {
            savePlaylistState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.share) {
            String songTitle = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String serviceTitle = audioService.getNowPlayingText();
                if (serviceTitle != null && serviceTitle.length() > 0
                        && !serviceTitle.equals(getString(R.string.no_track))) {
                    songTitle = getString(R.string.listening_to,
                            serviceTitle);
                }
                AudioItem nowPlayingItem = audioService.getCurrentItem();
                if (nowPlayingItem != null && nowPlayingItem.isRemote()) {
                    if (songTitle.length() > 0)
                        songTitle = songTitle + " ";
                    songTitle = songTitle + nowPlayingItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                songTitle = getNowPlayingText(playlist.getCurrentItem());
            }
            if (songTitle.length() == 0) {
                songTitle = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeIndex));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
            startActivity(sharingIntent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        }

        return handled ? true
                : super.onOptionsItemSelected(item);
    }

    /**
     * Fills a managed dialog each time it is shown. For track info it sets each section from the
     * trackInfo fields. For the progress dialog it starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The fields are applied only while the dialog is meant to be visible and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    // A null or empty title shows the track_has_no_title string instead.
                    if (titleText != null)
                        titleText
                                .setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    View artistHead = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView
                            .findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Each optional section has a heading, a divider line and a text. All three
                    // are shown when the value is non-empty and hidden with GONE otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHead != null) {
                            artistHead.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHead = trackInfoView
                            .findViewById(R.id.album_heading);
                    View albumLine = trackInfoView
                            .findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    // Same rule for the album section.
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHead != null) {
                            albumHead.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHead = trackInfoView
                            .findViewById(R.id.year_heading);
                    View yearLine = trackInfoView
                            .findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    // Same rule for the year section.
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHead != null) {
                            yearHead.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHead = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    // Same rule for the stream statistics section.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHead != null) {
                            shoutcastHead.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHead = trackInfoView
                            .findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView
                            .findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    // Same rule for the description section. The saved scroll offset is reapplied
                    // only when there is description text.
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position once laid out
                            final ScrollView scroller = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scroller != null) {
                                // Posted so the scroll runs after the dialog has laid out its
                                // content. Before layout, scrollTo would have no height to move
                                // through.
                                scroller.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHead != null) {
                            descriptionHead.setVisibility(View.GONE);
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
            // Starts the fetch that fits the pending item: stream stats for a live stream, file
            // tags for an asset, stream tags for other items.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingTrack;
                if (item != null) {
                    // A live stream that failed before is not asked again. It is shown at once
                    // with empty stats.
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBadHtml(item.uri)) {
                            pendingTrack = item;
                            ShoutcastInfoTask.ResolveListener listener = new ShoutcastInfoTask.ResolveListener() {

                                @Override
                                public void onResolved(ListenerStats stats) {
                                    // A null result marks this stream as failing and shows the
                                    // dialog with empty stats.
                                    if (stats == null) {
                                        // Remember the failing stream so it isn't asked again
                                        lastBadHtml = item.uri;
                                        stats = ListenerStats.empty();
                                    }
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String streamUrl, int code) {
                                    // Only codes -1 and -3 keep the stream from being asked again
                                    if (code == -1 || code == -3)
                                        lastBadHtml = streamUrl;
                                }
                            };

                            // The task is stored before execute so the cancel listener and
                            // onDestroy can stop it.
                            ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{item.uri});
                        } else {
                            // Don't bother checking if already failed
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        // For non-live items, the callback fills the fields from the item and the
                        // file tags, then swaps the progress dialog for the info dialog.
                        pendingTrack = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The item's title and description with the file's tags; a file
                                // that could not be read shows none
                                trackInfoTask = null;
                                pendingTrack = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                trackInfoTitle = item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        // The asset path joins the playlist folder and the item URI. For example,
                        // folder radio and URI a.mp3 give radio/a.mp3. A null or empty folder uses
                        // the URI alone.
                        if (item.isAsset()) {
                            AssetInfoTask fileInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = fileInfoTask;
                            try {
                                String path = item.uri;
                                String playlistPath = playlist.folder;
                                String assetPath = playlistPath != null && !"".equals(playlistPath)
                                        ? playlistPath + "/" + path : path;
                                // openFd throws IOException when the asset cannot be opened. The
                                // catch then shows the item's own title and description through
                                // the handler.
                                fileInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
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
                            // For other items, the URI itself is given to the stream tag reader.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // No track was requested
                    if (handler != null) {
                        // With no pending item there is nothing to fetch. The removal is posted,
                        // so it runs after the current showDialog call has finished.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps the storage permission result back to a sound type and uses the stored row position.
     * Empty grant results, which Android reports when a request is interrupted, count as a
     * refusal.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after any result, including codes passed on to the
        // superclass.
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * When an expandable list returns from the stopped state, the screen follows the manager's
     * last status. EXPANDED starts a new expansion and SAVED reloads the file with the 24-hour
     * limit. Other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio31531_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_FILE_CACHE_MILLISECS);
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
        // Marks that a configuration change is retaining state. onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog state, status text and refresh flags. onCreate reads them back under the
     * same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save the scroll state
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    /**
     * Binds both services and registers the receivers, then refreshes the controls. Everything
     * here is undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if necessary
        if (!(serviceBound || serviceBinding)) {
            // serviceBinding is set before the call, so a second onStart during a pending bind
            // does not bind again. onStop unbinds in either state.
            serviceBinding = true;
            // The START intent carries the player type. BIND_AUTO_CREATE creates the service when
            // it is not running.
            Intent serviceIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE",
                    PLAYER_TYPE_RADIO);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service, for the cache pass
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a bind that fails leaves it false and
            // onStop does not unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Receives the audio service's state, now-playing text, position, track and error
            // broadcasts.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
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
        if (setRingtoneReceiver == null) {
            // Receives the ringtone service's success and error broadcasts.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Receives the playlist manager's load, not-loaded, save, expand and error broadcasts.
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // This uses the service only when it is already connected. A bind still in progress
        // refreshes the controls from onServiceConnected.
        syncPlayerUi();
    }

    /**
     * Saves the list, cancels the cache pass, unbinds both services, unregisters the receivers and
     * stops the time animations. The controls are restored on the next onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is written out before the activity leaves the screen, unless the
        // manager is already saving or expanding it.
        if (playlistExpandable && !Radio31531_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Kill the cache updater
        if (cacheTask != null) {
            // Cancelling with interrupt stops the pass between rows, and onPostExecute will not
            // run.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even while the bind is still pending, because bindService already registered the
        // connection.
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
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The blink is stopped and the time text left visible, so it is not frozen in its hidden
        // phase.
        if (titleBlinker != null)
            titleBlinker.stop();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // Cleared so the next syncPlayerUi looks the views up again and rewrites the title.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh animation and drops any request to start it later.
        hideRefreshIcon();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarTextColor) {
        // -1 means no swatch. The controls keep their background, and the toolbar text color still
        // drives the text colors.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null)
                controlsView.setBackgroundColor(toolbarColor);
        }
        // Either way the text colour is applied. An uncoloured toolbar keeps -1, which makes
        // applyThemeColors read the toolbar theme.
        applyThemeColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as RecyclerView's -1 for an item no longer in the list, are
     * ignored.
     */
    @Override
    public void onItemClick(int viewPosition) {
        if (viewPosition >= 0) {
            playTrack(viewPosition);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int viewPosition) {
        // Show options only if the item can be selected
        if (playlist != null && playlist.isValidIndex(viewPosition)) {
            AudioItem selItem = playlist.getItem(viewPosition);
            if (selItem != null) {
                menu.setHeaderTitle(selItem.title);
                // Track info is offered only for a row that has an item. The sound and share
                // entries depend only on the flags.
                menu.add(6, viewPosition, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone additionally requires isNonGsmDevice, which returns true for devices with a
            // phone radio.
            if (ringtoneAllowed && isNonGsmDevice())
                menu.add(REQUEST_CODE_WRITE_RINGTONE, viewPosition, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(REQUEST_CODE_WRITE_NOTIFICATION, viewPosition, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(REQUEST_CODE_WRITE_ALARM, viewPosition, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, viewPosition, Menu.NONE,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Back from the system write-settings screen, the permission is checked again instead of
     * relying on resultCode. If it was granted, the stored sound request continues with the
     * storage permission. Otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SYSTEM:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                        setRingtoneWithPermission(permissionRequestCode, pendingItemIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the pending type and row, then explains why access is needed. OK opens the system
     * screen for this package. Cancel, other buttons or dismissing clear the pending request.
     */
    private void requestWriteSettingsPermission(int type, int pendingIndex) {
        permissionRequestCode = type;
        pendingItemIndex = pendingIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                                startActivityForResult(settingsIntent, REQUEST_CODE_WRITE_SYSTEM);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * A non-empty result is wrapped in listening_to. Non-empty artist, album and year are appended
     * in parentheses. For example, title Song, artist A and year 1999 give Song (A, 1999). A link
     * item's address follows after a space. Without a title, the address is used alone.
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds the share text for one item. For example, title Song with album B only gives Song
        // (B), and year 1999 only gives Song (1999).
        String itemText = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                // Add in all non-empty extra components
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            itemTitle += album;
                            if (hasYear) {
                                itemTitle += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                itemTitle += year;
                            }
                        }
                    }
                    itemTitle += ")";
                }
                // Append the address for link items
                if (item.isRemote()) {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += item.uri;
                }
                itemText = itemTitle;
            } else {
                // Without a title, use the address
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        // A non-empty result is wrapped in listening_to. An empty one is returned as is, so
        // callers can test its length.
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : itemText;

    }

    /**
     * Stores the type and row first, so the permission result can find them. The type also serves
     * as the request code. If storage access is already granted, the sound is set at once and the
     * pending request is cleared.
     */
    private void setRingtoneWithPermission(int action, int index) {
        permissionRequestCode = action;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When Android says an explanation is due, the request waits for the user's OK in
                // this dialog.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio31531.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    action);
            return;
        }
        // Maps the stored type to the RingtoneManager type. For example, 2 becomes
        // TYPE_NOTIFICATION.
        switch (action) {
            case REQUEST_CODE_WRITE_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_WRITE_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_WRITE_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Start the playlist manager to load the saved playlist. Once loaded, the manager notifies this
     * activity via broadcast.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.action.LOAD",
                null, this, Radio31531_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        serviceIntent.putExtra(
                "com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(serviceIntent);
    }

    /**
     * Clears the fetch markers at once, then posts the dialog swap through the handler, so the UI
     * work runs on the screen's thread whatever thread calls this. A null stats object shows only
     * the item's title and description.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (stats != null && stats != ListenerStats.empty()) {
                        String divider = System.getProperty("line.separator");
                        // For example, item title Station and song title Tune give Station, two
                        // line separators, then Tune.
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title
                                + divider + divider + stats.getSongTitle() : item.title;
                        // The stream block lists the online status, current and unique listeners,
                        // peak, maximum and bitrate, each on its own line.
                        trackInfoShoutcast = getString(stats.online != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + divider + getString(
                                R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners) + divider
                                + getString(
                                R.string.metadata_peak_listeners,
                                stats.peakListeners) + divider
                                + getString(
                                R.string.metadata_max_listeners,
                                stats.maxListeners) + divider
                                + getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track-info fields, the step that Radio31531TrackInfoListener and
     * Radio31531TrackInfoFallback take first.
     */
    void clearTrackInfo() {
        // Empty strings, not null, so onPrepareDialog hides every optional section and shows the
        // no-title string.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Shows the fields in the track-info dialog when it is already open. */
    void updateTrackInfoViews() {
        // A repeated showDialog on an open managed dialog runs onPrepareDialog again, which
        // rewrites its fields.
        if (showingTrackInfo && trackInfoView != null)
            showDialog(DIALOG_TRACK_INFO);
    }

    /** The next track-info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, which may be separate
     * instances. It then stores the mode name under PLAYLIST_MODE, where getPlaylistMode reads it
     * back. A null or empty message shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service, to this list and to REPEAT_MODE in the audio preferences.
     * The menu items pass no message and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Reuse one toast so messages replace each other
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
     * One click listener serves both buttons and tells them apart by the which argument. Back or
     * an outside touch reaches the cancel listener instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown and play hidden only when the service is playing this list. For example, a
     * call with true while another list plays still shows play.
     */
    private void updatePlayButtons(boolean ownPlaying) {
        ownPlaying = ownPlaying && isPlayingOwnPlaylist();
        // If not playing, show the play button
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (ownPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (ownPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * statusText is stored even when the title view is missing, so the saved state keeps the last
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Tints the control icons and text with the given colour, or with the toolbar theme's primary
     * colour for -1. An unresolved theme attribute, reported as 0, keeps the previous textColor.
     */
    private void applyThemeColors(int color) {
        // Without a given color, derive it from the toolbar theme
        if (color == -1) {
            int toolbarId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (toolbarId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarId));
                textColor = color;
            }
        } else {
            textColor = color;
        }
        tintColor = textColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(
                this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // The tint is derived from the themed context when the toolbar theme resolves.
            // Otherwise it equals the text colour.
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }

        ImageView imgView = (ImageView) findViewById(R.id.play);
        if (imgView != null) {
            imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView) findViewById(R.id.pause);
        if (imgView != null) {
            imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtView = (TextView) findViewById(R.id.track_title);
        if (txtView != null) {
            txtView.setTextColor(textColor);
        }
        txtView = (TextView) findViewById(R.id.time_current);
        if (txtView != null) {
            txtView.setTextColor(textColor);
        }
        imgView = (ImageView) findViewById(R.id.stop);
        if (imgView != null) {
            imgView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Needs mounted external storage, a playlist, a valid row and a non-live item. Each failure
     * shows its own toast. The SetRingtoneService reports back through the SetRingtoneReceiver
     * broadcasts.
     */
    private void setRingtone(int playlistPosition, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem selectedItem = playlist
                        .isValidIndex(playlistPosition) ? playlist
                        .getItem(playlistPosition) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A phone ringtone requires a phone radio. Notification and alarm sounds
                        // are allowed on any device.
                        if (isNonGsmDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            serviceIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(serviceIntent);
                        } else {
                            // Devices without telephony can't have ringtones
                            Toast.makeText(
                                    this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * WRITE_SETTINGS became a special access that the user grants in Settings in Android 6.0 (API
     * 23). Earlier versions report true without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * @return Whether the device has a phone radio, or true if the telephony service is unavailable
     */
    private boolean isNonGsmDevice() {
        // A missing telephony service also counts as a phone. Only PHONE_TYPE_NONE gives false.
        TelephonyManager telephonyService = (TelephonyManager) this
                .getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyService == null
                || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean isPlayingOwnPlaylist() {
        return audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Moves the list's current index first, so the local rows update even without a service. The
     * play intent is sent only when the adapter has an item there and the service is connected.
     */
    private void playTrack(int viewPosition) {
        if (playlist != null)
            playlist.setCurrentIndex(viewPosition);
        PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = listAdapter != null ? listAdapter
                .getItem(viewPosition) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            Intent serviceIntent = new Intent(
                    audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent
                    .putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", viewPosition);
            startService(serviceIntent);

            // Cleared so syncPlayerUi rewrites the title from the service's now-playing text.
            trackTitleView = null;

            // Bind to the service for properties and events
            if (!serviceBound) {
                // When the bind has not finished, binding again with the play intent runs
                // onServiceConnected, which then updates the controls.
                serviceBinding = true;
                bindService(serviceIntent, audioConnection,
                        BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    /**
     * Only the three RingtoneManager types are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Gives the manager a playlist shell with the path, source, modes and id, plus the resource
     * array ids to expand from. It asks the manager to save afterwards and starts the refresh
     * animation, which PLAYLIST_EXPANDED or an expansion error stops.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Radio31531_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio31531/radio_playlist_230055_130378_31531";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio31531_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent
                .putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Radio31531_track_files);
        serviceIntent
                .putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Radio31531_track_titles);
        serviceIntent
                .putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Radio31531_track_descriptions);
        serviceIntent
                .putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Radio31531_track_types);
        serviceIntent.putExtra(
                "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        serviceIntent
                .putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(serviceIntent);
        updateRefreshIcon();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current list. It then
     * scrolls to the saved row and runs any pending autoplay.
     */
    void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter theAdapter = new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio31531);
            recyclerView.setAdapter(theAdapter);
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (listAdapter != null)
                listAdapter.setPlaylist(playlist);
        }
        // Restore list position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Written by savePlaylistState. When nothing was saved, the list scrolls to 0.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            boolean playingThis;
            if (autoPlayTrack >= 0) {
                playingThis = playlist.matches(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on another list. It
                // does not interrupt a track that is playing.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThis))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                playingThis = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThis))
                    playTrack(0);
            } else {
                // Without an autoplay request there is nothing to clear, so the method ends here.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Named preferences holding the shuffle and repeat modes, separate from the per-activity
        // preferences that keep the list position.
        return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Hands the new playlist to the audio service, keeping the current track when the service
     * plays an equivalent list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Before a new list replaces the service's list, this works out which track the service is
        // on, so the new list can point at the same one. A service list that does not match leaves
        // the service untouched.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != playlist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is kept only when it still names the item being played.
                    // Otherwise the playing item is searched in the new list, first as the same
                    // item and then by URI. For example, a track at 3 that moved to 5 is found at
                    // 5.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if (playIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playItem = audioService.getCurrentItem();
                        if (playItem != null) {
                            // Check for the identical item, then for the same address
                            playIndex = newPlaylist.indexOf(playItem);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOf(playItem.uri);
                            }
                        } else {
                            playIndex = -1;
                        }
                    }
                    // Restore the current track index
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                // Copy the state to the new instance
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    /**
     * Reacts to the playlist manager's results. Loaded and expanded lists replace this screen's
     * list. A failed load starts an expansion. An expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service counts as playing this list
                // when it has none or its list matches the old one.
                boolean playingThis = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio31531_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded list always starts with repeat off and the stored shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }

                    // Make sure the player reflects what is actually going on
                    syncPlayerUi();

                    // Blink if paused
                    if (audioService != null && isPlayingOwnPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start expanding
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean playingThis = audioService != null && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio31531_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // No save is requested here, because expandPlaylist asked the manager to save
                    // after expanding.
                    refreshPlaylistView();
                    if (playingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                hideRefreshIcon();
            } else if ("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusName = intent
                        .getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything, by stopping
                    // the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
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
     * Acts only when the service is playing this list. It then sets the time, restarts the
     * one-second progress updates while playing, and switches the play and pause buttons.
     */
    private void syncPlayerUi() {
        // Make sure the player reflects what is actually going on
        // (if we are playing this list)
        if (audioService != null && isPlayingOwnPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is rewritten only when the view has not been looked up yet. playTrack
                // and onStop clear it for this reason.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int curTime = audioService.getPosition();
                setTimeText(curTime != -1 ? TimeFormatter.format(curTime)
                        : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing the runnable before posting keeps a single update chain, so the
                    // position is not refreshed twice a second.
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The list goes into the manager's static slot before the SAVE intent starts. The manager
     * writes that instance to the playlist file.
     */
    private void savePlaylist() {
        // Start the playlist manager to save the playlist to disk
        Intent serviceIntent = new Intent("com.mivorio.dev130378.app230055.Radio31531.PlaylistManager.action.SAVE",
                null, this, Radio31531_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio31531_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Uses the stored preference first, then this list's mode, then the service's mode, and
     * finally SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String modeName = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null)
            playlistMode = Playlist.ShuffleMode.valueOf(modeName);
        if (playlistMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    /**
     * Stores the current list position and player state in the activity preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // When no row is fully visible, the result is -1 and 0 is stored instead.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState is written by name, so the list must have one.
                        // syncServicePlaylist copies it from the service.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions. Neither branch does
     * anything yet.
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
     * Updates the controls from audio service broadcasts, but only while the service plays this
     * list. Broadcasts for other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only accept events for this list
            if (!isPlayingOwnPlaylist())
                return;

            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent
                        .getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateText);
                switch (state) {
                    // Paused shows the play button and starts the blink.
                    case Paused:
                        updatePlayButtons(false);
                        // Show that it is paused
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    // Preparing shows the new title, resets the time to 0:00 and ends any blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Playing:
                        syncPlayerUi();
                        updatePlayButtons(true);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Stopped resets the time and buttons, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, so their play marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The time text follows the SEEK_POSITION extra, which defaults to 0.
                if (seekBar != null) {
                    int newProgress = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newProgress);
                    setTimeText(TimeFormatter.format(newProgress));
                } else {
                    int newProgress = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(newProgress));
                }
            } else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // An empty text becomes no_track. While stopped, any other text is blanked, unless
                // the current title is exactly no_track.
                String newTitle = intent
                        .getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                if (newTitle == null || newTitle.length() == 0)
                    newTitle = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        newTitle = "";
                }
                setTrackTitle(newTitle);
            } else if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                String errorText = intent
                        .getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                // The error message replaces the title. A missing message leaves the title
                // unchanged.
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * progressWhenReady so onCreateOptionsMenu starts the animation later.
     */
    private void updateRefreshIcon() {
        // Start the progress animation, or remember to once the item exists
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the action view and always clears the deferred request, so a later menu build does
     * not start the animation.
     */
    private void hideRefreshIcon() {
        // Stop the progress animation
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }
}
