/*
 * Shows a radio playlist in a RecyclerView and drives an audio service from it: the activity binds
 * the audio and cache services in onStart, listens to their local broadcasts and to those of the
 * playlist manager service, and releases all of them in onStop. The playlist field is the shared
 * state. It is built from resource arrays or loaded and expanded through the manager, handed to
 * the audio service with setPlaylist, and replaced by the service's own matching object when the
 * service connects. The controls, seek bar and title follow playback only while the service plays
 * a list that matches this one, with a one-second progress poll and a blinking time while paused.
 * A background pass reconciles cache records with files on disk and the current track. Context
 * menu entries set ringtones after the write-settings and storage permission steps, or fetch track
 * info into a dialog.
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

public class Radio38711 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the audio service's local broadcasts onto the controls. onStart registers it and
     * onStop removes it, so it only runs while the screen is started. Each handled action returns
     * on its own so later branches are not reached.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about a list other than this screen's must not touch its controls, so
            // they are dropped before the action is looked at. With no service or no playlist
            // every broadcast is dropped too.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                // The state extra is a PlaybackState constant name. valueOf throws
                // IllegalArgumentException for a name that is not a constant and
                // NullPointerException when the extra is missing, so the sender must always
                // include it.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        // The seek bar may not exist in the inflated layout, so it is looked up
                        // lazily here and each use checks for null. onStop drops the cached
                        // reference, so the first Stopped broadcast after a restart looks it up
                        // again.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // A stop ends the paused blink and forces the time view back to visible,
                        // because the blinker may have left it hidden on its last tick.
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no-track text, which is
                        // kept. For example, a stopped player that showed "Listening to X" shows
                        // an empty title, while "no track" stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text at once and passes true to
                    // updatePlayPauseButtons, so pause is visible before audio starts. The time
                    // and bar are reset to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // updatePlaybackUi also sets the time from the service and reposts the
                    // one-second progress updater. Passing true again afterwards keeps pause shown
                    // even if the service has not reported isPlaying yet.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Only Paused starts the blinker. Stopped, Preparing and Playing stop it and
                    // make the time visible, so the blink lasts exactly as long as the paused
                    // state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The whole list is redrawn after every state broadcast so that rows bound under
                // the previous state are bound again.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra feeds both the bar progress and the time text, so both use
                // the same units. A missing extra is read as 0.
                if (seekBar != null) {
                    int newPos = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPos);
                    setCurrentTimeText(TimeFormatter.format(newPos));
                    return;
                }
                setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0)));
                return;
            } else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the no-track string. Otherwise, when the
                // service exists and is Stopped and the title shows something other than no-track,
                // the title is blanked instead of taking the new text, which keeps the Stopped
                // branch's blank title from being overwritten.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (!(audioService == null || audioService.getState() != AudioService.PlaybackState.Stopped || statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    newText = "";
                }
                setTrackTitle(newText);
                return;
            } else if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Runs off the main thread and reconciles the cache service's records for every playlist row
     * with the files on disk and with the audio service's current track, then asks the main thread
     * to redraw if anything changed. The activity field must be set before execute, as
     * startCacheSync does, because the task reads all state through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio38711 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network state is read once per pass. Queued downloads start only if the device
                // was online at that moment, and a pass that starts offline leaves them queued for
                // a later pass.
                boolean networkAvailable = NetworkState.isOnline();
                if (activity.audioService != null) {
                    // When the service plays another list, rows are compared with
                    // AudioItem.empty() instead of the service's track, and the isCurrentPlaylist
                    // checks below also keep the current-track branch from running.
                    boolean isCurrentPlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // isCancelled is checked on each row, so a cancel from startCacheSync or
                    // onStop ends the loop between rows rather than running to the end of a long
                    // list.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache service reports as downloaded are checked
                            // against disk. Other rows can still get their play state set by the
                            // current-track step further down.
                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A cached flag survives only while the file still exists.
                                // Otherwise it is cleared, so the row no longer claims a local copy.
                                if (cacheItem.flagged) {
                                    if (!activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item starts downloading only when it is remote and not
                                // a live stream. A record left in PLAYING or STREAMING is set to
                                // STOPPED when it is not the service's current item in this list,
                                // so only one row keeps a playing state.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player state. For example, a track that is playing and
                            // streaming becomes STREAMING, and a paused one becomes PAUSED.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // Neither playing nor paused means the record is left as
                                        // it is, and changed is not set for this row.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the disk checks run, and play states are
                    // left alone because there is no current track to compare with.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.isDownloaded(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // The same file checks as in the service branch. A flagged record
                                // whose file exists and an unflagged record not in DOWNLOADED are
                                // skipped. Every other downloaded record is updated and counts as
                                // a change.
                                if (cacheItem.flagged) {
                                    if (activity.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(path, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }
            // The Boolean becomes the result passed to onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Nothing is redrawn after a cancel, even if records changed before the loop stopped.
            // The next pass redraws when it finds a change.
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces this screen's
     * playlist and is passed to the service. A list that could not be loaded is rebuilt from the
     * resources. An expand error ends the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced. The service gets the new list
                // only if it has no list or its list matches the one this screen showed until now,
                // so a service playing some other list is not switched.
                boolean giveToService = Radio38711.this.audioService != null && (Radio38711.this.audioService.getPlaylist() == null || Radio38711.this.audioService.getPlaylist().matches(Radio38711.this.playlist));
                // Repeat mode comes from the shared audio preferences, default OFF, and is applied
                // to the incoming list. A stored name that is not a RepeatMode makes valueOf
                // throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Radio38711.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode currentShuffleMode = Radio38711.this.getCurrentShuffleMode();
                Playlist currentPlaylist = Radio38711_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio38711.this.playlist = currentPlaylist;
                    Radio38711.this.playlist.repeatMode = repeatMode;
                    Radio38711.this.playlist.shuffleMode = currentShuffleMode;
                    // syncServicePlaylist runs before the adapter gets the list, so the current
                    // index has already been carried over from the service when the rows are
                    // bound.
                    Radio38711.this.syncServicePlaylist(Radio38711.this.playlist);
                    Radio38711.this.setupRecyclerAdapter();
                    // Only the loaded branch writes the list back through the manager. The
                    // expanded branch below asks for the save in its EXPAND intent instead.
                    Radio38711.this.savePlaylist();
                    // This can set the list even where syncServicePlaylist returned early: when
                    // the service's list matched the old playlist but not the new one,
                    // giveToService still holds.
                    if (giveToService) {
                        Radio38711.this.audioService.setPlaylist(Radio38711.this.playlist);
                        Radio38711.this.audioService.playerType = 3;
                    }
                    Radio38711.this.updatePlaybackUi();
                    // A service paused on this list restarts the time blink after the reload,
                    // since the controls were refreshed with a new list object.
                    if (Radio38711.this.audioService != null && Radio38711.this.isPlayingCurrentPlaylist()
                            && Radio38711.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio38711.this.blinker != null) {
                            Radio38711.this.blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or unusable saved list is rebuilt from the bundled resource arrays
                // through the manager's EXPAND action.
                Radio38711.this.refreshPlaylistFromResources();
            } else if ("com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean giveToService = Radio38711.this.audioService != null && (Radio38711.this.audioService.getPlaylist() == null || Radio38711.this.audioService.getPlaylist().matches(Radio38711.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        Radio38711.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode currentShuffleMode = Radio38711.this.getCurrentShuffleMode();
                Playlist currentPlaylist = Radio38711_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio38711.this.playlist = currentPlaylist;
                    Radio38711.this.playlist.repeatMode = repeatMode;
                    Radio38711.this.playlist.shuffleMode = currentShuffleMode;
                    Radio38711.this.syncServicePlaylist(Radio38711.this.playlist);
                    Radio38711.this.setupRecyclerAdapter();
                    if (giveToService) {
                        Radio38711.this.audioService.setPlaylist(Radio38711.this.playlist);
                        Radio38711.this.audioService.playerType = 3;
                    }
                }
                // The refresh animation ends whether or not the manager returned a list.
                Radio38711.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. The status names a PlaylistStatus.
                // Load and save errors change nothing on screen, while an expand error stops the
                // animation that refreshPlaylistFromResources started.
                String status = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            Radio38711.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            if ("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean legacyFlag = true;
    /**
     * One helper is shared by all instances. isParentReachable asks it with a fixed key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * -1 means the accent color is not read yet. onCreate fills it, and share texts pass it to
     * AppUtils.getAppName.
     */
    int accentColor = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    protected LinearLayoutManager layoutManager;
    /**
     * The request kind waiting for a permission answer (1 ringtone, 2 notification, 3 alarm),
     * paired with pendingTrackIndex for the row. -1 in both means nothing is pending, and
     * onActivityResult acts only when both are set.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerMode = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Color of the play, pause and stop icons and of the title and time texts. applyThemeColor
     * overwrites it, and tintColor is derived from it.
     */
    private int textColor = -536870913;
    private int tintColor = -536870913;
    /**
     * audioServiceBound turns true in onServiceConnected. bindingRequested is set as soon as
     * bindService is called, so onStart does not bind twice before the connection arrives, and
     * onStop unbinds if either flag is set.
     */
    private boolean audioServiceBound = false;
    private boolean bindingRequested = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * The visibility the blinker applies on its next tick. It is flipped after each tick.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created during construction on the main thread, so runnables posted to it run there. Lookup
     * callbacks use it to remove and show dialogs.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Row requested by the AutoPlayTrack extra on a fresh start, or -1. onServiceConnected or
     * setupRecyclerAdapter plays it once, whichever finds both the list and the service first, and
     * then resets it. autoPlayPending plays row 0 the same way.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, so it can be
     * compared with the no-track string and saved across recreation.
     */
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * The item whose info the progress dialog 3 is fetching. It is saved in the bundle so a
     * recreated activity knows a lookup was running.
     */
    AudioItem pendingTrackItem;
    /**
     * Texts shown by the track info dialog 2. onPrepareDialog hides each section whose text is
     * null or empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * True while dialog 2 is meant to be open. Its OK button and cancel clear it, and a saved true
     * value makes onCreate load the list with max age 0.
     */
    boolean showingTrackInfo;
    /**
     * The running lookup, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True when the resource arrays call for expansion by the manager. Such a list is then loaded,
     * saved and refreshed through the manager instead of being built in place, and onRestart and
     * onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * Vertical scroll of dialog 2's content. It is saved on recreation and applied again after the
     * dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * Refresh menu item whose expanded action view shows progress. It is null when the menu has no
     * refresh action. startProgressWhenReady records an expansion asked for before the menu
     * existed.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable lists and restored
     * from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * The list this screen shows. After onServiceConnected adopts a matching service list, it is
     * the same object the audio service holds.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean retainingConfig;
    /**
     * Address of the last stream whose listener stats lookup failed with code -3 or -1.
     * differsFromLastBadHtml uses it to skip asking that address again, and it is saved across
     * recreation.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2. onCreateDialog inflates it and onPrepareDialog fills it.
     */
    private View trackInfoView;
    /**
     * Views cached after their first findViewById. onStop clears the title view and seek bar so
     * they are looked up again on the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private CacheStatusListener cacheBinding;

    /**
     * Binds the screen to the audio service. On connect it takes the service, refreshes the
     * controls, adopts the service's list when it matches this one or hands this list over
     * otherwise, plays any requested start row and then starts a cache pass.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service comes from the binder's serviceRef and can still be null after this, so
            // each later step checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty list that matches keeps its own object, and this
                // screen and the adapter switch to it so both point at one list. A non-empty list
                // that does not match is left in place with no handover. A null or empty service
                // list receives this screen's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play runs here when the playlist existed before the service connected.
                // setupRecyclerAdapter covers the reverse order. Each path clears the request so
                // the row plays only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Called even when the service is null. startCacheSync does nothing until both the
            // cache service and the playlist exist.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            audioServiceBound = false;
        }
    };
    /**
     * Runs the cache pass over this list once the cache service is bound; a running pass is
     * cancelled first.
     */
    private void startCacheSync() {
        if (this.audioCacheService != null && this.playlist != null) {
            if (this.cacheSyncTask != null) {
                // The old pass stops at its next isCancelled check and does not redraw the list,
                // so two passes do not both update records.
                this.cacheSyncTask.cancel(true);
            }
            this.cacheSyncTask = new CacheSyncTask();
            // The task reads every value through this field, so it must be set before execute.
            this.cacheSyncTask.activity = this;
            // Started with no arguments, since doInBackground ignores its parameter array.
            this.cacheSyncTask.execute();
        }
    }

    /**
     * Binding the cache service selects its data file and calls mergeAndDelete with this screen's
     * own file name before the first cache pass, so that pass works on the selected file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            // onStart has already set this flag from bindService's return value, and onStop
            // unbinds when it is true.
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio38711_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };
    // Toggles the current time view on and off while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility;
                // The current value of blinkVisible is applied and then flipped, so successive
                // ticks alternate visible and invisible. For example, visible, invisible, visible.
                if (blinkVisible) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position once and reposts itself one second later while the service is
     * still playing. Once playback stops it is simply not posted again, and updatePlaybackUi
     * starts it anew.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int currentPosition;
                if (seekBar != null) {
                    currentPosition = audioService.getPosition();
                    // A position of -1 means the service has none. The bar gets -1, which
                    // ProgressBar clamps to its minimum, and the time shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Worked example: title "Song", artist "A" and year "1999" give "Song (A, 1999)". Album "B"
     * with no artist gives "Song (B)". Live items get their path appended after a space. With no
     * title the path alone is used. A non-empty text is wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details in parentheses are artist first, then album and year each after a
                // comma, or album then year without an artist, or the year alone. For example,
                // title "Song" with only year "2001" gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.type.isLiveStream()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String path = audioItem.uri;
                if (path != null && path.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // An empty result stays empty. The share paths then fall back to a text built from the app
        // name instead of wrapping nothing in listening_to.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * requestKind is the request kind (1 ringtone, 2 notification, 3 alarm). Both it and
     * trackIndex are stored first, because the rationale dialog and onRequestPermissionsResult read
     * them later. When permission is requested, they stay set until the result comes back.
     */
    private void applyOrRequestStoragePermission(int requestKind, int trackIndex) {
        this.pendingPermissionRequest = requestKind;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale path explains first. Its OK button sends the request with
            // pendingPermissionRequest as the request code, so onRequestPermissionsResult can map
            // the answer back to a ringtone type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Declining or dismissing clears the pending pair, so a later result
                            // or settings return does not act on a request the user turned down.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio38711.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code is the request kind itself, which matches
            // onRequestPermissionsResult's cases 1 to 3. The pair stays set until that callback
            // clears it.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestKind);
            return;
        }
        // Permission is already granted. Request kinds 1, 2 and 3 map to the ringtone,
        // notification and alarm types, the values getRingtoneTypeName accepts.
        switch (requestKind) {
            case 1:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier systems grant the write-settings
     * permission at install, so true is returned there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * True only for a non-null address that differs from the last failed one. A null address
     * returns false, so no stats lookup starts for it.
     */
    private boolean differsFromLastBadHtml(String url) {
        return url == null || url.equals(this.lastBadHtml) ? false : true;
    }

    /**
     * False when the cache service is unbound or the name is null or empty. Otherwise it checks
     * the path the service builds for the name on disk.
     */
    private boolean isCacheFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Resolution order is the stored preference, then this screen's list, then the service's list,
     * then SEQUENTIAL. A stored name that is not a ShuffleMode makes valueOf throw.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        SharedPreferences audioPreferences = getAudioPreferences();
        String savedMode = audioPreferences != null ? audioPreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * A missing TelephonyManager counts as a phone, and only a reported PHONE_TYPE_NONE means no
     * telephony. The ringtone menu entry and startSetRingtoneService use this.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True when the service's list matches this screen's list, whether or not audio is playing.
     * The broadcast receiver, the prev and next buttons and updatePlaybackUi are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    /**
     * maxAgeMillis is the maximum age passed to the manager. onCreate uses 0 when restoring
     * track-info state and one day otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The load result comes back as one of the broadcasts PlaylistManagerReceiver handles.
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.action.LOAD", null, this, Radio38711_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio38711_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks through a dialog, then opens the system write-settings screen for this package with
     * request code 50. onActivityResult then moves on to the storage permission step if writing is
     * now allowed and the pair is still set.
     */
    private void requestWriteSettingsPermission(int requestKind, int trackIndex) {
        this.pendingPermissionRequest = requestKind;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Hands the loaded playlist to the audio service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service holds another
        // list object that does not match newPlaylist, it returns early and the service keeps its
        // own list untouched.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise newPlaylist is searched for that item, first as an item and
                    // then by its path.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The list records the service's player state, which saveListState later stores
                // under playerState.
                newPlaylist.playerState = this.audioService.getState();
            }
            // This also runs when the service had no list, or when it already holds this very
            // object.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The list reaches the manager through its static current playlist, set before the intent
     * starts, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.action.SAVE", null, this, Radio38711_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio38711_playlist.json");
        Radio38711_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The time view is looked up on first use, and nothing happens if the layout has none.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Applies the shuffle mode to this list and to the service's list, stores its name under
     * PLAYLIST_MODE where getCurrentShuffleMode reads it first, and toasts a non-empty message.
     * commit writes synchronously before returning.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same pattern for repeat. The service is told through setRepeatMode, and the name is
     * stored under REPEAT_MODE, which PlaylistManagerReceiver applies to each list it receives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * statusText is updated even if the view is missing, so it can be saved and compared with the
     * no-track text later.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE. Back presses and outside taps go to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queuing several
     * toasts. Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /** Clears the track-info fields before a new result fills them. */
    void clearTrackInfo() {
        this.trackTitle = this.trackArtist = this.trackAlbum = this.trackYear = "";
        this.trackShoutcast = this.trackDescription = "";
    }

    /** Shows the fields in the track-info dialog when it is already open. */
    void updateTrackInfoViews() {
        if (this.showingTrackInfo && this.trackInfoView != null) {
            // showDialog on a dialog id that already exists runs onPrepareDialog again, which
            // refills every section from the track fields.
            showDialog(2);
        }
    }

    /** The fetch is over and the next track-info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * Shows the info for a stream item with its listener stats. It clears the lookup state at once
     * and posts the dialog work to the main thread through handler, since it can be called from a
     * lookup callback.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio38711.this.removeDialog(3);
                    String shoutcast;
                    // ListenerStats.empty() is compared by identity, so only that object or null
                    // counts as having no stats.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song title, it follows the item title after a
                        // blank line. For example, "Jazz", an empty line, then "Artist - Tune".
                        Radio38711.this.trackTitle = listenerStats.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle() : audioItem.title;
                        // The stats block has one line each for online status, current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        shoutcast = Radio38711.this.getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                                + Radio38711.this.getString(R.string.metadata_current_listeners, Integer.valueOf(listenerStats.currentListeners), Integer.valueOf(listenerStats.uniqueListeners)) + lineSeparator
                                + Radio38711.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(listenerStats.peakListeners)) + lineSeparator
                                + Radio38711.this.getString(R.string.metadata_max_listeners, Integer.valueOf(listenerStats.maxListeners)) + lineSeparator
                                + Radio38711.this.getString(R.string.metadata_bitrate, Integer.valueOf(listenerStats.bitrate));
                    } else {
                        Radio38711.this.trackTitle = audioItem.title;
                        shoutcast = "";
                    }
                    Radio38711.this.trackShoutcast = shoutcast;
                    // Artist, album and year are blank for streams, so onPrepareDialog hides those
                    // sections.
                    Radio38711.this.trackArtist = "";
                    Radio38711.this.trackAlbum = "";
                    Radio38711.this.trackYear = "";
                    Radio38711.this.trackDescription = audioItem.description;
                    Radio38711.this.trackInfoScrollY = 0;
                    Radio38711.this.showingTrackInfo = true;
                    Radio38711.this.showDialog(2);
                    Radio38711.this.differsFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * External storage must be mounted. Live streams are refused, and TYPE_RINGTONE is refused on
     * devices without telephony, while other types go ahead on such devices.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // getRingtoneTypeName is safe here because each caller passes one of the
                        // three RingtoneManager types.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        // The service gets the item, the list's folder and the type. Its result
                        // broadcasts are what SetRingtoneReceiver is registered for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Reached when the index is out of range or the row holds null.
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Lowercases the fixed word and appends _event, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Preferences shared under a fixed name hold the shuffle and repeat modes, while the list
     * position and player state go to this activity's getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Only the ringtone, notification and alarm types are valid. Any other value throws, so callers
     * must map request kinds before calling.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Marks the row current, then, if the adapter has an item there and the service exists, gives
     * the service this list and starts its play action with the index. An unbound service is bound
     * with the same intent, and onServiceConnected then refreshes the controls.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? playlistAdapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi take the title from the
            // service again.
            this.trackTitleView = null;
            if (!this.audioServiceBound) {
                this.bindingRequested = true;
                bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the list from the resource arrays through the manager's EXPAND action. A builder
     * list without resources is set as the manager's current playlist first, the array ids and
     * file name go in the intent, and the intent asks for a save after expanding.
     * updateRefreshState then starts the refresh animation or queues it.
     */
    private void refreshPlaylistFromResources() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio38711_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio38711/radio_playlist_230055_130378_38711";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getCurrentShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio38711_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio38711_track_files);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio38711_track_titles);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio38711_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio38711_track_types);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio38711_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshState();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the list's player state
     * and current index. setupRecyclerAdapter scrolls back to listIndex.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll row.
     */
    private void setupRecyclerAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio38711));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play starts only when the service is stopped, or paused on another list. For
        // example, with autoPlayTrack 3 and the service paused on this same list nothing plays,
        // yet autoPlayTrack still becomes -1.
        if (this.playlist != null && this.audioService != null) {
            boolean isCurrent;
            if (this.autoPlayTrack >= 0) {
                isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayPending) {
                    return;
                }
                isCurrent = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Collapsing the refresh item's action view ends the progress shown in it, and a queued start
     * is dropped as well.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Pause is shown only when playing is true and the service is on this playlist. Otherwise
     * play is shown. Exactly one of the two is visible at any time.
     */
    private void updatePlayPauseButtons(boolean playing) {
        int showPause;
        int pauseVisibility = View.VISIBLE;
        if (playing && isPlayingCurrentPlaylist()) {
            showPause = 1;
        } else {
            showPause = 0;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause != 0 ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause == 0) {
                pauseVisibility = View.GONE;
            }
            this.pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Refreshes title, time and buttons from the service, but only while it plays this list. The
     * title comes from the service only when the cached title view was cleared. removeCallbacks
     * before postDelayed keeps a single pending updater.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            int position;
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                position = this.audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh action at once when the menu exists. Otherwise it sets
     * startProgressWhenReady, so onCreateOptionsMenu expands it later.
     */
    private void updateRefreshState() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * Negative positions are ignored. Any other position starts that row through playTrack.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Entries are added only for a valid row. Each entry's group id is its action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id is the row, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio38711_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the allowed parent screens come from a string array resource.
     */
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is still pending, it resumes with the storage permission step; otherwise it clears the
     * pending pair. Every result also goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(this.pendingPermissionRequest == -1 || this.pendingTrackIndex == -1)) {
                    applyOrRequestStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop do nothing while the service
     * is null.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play hands this list to the service and starts at the list's current index,
                    // or 0 when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this list. Otherwise they
                // move this list's current index and redraw, so the next play starts from the new
                // row.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, and any mode other than
                // SEQUENTIAL counts as on and is turned off.
                if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list it starts
                // from OFF, so the first tap picks ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    /**
     * The group id picks the action and the item id is the playlist row. Item id -1 and unknown
     * groups go to the superclass, and the other handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        switch (menuItem.getGroupId()) {
            // Ringtone, notification and alarm need the write-settings permission first. When
            // writing is allowed they go straight to the storage step; otherwise the
            // write-settings dialog runs and onActivityResult continues. A disabled entry falls
            // through to the final return true.
            case 1:
                if (this.ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyOrRequestStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        applyOrRequestStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        applyOrRequestStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;
            // Share builds the row's text with buildNowPlayingText and uses the app-name text when
            // it is empty. Without a list or row a toast is shown instead.
            case 4:
                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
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
            // Track info stores the row as pendingTrackItem and opens progress dialog 3, whose
            // onPrepareDialog starts the lookup.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingTrackItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // For a remote, non-live row this downloads the file and passes a play PendingIntent
            // for the row with autoplay set. The play intent also carries a PendingIntent that
            // reloads the saved list. The bound cache service is used when present; otherwise the
            // same data goes in a DOWNLOAD intent.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent takes its own RequestCodes.next() value as request
                        // code. With flags 0, an existing PendingIntent with the same code and an
                        // equal intent would be reused.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio38711_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio38711_PlaylistManager.createLoadIntent(this, "Radio38711_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // A plain download without autoplay, through the bound cache service or a DOWNLOAD
            // intent. Live and local rows are skipped.
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isRemote() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancel needs the bound cache service. Without it, the final return true is reached
            // and nothing is done.
            case 13:
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            // Both entries play the row the same way the list click does.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row the service is currently on in this list. Other
            // rows fall through to return true with nothing done.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Resets the row's saved progress to 0. If the row is current in the service's list,
            // playback stops first. The list redraws when anything changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached copy, through the bound cache service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the controls and list and restores saved state. Then it either waits for a running
     * manager job, loads the saved list through the manager, or builds the list in place from the
     * resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio38711_activity_title);
        // The controls stub gets the radio layout. NO_ID leaves the inflated root with the id from
        // its layout file.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The layout must contain the recycler, which is used here without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean trackInfoPending = false;
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }
        // A restored pendingTrackItem means a lookup was in progress. This sets trackInfoPending,
        // which forces a playlist load with max age 0.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // AutoPlayTrack is read only on a fresh start, not on recreation, so a rotation does not
        // replay the track.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While a manager job is running no new load starts, and the receiver takes the result. An
        // expand in progress only gets its refresh animation resumed.
        if (Radio38711_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio38711_track_types, R.array.Radio38711_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio38711_PlaylistManager.isExpanding(this)) {
                updateRefreshState();
            }
        } else {
            // A list that is not expandable is built directly from the resource arrays and shown
            // at once, with no manager involved.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio38711_track_types, R.array.Radio38711_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day. The manager decides how the age is applied when reading the saved file.
                loadPlaylist(this.showingTrackInfo || trackInfoPending ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio38711/radio_playlist_230055_130378_38711";
                playlistBuilder = playlistBuilder.withResources(this, R.array.Radio38711_track_files, R.array.Radio38711_track_titles, R.array.Radio38711_track_descriptions, R.array.Radio38711_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getCurrentShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                this.playlist = playlistBuilder.build();
                setupRecyclerAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColor take the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Id 2 is the track info dialog and id 3 the indeterminate progress dialog shown during a
     * lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running lookup and removes the
                // dialog, so it is built fresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an action when enabled and removed otherwise. The refresh item is kept
     * only when needRefreshAction is set, and an animation queued earlier starts now that the item
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareVisible) {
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
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                updateRefreshState();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference. Unbinding has already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. Unhandled ones, and the shuffle entries, also go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll row is saved first, so setupRecyclerAdapter can restore it when the
                // rebuilt list arrives.
                saveListState();
                refreshPlaylistFromResources();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                String shareText;
                Intent intent;
                // Without a current service track, the text comes from this list's current item.
                // Otherwise it is the service's now-playing text wrapped in listening_to, dropped
                // when it is the no-track text, with the stream address appended for a live item.
                if (this.audioService == null || !this.audioService.hasCurrentTrack()) {
                    shareText = this.playlist != null ? this.playlist.getCurrentIndex() != -1 ? buildNowPlayingText(this.playlist.getCurrentItem()) : "" : "";
                } else {
                    shareText = this.audioService.getNowPlayingText();
                    shareText = shareText != null && shareText.length() > 0 && !shareText.equals(getString(R.string.no_track)) ? getString(R.string.listening_to, shareText) : "";
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.type.isLiveStream()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                // The shuffle choices set the mode and then still pass the item on to the
                // superclass.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }
        return !handled ? super.onOptionsItemSelected(menuItem) : true;
    }

    /**
     * The list position and player state are saved on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        this.retainingConfig = false;
    }

    /**
     * Fills dialog 2 from the track fields, or starts the lookup for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View heading;
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((this.trackTitle == null || this.trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackTitle);
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stats, description) has a heading, a line and
                // a text, and all three hide together when the text is null or empty.
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The saved scroll is restored only when a description section is shown, and
                    // it is posted so it runs after the dialog's views are laid out.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackItem. Live streams ask for listener stats
            // unless their address failed last time, assets read metadata from the asset file, and
            // other items read it from their address.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (differsFromLastBadHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        ShoutcastInfoTask.ResolveListener statsListener = new ShoutcastInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(ListenerStats result) {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String streamUrl, int code) {
                                // Only codes -3 and -1 keep the stream from being asked again.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = streamUrl;
                                }
                            }
                        };
                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(statsListener);
                        this.trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A stream whose address failed before shows the dialog without stats instead
                    // of asking again.
                    showTrackInfo(audioItem, ListenerStats.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo metadata) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    // A null metadata result falls back to the playlist item. The
                                    // title and description always come from the playlist item.
                                    trackTitle = audioItem.title;
                                    trackAlbum = metadata != null ? metadata.album : audioItem.album;
                                    trackArtist = metadata != null ? metadata.artist : audioItem.artist;
                                    trackYear = metadata != null ? metadata.year : audioItem.year;
                                    trackShoutcast = "";
                                    trackDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String path = audioItem.uri;
                        String folder = this.playlist.folder;
                        // The asset path is folder/path, or the path alone when the folder is null
                        // or empty. For example, folder "a" and path "b.mp3" give "a/b.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask mediaTrackInfoTask = new StreamInfoTask(metadataListener);
                this.trackInfoTask = mediaTrackInfoTask;
                mediaTrackInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed right away.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the kind from applyOrRequestStoragePermission. A grant starts the
     * ringtone service for pendingTrackIndex. The pending pair is cleared afterwards for every
     * code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionRequest = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable lists this reacts to the manager's stored status. EXPANDED rebuilds from the
     * resources, and SAVED reloads the saved file with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio38711_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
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
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the scroll offset while dialog 2 is open, the menu state and the
     * title. The keys match the reads in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is running. Its presence makes onCreate load the list with max
        // age 0.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio and cache services and registers the three receivers. Each step is guarded
     * so a second start does not repeat it, and onStop undoes every one of them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.audioServiceBound && !this.bindingRequested) {
            this.bindingRequested = true;
            // Binds with the START action intent. The PLAYER_TYPE extra is 3, the same value this
            // screen assigns to playerType everywhere.
            Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service, for the cache pass
        if (!this.cacheServiceBound) {
            // bindService returns false when the service cannot be bound, which leaves the flag
            // false so the next start tries again.
            this.cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev130378.app230055.Radio38711.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Refreshes the controls right away when the service was already connected.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, cancels the cache pass,
     * unbinds both services and removes the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio38711_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        // Unbinds even when only a bind was requested, because bindService registers the
        // connection as soon as it is called.
        if (this.audioServiceBound || this.bindingRequested) {
            unbindService(this.audioServiceConnection);
            this.audioServiceBound = false;
            this.bindingRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The progress updates and the blinker start again from updatePlaybackUi and
        // onServiceConnected on the next start.
        this.blinker.stop();
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
        // The cached views are dropped, so the next start looks them up again and updatePlaybackUi
        // rewrites the title.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A background of -1 leaves the controls' background as it is, while the foreground still goes
     * through applyThemeColor.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means use the primary color of the toolbar theme, and when that theme attribute resolves
     * to 0 the old textColor is kept. tintColor is derived from textColor through the same theme.
     * The icons and the two texts are colored with textColor.
     */
    private void applyThemeColor(int color) {
        int themeRes;
        if (color == -1) {
            themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                this.textColor = color;
            }
        } else {
            this.textColor = color;
        }
        this.tintColor = this.textColor;
        themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeRes), this.textColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.textColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.textColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
