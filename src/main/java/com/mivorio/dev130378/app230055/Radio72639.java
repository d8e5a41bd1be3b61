/*
 * Shows a radio track list and plays it through a bound AudioService, while a bound
 * AudioCacheService records which tracks are downloaded, queued or playing. The list is either
 * built from resource arrays or comes from the Radio72639_PlaylistManager service, which returns
 * the Playlist object through a static getter after a local broadcast. onStart binds both services
 * and registers the receivers, and onStop undoes all of it. Service broadcasts update the controls
 * only while the service plays a playlist that matches this one. The row context menu offers track
 * info, sharing, and setting a track as a system sound behind permission checks.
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
 * Acts as the click listener for the control buttons and as the row click and row context menu
 * listener of its PlaylistAdapter. User actions on the list therefore arrive through onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio72639 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    // Context menu groups
    private static final int RINGTONE_GROUP = 1;
    private static final int NOTIFICATION_SOUND_GROUP = 2;
    private static final int ALARM_SOUND_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int AUDIO_TRACK_INFO_GROUP = 6;
    /**
     * Each context menu item is added with one of these as its group id and the track position as
     * its item id. onContextItemSelected switches on the group and reads the position back from
     * the item id.
     */
    private static final int AUDIO_PLAY_AFTER_DOWNLOAD_GROUP = 11;
    private static final int AUDIO_DOWNLOAD_GROUP = 12;
    private static final int AUDIO_CANCEL_DOWNLOAD_GROUP = 13;
    private static final int AUDIO_PLAY_GROUP = 14;
    private static final int AUDIO_START_AFTER_PAUSE_GROUP = 15;
    private static final int AUDIO_PAUSE_GROUP = 16;
    private static final int AUDIO_STOP_GROUP = 17;
    private static final int AUDIO_SET_CONTEXT_MENU_PROGRESS_GROUP = 18;
    private static final int AUDIO_DELETE_GROUP = 19;

    // Permission request codes
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    /**
     * Each code serves both as the runtime permission request code and as the value kept in
     * pendingPermissionRequest, from which the sound type is picked. WRITE_SETTINGS_REQUEST is the
     * activity result code for the system write-settings screen.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
    private static final int ALARM_PERMISSION_REQUEST = 3;
    private static final int WRITE_SETTINGS_REQUEST = 50;

    // Dialog ids
    private static final int SHOW_TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids passed to showDialog and removeDialog, and switched on in onCreateDialog
     * and onPrepareDialog.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000, passed to loadPlaylist as a maximum age in
     * milliseconds.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it with the key "material".
     */
    private static MivorioActivity.ActivityHelper parentReachability = new MivorioActivity.ActivityHelper();
    private static boolean enabled = true;


    /**
     * Set from the swatch in onToolbarSwatchReady and used as the control bar background.
     */
    private int toolbarColor;

    /**
     * The last text given to setTrackTitle, kept even while the title view is missing. It is saved
     * in the instance state and compared with the no_track string to decide whether a stopped
     * player clears the title.
     */
    private String statusText;

    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. audioBinding marks a
     * bindService call already made, so onStart does not bind twice and onStop still unbinds a
     * connection that is being made.
     */
    private boolean audioBound;
    private boolean audioBinding = false;
    /**
     * Taken from the binder's serviceRef in onServiceConnected, so it is null before the first
     * connection and again after onDestroy; most methods check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;

    /**
     * Holds the result of bindService in onStart, so a failed bind leaves it false and onStop then
     * does not unbind.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate and used in onStart and onStop to register and unregister the local
     * receivers, so it must exist before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one pass is kept. startCacheSync cancels the current one before starting another,
     * and onStop cancels and drops it.
     */
    private Radio72639.CacheSyncTask cacheSyncTask;

    /** Runs the cache pass over this list while the cache service is bound; a running pass is cancelled first. */
    private void startCacheSync() {
        // The pass needs both the cache service and a list; when either is missing it is skipped.
        // The cache connection callback calls this again once the service is bound.
        if (audioCacheService == null || playlist == null) return;
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.execute();
    }

    /**
     * True while the track info dialog should be on screen. It survives recreation through the
     * instance state, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
     * scroll view position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, restored after layout in onPrepareDialog and reset to 0
     * for each new result.
     */
    int trackInfoScrollY;
    /**
     * The info fields shown by onPrepareDialog; a row is hidden when its field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. It is non-null from the menu selection until a result
     * arrives or the wait dialog is cancelled, and it is parcelled into the instance state.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, cancelled by the wait dialog's cancel handler and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri that isNewBadHtml compares against; a live stream with this uri skips the fetch and
     * shows empty listener stats. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Set in onCreate from the track type and file arrays. When true, the list goes through the
     * playlist manager, onStop saves it, and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the list and the audio service are ready.
     * onCreate sets it to false and each autoplay clears it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity retains state for a configuration change, and cleared again in
     * onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item; it is null until the options menu is built, or when the list cannot
     * be expanded.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set true only for expandable lists.
     */
    private boolean needRefreshAction;

    /**
     * The list shown by the adapter. It is replaced by a loaded or expanded list and, when the
     * service already holds a matching one, by the service's own instance.
     */
    private Playlist playlist;

    private CacheStatusListener cacheHandle;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the accent color has not been read yet; onCreate fills it once.
     */
    int themeColor = -1;
    /**
     * -1 in both fields means no sound request is pending. Otherwise they hold the request code
     * and the track index to resume after a permission answer.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Read from the preferences on each onStart.
     */
    private PlayerType playerKind = PlayerType.STREAM;
    /**
     * One Toast is reused, so a new shuffle or repeat message replaces the one on screen instead
     * of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Placeholder colors used until applyToolbarColors reads the toolbar theme in onCreate.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Feature switches checked twice: once when the context menu is built and again when an item
     * is chosen. An item from a disabled sound or share group therefore does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * The visibility that the next blink tick applies to the time text.
     */
    private boolean timeBlinkOn = false;

    /**
     * Builds the share text. For example, title "Song" and artist "Band" with no url give "Song
     * (Band)" inside the listening_to string. Without a title, only the uri is used; an empty
     * text is not wrapped.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        if (audioItem != null) {
            // Get the basic info
            String title = audioItem.title;
            // A title is required for the detailed form; without one, the text falls back to the
            // uri below.
            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                // Get the additional info
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                // Append the additional info
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The extras are joined with ", " inside one pair of parentheses, in the order
                // album, artist, year. For example, album "A", no artist and year "1999" give
                // "Song (A, 1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    nowPlayingText += " (";
                    if (haveAlbum) {
                        nowPlayingText += album;
                        if (haveArtist) {
                            nowPlayingText += ", ";
                            nowPlayingText += artist;
                        }
                        if (haveYear) {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    } else if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) {
                            nowPlayingText += ", ";
                            nowPlayingText += year;
                        }
                    } else {
                        // Reached only when the year is the sole extra, giving for example "Song
                        // (1999)".
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Append the url if the item has one
                if (audioItem.isRemote()) {
                    // Remote items get their uri after a space, so "Song (Band)" becomes "Song
                    // (Band) " followed by the uri.
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // Without a title the uri alone is used, and a null or empty uri leaves the text
                // empty.
                String source = audioItem.uri;
                if (source != null && source.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        // An empty text is returned unwrapped so callers can test its length and substitute the
        // app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    @Override
    public final void onItemClick(int position) {
        // Positions below zero, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        // Start playing the track
        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    private static String analyticsEventName() {
        // Lowercasing "Radio" gives the event name "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    // The stored repeat mode, else the playlist's, else off
    private Playlist.RepeatMode getRepeatMode() {
        // Reads REPEAT_MODE, which setRepeatMode writes as an enum name so valueOf can restore it.
        SharedPreferences pref = getPlaybackPrefs();
        String savedMode = pref != null ? pref.getString("REPEAT_MODE", null) : null;
        // A stored mode wins over the playlist's own; for example, a stored "ALL_TRACKS" is
        // returned even when the playlist says OFF.
        if (savedMode != null) return Playlist.RepeatMode.valueOf(savedMode);
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private void setupTrackList() {
        // The list view is found in onCreate, so calls before that have nothing to fill.
        if (recyclerView == null) return;

        // The first call creates the adapter; later calls only swap the playlist, so the view and
        // its scroll state are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72639));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore the scroll position.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // listIndex is the key savePosition writes; the default of 0 scrolls to the top.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        // Play a requested track, or the first one if autoplay is pending.
        if (playlist != null && audioService != null) {
            // autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; a value of 0
            // or more names the track to start.
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSelectedPlaylist = playlist.matches(servicePlaylist);
                // The track starts only when the service is stopped, or paused on a different
                // playlist, so playback already running from this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isSelectedPlaylist))
                    playTrack(autoPlayTrack);
                // Cleared so the request is honoured once.
                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay nothing else is done, and autoPlayPending is left as
                // it is.
                if (!autoPlayPending) return;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isSelectedPlaylist = playlist.matches(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isSelectedPlaylist))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    // Handle playback when the service connection happens
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder. Its serviceRef can yield null, in which case
            // the null checks below skip the syncing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            // Brings the title, time and buttons up to date at once instead of waiting for the
            // next broadcast.
            syncPlaybackUi();

            // Blink the time text if playback is in a paused state.
            if (audioService != null && Radio72639.this.isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused player shows the blinking time, just as the Paused broadcast does.
                if (blinkTimer != null) blinkTimer.start();
            }

            // Synchronize the playlist changes.
            if (Radio72639.this.playlist != null && Radio72639.this.audioService != null) {
                Playlist servicePlaylist = Radio72639.this.audioService.getPlaylist();
                // An empty service is given this list with player type 3 and autostart off, so
                // nothing plays until the user asks.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist, set the one associated with this activity.
                    Radio72639.this.audioService.setPlaylist(Radio72639.this.playlist);
                    // Each playerType assignment and PLAYER_TYPE extra in this class uses the
                    // value 3.
                    Radio72639.this.audioService.playerType = 3;
                    Radio72639.this.audioService.setAutoStart(false);
                } else {
                    // Synchronize the activity with the service.
                    if (Radio72639.this.playlist.matches(servicePlaylist)) {
                        // Adopting the service's instance lets the activity and the service share
                        // the current index and state, and the adapter is pointed at it too.
                        Radio72639.this.playlist = servicePlaylist;

                        // Make sure the player type is enforced.
                        Radio72639.this.audioService.playerType = 3;
                        Radio72639.this.audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Autoplay the selected track or the first one.
                if (autoPlayTrack >= 0) {
                    // Autoplay is retried here because setupTrackList may have run before the
                    // service was bound. Unlike setupTrackList, this path plays without checking
                    // the service state.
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
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared cache file is selected first. The per-activity file name is then passed
            // to mergeAndDelete, and only after that does the cache pass start.
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio72639_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only cacheHandle is cleared here; cacheBound is left for onStop to reset, and
            // audioCacheService keeps its reference.
            cacheHandle = null;
        }
    };

    /**
     * Blinks the time text while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        // Each tick flips the time text between visible and invisible. The timer starts on Paused,
        // and stops on Playing, Stopped, Preparing and in onStop, with the text made visible
        // again.
        @Override
        public final void run() {
            if (Radio72639.this.currentTimeView != null) {
                Radio72639.this.currentTimeView.setVisibility(
                        timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });
    /**
     * Created in an instance initializer on the thread that constructs the activity, so runnables
     * posted to it run on that thread's looper. The track info results and error toasts are posted
     * through it.
     */
    private final Handler uiHandler;
    {
        uiHandler = new Handler();
    }

    /**
     * Rotation of the default display, read at the end of onCreate; it is -1 until then.
     */
    private int displayRotation = -1;
    /**
     * -1 means the launching intent requested no track; setupTrackList and onServiceConnected
     * reset it to -1 after using it.
     */
    private int autoPlayTrack = -1;

    /**
     * Updates the playback progress info.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Returns when the service is gone, which also ends the repeating chain.
            if (Radio72639.this.audioService == null) return;
            if (Radio72639.this.seekBar != null) {
                int seekPosition = audioService.getPosition();
                // -1 means the service has no position, shown as 0:00.
                if (seekPosition != -1) {
                    Radio72639.this.seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    Radio72639.this.seekBar.setProgress(seekPosition);
                    setTimeText("0:00");
                }

                // Schedule this method to run again in 1000 ms
                if (audioService.isPlaying()) {
                    // Reposts itself every 1000 ms only while playing, so pausing or stopping ends
                    // the chain until syncPlaybackUi posts it again.
                    Radio72639.this.seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a seek bar only the time text is updated, on the same one-second
                // schedule.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                // Schedule this method to run again in 1000 ms
                if (audioService.isPlaying()) Radio72639.this.currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private void savePlaylist() {
        // The manager writes the list to Radio72639_playlist.json and answers with a
        // PLAYLIST_SAVED or ERROR broadcast.
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.action.SAVE",
                null, this, Radio72639_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio72639_playlist.json");
        // The playlist to save is passed through a method call
        Radio72639_PlaylistManager.setCurrentPlaylist(playlist);
        // The static setter must run before startService, so the manager finds the list when it
        // handles the intent.
        startService(intent);
    }

    // Moves the current track and playback state of the service playlist to the new playlist
    private void migratePlaylistState(Playlist newPlaylist) {
        // Without a service or a new list nothing happens. When the service has no playlist, the
        // new list is handed over with no state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service already holds the new playlist object, no index is migrated and
                // only the state is copied. If it plays an unrelated playlist, the method returns
                // without touching the service.
                if (servicePlaylist != newPlaylist) {
                    // Lists that do not match mean the service plays something else, so its
                    // current track is left untouched.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The old index is trusted only while the item at it is the service's current
                    // item. Otherwise the current item is searched for in the new list, first as
                    // an item and then by uri. For example, if the playing track moved from index
                    // 4 to 2, indexOf returns 2.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) trackIndex = newPlaylist.indexOf(audioItem.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) newPlaylist.setCurrentIndex(trackIndex);
                }

                // Make sure the old playback state is transferred
                newPlaylist.playerState = audioService.getState();
            }
            // The new list replaces the service's list and carries the old player state, so the
            // controls keep showing it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's local broadcasts. A loaded list is adopted and saved, a
     * missing list triggers expansion, an expanded list is adopted, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced. It is true when the service holds no list
                // or one that matches the current list, meaning the service may receive the new
                // one.
                boolean playerMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(Radio72639.this.playlist)) {
                        playerMatches = true;
                    }
                }

                // Use the configured shuffle/repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Both modes are read before the field is replaced, so their fallbacks use the old
                // list's modes and the new list inherits them.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the list over through this static getter rather than in the
                // intent; a null leaves the current list in place.
                Playlist newPlaylist = Radio72639_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Migrate the current track information to the new playlist
                    migratePlaylistState(playlist);

                    // setupTrackList swaps the adapter's list and may start an autoplay that was
                    // waiting for the list.
                    setupTrackList();

                    // Writes the adopted list, with its modes and migrated state, straight back to
                    // the playlist file.
                    savePlaylist();

                    // Give the new track list to the service so it can be played
                    if (playerMatches) {
                        // Only a service that was idle or on a matching list receives the new
                        // list, so a service playing another list is left alone.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The UI is refreshed and, if the service holds this list paused, the time
                    // starts blinking.
                    syncPlaybackUi();
                    if (audioService != null && Radio72639.this.isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio72639.this.blinkTimer != null) Radio72639.this.blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same adoption as for a loaded list, but without a save here, since the
                // expand request already asks the manager to save after expanding.
                boolean playerMatches = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.matches(Radio72639.this.playlist)) {
                        playerMatches = true;
                    }
                }

                // Use the configured shuffle/repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist combinedPlaylist = Radio72639_PlaylistManager.getCurrentPlaylist();
                if (combinedPlaylist != null) {
                    playlist = combinedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Migrate the current track information to the new playlist
                    migratePlaylistState(playlist);

                    setupTrackList();

                    // Give the new track list to the service so it can be played
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is stopped whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Not much to do
            } else if ("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Check the specific error
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                // The status extra holds a PlaylistStatus name. Saving and loading errors need no
                // action, while an expanding error stops the spinner that expandPlaylist started.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's local broadcasts in the control bar and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is dropped while the service plays a playlist that does not match
            // this one, so playback from another screen leaves these controls alone.
            String action = intent.getAction();

            // Ignore this intent if the service is playing some other playlist
            if (!Radio72639.this.isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                int ptype = 0;
                String pstate = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                ptype = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", ptype);
                // The STATE extra holds a PlaybackState name.
                AudioService.PlaybackState curState = AudioService.PlaybackState.valueOf(pstate);
                switch (curState) {
                    // Playing syncs the title and time, which also restarts the one-second
                    // updater, shows the pause button and stops the blink.
                    case Playing: {
                        // Sync the time info
                        syncPlaybackUi();

                        // Update the buttons
                        updatePlayPauseButtons(true);

                        if (Radio72639.this.blinkTimer != null && Radio72639.this.currentTimeView != null) {
                            Radio72639.this.blinkTimer.stop();
                            Radio72639.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blink. The updater ends on its
                    // own because the service no longer reports playing.
                    case Paused: {
                        // Update the buttons
                        updatePlayPauseButtons(false);

                        if (Radio72639.this.blinkTimer != null)
                            Radio72639.this.blinkTimer.start();
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up again because onStop clears the cached
                        // reference.
                        if (Radio72639.this.seekBar == null)
                            // Try getting the SeekBar if it hasn't been found yet
                            Radio72639.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (Radio72639.this.seekBar != null)
                            Radio72639.this.seekBar.setProgress(0);
                        setTimeText("0:00");
                        // Update the buttons
                        updatePlayPauseButtons(false);

                        if (Radio72639.this.blinkTimer != null && Radio72639.this.currentTimeView != null) {
                            Radio72639.this.blinkTimer.stop();
                            Radio72639.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Clear the status text if it isn't a no-track message.
                        if (Radio72639.this.statusText != null &&
                                !Radio72639.this.statusText.equals(getString(
                                        R.string.no_track))) setTrackTitle("");
                        // The title is cleared unless it already shows the no_track message.
                        break;
                    }
                    case Preparing: {
                        // Preparing shows the new title at once and resets the seek bar and time
                        // to zero before playback begins.
                        if (audioService != null) {
                            // Set the track name
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Update the buttons
                        updatePlayPauseButtons(true);

                        if (Radio72639.this.blinkTimer != null && Radio72639.this.currentTimeView != null) {
                            Radio72639.this.blinkTimer.stop();
                            Radio72639.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio72639.this.seekBar != null) Radio72639.this.seekBar.setProgress(0);
                        // Clear the time
                        setTimeText("0:00");
                        break;
                    }
                }

                // Rows are redrawn so their per-track state follows the service.
                RecyclerView.Adapter adapter = Radio72639.this.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio72639.this.seekBar != null) {
                    int seekPosition = 0;
                    // The extra defaults to 0 when missing and is shown as the formatted zero
                    // position.
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", seekPosition);
                    Radio72639.this.seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = 0;
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track message.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // A non-empty title that arrives while the service is stopped is blanked
                    // unless no_track is shown, matching the Stopped case above.
                    if (Radio72639.this.audioService != null &&
                            Radio72639.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Radio72639.this.statusText != null &&
                            !Radio72639.this.statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text; a missing message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream
     * and, for ringtones, a phone radio. Each failure shows its own toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    // Live streams cannot become sounds; the message names the sound kind through
                    // soundTypeName.
                    if (audioItem.type.isLiveStream()) {
                        // Stream
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        soundTypeName(soundType)
                                ),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        // Devices without telephony, where isPhoneAvailable is false, cannot take
                        // a ringtone, though notification and alarm sounds are still allowed.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Call SetRingtoneService with the selected audio item
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", soundType);
                        // The result comes back as a RINGTONE_SET or ERROR broadcast to
                        // SetRingtoneReceiver.
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            soundTypeName(soundType)
                    ),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeText) {
        // The time view is looked up lazily because it lives in the controls inflated from a
        // ViewStub; if it is absent, the text is dropped.
        if (Radio72639.this.currentTimeView == null)
            Radio72639.this.currentTimeView = (TextView) findViewById(R.id.time_current);
        if (Radio72639.this.currentTimeView != null)
            Radio72639.this.currentTimeView.setText(timeText);
    }

    private void playTrack(int audioIndex) {
        // The index is set first so the service receives a list already positioned on the chosen
        // track.
        if (Radio72639.this.playlist != null)
            Radio72639.this.playlist.setCurrentIndex(audioIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter. With no adapter, no item or no bound service, only
        // the local index changes.
        AudioItem audioItem = (adapter != null ? adapter.getItem(audioIndex) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(Radio72639.this.playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // The service's own play action is sent with the track index extra, so the service
            // starts even if nothing is bound yet.
            Intent intent = new Intent(audioService.getPlayAction(), null, Radio72639.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", audioIndex);
            startService(intent);
            // Clearing the cached title view makes syncPlaybackUi fetch the new now-playing text.
            Radio72639.this.trackTitleView = null;
            // When unbound, the same intent is used to bind, and onServiceConnected then syncs the
            // UI; when already bound, the UI is synced at once.
            if (!Radio72639.this.audioBound) {
                Radio72639.this.audioBinding = true;
                bindService(intent,
                        Radio72639.this.audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                syncPlaybackUi();
            }
        }
    }

    private void syncPlaybackUi() {
        // Nothing is shown for a service that is missing or playing another list.
        if (audioService == null || !isPlayingThisPlaylist()) return;
        // Without a current track only the time is reset; the buttons are still updated below.
        if (!audioService.hasCurrentTrack()) {
            setTimeText("0:00");
        } else {
            // The title is fetched only when the cached view reference was cleared, as playTrack
            // and onStop do.
            if (Radio72639.this.trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Get the progress info
            int seekPosition = audioService.getPosition();

            // Update the play position text
            setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

            // Keep updating the time while playing
            if (audioService.isPlaying()) {
                if (currentTimeView != null) {
                    // Removing any queued updater before posting keeps a single one-second chain
                    // even when this method runs repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }

        // Update the buttons
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button appears only while this list is playing, and when both buttons exist
        // exactly one of them is visible afterwards.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void setTrackTitle(String trackTitle) {
        // statusText is kept even when the view is missing, so it can be saved and restored.
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(trackTitle);
    }

    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Uses matches rather than identity, so a different instance of the same list counts
            // as this playlist.
            if (playlist.matches(servicePlaylist)) playing = true;
        }
        return playing;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text and reused; null or empty messages are
            // ignored.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The file holds the PLAYLIST_MODE and REPEAT_MODE keys written by
     * setShuffleMode and setRepeatMode.
     */
    private SharedPreferences getPlaybackPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE, else the playlist's or the service's mode, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPlaybackPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        // Falls back only when nothing is stored; for example, with nothing stored, no list and no
        // service, the result is SEQUENTIAL.
        if (shuffleMode == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Saves the list position and the playback state
    private void savePosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, and that is stored as 0 so setupTrackList scrolls to the top.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and the current track index are stored beside the
                        // list position, and commit writes them synchronously before onPause
                        // returns.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPhoneAvailable() {
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE reports false, which
        // hides the ringtone menu item and blocks ringtones in setAsSound.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks the cache entry of each track in the background and reports whether any entry
     * changed, so the rows are redrawn once at the end.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean changed = false;
            // The list is read once into a local, so a list swapped in during the pass does not
            // change which tracks are checked.
            final Playlist taskPlaylist = playlist;
            if (taskPlaylist != null && audioCacheService != null) {
                // Queued downloads start only while the network reports online.
                boolean autoDownload = NetworkState.isOnline();
                if (audioService != null) {
                    // When the service plays another list, a placeholder empty item is compared
                    // instead of its current item. The playing-track updates below are then
                    // skipped because playingThisPlaylist is false.
                    boolean playingThisPlaylist = taskPlaylist.matches(
                            audioService.getPlaylist());
                    // Only need to update the state of currently playing track
                    AudioItem playingItem = playingThisPlaylist ? audioService.getCurrentItem() :
                            AudioItem.empty();
                    int size = taskPlaylist.size();
                    // Cancellation is checked before each track, so cancel(true) from
                    // startCacheSync or onStop ends the loop between tracks.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = taskPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean playingTrack = audioItem.isSameAs(playingItem);
                            // Only entries that the cache service reports as downloaded are
                            // checked against the file system.
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Check validity of tracks marked as cached
                                if (cacheItem.flagged) {
                                    // A flagged entry keeps its flag only while it has a non-empty
                                    // file name whose file exists; otherwise the flag is cleared.
                                    boolean isCached = (audioCacheService != null) &&
                                            ((cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(cacheItem.fileName))
                                                            .exists()));
                                    if (!isCached) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                // Make sure downloaded tracks are still valid
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED entry is flagged when its file
                                    // exists and reset to NONE when it does not; either way it
                                    // counts as a change.
                                    boolean isCached = (audioCacheService != null) &&
                                            ((cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(
                                                            cacheItem.fileName
                                                    )).exists()));
                                    if (isCached) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Download queued tracks if auto download is allowed.
                                CacheItem.CacheState status = cacheItem.state;
                                // Only tracks that are downloadable and not live streams are
                                // fetched; others stay queued.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else {
                                    // Reset the status of previously played tracks
                                    if (status == CacheItem.CacheState.PLAYING ||
                                            status == CacheItem.CacheState.STREAMING) {
                                        // A PLAYING or STREAMING mark left on any other track is
                                        // reset to STOPPED.
                                        if (playingThisPlaylist && playingTrack) {
                                            // Don't change the current track
                                        } else {
                                            // The track is no longer playing so
                                            // toggle back to stopped
                                            audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (playingThisPlaylist && playingTrack) {
                                // Update the playing track
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // The audio service is not running; only check the cached files
                    int size = taskPlaylist.size();
                    // Without a service, no playback marks are touched and no queued downloads
                    // start; only the files are checked.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem audioItem = taskPlaylist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                // Check validity of tracks marked as cached
                                if (cacheItem.flagged) {
                                    boolean isCached = (audioCacheService != null) &&
                                            ((cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(cacheItem.fileName))
                                                            .exists()));
                                    if (!isCached) {
                                        audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                // Make sure downloaded tracks are still valid
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = (audioCacheService != null) &&
                                            ((cacheItem.fileName != null &&
                                                    cacheItem.fileName.length() > 0) &&
                                                    (new File(audioCacheService.getFilePath(
                                                            cacheItem.fileName
                                                    )).exists()));
                                    if (isCached) {
                                        audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed because the raw AsyncTask passes its result as an Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object res) {
            // Runs on the UI thread; the adapter is notified only when an uncancelled pass changed
            // something.
            Boolean changed = (Boolean) res;
            if (!isCancelled()) {
                if (changed && recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The request and track are stored first, so onActivityResult can continue after the system
     * settings screen returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new
                DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // The positive button opens the system screen that grants this package the
                        // right to write system settings. The answer arrives in onActivityResult
                        // under WRITE_SETTINGS_REQUEST.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                        startActivityForResult(intent,
                                WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    // Any other answer, or cancelling the dialog, clears the pending request.
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    private void showPermissionDialog(String message, DialogInterface
            .OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        // The same listener serves both buttons; its which argument tells them apart.
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android
                .R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    private boolean canWriteSettings() {
        // Below API 23 (M) there is no runtime check here, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The step after write-settings access: it checks the storage write permission and, once that
     * is granted, applies the sound type chosen by requestCode to the track.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a dialog explains first and its OK button makes
            // the request; otherwise the request is made at once. The answer comes to
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                showPermissionDialog(getString(R.string
                        .file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The stored pending code is used as the permission request code,
                                // so onRequestPermissionsResult can pick the sound type.
                                ActivityCompat.requestPermissions(Radio72639.this, new String[]{
                                        permission}, pendingPermissionRequest);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // We have permission so continue.
            switch (requestCode) {
                // The permission is already held, so the request code maps straight to its
                // RingtoneManager type, and the pending fields are cleared afterwards.
                case RINGTONE_PERMISSION_REQUEST: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case NOTIFICATION_PERMISSION_REQUEST: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case ALARM_PERMISSION_REQUEST: {
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Names the sound kind for messages. Only the three RingtoneManager types used here are
     * accepted; any other type throws.
     */
    private String soundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return name;
    }

    // Handle playback button presses
    @Override
    public void onClick(View v) {
        // Handles the control bar buttons and the shuffle and repeat indicators. Play, pause and
        // stop only send intents, and the UI changes when the service's state broadcast returns.
        if (v != null) {
            Intent intent = null;
            int viewId = v.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Make sure the audio service is playing the correct playlist
                    audioService.setPlaylist(playlist);
                    // The list is handed to the service before playing, so play starts this list
                    // from its current index, or from index 0 when there is no list.
                    audioService.playerType = 3;
                    // Get the currently selected track
                    int selectedTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra(
                            "com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
                            selectedTrack);
                    serviceIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE",
                            3);
                    startService(serviceIntent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop act on whatever the service is playing and need a bound service.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // Handle the previous button
                if (isPlayingThisPlaylist()) {
                    // When this list is playing the service moves; otherwise only the local
                    // selection moves and the rows are redrawn.
                    intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                // Handle the next button
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // MANUAL is the advance mode passed for a user's next press.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, using getPlaylistMode as the
                // current state.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a stored
                // ONE_TRACK becomes ALL_TRACKS and shows its toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF,
                                this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved list file with the given maximum age, answered by a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 0 when track info is
     * involved and otherwise MILLISECONDS_PER_DAY, and onRestart passes MILLISECONDS_PER_DAY.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.action.LOAD",
                null, this, Radio72639_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
                "Radio72639_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // The intent is built on the application context.
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio72639_PlaylistManager.class);
        // Pass the source playlist through a static method call
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The builder gives an empty list with this path, source, modes and an id equal to the
        // class name; the manager fills it from the resource arrays named below.
        builder.path =
                ("Radio72639" + "/" + "radio_playlist_230055_130378_72639");
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = Radio72639.this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The seed list must be set before startService, so the manager can expand it.
        Radio72639_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add the extras that tell the service how to expand the playlist
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio72639_track_files);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio72639_track_titles);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio72639_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio72639_track_types);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME",
                "Radio72639_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not save again.
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        // The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it; before
        // the menu exists, the request is remembered.
        showRefreshAction();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no items. Each added item carries the position as its item id, so
        // the selection handler can find the track again.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // Track info is offered only for a real item; without one, a generic header is
                // used.
                menu.add(AUDIO_TRACK_INFO_GROUP, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone group
            if (ringtoneEnabled && isPhoneAvailable())
                menu.add(RINGTONE_GROUP, position, 0,
                        R.string.audio_context_menu_ringtone);
            // Notification group
            if (notificationEnabled)
                menu.add(NOTIFICATION_SOUND_GROUP, position, 0,
                        R.string.audio_context_menu_notification_sound);
            // Alarm group
            if (alarmEnabled)
                menu.add(ALARM_SOUND_GROUP, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            // Share group
            if (shareEnabled)
                menu.add(SHARE_GROUP, position, 0,
                        R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemId = item.getItemId();
        // An item id of -1 carries no track and goes to the superclass.
        if (menuItemId != -1) {
            int trackIndex = menuItemId;
            int menuGroupId = item.getGroupId();
            switch (menuGroupId) {
                // Play and resume after pause both start the track through playTrack.
                case AUDIO_PLAY_GROUP:
                case AUDIO_START_AFTER_PAUSE_GROUP: {
                    // Play the selected track
                    playTrack(trackIndex);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case AUDIO_DOWNLOAD_GROUP: {
                    // Download the selected track
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        // Only downloadable, non-live items are cached. A bound cache service is
                        // called directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts
                        // the service.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (Radio72639.this.audioCacheService != null)
                                audioCacheService.downloadFile(audioItem.uri);
                            else {
                                Intent cacheIntent = new
                                        Intent("com.mivorio.dev130378.app230055.AudioCache" +
                                        ".action" +
                                        ".DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app230055.extra.FROM_URI",
                                        audioItem.uri);
                                // Don't play the audio automatically
                                cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra" +
                                        ".AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case AUDIO_PLAY_AFTER_DOWNLOAD_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            // Generate the pending intent that will start the
                            // playback after the download.
                            int requestCode = RequestCodes.next();
                            // Builds a play intent that lets AudioService start playback later
                            // without this activity. It carries the track index, player type,
                            // playlist id, the manager's prefix, the title, and a pending intent
                            // that reloads the playlist file.
                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playLoadedTrackIntent = new Intent(
                                    "com.mivorio.dev130378.app230055.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playLoadedTrackIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
                                    trackIndex);
                            playLoadedTrackIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE",
                                    3);
                            if (audioPlaylist != null)
                                playLoadedTrackIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID",
                                        audioPlaylist.id);
                            playLoadedTrackIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio72639_PlaylistManager.getPrefix());
                            // Add the title so the service can show it when playback starts
                            if (title != null && !title.isEmpty()) {
                                playLoadedTrackIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE",
                                        title);
                            }

                            // Add a pending intent that loads the playlist
                            Intent playlistLoadIntent = Radio72639_PlaylistManager.createLoadIntent(
                                    this, "Radio72639_playlist.json");
                            // Each PendingIntent gets its own code from RequestCodes.next, since
                            // pending intents that differ only in extras and share a request code
                            // are treated as the same one.
                            playLoadedTrackIntent.putExtra(
                                    "com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            playlistLoadIntent, 0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playLoadedTrackIntent, 0);
                            // Without a pending intent the download is not queued, and a toast
                            // reports the failure.
                            if (autoPlayPendingIntent == null) {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // Queue the track for caching with instructions to
                            // start playback after it has been downloaded
                            if (Radio72639.this.audioCacheService != null)
                                audioCacheService.download(
                                        audioItem.uri, false, true,
                                        autoPlayPendingIntent);
                            else {
                                // An unbound cache service is started with AUTOPLAY true and with
                                // the pending intent to fire once the file is downloaded.
                                Intent cacheIntent = new
                                        Intent("com.mivorio.dev130378.app230055.AudioCache" +
                                        ".action" +
                                        ".DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app230055.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev130378.app230055.extra" +
                                        ".AUTOPLAY", true);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(cacheIntent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case AUDIO_TRACK_INFO_GROUP: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the fetch while
                            // the wait dialog shows.
                            pendingTrackItem = audioItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                case AUDIO_PAUSE_GROUP: {
                    // Pause the selected track if the service is playing it
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause, stop and progress reset act only when the service plays this list
                        // and the chosen row is the current track.
                        boolean playingThisPlaylist = (
                                this.playlist.matches(servicePlaylist) && this.playlist.isCurrentIndex(trackIndex));
                        if (playingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(
                                    audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case AUDIO_STOP_GROUP: {
                    // Stop the selected track if the service is playing it
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingThisPlaylist = (
                                this.playlist.matches(servicePlaylist) && this.playlist.isCurrentIndex(trackIndex));
                        if (playingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent intent = new Intent(
                                    audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Deletion goes straight to a bound cache service, or through a DELETE intent
                // otherwise.
                case AUDIO_DELETE_GROUP: {
                    // Clean up the cache item
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (Radio72639.this.audioCacheService != null)
                                audioCacheService.deleteItem(audioItem.uri);
                            else {
                                Intent cacheIntent = new
                                        Intent("com.mivorio.dev130378.app230055.AudioCache" +
                                        ".action" +
                                        ".DELETE",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev130378.app230055.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }
                case AUDIO_CANCEL_DOWNLOAD_GROUP: {
                    // Cancel the selected download
                    if (playlist != null && Radio72639.this.audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Cancelling needs a bound cache service; without one, the selection
                            // does nothing.
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // When the row is the playing track, playback is stopped first and the cached
                // progress is then set to 0. With no cache service and a different track, nothing
                // changes.
                case AUDIO_SET_CONTEXT_MENU_PROGRESS_GROUP: {
                    boolean itemChanged = false;

                    if (audioService != null && playlist != null) {
                        // Check if the service is playing the selected track
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean playingThisPlaylist = (
                                this.playlist.matches(servicePlaylist) && this.playlist.isCurrentIndex(trackIndex));
                        if (playingThisPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (Radio72639.this.audioCacheService != null)
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            itemChanged = true;
                        }
                        // The service is not playing the selected track. Reset its progress.
                        else if (Radio72639.this.audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            itemChanged = true;
                        }

                        if (itemChanged) {
                            RecyclerView.Adapter utilAdapter = Radio72639.this.recyclerView
                                    .getAdapter();
                            if (utilAdapter != null) utilAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case RINGTONE_GROUP: {
                    if (!ringtoneEnabled) {
                        break;
                    }
                    // Write-settings access comes first. When it is missing, the system screen is
                    // requested and the flow resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST,
                                trackIndex);
                    }
                    break;
                }
                case NOTIFICATION_SOUND_GROUP: {
                    if (!notificationEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST,
                                trackIndex);
                    }
                    break;
                }
                case ALARM_SOUND_GROUP: {
                    if (!alarmEnabled) {
                        break;
                    }
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_PERMISSION_REQUEST, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, trackIndex);
                    }
                    break;
                }
                case SHARE_GROUP: {
                    if (!shareEnabled) {
                        break;
                    }
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // An empty share text, as for an item with neither a title nor a uri,
                            // is replaced by the listening_to string with the app name.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) text = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeColor));

                            // A plain-text ACTION_SEND intent lets the user pick the target app.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                // Unknown groups go to the superclass, and every handled group returns true.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // When the first result is granted, each code resumes setAsSound for the stored track with
        // its sound type. An empty result array means the request was interrupted, and nothing is
        // done.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager
                        .PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending fields are cleared after every answer, granted or not.
        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // After the settings screen returns, access is checked again with canWriteSettings rather
        // than from the result code. With access, the storage permission step continues for the
        // stored track.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest,
                            pendingPermissionIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shuffle is set on both lists because the service may hold a different instance, then
     * persisted as PLAYLIST_MODE for getPlaylistMode. Menu callers pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Set the shuffle mode in the local playlist
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        // Set the shuffle mode in the service playlist
        Playlist servicePlaylist = null;
        if (audioService != null) servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences pref = getPlaybackPrefs();
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Repeat goes through the service's setter and into the local list, then is persisted as
        // REPEAT_MODE for getRepeatMode.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences pref = getPlaybackPrefs();
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // handled marks items fully dealt with here; the others reach the superclass.
        switch (item.getItemId()) {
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
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                // The shuffle items leave handled false, so the superclass is also asked about
                // them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expansion replaces the list, so setupTrackList
                // can scroll back to it.
                savePosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // Without a current service track, the share text comes from the list's current
                // item. Otherwise it comes from the service's now-playing text, unless that is the
                // no_track message, plus the uri of a remote item.
                if (audioService == null || !audioService.hasCurrentTrack()) {
                    if (playlist != null && playlist.getCurrentIndex() != -1) text =
                            buildNowPlayingText(playlist.getCurrentItem());
                } else {
                    String currentTrack = audioService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0 &&
                            !currentTrack.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, currentTrack);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (text.length() > 0) text += " ";
                            text += audioItem.uri;
                        }
                    }
                }
                // An empty text is replaced by the listening_to string with the app name, so
                // something is always shared.
                if (text.length() == 0) text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;
            }
        }
        // super.onOptionsItemSelected runs only for unhandled items, and the method returns true
        // if either side handled the item.
        boolean superHandled = false;
        if (!handled) superHandled = super.onOptionsItemSelected(item);
        if (handled) return true;
        if (superHandled) return true;
        else return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the actionbar options menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is visible, the item is pinned to the action bar with its icon; otherwise
        // it is removed.
        if (this.shareVisible) {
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
            // The refresh item stays only for expandable lists, and a spinner requested before the
            // menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void showRefreshAction() {
        // Expanding the action view shows the spinner. With no menu yet, the request is kept in
        // startProgressWhenReady for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner and drops any waiting request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72639_activity_title);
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Perform basic initialization
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager, title, controls and list view are set up before the playlist,
        // because setupTrackList and the receivers rely on them.
        super.onCreate(savedInstanceState);

        // Set the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72639_activity_title);

        // The radio controls are inflated into the stub. NO_ID keeps the ids set in the controls
        // layout, which the button lookups below rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }

        // The buttons are looked up only if not cached and are checked for null, since the
        // controls may be absent.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the recyclerView to list the tracks on this page
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Read once; the -1 sentinel prevents reading it again.
        if (themeColor == -1) themeColor = AppUtils.getAccentColor(this);

        if (savedInstanceState != null) {
            // Restore the saved state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitle also restores statusText.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreating the activity does not
        // play the track again.
        if (intent != null && savedInstanceState == null) {
            // Check for auto play request
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is switched off on each creation.
        autoPlayPending = false;

        // When the manager is not already loading, expandable lists are requested from it, while
        // fixed lists are built here from the four resource arrays.
        if (!Radio72639_PlaylistManager.isLoading(this)) {
            // Determine if the playlist can be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72639_track_types,
                    R.array.Radio72639_track_files);

            if (playlistExpandable) {
                // Expandable lists keep the refresh item in the options menu.
                needRefreshAction = true;
                // Load the saved playlist; don't accept a cached one while track info is involved.
                loadPlaylist(showingTrackInfo ||
                        (pendingTrackItem != null) ? 0 :
                        MILLISECONDS_PER_DAY);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path =
                        ("Radio72639" + "/" + "radio_playlist_230055_130378_72639");
                builder = builder.withResources(this, R.array.Radio72639_track_files,
                        R.array.Radio72639_track_titles,
                        R.array.Radio72639_track_descriptions,
                        R.array.Radio72639_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                // The built list goes straight to the adapter, and the service receives it on
                // connection.
                setupTrackList();
            }
        } else {
            // While the manager is busy, its broadcast delivers the list once onStart registers
            // the receiver. The expandable flags are computed only on a fresh start, because a
            // restored state already holds them.
            if (savedInstanceState == null) {
                // Set the saved state only when the activity is created
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72639_track_types,
                        R.array.Radio72639_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio72639_PlaylistManager.isExpanding(this)) {
                // Flag the refresh icon to spin until its state can be determined
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        this.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        // Load the content ad
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((android.view.WindowManager) getSystemService((Context.WINDOW_SERVICE)))
                .getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Apply the default toolbar colors
        applyToolbarColors(-1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved whenever the activity leaves the foreground.
        savePosition();
        configChanging = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Expand or reload the playlist if necessary.
        if (playlistExpandable) {
            // Only expandable lists are refreshed on restart. An EXPANDED status triggers a new
            // expansion, a SAVED status a load with a one-day age limit, and any other status
            // nothing.
            AdManager.resume();
            PlaylistStatus status = Radio72639_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the playlist if the saved data is more than a day old
                loadPlaylist(MILLISECONDS_PER_DAY);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerKind = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!audioBound && !audioBinding) {
            // The flag is set before bindService, so repeated onStart calls cannot bind twice
            // while the first connection is pending.
            audioBinding = true;
            Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START",
                    null, this, AudioService.class);
            // The service is bound with its START action and player type 3.
            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound without an action; on connection it starts the cache
            // pass.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create and register the audio service receiver
        if (audioReceiver == null) {
            // Receivers are created and registered here and set to null in onStop, so each start
            // registers a fresh set.
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        // Create and register the SetRingtoneService receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        // Create and register the PlaylistManager broadcast receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter;
            intentFilter = new IntentFilter(
                    "com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev130378.app230055.Radio72639.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Uses the service reference kept from an earlier connection, if any. On a first start it
        // is null, and onServiceConnected syncs instead.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio72639_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        // The cache pass is cancelled because the cache service is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Stops the one-second time updater.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        // onServiceConnected starts the blink again when playback is still paused.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
        // Unbinds even when only a bind was requested, and resets both flags for the next onStart.
        if (audioBound || audioBinding) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, so the next lookups find the current views.
        trackTitleView = null;
        seekBar = null;
        // The spinner is collapsed and any waiting request is dropped.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // An unfinished info fetch is cancelled and the service reference is released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int imageColor) {
        // -1 means there is no swatch color, and then only the colors are reapplied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            // When a view with the music_controls id is found, the swatch becomes its background.
            LinearLayout controlsContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsContainer != null) controlsContainer.setBackgroundColor(toolbarColor);
        }
        // imageColor tints the controls, or -1 selects the theme's primary color.
        applyToolbarColors(imageColor);
    }

    // A color of -1 means the color is taken from the toolbar theme
    private void applyToolbarColors(int defaultPrimaryColor) {
        // -1 reads the primary color from the toolbar theme; a theme attribute of 0 keeps the
        // previous color.
        if (defaultPrimaryColor == -1) {
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            primaryColor = defaultPrimaryColor;
        }
        // accentColor starts as the primary color and becomes the theme's tint when a toolbar
        // theme exists; only primaryColor tints the views below.
        accentColor = primaryColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }

        // Play, pause, stop and the two text views are colored, and views not yet inflated are
        // skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(primaryColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track info state and UI flags that onCreate restores under the same keys.
        super.onSaveInstanceState(outState);
        // Save the track info state so it can be restored.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html",
                lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isParentReachable() {
        boolean reachable;
        // Delegates to the shared static helper with the "material" key.
        if (parentReachability.isReachable(this, "material")) {
            reachable = true;
        } else {
            reachable = false;
        }
        return reachable;
    }

    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog d;
        switch (dialogId) {
            // A spinning progress dialog shown while the info is fetched.
            case GETTING_TRACK_INFO_DIALOG: {
                // Cancelling this dialog interrupts the background task.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling it cancels a running fetch, forgets the item and removes the dialog,
                // so the next request creates a fresh one; without a task, nothing is removed.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        // Cancel the download
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // Hide the dialog
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                d = pd;
                break;
            }
            case SHOW_TRACK_INFO_DIALOG: {
                // Inflate the layout in a new dialog
                LayoutInflater inflater =
                        LayoutInflater.from(this);
                // Each creation inflates a new view and keeps it for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView =
                        inflater.inflate(
                                R.layout.audio_track_info,
                                null);
                android.support.v7.app.AlertDialog.Builder builder = new
                        android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface d, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface d) {
                        showingTrackInfo = false;
                    }
                });
                d = builder.create();
                break;
            }
            default: {
                d = super.onCreateDialog(dialogId);
                break;
            }
        }
        return d;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            // Fills the info view each time the dialog is shown.
            case SHOW_TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A null or empty title shows the track_has_no_title string.
                        tv.setText(this.trackInfoTitle != null &&
                                this.trackInfoTitle.length() > 0 ? this.trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each field controls its heading, divider and text together: all three are
                    // visible when the field has text and GONE otherwise. For example, an empty
                    // year hides the three year views.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null &&
                            this.trackInfoShoutcast.length() > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length()
                            > 0) {
                        if (labelView != null) labelView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(this.trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Restore the scroll position
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // Scrolling is posted so it runs after the new text has been laid out,
                            // using the saved offset.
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
                        if (labelView != null) labelView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            }
            // Starts the fetch for pendingTrackItem in one of three ways: ShoutcastInfoTask for a
            // live stream, AssetInfoTask for an asset, and StreamInfoTask for other uris.
            case GETTING_TRACK_INFO_DIALOG: {
                if (pendingTrackItem != null) {
                    AudioItem audioItem = pendingTrackItem;
                    if (audioItem.type.isLiveStream()) {
                        // Stream
                        boolean newHtml = isNewBadHtml(audioItem.uri);
                        // A stream whose uri equals lastBadHtml is not fetched; its info is shown
                        // at once with empty listener stats.
                        if (newHtml) {
                            pendingTrackItem = audioItem;

                            // NOTE: Need to launch the async task on the UI thread
                            Radio72639ResolveListener callback =
                                    new Radio72639ResolveListener(this, audioItem);

                            ShoutcastInfoTask task =
                                    new ShoutcastInfoTask(callback);
                            trackInfoTask = task;

                            // The task takes its uri as a one-element array.
                            String[] urls = new String[1];
                            urls[0] = audioItem.uri;

                            task.execute(urls);
                        } else {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackItem = audioItem;
                        // NOTE: Need to launch the async task on the UI thread
                        TrackInfoCallback callback =
                                new Radio72639TrackInfoListener(this, audioItem);
                        // A track inside the app's assets is opened as a file descriptor, under
                        // the playlist folder when one is set. For example, folder "music" and uri
                        // "a.mp3" open "music/a.mp3".
                        if (audioItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                // Get the asset fd
                                String uri = audioItem.uri;
                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName))
                                    uri = folderName + "/" + uri;
                                task.execute(getAssets().openFd(uri));
                            } catch (IOException ioEx) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // a fallback runnable is posted to the UI handler.
                                ioEx.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (uiHandler != null) uiHandler.post(new Radio72639TrackInfoFallback(this, audioItem));
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            String[] urls = new String[1];
                            urls[0] = audioItem.uri;
                            task.execute(urls);
                        }
                    }
                } else {
                    // With no pending item, an error toast is posted instead.
                    if (uiHandler != null) uiHandler.post(new Radio72639ErrorToast(this));
                }
                break;
            }
        }
    }

    /** Clears the track-info fields before a result fills them. */
    void resetTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Puts the fields into the track-info dialog's views while it is shown. */
    void updateTrackInfoViews() {
        // showDialog on an already created managed dialog runs onPrepareDialog again, which
        // refills the views from the fields.
        if (showingTrackInfo && trackInfoView != null) showDialog(SHOW_TRACK_INFO_DIALOG);
    }

    /** The fetch is over: no task or item is kept, and the dialog opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Ends a fetch: on the UI thread it stores the item and listener stats in the info fields and
     * replaces the wait dialog with the info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        // Cleared before posting, so a cancel of the wait dialog in the meantime finds no task.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String shoutcast = "";
                    // Stats other than the shared empty instance add the current song and a block
                    // of listener lines.
                    if (listenerStats != null && listenerStats !=
                            ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A current song title is added below the track title after two line
                        // separators; an empty song title leaves just the track title.
                        if (listenerStats.getSongTitle().length() > 0)
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator +
                                    listenerStats.getSongTitle();
                        else
                            trackInfoTitle = audioItem.title;

                        // Five lines, each formatted by its string resource: online or offline
                        // status, current and unique listeners, peak, maximum, and bitrate.
                        shoutcast = getString(listenerStats.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        listenerStats.currentListeners,
                                        listenerStats.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        listenerStats.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        listenerStats.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        listenerStats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked here, and the description comes from the
                    // item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog, so onPrepareDialog fills the views and
                    // the state survives recreation.
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    // Returns true if the url is different from the last bad url
    private boolean isNewBadHtml(String nextBadUri) {
        // A null uri counts as not new. For example, with lastBadHtml equal to "u", "u" gives
        // false and "v" gives true.
        boolean newHtml = true;
        if (nextBadUri == null || nextBadUri.equals(lastBadHtml)) {
            newHtml = false;
        }
        return newHtml;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load fills the same content ad container as onCreate.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
