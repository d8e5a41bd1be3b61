/*
 * Shows one fixed radio playlist as a list, plays its tracks through a bound AudioService, and
 * keeps each row's cache state in step with a bound AudioCacheService. onCreate builds the list in
 * one of two ways: straight from array resources, or, when Playlist.isExpandable says so, through
 * Radio14906_PlaylistManager, whose load, expand, save and error answers come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers the three
 * receivers, and onStop unbinds and unregisters them, so the service fields stay null until their
 * connections report in. Cache passes run in CacheSyncTask and are restarted by startCacheSync
 * whenever the list or a service connection changes. Context-menu actions, the track-info dialogs
 * and the ringtone permission round trips all use the track index carried as the menu item id.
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

public class Radio14906 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener
{
    /**
     * The six trackInfo strings hold the text of the track-info dialog. showTrackInfo and the
     * fetch callbacks fill them, updateTrackInfoViews copies them into the dialog's views, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    
    String trackInfoAlbum;
    
    String trackInfoArtist;
    
    String trackInfoYear;
    
    String trackInfoShoutcast;
    
    String trackInfoDescription;
    
    /**
     * The track whose info fetch is wanted or running. The context menu sets it before showing
     * DIALOG_GETTING_TRACK_INFO, and onPrepareDialog reads it to choose and start a fetch. Every
     * success, failure or cancel path sets it back to null. It is saved as a Parcelable, so a
     * fetch in flight is remembered across recreation.
     */
    AudioItem gettingTrackInfo;

    /**
     * The running info fetch, whatever its task class. It is kept so that cancelling the progress
     * dialog, or onDestroy, can cancel the task. Each callback that ends a fetch nulls it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Text from the last failed fetch that returned HTML instead of data. isNewBadHtml compares a
     * string with it, so the same HTML failure is reported with its text only once. Being
     * volatile, a write from any thread is seen by the main thread.
     */
    volatile String lastBadHtml;
    
    /**
     * True from the moment the info dialog is shown until its OK or cancel listener runs.
     * onPrepareDialog fills the views only while it is set, and it is saved so the dialog's state
     * survives recreation.
     */
    boolean showingTrackInfo;
    
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    
    private static boolean enabled = true;

    /**
     * A value of -1 means the accent colour has not been read yet. onCreate fills it once, and the
     * share fallback text uses it through AppUtils.getAppName.
     */
    int accentColor = -1;
    
    private Playlist playlist;
    
    private int toolbarColor;
    
    private boolean playlistExpandable;

    /**
     * Index of the track to start once both the list and the service are ready, or -1 for none. It
     * is read from the launch intent only on a fresh start. onServiceConnected or
     * refreshPlaylistView consume it, and each resets it to -1 so the autoplay fires at most once.
     */
    private int autoPlayTrack = -1;
    
    private boolean autoPlayPending;

    /**
     * themeColor keeps this start value only when applyThemeColors receives -1 and the theme has
     * no toolbar_theme attribute. Every other path overwrites it before the controls are tinted.
     */
    private int themeColor = -536870913;
    
    private int themeColorDark = -536870913;
    
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * while a configuration change is retaining the instance.
     */
    private boolean retainingInstance;
    
    private int displayRotation = -1;
    
    protected RecyclerView recyclerView;
    
    protected LinearLayoutManager layoutManager;
    
    private MenuItem refreshMenuItem;
    
    /**
     * Records a showRefreshItem call made before the options menu existed. onCreateOptionsMenu
     * then runs showRefreshItem again once refreshMenuItem is known. The flag is saved across
     * recreation so an expansion in progress still shows its progress.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for lists the
     * playlist manager loads or expands, and it is saved across recreation.
     */
    private boolean needRefreshAction;

    private CacheStatusListener audioCacheConnectionHolder;
    
    /**
     * The three ringtone request codes do two jobs. They are the permission request codes passed
     * to ActivityCompat.requestPermissions, and they are the values kept in pendingPermissionType,
     * which is why the dialog path can pass pendingPermissionType as the request code.
     */
    private static final int REQUEST_PERMISSION_RINGTONE = 1;
    
    private static final int REQUEST_PERMISSION_NOTIFICATION_SOUND = 2;
    
    private static final int REQUEST_PERMISSION_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to retry
     * the pending ringtone request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the two managed dialogs, passed to showDialog and removeDialog. onCreateDialog and
     * onPrepareDialog switch on them.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000. It is the maximum age passed to
     * loadPlaylist in the normal case.
     */
    private static final long PLAYLIST_EXPIRATION_MILLIS = 24 * 60 * 60 * 1000;

    /**
     * A maximum age of zero. onCreate passes it instead of the one-day limit when track info was
     * showing or being fetched when the state was saved.
     */
    private static final long PLAYLIST_LOAD_FORCE_MILLIS = 0;
    
    /**
     * The ringtone request waiting on a permission or settings answer, as a request-code constant
     * and a track index. -1 in both means nothing is pending. Every path that ends a request,
     * whether granted, denied or cancelled, resets both.
     */
    private int pendingPermissionType = -1;
    
    private int pendingPermissionTrack = -1;

    private PlayerType playerType = PlayerType.STREAM;
    
    private Toast toast = null;
    
    private ImageButton playButton;

    private ImageButton pauseButton;

    private ImageButton stopButton;

    /**
     * bindRequested is set before each bindService call, and audioServiceBound only when the
     * connection reports in. onStop unbinds when either is true, so a bind whose connection has
     * not arrived yet is still released.
     */
    private boolean audioServiceBound = false;

    private boolean bindRequested = false;
    
    private TextView trackTitleView;
    
    private SeekBar seekBar;
    
    private TextView timeCurrentView;
    
    private String statusText;

    /**
     * These flags gate both sides of each context-menu action: whether onCreateItemContextMenu
     * adds the entry, and whether onContextItemSelected acts on it.
     */
    private boolean ringtoneAllowed = false;

    private boolean notificationAllowed = false;

    private boolean alarmAllowed = false;

    private boolean shareAllowed = true;

    private boolean shareActionVisible = true;

    /**
     * Toggled on each progressBlinker tick so that the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, and updateTrackInfoViews scrolls back to it. Every new result resets it to 0
     * so the dialog opens at its top.
     */
    int trackInfoScrollY;

    /**
     * Created while the activity is constructed, so it posts to the main thread. The fetch
     * callbacks use it to touch dialogs and toasts whatever thread they run on.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;
    
    private AudioCacheService audioCacheService;
    
    private boolean cacheBound;
    
    private LocalBroadcastManager mgr;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private Radio14906.CacheSyncTask cacheTask;

    /**
     * Background pass over the current playlist. It brings each item's cache entry into line with
     * the files on disk and with what the player is doing. It returns whether it changed any
     * entry, so onPostExecute redraws the list only when needed. Raw AsyncTask types are used, so
     * the result is boxed as Object.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute. doInBackground reads the activity's playlist and
         * services through it.
         */
        Radio14906 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist is read once, so the whole pass works on this snapshot even if the
            // activity swaps in a new list while it runs.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {

                // Network state is read once per pass, so every item in one pass sees the same
                // online value.
                boolean online = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());
                    // Every use of itemPlaying below also requires playingThisPlaylist, so
                    // comparing against AudioItem.empty() when another list plays has no effect.
                    AudioItem nowPlayingItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = currentPlaylist.size();
                    // The loop checks isCancelled before each item, so a cancel from
                    // startCacheSync or onStop stops the pass between items rather than
                    // mid-update.
                    for (int index = 0; index < numItems && !isCancelled(); ++index) {

                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean itemPlaying = item.isSameAs(nowPlayingItem);

                            if (activity.audioCacheService.isDownloaded(itemUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                if (cacheItem.flagged) {
                                    // A pinned item stays pinned only while its cached file
                                    // exists. Otherwise the pin flag is cleared.
                                    boolean fileDownloaded = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!fileDownloaded) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileDownloaded = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (fileDownloaded) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while online, and only for
                                // downloadable items that are not live streams. Offline, they stay
                                // QUEUED for a later pass.
                                if (online && state == CacheItem.CacheState.QUEUED) {

                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {

                                    // An entry still marked PLAYING or STREAMING is moved to
                                    // STOPPED unless it is the item this list is playing right
                                    // now. For example, after the player moves from track 2 to
                                    // track 3, this step stops track 2's entry, and the step below
                                    // marks track 3's.
                                    if (!playingThisPlaylist || !itemPlaying) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // This step runs whether or not the item has a downloaded cache entry.
                            // The current item's state is taken from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (playingThisPlaylist && itemPlaying) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    playState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // No cache state is set for other player states
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(itemUri, playState);
                                changed = true;
                            }
                        }
                    }

                } else {
                    // Purge any invalid pinned items and set their state to downloaded
                    int numItems = currentPlaylist.size();
                    // Without a bound audio service no play state is known. This loop therefore
                    // repeats only the pin checks above and leaves queued and playing entries as
                    // they are.
                    for (int index = 0; index < numItems && !isCancelled(); ++index) {

                        AudioItem item = currentPlaylist.getItem(index);
                        if (item != null) {
                            String itemUri = item.uri;

                            if (activity.audioCacheService.isDownloaded(itemUri)) {

                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);

                                if (cacheItem.flagged) {
                                    boolean fileDownloaded = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (!fileDownloaded) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileDownloaded = activity.isCachedFileAvailable(cacheItem.fileName);

                                    if (fileDownloaded) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else if (currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The flag is boxed for the raw AsyncTask result; onPostExecute casts it back to
            // Boolean.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;
            // The list redraws only after a pass that finished uncancelled and changed an entry,
            // and only once the list has an adapter.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Connection to AudioService. On connect it keeps the service, refreshes the controls,
     * reconciles the service's playlist with this screen's list, runs any pending autoplay, and
     * then starts a cache pass.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service is reached through ServiceBinder's serviceRef. The result can still be
            // null here, which the checks below and in updatePlayerUi allow for.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioServiceBound = true;
            updatePlayerUi();

            // When the service holds this list paused, the time blinker is stopped, just as the
            // Paused broadcast would do.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.stop();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist runningPlaylist = audioService.getPlaylist();

                // If the audio service doesn't have a playlist, use the selected list
                if (runningPlaylist == null || runningPlaylist.size() == 0) {
                    // An idle service is given this list with auto-start off, so the play button
                    // and track taps have a list to act on.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                } else {

                    // If the service is currently running this playlist
                    if (playlist.matches(runningPlaylist)) {
                        // Use it
                        playlist = runningPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(runningPlaylist);
                        }
                    }
                }

                // An index from the launch intent takes precedence over autoPlayPending. Both are
                // reset here so the autoplay cannot fire a second time from refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;

                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both connections call startCacheSync. A pass needs the cache service and uses play
            // state only once audioService is set, so the pass started by whichever connection
            // arrives second is the complete one.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy
            // nulls it.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio14906_cache.dat");
            // With audioCacheService now set, startCacheSync can run; until then, and while no
            // playlist exists, it does nothing.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            audioCacheConnectionHolder = null;
        }
    };

    /**
     * Each tick flips the time view between visible and invisible, making the elapsed time blink.
     * The state broadcasts start it for Preparing, Playing and Stopped and stop it for Paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the player's position and, while the service is playing, posts itself again after 1000
     * ms, so it stops on its own once playback ends. A position of -1 is shown as 0:00.
     * updatePlayerUi removes any pending copy before posting, so only one chain runs.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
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

    /**
     * Stores the request in the pending fields, then either acts at once when storage write is
     * already granted, or asks for the permission. onRequestPermissionsResult receives the answer
     * with requestCode as its request code and reads the track from pendingPermissionTrack.
     */
    private void setRingtoneWithPermission(int requestCode, int track) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = track;

        if (ContextCompat.checkSelfPermission(
                Radio14906.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first. OK requests the
            // permission, while Cancel or dismissing the dialog clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    Radio14906.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio14906.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio14906.this.pendingPermissionType = -1;
                                        Radio14906.this.pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                Radio14906.this.pendingPermissionType = -1;
                                Radio14906.this.pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Radio14906.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // requestCode picks the RingtoneManager type. A value outside the three constants does
            // nothing, but it still clears the pending fields below.
            switch (requestCode) {
                case REQUEST_PERMISSION_RINGTONE:
                    setAsRingtoneOfType(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                    setAsRingtoneOfType(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_PERMISSION_ALARM_SOUND:
                    setAsRingtoneOfType(track, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // Do nothing
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Used when the app may not write system settings. It asks for confirmation, then opens the
     * system screen for this package. onActivityResult sees REQUEST_WRITE_SETTINGS and retries
     * through setRingtoneWithPermission with the pending fields, which stay set while the screen
     * is open.
     */
    private void setRingtoneWithWriteSettings(int requestCode, int track) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // ACTION_MANAGE_WRITE_SETTINGS uses a package: URI, which opens
                                // the screen on this app's entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio14906.this.pendingPermissionType = -1;
                                Radio14906.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio14906.this.pendingPermissionType = -1;
                        Radio14906.this.pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * One click listener serves both buttons and tells them apart by the which value. Back or a
     * touch outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Plays a track chosen by list index. It marks the index current, looks the track up through
     * the adapter, gives this list to the service with auto-start off, and sends the play action
     * with TRACK_INDEX. Without a service or a track, only the current index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    Radio14906.this,
                    audioService.getClass());

            playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Clearing trackTitleView makes the next updatePlayerUi call rewrite the title from
            // the service's now-playing text.
            trackTitleView = null;

            // Sending the play action does not bind the service. If no binding exists yet, one is
            // requested here, and onServiceConnected then refreshes the controls.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Callers pass only the three RingtoneManager types. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int sound) {
        int nameId;

        switch (sound) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + sound);
        }

        return getString(nameId);
    }

    /**
     * Checks, in order: mounted external storage, a playlist, a valid index, not a live stream,
     * and telephony for the ringtone type. Each failure shows a long toast naming the problem. The
     * work itself is done by SetRingtoneService, which gets the item, the list's folder and the
     * type.
     */
    private void setAsRingtoneOfType(int track, int sound) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(sound)),
                    Toast.LENGTH_LONG)
                    .show();

            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(track) ?
                    playlist.getItem(track) : null;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(sound)),
                            Toast.LENGTH_LONG)
                            .show();

                } else if (!hasTelephony() && sound == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG)
                            .show();

                } else {
                    final Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", sound);

                    startService(intent);
                }
            } else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * The stored preference wins, then this screen's playlist, then the service. SEQUENTIAL is
     * used only when all three are absent. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentPlaybackMode() {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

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
     * Unlike currentPlaybackMode, this falls back straight to OFF when nothing is stored, without
     * asking the playlist or the service.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing the maximum age in
     * milliseconds. Its answers are handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent serviceIntent = new Intent("com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.action.LOAD", null, this, Radio14906_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio14906_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    /**
     * Asks the playlist manager to build the list from the four track resource arrays and save it
     * afterwards. A bare list with this screen's path, id and modes is set as the manager's
     * current list first, and the refresh progress stays on until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {

        final Intent serviceIntent = new Intent(
                "com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio14906_PlaylistManager.class);

        // Set this locally so it is visible immediately
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio14906/radio_playlist_230055_130378_14906";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name is the list id, and onCreate uses the same id, so both ways of building
        // the list give it the same id.
        builder.id = getClass().getName();
        Radio14906_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio14906_track_files);
        serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio14906_track_titles);
        serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio14906_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio14906_track_types);
        serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio14906_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshItem();
    }

    /**
     * False when either the service or this screen's list is missing. Otherwise the two lists are
     * compared with Playlist.matches.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * A null or empty file name, or no bound cache service, gives false without touching the disk.
     * Otherwise the service maps the name to a path, which is checked with File.exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null &&
                path != null && path.length() > 0 &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Tints the play, pause and stop icons and the title and time text with one colour. -1 means
     * the colour is taken from the primary colour of the toolbar theme. Any other value is used as
     * given: onToolbarSwatchReady passes the toolbar text colour, and onCreate passes -1.
     */
    private void applyThemeColors(int newColor) {
        if (newColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                newColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                themeColor = newColor;
            }

        } else {
            themeColor = newColor;
        }

        themeColorDark = themeColor;
        int toolbarThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            themeColorDark = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), themeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }

        icon = (ImageView) findViewById(R.id.stop);

        if (icon != null) {
            icon.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when the service is playing
        // and the list it plays is this one, so playback of another list leaves play visible here.
        boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refreshes the controls from the service, and only when the service holds this list. The
     * title is rewritten only after trackTitleView was cleared, by playTrack or onStop, so a
     * broadcast title set meanwhile is not overwritten.
     */
    private void updatePlayerUi() {

        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying() && timeCurrentView != null) {
                // Since it is playing, we can update the ui after the update interval
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }

        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTitleText(String text) {
        // statusText keeps the latest title so it can be saved across recreation and compared with
        // the no_track text.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Fills the dialog fields from a live-stream result and shows the info dialog. The fetch state
     * is cleared first. The dialog work is posted to the main thread because callers may be task
     * callbacks. For a track titled Jazz whose stats report the song Blue, the title becomes Jazz,
     * two line separators, then Blue.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        gettingTrackInfo = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // The comparison with ListenerStats.empty() is by reference, so only that very
                    // object counts as no stats.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero online value picks the online status text. The stats lines are
                        // joined with the platform line separator.
                        int status = stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;

                        trackInfoShoutcast =
                                getString(status) + newline +
                                        getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, stats.bitrate);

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
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to this screen's list, to the service's list and to the shared preferences,
     * where currentPlaybackMode reads it first. commit writes synchronously. The menu items pass a
     * null message, so no toast shows; the shuffle indicator passes one.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One private preferences file holds both PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * the activity-only preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The service gets the mode through setRepeatMode rather than through its playlist, and this
     * screen's list gets it directly. The stored name is what getRepeatMode returns on the next
     * load.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }
    
    /**
     * Reuses one Toast instance, setting new text on it each time. Empty or null messages show
     * nothing.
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
     * Expands the refresh item's action view to show progress. Before the menu exists, it records
     * the wish in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshItem() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when the menu item does not exist yet, so a later menu
     * creation does not show progress.
     */
    private void hideRefreshItem() {

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    private void savePlaylist() {

        // The list is set as the manager's current list before the save is sent, so a load right
        // after it sees this list.
        final Intent serviceIntent = new Intent(
                "com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.action.SAVE",
                null,
                Radio14906.this,
                Radio14906_PlaylistManager.class
        );

        serviceIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio14906_playlist.json");

        // Copy and keep playlist local for immediate availability
        Radio14906_PlaylistManager.setCurrentPlaylist(playlist);

        // Save the playlist
        startService(serviceIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, in this activity's own preferences,
     * together with the list's player state and current index. refreshPlaylistView scrolls back to
     * listIndex. Nothing is stored before the layout manager exists.
     */
    private void saveAndRecordPosition() {

        if (layoutManager != null) {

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
     * Before Android M no runtime write-settings grant exists, so writing is treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }

    private boolean hasTelephony() {
        // PHONE_TYPE_NONE marks a device without a phone radio, where a ringtone cannot be set.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Without a telephony manager, assume the device can handle ringtones
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static String getAnalyticsEventName() {
        // Always returns radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio14906_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
     * saved state, and then obtains the playlist in one of three ways. If the manager is already
     * loading, it waits for its broadcast. If the list is expandable, it asks for a load.
     * Otherwise it builds the list from resources at once. It then routes the volume keys, loads
     * the ad, records the rotation and tints the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mgr = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio14906_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only after the stub is inflated, and the activity is their
        // click listener for onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        // trackInfoPending tracks whether any track info UI must come back after recreation.
        // showingTrackInfo tracks only the info dialog.
        boolean trackInfoPending = false;
        
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;

            // The keys read here must match the ones written in onSaveInstanceState, including
            // this one's exact spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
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
            // A restored title is shown right away, before any service connection refreshes it.
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not start the track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is still loading, no second load is started. Only on a fresh start is
        // the expandable flag recomputed, and the progress is shown when an expansion is running.
        if (!Radio14906_PlaylistManager.isLoading(Radio14906.this)) {

            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio14906_track_types,
                    R.array.Radio14906_track_files);

            if (playlistExpandable) {
                long maxAgeMillis = PLAYLIST_LOAD_FORCE_MILLIS;

                // trackInfoPending is also true when a track info fetch was in flight at save
                // time. In that case, or when the dialog was open, the load passes
                // PLAYLIST_LOAD_FORCE_MILLIS instead of the one-day limit.
                if (!this.showingTrackInfo && !trackInfoPending) {
                    maxAgeMillis = PLAYLIST_EXPIRATION_MILLIS;
                }

                // A loaded list keeps the refresh item in the menu.
                needRefreshAction = true;
                loadPlaylist(maxAgeMillis);

            } else {

                // A list that cannot be expanded is built straight from the four resource arrays,
                // with no round trip to the manager, and it is shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio14906/radio_playlist_230055_130378_14906";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(
                        this,
                        R.array.Radio14906_track_files,
                        R.array.Radio14906_track_titles,
                        R.array.Radio14906_track_descriptions,
                        R.array.Radio14906_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = currentPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistView();
            }

        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio14906_track_types,
                        R.array.Radio14906_track_files);

                // After recreation, the saved needRefreshAction is kept; on a fresh start it
                // follows whether the list can be expanded.
                needRefreshAction = playlistExpandable;
            }

            if (Radio14906_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        
        // With STREAM_MUSIC, the hardware volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    /**
     * Shows the current list, creating the adapter on first use and swapping the list in
     * afterwards. It then starts a cache pass, scrolls back to the saved row, and runs any pending
     * autoplay. It does nothing before the RecyclerView exists.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times because it is both the Context and the
            // implementer of both PlaylistAdapter listener interfaces.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio14906));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // A loaded or expanded list gets its own cache pass.
        startCacheSync();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // listIndex comes from saveAndRecordPosition; a list never scrolled before opens at
            // row 0.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Autoplay starts only when the service is stopped, or paused on another list. In
                // every case autoPlayTrack is reset below, so a request made while this list plays
                // is dropped.
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

                // Autoplay starts only while the service is stopped, or is paused on another
                // list. Otherwise the request is dropped, because autoPlayTrack is reset below in
                // every case.
                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else {
                if (!autoPlayPending) {
                    // We are not in the right state
                    return;
                }

                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
            }

            // Completely done
            autoPlayPending = false;
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the service without losing its place. For
     * example, if the service was on index 4 and its old list's index 4 still holds the playing
     * item, index 4 is set on the new list. If not, the playing item is searched in the new list,
     * first as an item and then by uri. If that finds it at 6, index 6 is set.
     */
    private void applyPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // If the service already holds newPlaylist itself, only the player state is copied
                // below. Otherwise the service must hold the same list as newPlaylist, or the
                // service is left untouched.
                if (oldPlaylist != newPlaylist) {
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // Search for the current track in the new playlist
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied in both cases, so the list's rows reflect what the
                // service is doing.
                newPlaylist.playerState = audioService.getState();
            }

            // Also reached when the service had no list, which then simply receives newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the two managed dialogs. The platform keeps each built dialog and calls
     * onPrepareDialog on every showDialog until removeDialog discards it, which is why the
     * progress dialog is removed after each fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept so updateTrackInfoViews and onSaveInstanceState can
                // reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the fetch state
                // and discards the dialog. With no task, nothing is done.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
        }
        
        return super.onCreateDialog(id);
    }

    /**
     * Showing the progress dialog is what starts a fetch, so the choice of fetch is made here each
     * time the dialog is shown. The info dialog only has its views refreshed, and only while
     * showingTrackInfo is set.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                if (showingTrackInfo) {
                    updateTrackInfoViews();
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                if (gettingTrackInfo != null) {
                    AudioItem item = gettingTrackInfo;

                    if (item.type.isLiveStream()) {
                        // A live stream is queried only when isNewBadHtml holds for its uri,
                        // meaning a non-null uri different from lastBadHtml. Otherwise the dialog
                        // opens at once with empty stats.
                        if (isNewBadHtml(item.uri)) {
                            gettingTrackInfo = item;
                            ShoutcastResolveListener onStreamResolve = new ShoutcastResolveListener(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(onStreamResolve);
                            trackInfoTask = task;
                            task.execute(item.uri);

                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }

                    } else {
                        gettingTrackInfo = item;

                        TrackInfoCallback onResolve = new TrackInfoCallback(this, item);

                        // Asset tracks are opened from the APK. The list's folder, when non-empty,
                        // is put before the uri, so folder radio and uri a.mp3 give radio/a.mp3. A
                        // missing asset raises IOException, which clears the fetch and posts the
                        // failure toast.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(onResolve);
                            trackInfoTask = task;
                            try {

                                String folder = playlist != null ? playlist.folder : null;
                                String path = folder != null && !"".equals(folder) ?
                                        folder + "/" + item.uri :
                                        item.uri;

                                task.execute(getAssets().openFd(path));

                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;

                                if (handler != null) {
                                    handler.post(new TrackInfoFailure(this, item));
                                }
                            }

                        } else {
                            // Any other track is queried by its uri through StreamInfoTask.
                            StreamInfoTask task = new StreamInfoTask(onResolve);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }

                } else {
                    // With no track set, for example after a cancel, the progress dialog is
                    // removed and the not-found toast shown.
                    if (handler != null) {
                        handler.post(new TrackInfoNotFound(this));
                    }
                }
                break;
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
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        gettingTrackInfo = null;
        trackInfoScrollY = 0;
    }

    /**
     * Puts the track-info fields into the track-info dialog's views, once the dialog exists.
     */
    void updateTrackInfoViews() {
        if (trackInfoView != null) {
            
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (tv != null) {
                tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View vw_artist_heading = trackInfoView.findViewById(R.id.artist_heading);
            View vw_artist_line = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (vw_artist_heading != null)
                    vw_artist_heading.setVisibility(View.VISIBLE);
                if (vw_artist_line != null)
                    vw_artist_line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoArtist);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vw_artist_heading != null)
                    vw_artist_heading.setVisibility(View.GONE);
                if (vw_artist_line != null)
                    vw_artist_line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View vw_album_heading = trackInfoView.findViewById(R.id.album_heading);
            View vw_album_line = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (vw_album_heading != null)
                    vw_album_heading.setVisibility(View.VISIBLE);
                if (vw_album_line != null)
                    vw_album_line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoAlbum);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vw_album_heading != null)
                    vw_album_heading.setVisibility(View.GONE);
                if (vw_album_line != null)
                    vw_album_line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View vw_year_heading = trackInfoView.findViewById(R.id.year_heading);
            View vw_year_line = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (vw_year_heading != null)
                    vw_year_heading.setVisibility(View.VISIBLE);
                if (vw_year_line != null)
                    vw_year_line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoYear);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vw_year_heading != null)
                    vw_year_heading.setVisibility(View.GONE);
                if (vw_year_line != null)
                    vw_year_line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            View vw_shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View vw_shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (vw_shoutcast_heading != null)
                    vw_shoutcast_heading.setVisibility(View.VISIBLE);
                if (vw_shoutcast_line != null)
                    vw_shoutcast_line.setVisibility(View.VISIBLE);
                if (tv != null) {
                    tv.setText(trackInfoShoutcast);
                    tv.setVisibility(View.VISIBLE);
                }
            } else {
                if (vw_shoutcast_heading != null)
                    vw_shoutcast_heading.setVisibility(View.GONE);
                if (vw_shoutcast_line != null)
                    vw_shoutcast_line.setVisibility(View.GONE);
                if (tv != null) {
                    tv.setVisibility(View.GONE);
                }
            }

            final View vw_desc_heading = trackInfoView.findViewById(R.id.description_heading);
            final View vw_desc_line = trackInfoView.findViewById(R.id.description_line);
            final TextView tv_desc = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (vw_desc_heading != null)
                    vw_desc_heading.setVisibility(View.VISIBLE);
                if (vw_desc_line != null)
                    vw_desc_line.setVisibility(View.VISIBLE);
                if (tv_desc != null) {
                    tv_desc.setText(trackInfoDescription);
                    tv_desc.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is restored in a post so it runs after layout, when the text
                        // has its height. This happens only when a description is shown.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (vw_desc_heading != null)
                    vw_desc_heading.setVisibility(View.GONE);
                if (vw_desc_line != null)
                    vw_desc_line.setVisibility(View.GONE);
                if (tv_desc != null) {
                    tv_desc.setVisibility(View.GONE);
                }
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // A null string never counts as new.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Runs the cache pass over this list once the cache service is bound; a running pass is
     * cancelled first.
     */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            // A pass still running is cancelled first. Its loop stops at the next isCancelled
            // check and its result causes no redraw, so only the new pass updates the list.
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Undoes onStart. It saves an expandable list unless the manager is already saving, cancels
     * the cache pass, unbinds both services, unregisters the receivers and stops the progress
     * updater. It also drops the cached title and seek bar views so they are looked up again
     * later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio14906_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            // cacheBound is set in onStart as soon as the bind is requested, so this unbind also
            // covers a connection that has not reported in.
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            mgr.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            mgr.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            mgr.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clearing trackTitleView makes the first updatePlayerUi after restart rewrite the title
        // from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The row position and player state are saved on every pause, which also runs before any
        // stop or recreation.
        saveAndRecordPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The platform calls this during a configuration change, so retainingInstance is true
        // until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the cache service and the audio service, each only when not already bound or
     * requested, and registers each receiver once. It then refreshes the controls from whatever
     * service reference is already known. The service connections do the rest of the setup.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
            // cacheBound is set before the connection arrives, so a second onStart does not bind
            // twice.
            cacheBound = true;
        }

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START",
                    null,
                    Radio14906.this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);

            // Only a bind is requested, with the START action and the player type in the intent;
            // no service command is sent here.
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                mgr.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                mgr.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                mgr.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every value onCreate restores, under the same keys. The fetch track is written
        // only while a fetch is wanted, so onCreate sees null for it otherwise.
        super.onSaveInstanceState(outState);

        if (gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is open. Otherwise
        // the key is absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // store scroll y here.
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Only for an expandable list: an EXPANDED status rebuilds from resources, and a SAVED status
     * reloads with the one-day limit. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio14906_PlaylistManager.getStatus(Radio14906.this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMillis = PLAYLIST_EXPIRATION_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Cancels a running fetch and drops the service reference before the activity goes away, and
     * stops the blinker so it no longer touches the time view.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackInfo = null;

        audioService = null;

        if (progressBlinker != null) {
            progressBlinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Keeps the share item as a toolbar action, and keeps the refresh item only when
     * needRefreshAction is set, recording it in refreshMenuItem for the progress calls. A deferred
     * progress request is honoured here. The base class then gets the inflater and menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
                
        MenuInflater inflator = getMenuInflater();
        inflator.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshItem();
            }
            
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflator, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        boolean handled = false;
        
        // The repeat cases act only when a list exists. The shuffle cases leave handled false, so
        // the item is also passed to super.
        switch (id) {
    
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
                
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
                
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
                
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
                
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
                
            case R.id.share:
                // The share text is chosen in order. First comes the service's now-playing text,
                // plus the track uri when it is remote. Next comes the text built from this list's
                // current track. Last comes the app-name fallback.
                String playMsg = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // If we're playing a track, give the name and, if available, the track's URL
                    String listeningTo = audioService.getNowPlayingText();
                    // Now-playing text equal to the no_track string is ignored, so the fallback is
                    // used instead.
                    if (listeningTo != null && listeningTo.length() > 0 && !listeningTo.equals(getString(R.string.no_track))) {
                        playMsg = getString(R.string.listening_to, listeningTo);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (playMsg.length() > 0) {
                            playMsg += " ";
                        }
                        playMsg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // We have a track, but it is not being played
                    playMsg = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (playMsg.length() == 0) {
                    // Nothing else worked, so use the fallback text
                    playMsg = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playMsg);
                startActivity(sendIntent);

                handled = true;
                break;
                
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Radio14906.this,
                            audioService.getClass());
                    
                    startService(stopIntent);
                }

                handled = true;
                break;

            case R.id.refresh:
                // The row position is saved first, so refreshPlaylistView scrolls back to it once
                // the expanded list arrives.
                saveAndRecordPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }
    
        return true;
    } 
    
    /**
     * Each context menu entry carries the track index as its item id and the action as its group
     * id, matching the menu.add calls in onCreateItemContextMenu. An id of -1 and unknown groups
     * go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
        int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }
        
        int groupId = item.getGroupId();
        
        switch (groupId) {
    
            case 1:
                if (ringtoneAllowed) {
                    // Where the app may not write system settings, the request goes through the
                    // settings screen first; otherwise it goes straight to the storage permission
                    // check.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_RINGTONE, menuId);
                    } else {
                        setRingtoneWithWriteSettings(REQUEST_PERMISSION_RINGTONE, menuId);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_NOTIFICATION_SOUND, menuId);
                    } else {
                        setRingtoneWithWriteSettings(REQUEST_PERMISSION_NOTIFICATION_SOUND, menuId);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_PERMISSION_ALARM_SOUND, menuId);
                    } else {
                        setRingtoneWithWriteSettings(REQUEST_PERMISSION_ALARM_SOUND, menuId);
                    }
                }

                break;

            case 4:
                // Shares one track's text. A missing list or track shows an error toast, and no
                // chooser opens.
                if (shareAllowed) {
                    String playMsg = "";
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(menuId);
                        if (track != null) {
                            // We have a track so get the name and, if possible, its URL
                            playMsg = buildNowPlayingText(track);
                            if (playMsg.length() == 0) {
                                // Nothing else worked, so use the fallback text
                                playMsg = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, playMsg);

                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
                
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if (track != null) {
                        // Setting gettingTrackInfo before showDialog lets onPrepareDialog start
                        // the fetch for this track.
                        track.type.isLiveStream();
                        gettingTrackInfo = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Downloads a track and plays it when done. A play PendingIntent is built that carries
            // the index, player type, list id, manager prefix and title, plus a PendingIntent that
            // reloads the saved list. The bound cache service receives it directly; otherwise a
            // DOWNLOAD intent carries it. Live streams and non-downloadable items are skipped.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Two separate RequestCodes.next() values keep the play and load
                        // PendingIntents from matching each other.
                        int requestId = RequestCodes.next();

                        // This local copy of the list shadows the field for the rest of the block.
                        final Playlist playlist = this.playlist;
                        final String titleExtra = track.title;

                        final Intent playIntent = new Intent(
                                "com.mivorio.dev130378.app230055.audio.action.PLAY",
                                null,
                                Radio14906.this,
                                AudioService.class
                        );

                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", menuId);
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", playlist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio14906_PlaylistManager.getActionPrefix());
                        if (titleExtra != null && !titleExtra.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", titleExtra);
                        }

                        Intent loadIntent = Radio14906_PlaylistManager.createLoadIntent(Radio14906.this, "Radio14906_playlist.json");

                        PendingIntent playlistLoadIntent = PendingIntent.getService(Radio14906.this, RequestCodes.next(), loadIntent, 0);

                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

                        PendingIntent playIntentPending = PendingIntent.getService(Radio14906.this, requestId, playIntent, 0);
                        if (playIntentPending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playIntentPending);

                            } else {
                                final Intent serviceIntent = new Intent(
                                        "com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );

                                serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", playIntentPending);

                                startService(serviceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download only. Without a bound cache service, the request is sent as a
                        // DOWNLOAD intent with autoplay off.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(track.uri);

                        } else {
                            final Intent serviceIntent = new Intent(
                                    "com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);

                            startService(serviceIntent);
                        }
                    }
                }
                break;

            case 13:
                // A download can be cancelled only through a bound cache service.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(menuId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when this list is the service's and the chosen row is its
            // current track; otherwise the entry does nothing.
            case 16: {
                // Pause this track
                if (audioService != null && playlist != null) {
                    // If this is our playlist and it is the current track
                    boolean playlistSame = playlist.matches(audioService.getPlaylist());
                    boolean currentSame = (playlistSame ? playlist.isCurrentIndex(menuId) : false);

                    if (playlistSame && currentSame) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                Radio14906.this,
                                audioService.getClass());

                        startService(pauseIntent);
                    }
                }
                break;
            }

            case 17: {
                // Stop this track
                if (audioService != null && playlist != null) {
                    // If this is our playlist and it is the current track
                    boolean playlistSame = playlist.matches(audioService.getPlaylist());
                    boolean currentSame = (playlistSame ? playlist.isCurrentIndex(menuId) : false);

                    if (playlistSame && currentSame) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                Radio14906.this,
                                audioService.getClass());

                        startService(stopIntent);
                    }
                }
                break;
            }

            // Resets the track's saved progress to 0 in the cache, and stops playback first when
            // the track is the one playing. The list redraws after either change.
            case 18: {
                // Reset this track to the beginning
                if (audioService != null && playlist != null) {
                    // If this is our playlist...
                    boolean playlistIsRunningService = playlist.matches(audioService.getPlaylist());
                    // If this is the current track
                    boolean currentTrackIsPlaying = (playlistIsRunningService ? playlist.isCurrentIndex(menuId) : false);

                    boolean updateAdapter = false;

                    if (currentTrackIsPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(menuId), 0);
                        }
                        updateAdapter = true;

                    } else if (audioCacheService != null) {
                        // Just update the cache
                        audioCacheService.setItemProgress(playlist.getUri(menuId), 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19:
                // Deletes the track's cache entry, through the bound service when there is one and
                // otherwise with a DELETE intent.
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if (track != null) {
                        if (audioCacheService != null) {

                            audioCacheService.deleteItem(track.uri);

                        } else {
                            final Intent serviceIntent = new Intent(
                                    "com.mivorio.dev130378.app230055.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );

                            serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", track.uri);

                            startService(serviceIntent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Adds one entry per allowed action, using the action as the group and the row position as the
     * item id. An invalid position leaves the menu empty, and Track info is added only when the
     * row has an item. The ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }

            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other position plays that row.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed, the pending request is
     * retried with its stored type and track; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Try again to set the ringtone and keep the pending data
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A granted storage permission sets the sound for the pending track. The pending fields are
     * cleared afterwards in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_PERMISSION_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_PERMISSION_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOfType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The control bar's background changes only for a real colour, not -1. The text colour is
     * always passed on, and -1 makes applyThemeColors use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarTextColor) {
        if (color != -1) {
            toolbarColor = color;
            
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(toolbarTextColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds share text. For example, title "Song", album "A", year "1999" and no artist give
     * "Song (A, 1999)", followed by " uri" when the uri is shareable, all inside the listening_to
     * string. Without a title or uri the text is empty, so the callers use the fallback text.
     */
    private String buildNowPlayingText(AudioItem item) {
        String playMsg = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The details follow the title in brackets, in the order album, artist, year,
                // separated by commas. For example, artist B alone with title Song gives Song (B).
                if (hasAlbum || hasArtist || hasYear) {
                    playMsg = title + " (";
                    if (hasAlbum) {
                        playMsg += album;

                        if (hasArtist) {
                            playMsg += ", " + artist;
                        }

                        if (hasYear) {
                            playMsg += ", " + year;
                        }
                    } else if (hasArtist) {
                        playMsg += artist;

                        if (hasYear) {
                            playMsg += ", " + year;
                        }
                    } else if (hasYear) {
                        playMsg += year;
                    }

                    playMsg += ")";
                } else {
                    playMsg = title;
                }

                // For a remote item, a space and the uri are added so the share can carry a link.
                if (item.isRemote()) {
                    if (playMsg.length() > 0) {
                        playMsg += " ";
                    }
                    playMsg += item.uri;
                }

            } else {
                // We do not have a track name... Use the url, if we have it.
                if (item.uri != null
                        && item.uri.length() > 0) {
                    playMsg = item.uri;
                }
            }
        }

        // Only non-empty text is wrapped in listening_to, so callers can test for an empty result
        // and use the fallback.
        if (playMsg.length() > 0) {
            playMsg = getString(R.string.listening_to, playMsg);
        }

        return playMsg;
    }

    /**
     * Handles the control buttons. Play, pause and stop send service actions. Previous and next go
     * through the service when it plays this list and otherwise move this list's index and redraw.
     * The shuffle and repeat indicators change modes with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {
            // Radio control buttons have been pressed
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // This screen's list is given to the service first, and the play index is its
                    // current index, or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Radio14906.this,
                            audioService.getClass());

                    int trackNumber = playlist != null ? playlist.getCurrentIndex() : 0;

                    playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackNumber);

                    playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                    
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            Radio14906.this,
                            audioService.getClass());

                    startService(pauseIntent);
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            Radio14906.this,
                            audioService.getClass());

                    startService(stopIntent);
                }

            } else if (id == R.id.prev) {

                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null,
                            Radio14906.this,
                            audioService.getClass());
                    startService(prevIntent);

                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }

            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            Radio14906.this,
                            audioService.getClass());
                    startService(nextIntent);

                } else {
                    if (playlist != null) {

                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {

                // Toggle shuffle mode
                Playlist.ShuffleMode mode = currentPlaybackMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {

                // Cycle through repeat modes
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (mode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Posted to the main thread when a fetch fails without HTML text; it discards the progress
     * dialog and shows the track's uri.
     */
    private class TrackInfoFailure implements Runnable {

        private Radio14906 activity;

        private AudioItem item;

        public TrackInfoFailure(Radio14906 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, item.uri, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posted when a fetch returned HTML; it discards the progress dialog and shows that text.
     */
    private class TrackInfoHtmlFailure implements Runnable {

        private Radio14906 activity;

        private String html;

        public TrackInfoHtmlFailure(Radio14906 activity, String html) {
            this.activity = activity;
            this.html = html;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, html, Toast.LENGTH_SHORT).show();
        }
    }

    private class TrackInfoNotFound implements Runnable {

        private Radio14906 activity;

        public TrackInfoNotFound(Radio14906 activity) {
            this.activity = activity;
        }

        @Override
        public void run() {
            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(activity, R.string.no_current_track, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives a non-live-stream fetch result, fills the dialog fields from it, and swaps the
     * progress dialog for the info dialog on the main thread.
     */
    private class TrackInfoCallback implements com.mivorio.dev130378.app230055.TrackInfoCallback {

        private Radio14906 activity;

        private AudioItem item;

        public TrackInfoCallback(Radio14906 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * The task's one answer: a null info is a failure.
         */
        @Override
        public void onTrackInfo(TrackInfo info) {
            if (info == null) {
                onTrackInfoFailure(null);
            } else {
                onTrackInfoStart();
                onTrackInfoResolve(info);
            }
        }

        /**
         * Clears every field except the title, which onTrackInfoResolve sets next, and ends the
         * fetch state.
         */
        public void onTrackInfoStart() {
            trackInfoTask = null;
            gettingTrackInfo = null;

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = "";

            trackInfoScrollY = 0;
        }

        public void onTrackInfoResolve(TrackInfo response) {
            trackInfoTitle = response != null ? response.title : "";
            trackInfoArtist = response != null ? response.artist : "";
            trackInfoAlbum = response != null ? response.album : "";
            trackInfoYear = response != null ? response.year : "";
            // The description always comes from the playlist item, never from the fetched info.
            trackInfoDescription = item.description;

            // The dialog swap is posted, so it runs on the main thread whichever thread delivered
            // the result.
            if (handler != null) {
                handler.post(new Runnable() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public void run() {
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        activity.showDialog(DIALOG_SHOW_TRACK_INFO);
                        showToast(item.uri);
                    }
                });
            }
        }

        public void onTrackInfoFailure(String message) {
            trackInfoTask = null;
            gettingTrackInfo = null;

            // A null message is a plain failure. Any text is taken as HTML, remembered in
            // lastBadHtml and shown.
            if (message == null) {

                if (handler != null) {
                    handler.post(new Radio14906.TrackInfoFailure(activity, item));
                }

            } else {
                // The response was HTML
                lastBadHtml = message;

                if (handler != null) {
                    handler.post(new Radio14906.TrackInfoHtmlFailure(activity, message));
                }
            }
        }
    }

    /**
     * Receives a live-stream fetch result. After onError, the failed flag makes a later onResolved
     * a no-op, so a failure is answered once.
     */
    private class ShoutcastResolveListener implements ShoutcastInfoTask.ResolveListener {
        private AudioItem item;
        private Radio14906 activity;
        private boolean failed;

        public ShoutcastResolveListener(Radio14906 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        /**
         * The task's answers. A failure gives the stream's URL, then empty stats, which the
         * failure has already answered.
         */
        @Override
        public void onError(String streamUrl, int code) {
            failed = true;
            onStart();
            onResolve(null, streamUrl);
        }

        @Override
        public void onResolved(ListenerStats stats) {
            if (!failed) {
                onStart();
                onResolve(stats, null);
            }
        }

        /**
         * Unlike showTrackInfo, this does not clear gettingTrackInfo; onResolve and showTrackInfo
         * do that.
         */
        public void onStart() {
            trackInfoTask = null;

            trackInfoArtist = "";
            trackInfoAlbum = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = "";

            trackInfoScrollY = 0;
        }

        /**
         * Three outcomes. Stats open the dialog with them and clear lastBadHtml. No stats and no
         * text open it with empty stats. Error text shows the HTML toast the first time and the
         * plain failure toast when the same text repeats, so the same page text is shown once.
         */
        public void onResolve(ListenerStats stats, String text) {

            if (stats != null) {
                lastBadHtml = null;

                showTrackInfo(item, stats);

            } else {

                ListenerStats blank = ListenerStats.empty();

                if (text == null) {
                    lastBadHtml = null;

                    showTrackInfo(item, blank);

                } else {

                    trackInfoTask = null;
                    gettingTrackInfo = null;

                    if (isNewBadHtml(text)) {
                        lastBadHtml = text;

                        if (handler != null) {
                            handler.post(new Radio14906.TrackInfoHtmlFailure(activity, text));
                        }

                    } else {
                        if (handler != null) {
                            handler.post(new Radio14906.TrackInfoFailure(activity, item));
                        }
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts unless this playlist is the one being played
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);

                switch (state) {
                    // Preparing shows the service's title, switches to the pause button, starts
                    // the blinker and resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up lazily here; it is reset to 0 and the time to
                        // 0:00. The title is cleared unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (progressBlinker != null && timeCurrentView != null) {
                            progressBlinker.start();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so each row's play state follows the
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
                String title = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped, other text is replaced
                // by an empty title unless the current title is null or already the no_track text.
                // For example, a title change arriving after Stopped clears the title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }

                setTitleText(title);

            } else if (!"com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTitleText(title);
                }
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

    /**
     * Applies the playlist manager's results to this screen. Loaded and expanded lists are adopted
     * with the stored modes and pushed to the service. A failed load falls back to expansion. An
     * ERROR_EXPANDING status hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it compares the service's list with the
                // old list; it is true when the service has no list at all.
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

                Playlist loadedPlaylist = Radio14906_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // Repeat comes from the stored mode and shuffle is applied again on every
                    // load, so the loaded file's modes are not used.
                    playlist = loadedPlaylist;

                    // Repeat is taken from the stored mode and shuffle is reapplied on every load,
                    // so the loaded file's modes are not used.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    // The freshly loaded list is saved back through the manager, which also sets
                    // it as the manager's current list.
                    savePlaylist();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                }

            } else if ("com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the list is built from the resource arrays.
                expandPlaylist();

            } else if ("com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentPlaybackMode();

                Playlist expandedPlaylist = Radio14906_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistToService(playlist);

                    refreshPlaylistView();

                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress is hidden even when the manager returned no list.
                hideRefreshItem();

            } else if (!"com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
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

}
