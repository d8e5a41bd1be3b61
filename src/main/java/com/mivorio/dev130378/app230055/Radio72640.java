/*
 * Shows a fixed radio playlist, drives its playback through a bound AudioService and keeps each
 * track's cache record in line with a bound AudioCacheService. The playlist is built in one of two
 * ways. It can come straight from four resource arrays. When it is expandable, it comes from the
 * Radio72640_PlaylistManager service instead, which loads, expands and saves it as JSON and
 * reports back through local broadcasts. The audio service reports state, position, now-playing
 * text and errors the same way, and these reports update the title, time, seek bar and play/pause
 * buttons. onStart binds both services and registers three local receivers, and onStop undoes each
 * of those steps, so the two methods must stay paired. Row context menus offer a track-info
 * dialog, sharing, and setting a track as ringtone, notification or alarm sound; the sound options
 * pass through write-settings and storage permission steps first.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for the playlist adapter, so refreshPlaylistView passes this for both
 * roles when it builds the adapter.
 */
public class Radio72640 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";
    private static boolean enabled = true;

    /**
     * Handles the audio service's local broadcasts for state, position, now-playing text, track
     * change and error; it is registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the service holds a playlist matching this screen's,
            // so reports about a list started elsewhere never touch this screen's controls.
            if (!isPlaylistPlaying()) return;

            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                String stateAsString = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is null or is not the name of a
                // PlaybackState constant, so the sender has to put a constant name there.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateAsString);
                switch (state) {
                    // A new track is loading: the title is taken from the service, the pause
                    // button shows, the time stops blinking and the seek bar and time go back to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // The title is cleared only when some real title is showing; a null status or
                    // the no_track text is left as it is.
                    case Stopped:
                        resetProgress();
                        updateControls(false);
                        stopBlinking();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updateControls(true);
                        stopBlinking();
                        break;
                    // While paused, the play button shows and the elapsed time blinks until a
                    // Preparing, Stopped or Playing state stops the blinking.
                    case Paused:
                        updateControls(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // All rows are redrawn after any state change so each row can reflect the
                // service's new state; this assumes onCreate has already set recyclerView.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is null after onStop until resetProgress looks it up again; the
                // time text is still updated from the same position extra, which defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string. A real text is
                // blanked while the service is stopped and a real title is on screen, which keeps
                // this screen consistent with the Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without the message leaves the
                // title unchanged.
                String title = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a failed load starts an expansion from resources, and an expansion error ends the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playerMatches is computed before the playlist field is replaced below, so
                // it compares the service against the previous playlist. It is also true when the
                // service holds no playlist at all, in which case the newly loaded one is handed
                // over.
                boolean playerMatches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // Every load takes repeat from the stored REPEAT_MODE and shuffle from
                // getPlaylistMode(), overriding whatever modes were stored with the saved playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                // Shuffle follows the stored PLAYLIST_MODE when one exists, otherwise the current
                // playlist's own mode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The playlist travels through static state on the manager class rather than in
                // the intent; when the manager holds none, the current playlist and the view stay
                // as they are.
                Playlist newPlaylist = Radio72640_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the list is redrawn, so a matching service
                    // playlist's current track is copied into the new list before any row shows
                    // it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is written back so the file carries the repeat and shuffle
                    // modes just applied.
                    savePlaylist();

                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // The paused-state blink is started here because a playlist swap can make
                    // isPlaylistPlaying true for the first time while the service is already
                    // paused.
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load is answered by building the playlist again from the resource
                // arrays; expandPlaylist also starts the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case except saving: expandPlaylist already asks the
                // manager to save after expanding. The refresh progress is hidden even when no
                // playlist came back.
                boolean playerMatches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio72640_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by ending the refresh progress that
                // expandPlaylist started; load and save errors leave everything as it is. valueOf
                // throws on a status name that is not a PlaylistStatus constant.
                String statusAsString = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (statusAsString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusAsString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass over the playlist. It checks each cache record against the file on disk and
     * against what the service is playing, and reports whether any record changed so onPostExecute
     * can redraw the list. It reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute; doInBackground dereferences it without a null
         * check.
         */
        Radio72640 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to check, and false is
            // returned so no redraw follows.
            if (playlist == null || activity.audioCacheService == null) {
                if (playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
                return new Boolean(changed);
            }
            // Network state is read once per pass, so one pass applies a single wifi view to every
            // item.
            boolean wifi = NetworkState.isWifi();
            if (activity.audioService != null) {
                // When the service is playing another list, AudioItem.empty() is used in place of
                // its current item. The match flag is also required by both play-state checks
                // below, so no row of this list is treated as the current one.
                boolean match = playlist.matches(activity.audioService.getPlaylist());
                AudioItem currentItem = match ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    // cancel(true) from startCacheSync or onStop is honoured between items, so a
                    // cancelled pass can stop partway through the list.
                    if (isCancelled()) break;
                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;
                    String url = item.uri;
                    boolean isCurrentItem = item.isSameAs(currentItem);
                    // Only URLs the cache service reports as downloaded get the file checks, and
                    // getItem is then used without a null check.
                    if (activity.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        // A pinned entry keeps its flag only while the cached file exists.
                        if (cacheItem.flagged) {
                            boolean localFile = activity.isCachedFileAvailable(cacheItem.fileName);
                            if (!localFile) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean localFile = activity.isCachedFileAvailable(cacheItem.fileName);
                            if (localFile) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // On wifi, a queued track is started downloading when it is downloadable
                        // and not a live stream; off wifi, queued records stay queued until a
                        // later pass sees wifi.
                        if (wifi && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            boolean currentlyStreamingOrPlaying = match && isCurrentItem;
                            if (!currentlyStreamingOrPlaying) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The service's current row gets STREAMING, PLAYING or PAUSED from the live
                    // player, and changed is set. A pass during playback therefore always asks for
                    // a redraw, while a stopped player leaves the record as it is.
                    if (match && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                            changed = true;
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Same file checks as above, without any play-state or download work, since there
                // is no service to compare with.
                final int count = playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) break;
                    AudioItem item = playlist.getItem(i);
                    if (item == null) continue;
                    String url = item.uri;
                    if (activity.audioCacheService.isDownloaded(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.flagged) {
                            boolean localFile = activity.isCachedFileAvailable(cacheItem.fileName);
                            if (!localFile) {
                                activity.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean localFile = activity.isCachedFileAvailable(cacheItem.fileName);
                            if (localFile) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The result is boxed because the task is declared with raw Object types;
            // onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean changed = (Boolean) arg;
            // A cancelled pass never redraws, even when it changed records before it stopped; an
            // unchanged pass also skips the redraw.
            if (!isCancelled() && changed) {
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
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it this activity and the material key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    /**
     * At most one pass is tracked at a time; startCacheSync cancels the previous one and onStop
     * cancels and clears it.
     */
    private CacheSyncTask syncTask;

    /** Runs the cache pass over this list while the cache service is bound; a running pass is cancelled first. */
    private void startCacheSync() {
        if (audioCacheService != null && playlist != null) {
            if (syncTask != null) {
                syncTask.cancel(true);
            }
            // A new task is made for each pass because an AsyncTask instance can be executed only
            // once.
            syncTask = new CacheSyncTask();
            syncTask.activity = this;
            syncTask.execute();
        }
    }
    /**
     * Each receiver field is null while unregistered: onStart creates and registers it when null,
     * and onStop unregisters it and sets it back to null, so the null check doubles as the
     * registered flag.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;

    /**
     * Set in onCreate; several methods call recyclerView.getAdapter() without checking it, so they
     * rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu is not built yet or the refresh action was
     * removed; updateRefreshMenuItem and hideRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is up; it is cleared by the dialog's OK button or by
     * cancelling, and it is kept across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the track-info dialog. It is read from the view in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in the track-info dialog; an empty or null text hides that section together with
     * its heading and line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). It is stored as a
     * parcelable across recreation, and onCreate counts it as a pending track-info request.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL whose stats lookup failed with code -1 or -3; onPrepareDialog does not query that
     * URL again and opens the dialog with empty stats instead.
     */
    volatile String lastBadHtml;
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is used
     * once, either by onServiceConnected or by refreshPlaylistView, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Last title text set through setTrackTitle, even when the view is missing;
     * onSaveInstanceState and onCreate carry it across recreation.
     */
    private String statusText;

    /**
     * Visibility of the time view on the next blink tick; it flips on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind twice
     * before onServiceConnected sets serviceBound; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Holds the result of bindService, so a refused bind stays false and onStop does not unbind
     * it.
     */
    private boolean cacheBound;

    /**
     * needRefreshAction keeps the refresh item in the menu only for an expandable playlist.
     * progressWhenReady records a progress request made before the menu existed, and
     * onCreateOptionsMenu applies it.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;

    /**
     * Whether the playlist is built by the manager service rather than straight from resources;
     * onRestart and onStop act only when it is true.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one
     * already showing.
     */
    private Toast toast = null;

    /**
     * The list shown in the view. When it matches the service's list, onServiceConnected replaces
     * it with the service's own instance, so later changes to either affect both.
     */
    private Playlist playlist;
    /**
     * A sound-setting request waiting on a permission step: the type code (1 ringtone, 2
     * notification, 3 alarm, also used as the permission request code) and the row index; -1 in
     * both means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    private int permissionRequestCode = -1;
    /**
     * These flags decide which context-menu entries are added and which selections are accepted;
     * as initialised, only share is on, besides track info.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * ARGB colours with alpha 0xDF (223 of 255) over white; applyToolbarTheme replaces toolbarTint
     * with a theme or swatch colour.
     */
    private int toolbarTint = 0xDFFFFFFF;
    private int toolbarTintAlt = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * -1 means the accent colour has not been read yet; onCreate fills it from
     * AppUtils.getAccentColor.
     */
    int themeColor = -1;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private CacheStatusListener pendingTask;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    /**
     * Null until onServiceConnected and again after onDestroy; onServiceDisconnected and onStop
     * leave the last reference in place.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Created while the activity is constructed, which Android does on the main thread, so
     * runnables posted to it run on the main thread, including those posted from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 when no display was returned.
     */
    private int rotation = -1;

    private ServiceConnection audioPlayerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service. get() may give null, and the checks
            // below allow for that.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            // A service that is already paused on this list gets the blinking time at once, since
            // no new state broadcast will arrive to start it.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // An empty service receives this list without auto-start. A service holding a matching
            // list keeps its own instance, which also becomes this screen's playlist and the
            // adapter's, so the current row shown is the service's. A service on some other list
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A pending track from the launch intent wins over autoPlayFirst; both are cleared
                // so the request is carried out only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps pointing at the old instance
            // until the next connection replaces it.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The cache file is selected and merged before startCacheSync, so the first pass reads
            // the records those calls leave behind.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio72640_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // cacheBound stays true here, so onStop still calls unbindService for this connection.
            pendingTask = null;
        }
    };

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the time and flips the flag; stopBlinking forces the
                // view back to visible.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the position. It posts itself again only while the
     * service is playing, so pausing or stopping ends the loop, and a position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The next tick is posted on whichever view exists; updatePlaybackUi and
                        // onStop remove callbacks only from currentTimeView.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setCurrentTime(TimeFormatter.format(progress));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the text for a share intent; a non-empty text is wrapped by the listening_to
     * string. For example, title "Song", artist "Band", no album, year "1999" and a shareable
     * URL U give "Song (Band, 1999) U".
     */
    private String buildShareText(AudioItem currentItem) {
        String shareText = "";
        if (currentItem != null) {
            String currentItemTitle = currentItem.title;
            if (currentItemTitle != null && currentItemTitle.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    currentItemTitle += " (";
                    if (hasArtist) {
                        currentItemTitle += artist;
                        if (hasAlbum) {
                            currentItemTitle += ", " + album;
                        }
                        if (hasYear) {
                            currentItemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        currentItemTitle += album;
                        if (hasYear) {
                            currentItemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        currentItemTitle += year;
                    }
                    currentItemTitle += ")";
                }
                // A remote item gets its URI appended after a space; a local item's text has no
                // link.
                if (currentItem.isRemote()) {
                    currentItemTitle = (currentItemTitle.length() > 0 ? currentItemTitle + " " : currentItemTitle) + currentItem.uri;
                }
                shareText = currentItemTitle;
            } else {
                // With no title, the URI alone is used, or an empty text when the item has no URI
                // either.
                shareText = currentItem.uri != null && currentItem.uri.length() > 0 ? currentItem.uri : "";
            }
        }
        // An empty result is returned unwrapped, so callers can detect it and share the app name
        // instead.
        if (shareText.length() > 0) {
            shareText = getString(R.string.listening_to, shareText);
        }
        return shareText;
    }

    private void showToast(String message) {
        // A null or empty message shows nothing.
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
     * Stores the pending sound request, then explains why the write-settings permission is needed.
     * OK opens the system screen for this package under request code 50, and onActivityResult
     * resumes from there. Any other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int selectedIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = selectedIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(
                message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                                // Will take you to write settings screen to change permission
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before Android M, apps hold this permission from install, so true is returned without
        // asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A device with no TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE
        // counts as no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets a row as a system sound once WRITE_EXTERNAL_STORAGE is granted. The pending fields are
     * stored first so that a permission answer, which arrives later, still knows the type and the
     * row. The permission request uses the type as its request code, so
     * onRequestPermissionsResult's cases 1 to 3 line up with it.
     */
    private void setItemAsSound(int type, int selectedIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = selectedIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the dialog comes first; OK then requests the
            // permission with the stored type code, and anything else drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio72640.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission is already granted, so the type is mapped to its RingtoneManager constant and
        // the pending fields are cleared straight away.
        switch (type) {
            case 1:
                startSetRingtoneService(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean permissionGranted;
        switch (requestCode) {
            case 1: {
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                permissionGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
                if (permissionGranted) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The same listener serves both buttons, so it tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
     */
    private void showPermissionRationale(final String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds the adapter on first use, or swaps the playlist into the existing one, then scrolls
     * to the row saved by savePlaylistState (0 if none was saved). Last, it applies any pending
     * auto-play while the service is bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72640));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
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
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchServicePlaylist = playlist.matches(servicePlaylist);
                // Because && binds tighter than ||, playback starts when the service is stopped,
                // or when it is paused on another list; a list already paused or playing here is
                // not interrupted. autoPlayTrack is reset either way, so for example a request for
                // track 2 while this list is paused is dropped.
                if (audioService.isStopped() || audioService.isPaused() && !matchServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // Without autoPlayFirst there is nothing to start, so the method returns
                    // before autoPlayFirst is touched.
                    return;
                }
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchServicePlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || audioService.isPaused() && !matchServicePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Moves the list's current index even when nothing is played. Playback starts only when the
     * adapter has an item at that index and the service is bound: the list is handed over, then a
     * play intent carries the index. Without a binding it binds first and lets onServiceConnected
     * refresh the screen.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi set the title from the service
            // again, since it does so only while that reference is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioPlayerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Shows progress by expanding the refresh item's action view. When the menu is not built yet,
     * progressWhenReady keeps the request until onCreateOptionsMenu can apply it.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any request made before the menu was built, so a later menu build shows no
     * progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void updateControls(boolean playing) {
        // Pause is shown only while playing and while the service holds this list; in every other
        // case play is shown, so another list's playback never shows pause here.
        boolean showPause = playing && isPlaylistPlaying();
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
     * Repeat and shuffle modes are kept in this named preferences file, apart from getPreferences,
     * which holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
    }

    private boolean isPlaylistPlaying() {
        // True means the service holds a list matching this one; it says nothing about whether
        // audio is actually playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the playlist's mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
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
     * Applies the mode to this list and to the service's list, which may be the same object, then
     * stores it with a synchronous commit so a later getPlaylistMode reads the new value.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter, while this list is changed directly; the
        // stored REPEAT_MODE is what later playlist loads apply.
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

    // Hands the loaded playlist to the service, keeping the current track of an equivalent service playlist
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service holds no list, the loaded one is handed over without copying any
            // index or state.
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The same instance needs nothing copied; a different list that does not match
                // stays with the service, and the method returns without handing anything over.
                if (servicePlaylist != loaded) {
                    if (!servicePlaylist.matches(loaded)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is looked up in the loaded list,
                    // first as an item and then by URI. For example, if that item sits at index 6
                    // of the loaded list, index 6 is used; a miss gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the loaded list's own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Refreshes title, time and buttons, but only while the service holds this list. The title is
     * fetched only when the cached title view is null, which is the case first time, after
     * playTrack and after onStop. Pending progress ticks are removed before a new one is posted,
     * so at most one loop runs from here.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                if (progress != -1) {
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so saved state still carries the
        // title.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeAsString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeAsString);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Does nothing until setCurrentTime has looked up the time view; otherwise the blink timer
        // is stopped and the time is made visible again.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private boolean isCachedFileAvailable(String filePath) {
        // The stored file name is turned into a path by the cache service; a null or empty name,
        // or no bound service, gives false without touching the disk.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private boolean hasNewTrackHtml(String html) {
        // True for any URL except the last one whose stats lookup failed, so that stream is not
        // queried again.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Called when a fetch ends and may be called from a task callback, so the dialog work is
     * posted to the main handler. The progress dialog is removed, the fields are filled, the
     * scroll is reset and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewTrackHtml(item.uri);
                }
            });
        }
    }

    /** Clears the track-info fields before a result fills them. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Puts the fields into the track-info dialog's views while it is shown. */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(2);
        }
    }

    /** The fetch is over: no task or item is kept, and the dialog opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    private void setTrackInfo(AudioItem item, ListenerStats listenerStats) {
        String shoutcast;
        // The stats are compared by reference with ListenerStats.empty(), so only a result that is
        // not that object gets the listener block.
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line; for example
            // "Station" and "Tune" give "Station", an empty line, then "Tune".
            trackInfoTitle = listenerStats.getSongTitle().length() > 0
                    ? item.title + separator + separator + listenerStats.getSongTitle() : item.title;
            // Five lines: online or offline status, current and unique listeners, peak listeners,
            // maximum listeners, and bitrate, each built from a string resource.
            shoutcast = new StringBuilder()
                    .append(getString(listenerStats.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            listenerStats.currentListeners, listenerStats.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            listenerStats.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            listenerStats.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            listenerStats.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank here, so onPrepareDialog hides those three
        // sections for this screen.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent is
     * started, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.action.SAVE", null, this, Radio72640_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio72640_playlist.json");
        Radio72640_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * The maximum age goes to the manager with the file name; onCreate passes 86400000 ms (24
     * hours), or 0 while track info is showing or pending.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.action.LOAD", null, this, Radio72640_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio72640_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    private void startSetRingtoneService(int selectedIndex, int type) {
        // Checks run in order: external storage mounted, playlist present, valid row, not a live
        // stream, then telephony. Each failure shows a long toast and stops there.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(selectedIndex)) {
                    item = playlist.getItem(selectedIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the ringtone type needs a phone; notification and alarm sounds pass on
                    // a device without telephony.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Radio72640.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are accepted; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Builds a playlist shell with the resource path, AUTOMATIC source, the stored shuffle mode,
     * repeat OFF and the class name as id, and hands it to the manager through static state. The
     * manager fills it from the four resource arrays and saves it to the same JSON file. The
     * repeat mode set here is replaced by the stored REPEAT_MODE when the EXPANDED broadcast comes
     * back.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72640_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio72640/radio_playlist_230055_130378_72640";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio72640_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72640_track_files);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72640_track_titles);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72640_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72640_track_types);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio72640_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh progress shown here is hidden again by the EXPANDED broadcast, by an
        // ERROR_EXPANDING status or by onStop.
        updateRefreshMenuItem();
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as in an empty list, becomes 0,
            // so refreshPlaylistView scrolls back to the top.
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
                    editor.commit();
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // ANALYTICS_ACTIVITY_TYPE lower-cased with a suffix, which gives radio_event.
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72640_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        switch (requestCode) {
            // 50 is the request code used for the write-settings screen. If the permission is now
            // held and a request is pending, setItemAsSound runs it and may still ask for storage
            // permission; otherwise the pending request is dropped. super is called for every
            // code.
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setItemAsSound(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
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
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this list to the service and plays its current index, or 0
                        // when there is no list; without a bound service the tap does nothing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // When the service holds this list, prev and next go to the service; otherwise
                    // only the list's own current index moves and the rows are redrawn, without
                    // any playback.
                    if (isPlaylistPlaying()) {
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
                    break;
                case R.id.next:
                    if (isPlaylistPlaying()) {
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
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two modes, starting from the one getPlaylistMode
                    // reports, and shows a toast naming the new mode.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist counts as OFF.
                    Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeat) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row no longer in the adapter, are ignored.
        if (index < 0) return;
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row index, so -1 means the item came from a menu other than the
        // row menu and goes to super.
        int selectedIndex = item.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int category = item.getGroupId();
        switch (category) {
            // Only the item is stored before the progress dialog is shown; onPrepareDialog for id
            // 3 picks the fetcher and starts it.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(selectedIndex);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        trackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Write settings comes first: with it, setItemAsSound goes on to the storage check;
            // without it, the rationale dialog runs and onActivityResult resumes the request.
            case 1: {
                if (!ringtoneEnabled) break;
                if (canWriteSettings()) {
                    setItemAsSound(1, selectedIndex); // proceed to change ringtone
                } else {
                    requestWriteSettingsPermission(1, selectedIndex);
                }
                break;
            }
            case 2: {
                if (!notificationEnabled) break;
                if (canWriteSettings()) {
                    setItemAsSound(2, selectedIndex); // proceed to change notification sound
                } else {
                    requestWriteSettingsPermission(2, selectedIndex);
                }
                break;
            }
            case 3: {
                if (!alarmEnabled) break;
                if (canWriteSettings()) {
                    setItemAsSound(3, selectedIndex); // proceed to change alarm sound
                } else {
                    requestWriteSettingsPermission(3, selectedIndex);
                }
                break;
            }
            case 4: { // share
                if (!shareEnabled) break;
                Intent intent = null;
                if (playlist != null) {
                    final AudioItem currentItem = playlist.getItem(selectedIndex);
                    if (currentItem != null) {
                        String shareText = buildShareText(currentItem);
                        // An item that gives no share text still shares a line naming the app.
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null) {
                    startActivity(intent);
                }
                break;
            }
            // Downloads the track and plays it once the download is done. The play command is
            // wrapped in a PendingIntent for the cache service, together with a second
            // PendingIntent that reloads this list from JSON. Each PendingIntent gets its own
            // request code from RequestCodes.next(), so the two do not match as the same
            // PendingIntent.
            case 11: { // play once downloaded
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist localPlaylist = playlist;
                        String title = trackItem.title;
                        Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", selectedIndex);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                        if (localPlaylist != null) {
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", localPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio72640_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio72640_PlaylistManager.createLoadIntent(this, "Radio72640_playlist.json");
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with AUTOPLAY set starts the service on the application context.
                        if (audioCacheService != null) {
                            audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Same download path without auto-play, again limited to downloadable tracks that are
            // not live streams.
            case 12: { // save in cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", trackItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: { // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(selectedIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: { // play
                playTrack(selectedIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause acts only on the row that is the current row of the service's matching list;
            // any other row falls through to the same true result without doing anything.
            case 16: { // pause
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean match = playlist.matches(servicePlaylist);
                    boolean playing = false;
                    if (match) {
                        playing = playlist.isCurrentIndex(selectedIndex);
                    }
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17: { // stop
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean match = playlist.matches(servicePlaylist);
                    boolean playing = false;
                    if (match) {
                        playing = playlist.isCurrentIndex(selectedIndex);
                    }
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            }
            // A row playing now is stopped before its stored progress goes to 0; any other row
            // only has its progress cleared, and only when the cache service is bound. A redraw
            // follows whenever a record changed.
            case 18: { // reset progress
                boolean notify = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean match = playlist.matches(servicePlaylist);
                    boolean playing = false;
                    if (match) {
                        playing = playlist.isCurrentIndex(selectedIndex);
                    }
                    if (playing) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
                        }
                        notify = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(selectedIndex), 0);
                            notify = true;
                        }
                    }
                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: { // delete from cache
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(selectedIndex);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate, so a restored instance is told apart from a fresh launch.
        boolean resuming = savedInstanceState != null;
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio72640_activity_title);
        // The controls stub is inflated with radio_controls; NO_ID keeps the inflated layout's own
        // id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }
        boolean trackInfoPending;
        // Restores the track-info state. A fetch that was running (trackInfoItem) counts as
        // pending, like an open dialog, which makes the playlist load below pass 0 as the maximum
        // age.
        if (resuming) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play track is read only on a fresh launch, so a recreated activity does not
        // play it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // If the manager is idle, an expandable playlist is loaded from its saved JSON and the
        // refresh action is enabled; otherwise the list is built straight from resources with the
        // stored shuffle mode. If the manager is busy, its broadcast will deliver the list, so
        // only the flags are set and expansion progress is shown.
        if (!Radio72640_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72640_track_types, R.array.Radio72640_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio72640/radio_playlist_230055_130378_72640";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio72640_track_files, R.array.Radio72640_track_titles, R.array.Radio72640_track_descriptions, R.array.Radio72640_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72640_track_types, R.array.Radio72640_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio72640_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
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
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running fetch and removes the dialog, so the next
                // showDialog(3) builds a new one and onPrepareDialog starts a fresh fetch.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item always shows as an action with its icon; with sharing
        // off it is removed from the menu.
        if (shareMenuEnabled) {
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
        // The refresh item is kept only for an expandable list, and progress requested before the
        // menu existed is applied now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {
        // A fetch still running is cancelled, and the service reference is dropped so later
        // callbacks find no service.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cases that leave handled false also reach super, including the two shuffle items, which
        // still apply their mode first.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can return
                // to it when the new list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                String shareText = "";
                // With a current track in the service, the now-playing text is shared even if it
                // belongs to another list, and a remote item's URI is appended; otherwise this
                // list's current item is used. An empty result falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position, player state and current index are saved on every pause, so a later
        // refresh or reload can return to them.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stats, description) shows its heading,
                // divider line and text only when its text is non-empty; the title falls back to
                // the track_has_no_title string.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll is applied in a post so it runs after layout;
                                // it is only restored when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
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
            case 3:
                // Starts the fetch that fills the info dialog, chosen by item type: stats lookup
                // for live streams, AssetInfoTask for bundled assets, StreamInfoTask for other
                // URIs. Each result reaches showTrackInfo, which replaces this progress dialog.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewTrackHtml(item.uri)) {
                            trackInfoItem = item;
                            ShoutcastInfoTask.ResolveListener listener = new ShoutcastInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(ListenerStats listenerStats) {
                                    showTrackInfo(item, listenerStats);
                                }

                                @Override
                                public void onError(String streamUrl, int code) {
                                    // A stream without a stats page is not asked again; the empty
                                    // stats that follow open the dialog with the item's own info.
                                    if (code == -1 || code == -3) {
                                        lastBadHtml = streamUrl;
                                    }
                                }
                            };
                            ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                            return;
                        }
                        // The stats lookup failed before for this URL, so the dialog opens at once
                        // with the item's own info.
                        showTrackInfo(item, ListenerStats.empty());
                        return;
                    }
                    trackInfoItem = item;
                    // The tags go into the dialog through Radio72640TrackInfoListener.
                    final TrackInfoCallback listener = new Radio72640TrackInfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // A folder prefix is added when the playlist has one; for example
                            // folder f and uri t.mp3 open f/t.mp3 among the assets.
                            String filePath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            task.execute(getAssets().openFd(filePath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed. The manager's stored status picks the action:
        // EXPANDED asks for a new expansion, SAVED reloads with the 24-hour age limit, and any
        // other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio72640_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Set while the activity hands over its state for a configuration change; onPause sets it
        // back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The keys must match those read in onCreate, including the LastBad7Html spelling.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view only while it is showing; otherwise the
        // stored value goes unchanged into the TrackInfoScrollY key.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        streamingMode = PodcastPreferences.getPlayerType(this);
        // The audio service is bound with the START action and player type 3 unless a bind is
        // already in place or under way.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
            bindService(intent, audioPlayerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache binding is only tried while not bound; a refused bind leaves cacheBound
            // false, so the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), audioCacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            // Each filter also carries CATEGORY_DEFAULT and is registered on the local broadcast
            // manager, so only broadcasts sent inside this app through that manager arrive.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio72640.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        // onStop does not clear audioService, so this call can use the reference kept from the
        // last connection until onServiceConnected refreshes the screen.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved only when the manager is neither saving nor expanding.
        if (playlistExpandable) {
            if (!Radio72640_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Background and timed work is stopped before the services are unbound.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // onServiceConnected starts the blink again when playback is still paused.
        stopBlinking();
        if (serviceBound || serviceBinding) {
            unbindService(audioPlayerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping the cached views makes the next updatePlaybackUi set the title again and lets
        // resetProgress look up the seek bar anew.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch colour; the controls bar then keeps its background and only the tint
        // is applied.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarTheme(int textColor) {
        // -1 asks for the toolbar theme's primary colour; when the theme attribute is not set, the
        // previous tint is kept.
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTint = textColor;
            }
        } else {
            toolbarTint = textColor;
        }
        toolbarTintAlt = toolbarTint;
        {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarTintAlt = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTint);
            }
        }
        // The play, pause and stop icons and both texts all take toolbarTint.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTint);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

}
