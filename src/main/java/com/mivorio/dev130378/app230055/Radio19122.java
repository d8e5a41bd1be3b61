/*
 * Runs a radio playlist screen: it lists a playlist's tracks in a RecyclerView, sends play, pause,
 * stop and skip requests to AudioService as intents, and reflects the service's state from local
 * broadcasts. onStart binds AudioService and AudioCacheService and registers three broadcast
 * receivers, and onStop undoes all of them, so bindings and receivers are live only between those
 * two calls. The playlist comes either straight from resource arrays or from
 * Radio19122_PlaylistManager, which loads, expands and saves it in the background and answers with
 * broadcasts handled by PlaylistManagerReceiver. The playlist field is shared with the service,
 * whose own copy is adopted, replaced or synced whenever the two match. Context menu actions set
 * ring tones, share, fetch track info into dialogs 2 and 3, and drive the audio cache, whose
 * per-row states CacheSyncTask reconciles on a background thread.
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
 * The activity handles clicks on its own control buttons and serves as both callbacks of the
 * PlaylistAdapter built in updateTrackList. Row indexes arriving through onItemClick and
 * onCreateItemContextMenu are used directly as indexes into playlist, so the adapter and the
 * playlist field must hold the same list; updateTrackList and the service connection keep them in
 * step by handing the adapter every new playlist.
 */
public class Radio19122
        extends MivorioActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable is its only
     * user here.
     */
    private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when the audio binding connects and cleared only in onDestroy. Nearly every method
     * null-checks it, because clicks, broadcasts, menu actions and the cache pass can all arrive
     * before the first connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True once bindService accepted the cache binding in onStart or the connection arrived.
     * onStop unbinds only while it is true, and a disconnect clears it.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * A new pass is created on every cache connection. onStop cancels it, and the loops in
     * doInBackground stop at the next row once it is cancelled.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's scroll view. onSaveInstanceState captures it from
     * the view, onCreate restores it, and onPrepareDialog scrolls back to it; the info paths reset
     * it to 0 so a freshly filled dialog opens at the top.
     */
    int trackInfoScrollY;
    /**
     * The six text fields from here on back the track info dialog (id 2): onPrepareDialog shows
     * each section only when its field is non-empty, and onSaveInstanceState and onCreate carry
     * them across recreation under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String shoutcastInfo;
    String trackDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). It is saved under
     * GettingTrackInfo; a non-null value in onCreate means the fetch was cut short, which can make
     * the playlist load use a maximum age of 0.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Written by the shoutcast task's error callback and read by isDifferentFromLastHtml. Being
     * volatile, a write from any thread is seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist is handled by Radio19122_PlaylistManager rather than built directly
     * from resources. It gates saving in onStop and reloading in onRestart, and survives
     * recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true and a service is bound, track 0 plays once, either on connection or in
     * updateTrackList, and the flag is then cleared. onCreate resets it to false.
     */
    private boolean needsAutoSync;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the options menu existed;
     * onCreateOptionsMenu starts it once refreshMenuItem has been found.
     */
    private boolean progressWhenReady;
    /**
     * Keeps the refresh item in the options menu; while false, onCreateOptionsMenu removes it.
     */
    private boolean needsRefresh;
    /**
     * True while the track info dialog is open. Its OK button and cancel clear it, and
     * updateTrackInfoViews and onPrepareDialog refill the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheStatusListener playbackHolder;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the accent color has not been read yet; onCreate fills it once, and sharing passes
     * it along when asking for the app name.
     */
    int themeColor = -1;
    /**
     * Pending ring tone request: the code (1, 2 or 3) and the row index wait here while a
     * permission dialog or the system settings screen is open. Both are set together and reset to
     * -1 together once the request ends, granted or not.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused, with its text replaced, for every later
     * message from showToast.
     */
    private Toast toast = null;
    /**
     * Both control colors are overwritten by applyToolbarTheme, which onCreate and
     * onToolbarSwatchReady call.
     */
    private int controlColor = -536870913;
    private int controlTintColor = -536870913;
    /**
     * audioBound follows the connection callbacks; bindRequested is set as soon as bindService is
     * called and stays set until onStop. Together they keep onStart from binding twice while a
     * connection is pending, and let onStop unbind in either case.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareIconEnabled = true;
    /**
     * Blink phase, read and flipped on each blink tick.
     */
    private boolean timeVisibleToggle = false;
    /**
     * Created with no Looper argument on the main thread, where the activity is constructed, so
     * runnables posted here run on the UI thread; task callbacks use it to touch dialogs and
     * fields.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It is consumed by whichever of the service connection or updateTrackList first
     * runs with both a playlist and a bound service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The order matters: the reference and audioBound are set first, so refreshPlaybackUi and
        // isPlayingPlaylist see the service. A service paused on this list restarts the blinking
        // time label. Then the two playlists are reconciled, and last a pending auto-play or
        // needsAutoSync request is served, each at most once.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef still holds the
            // AudioService. refreshPlaybackUi runs as soon as the reference is set, and it does
            // nothing unless the service already plays this playlist.
            Radio19122.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio19122.this.audioBound = true;
            Radio19122.this.refreshPlaybackUi();
            if (Radio19122.this.audioService != null && Radio19122.this.isPlayingPlaylist()
                    && Radio19122.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio19122.this.startBlinking();
            }
            // Reconciliation needs both lists. If the service holds a non-empty list that matches,
            // the service's object becomes the activity's and the adapter's list; if it holds none
            // or an empty one, it is given the activity's list. A non-empty list that does not
            // match is left alone by this step, though a following playTrack replaces it.
            if (Radio19122.this.playlist != null && Radio19122.this.audioService != null) {
                final Playlist servicePlaylist = Radio19122.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy when it plays this same playlist
                    if (Radio19122.this.playlist.matches(servicePlaylist)) {
                        Radio19122.this.playlist = servicePlaylist;
                        Radio19122.this.audioService.playerType = 3;
                        Radio19122.this.audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) Radio19122.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio19122.this.audioService.setPlaylist(Radio19122.this.playlist);
                    Radio19122.this.audioService.playerType = 3;
                    Radio19122.this.audioService.setAutoStart(false);
                }
                if (Radio19122.this.autoPlayTrack >= 0) {
                    // Unlike updateTrackList, this path plays the requested track without checking
                    // whether the service is stopped or paused.
                    Radio19122.this.playTrack(Radio19122.this.autoPlayTrack);
                    Radio19122.this.autoPlayTrack = -1;
                    Radio19122.this.needsAutoSync = false;
                    return;
                }
                // needsAutoSync starts track 0, but only when no specific track was requested just
                // above.
                if (Radio19122.this.needsAutoSync) {
                    Radio19122.this.playTrack(0);
                    Radio19122.this.needsAutoSync = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            Radio19122.this.audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // The two cache-file calls run before the pass starts, so the pass works on the cache
        // state they leave. A fresh CacheSyncTask is built on each connection, since an AsyncTask
        // can execute only once.
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Radio19122.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio19122.this.cacheBound = true;
            Radio19122.this.audioCacheService.selectFile("audio_cache.dat");
            Radio19122.this.audioCacheService.mergeAndDelete("Radio19122_cache.dat");
            // The cache pass brings the rows' cache states in line with the cached files
            Radio19122.this.cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute, because doInBackground reaches the playlist and
            // both services through it.
            Radio19122.this.cacheSyncTask.owner = Radio19122.this;
            Radio19122.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Radio19122.this.cacheBound = false;
            Radio19122.this.playbackHolder = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE is used rather than GONE, so the label keeps its space and the
            // controls do not shift while it blinks.
            if (Radio19122.this.timeCurrentView != null) {
                // The flag starts false, so the first tick after start hides the label and the
                // next shows it. stopBlinking forces the label visible but leaves the flag as it
                // is.
                if (Radio19122.this.timeVisibleToggle) {
                    Radio19122.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio19122.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                Radio19122.this.timeVisibleToggle = !Radio19122.this.timeVisibleToggle;
            }
        }
    });

    /**
     * Ticks once per second while the service plays: each run shows the service position and posts
     * itself again 1000 ms later, and the chain ends by itself on the first run that finds the
     * service not playing. refreshPlaybackUi starts the chain and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio19122.this.audioService != null) {
                if (Radio19122.this.seekBar != null) {
                    final int position = Radio19122.this.audioService.getPosition();
                    // A position of -1 means none is known: the label then shows 0:00 and -1 still
                    // goes to the seek bar, which ProgressBar clamps to its minimum.
                    if (position != -1) {
                        Radio19122.this.seekBar.setProgress(position);
                        Radio19122.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio19122.this.seekBar.setProgress(position);
                        Radio19122.this.setTimeText("0:00");
                    }
                    if (Radio19122.this.audioService.isPlaying()) {
                        Radio19122.this.seekBar.postDelayed(Radio19122.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the label changes, and the next tick is posted on the
                // label instead.
                final int position = Radio19122.this.audioService.getPosition();
                if (position != -1) {
                    Radio19122.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio19122.this.setTimeText("0:00");
                }
                if (Radio19122.this.audioService.isPlaying()) {
                    Radio19122.this.timeCurrentView.postDelayed(Radio19122.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text. Example: title "Song", artist "Band", album empty, year "1999" and a
     * URI give "Song (Band, 1999) " followed by the URI, all inside listening_to. Details follow
     * the order artist, album, year, and missing ones leave no stray commas. Without a title only
     * the URI is used. With neither, the text is empty.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        // Example with an item that is not remote: title "Song", artist empty, album "Hits", year
        // "1999" gives "Song (Hits, 1999)" with no URI, which is then placed inside listening_to.
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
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
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // isRemote decides whether the URI is appended. The separating space is added only
                // for a non-empty title part, which it always is on this branch, since the title
                // was checked non-empty and only grows.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // Without a title the URI is used whether or not the item is remote; with neither,
                // text stays empty.
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // An empty result is returned unwrapped, so callers can test its length and fall back to
        // the app name.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    private void setRingtoneWithPermission(final int permissionRequestCode, final int trackIndex) {
        // Code and row index are stored first, because every path that leaves this method without
        // setting the ring tone, the rationale dialog or the system prompt, resumes later from
        // these fields.
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        // A result other than PERMISSION_GRANTED means storage is not yet writable. The
        // request then goes through the rationale dialog or straight to the system prompt, and the
        // ringtone is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // The negative button and any other value abandon the request.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio19122.this,
                                        new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio19122.this.permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio19122.this.permissionRequestCode = -1;
                                Radio19122.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio19122.this.permissionRequestCode = -1;
                        Radio19122.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, the
        // types getRingtoneTypeName names.
        switch (permissionRequestCode) {
            case 1:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // After a direct set the request is finished, so the pending pair is cleared.
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    private void loadPlaylistFile(final long maxAgeMillis) {
        // Asks the playlist manager service to load the saved JSON playlist, passing the maximum
        // age through unchanged. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, which PlaylistManagerReceiver turns into a new playlist or an expansion from
        // resources.
        final Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.action.LOAD", null, this, Radio19122_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio19122_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    // The track-info steps of Radio19122TrackInfoListener and Radio19122TrackInfoFallback: clear the
    // fields, refill the shown dialog from them, and open the dialog at the top.
    void clearTrackInfo() {
        // The chained assignment sets all six dialog fields to the empty string, so every optional
        // section of the dialog is hidden on the next prepare.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = shoutcastInfo = trackDescription = "";
    }

    void updateTrackInfoViews() {
        // Calling showDialog on a dialog that already exists makes the framework run
        // onPrepareDialog again, which refills every view from the fields; while the dialog is
        // closed nothing happens.
        if (showingTrackInfo) showDialog(2);
    }

    void prepareTrackInfoDialog() {
        // A zero offset makes the next prepare scroll the description back to the top.
        trackInfoScrollY = 0;
    }

    /**
     * The pending markers are cleared at once, and the dialog work is posted to uiHandler so it
     * runs on the UI thread whatever thread the task callback uses. Inside the post the progress
     * dialog is removed, the fields are filled, and only then is dialog 2 shown, so its prepare
     * sees the new values.
     */
    void showTrackInfo(final AudioItem trackItem, final ListenerStats listenerStats) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio19122.this.removeDialog(3);
                    Radio19122.this.applyStreamInfo(trackItem, listenerStats);
                    Radio19122.this.trackInfoScrollY = 0;
                    Radio19122.this.showingTrackInfo = true;
                    Radio19122.this.showDialog(2);
                    Radio19122.this.isDifferentFromLastHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to three places: the activity's playlist, the service's playlist when bound,
     * and the PLAYLIST_MODE preference that getPlayMode reads first. commit writes synchronously
     * before returning. A null or empty message means no toast, which is how the options menu
     * calls it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Unlike setShuffleMode, the service is told through setRepeatMode rather than through a field
     * of its playlist. The mode is stored under REPEAT_MODE, while PlaylistManagerReceiver sets
     * repeat OFF on each loaded or expanded list.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    // Fills the track info fields for a live stream from its listener statistics
    private void applyStreamInfo(final AudioItem trackItem, final ListenerStats listenerStats) {
        String info;
        // The test is reference inequality, so only the very object ListenerStats.empty() returns
        // counts as empty; the paths in onPrepareDialog that skip or fail a fetch pass the result
        // of empty().
        if (listenerStats != null && listenerStats != ListenerStats.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            // Example: station title "Jazz FM" and song "Blue" give "Jazz FM", two line
            // separators, then "Blue"; an empty song title leaves just "Jazz FM".
            this.trackInfoTitle = listenerStats.getSongTitle().length() > 0
                    ? trackItem.title + lineSeparator + lineSeparator + listenerStats.getSongTitle() : trackItem.title;
            // Five lines follow in a fixed order: online or offline status, current and unique
            // listeners, peak, maximum and bitrate, each formatted from a string resource and
            // separated by the platform line separator.
            info = new StringBuilder()
                    .append(this.getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(listenerStats.currentListeners), Integer.valueOf(listenerStats.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(listenerStats.peakListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(listenerStats.maxListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(listenerStats.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = trackItem.title;
            info = "";
        }
        // Artist, album and year are blanked for a stream, so their dialog sections hide, while
        // description still comes from the item.
        this.shoutcastInfo = info;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackDescription = trackItem.description;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; closing the
     * dialog any other way reaches only the cancel listener, so callers clear their pending state
     * in both.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause shows only when the service is playing this playlist. Otherwise play shows, so exactly
     * one of the two is visible. Missing buttons are looked up on demand.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // The playing flag alone is not enough: while the service plays some other list, this
        // screen still shows play.
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cacheFileExists(final String name) {
        // False without a bound cache service or with a null or empty name; otherwise the service
        // maps the name to a path and the file's existence is checked on disk.
        return this.audioCacheService != null && name != null && name.length() > 0
                && new File(this.audioCacheService.getFilePath(name)).exists();
    }

    private boolean isDifferentFromLastHtml(final String uri) {
        // A null uri gives false, so a live stream without one gets empty stats instead of a
        // fetch. Any other uri counts as different unless it equals the string last stored by the
        // shoutcast error callback.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    private void requestWriteSettingsPermission(final int permissionRequestCode, final int trackIndex) {
        // Stores the request and asks the user first. OK opens the system write-settings screen
        // for this package with request code 50; onActivityResult then checks the permission and
        // continues through setRingtoneWithPermission, which may still ask for storage access.
        // Cancel, back or touching outside clears the pending request.
        this.permissionRequestCode = permissionRequestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                        Radio19122.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio19122.this.permissionRequestCode = -1;
                        Radio19122.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio19122.this.permissionRequestCode = -1;
                Radio19122.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the new playlist to the service, keeping the current track when the service already plays it
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service has no list,
        // newPlaylist is set on it directly, with no index or state copied.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // equals compares the service's list with the activity's previous playlist. When
                // they differ, the service may be on some other list. If that list is not the same
                // playlist as newPlaylist either, the method returns before setPlaylist, and the
                // foreign list keeps playing untouched.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Picks the row of newPlaylist that becomes current. The service list's own
                    // index is trusted only when its item is the same as the service's current
                    // item; otherwise the current item is looked up in newPlaylist, first as an
                    // item and then by URI. Example: service list index 2 holds the playing item,
                    // so row 2 is chosen; if index 2 holds something else and the playing item is
                    // at row 5 of newPlaylist, row 5 is chosen.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that isValidIndex rejects is not applied, leaving newPlaylist's own
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Reached when the service's list is the activity's previous list or matches the
                // new one; in both cases the service's playback state is copied onto the new list
                // before the service receives it.
                newPlaylist.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    private void showToast(final String text) {
        // Null or empty text shows nothing and creates no Toast.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * -1 asks for the primary color of the toolbar theme; any other value is used as given. If the
     * theme attribute does not resolve, a -1 request leaves controlColor at its previous value.
     * The tint color starts as a copy of controlColor and is replaced by the theme's tint for it
     * whenever the theme resolves.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }
        this.controlTintColor = this.controlColor;
        final int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.controlTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
        }
        // SRC_IN keeps each icon's shape and alpha but paints it entirely in controlColor; the
        // title and time texts take the same color.
        final ImageView playIcon = this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }
        final TextView currentTime = this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.controlColor);
        }
        final ImageView stopIcon = this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage "mounted", a playlist, a valid index, a non-live
     * item, and, for TYPE_RINGTONE only, telephony. Each failure shows a long toast and returns. The
     * playlist folder is sent along with the item.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService does the work from the item, the playlist folder and the
                    // type; its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver while
                    // the activity is started.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTimeText(final String text) {
        // The label is looked up on first use and cached; with no such view in the layout the call
        // does nothing.
        if (this.timeCurrentView == null) {
            this.timeCurrentView = this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    private void playTrack(final int index) {
        // The playlist's current index is set even when no service call follows. Playback starts
        // only when the adapter has an item at that index and a service is bound; the playlist is
        // then pushed to the service and a play intent carrying TRACK_INDEX is started.
        // recyclerView must already exist, which onCreate ensures.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view lets refreshPlaybackUi write the new now-playing
            // text. When the binding is not up, the same intent is used to bind and the connection
            // callback refreshes the UI; otherwise it is refreshed here.
            this.trackTitleView = null;
            if (!this.audioBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }

    private void setTrackTitle(final String statusText) {
        // statusText is kept apart from the view: it is saved in onSaveInstanceState, restored in
        // onCreate and compared with no_track when playback stops.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names. Any other value throws
     * IllegalArgumentException, which setRingtone does not catch.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        int nameResId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameResId = R.string.alarm_sound;
        }
        return this.getString(nameResId);
    }

    private static String getAnalyticsEventName() {
        // The result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the four track resource arrays.
        // The builder's playlist, with this path, AUTOMATIC source, the resolved shuffle mode,
        // repeat OFF and the class name as id, is handed over through the static
        // setCurrentPlaylist, which must happen before startService. The manager saves after
        // expanding; its PLAYLIST_EXPANDED broadcast, or an ERROR with ERROR_EXPANDING, stops the
        // refresh animation started here.
        final Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio19122_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio19122/radio_playlist_230055_130378_19122";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio19122_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19122_track_files);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19122_track_titles);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19122_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19122_track_types);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio19122_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * The adapter is created on first use; later calls only swap its playlist. The scroll position
     * saved under "listIndex" is restored. A pending auto-play request, or needsAutoSync, which
     * starts track 0, plays only when the service is stopped or is paused on a different
     * playlist. Either way the request is consumed.
     */
    private void updateTrackList() {
        if (this.recyclerView == null) {
            return;
        }
        // The three this arguments give the adapter its context, its click listener and its
        // context menu listener.
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio19122));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Defaults to row 0 when no position was saved; savePlaylistState writes it in onPause
            // and before a refresh.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Example: a service that is stopped, or paused on another list, plays the
                // requested track; one that is playing any list, or paused on this list, leaves
                // playback alone and the request is simply dropped.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.needsAutoSync) {
                    return;
                }
                final boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            // Reached on both branches whenever playlist and service exist; without them both
            // requests stay pending for the service connection.
            this.needsAutoSync = false;
        }
    }

    /**
     * This is a named preferences file, separate from this activity's getPreferences(MODE_PRIVATE) store,
     * which holds the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: the saved PLAYLIST_MODE preference, then the activity playlist's mode,
     * then the service's, then SEQUENTIAL. Example: no preference and no playlist but a bound
     * service in SHUFFLE gives SHUFFLE. A saved name must match a ShuffleMode constant, since
     * valueOf is used to read it.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = this.getAudioPreferences();
        final String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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

    private void savePlaylistState() {
        // Needs the layout manager. When no row is fully visible,
        // findFirstCompletelyVisibleItemPosition gives -1 and row 0 is stored instead. The player
        // state name and the current index are stored only when there is a playlist.
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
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

    private boolean isPlayingPlaylist() {
        // Counts as playing as soon as the service holds a list matching this one, whatever its
        // playback state; all service-driven UI updates are gated on this test.
        return this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist());
    }

    private void stopBlinking() {
        // Forcing the label visible keeps it from being left hidden by the last blink tick.
        if (this.blinkTimer != null && this.timeCurrentView != null) {
            this.blinkTimer.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        // WRITE_SETTINGS is checked at run time only from API 23 (M); on earlier versions it is
        // granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Telephony counts as present when no TelephonyManager is returned. Only PHONE_TYPE_NONE
     * reports no phone radio. That result hides the ringtone menu entry and blocks TYPE_RINGTONE
     * in setRingtone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the menu exists; the deferred case is
        // replayed by onCreateOptionsMenu.
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            // The menu is not ready yet; start once it is created
            pending = true;
        }
        this.progressWhenReady = pending;
    }

    private void resetProgress() {
        // Looks up the seek bar if needed, sets it to 0 and shows 0:00 in the time label.
        if (this.seekBar == null) {
            this.seekBar = this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    private void stopRefreshAnimation() {
        // Also drops any deferred request, so a menu created later does not start the animation
        // again.
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * This acts only when the service plays this playlist. The title is rewritten only while
     * trackTitleView is null, which playTrack and onStop arrange; otherwise
     * NOW_PLAYING_TEXT_CHANGED keeps it current. Each call made while playing schedules
     * progressUpdater one second later, in place of any tick still pending.
     */
    private void refreshPlaybackUi() {
        // Without a current track only the time label is reset; the play and pause buttons are
        // updated in either case.
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.removeCallbacks(this.progressUpdater);
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist from the static setCurrentPlaylist, so it is set before
        // startService. The filename is the same one loadPlaylistFile and expandPlaylist pass.
        final Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.action.SAVE", null, this,
                Radio19122_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio19122_playlist.json");
        Radio19122_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    @Override
    public final void onItemClick(final int index) {
        // Negative row indexes are ignored; any other index goes to playTrack, which checks it
        // against the adapter before playing.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int index) {
        // The group id names the action and the item id carries the row index, which
        // onContextItemSelected decodes. Track info (group 6) is offered only for a real item.
        // Ring tone (1) also needs telephony, while notification (2), alarm (3) and share (4)
        // depend only on their flags. Nothing is added for an invalid index.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio19122_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio19122.themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With the
        // permission now granted and both pending values set, the ring tone request resumes,
        // possibly with a storage prompt; without it the request is dropped. The superclass sees
        // every code, 50 included.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        // Null views are ignored; the view id picks the action.
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            // Play pushes the activity's list to the service before starting it, so play always
            // uses this screen's list and its current index, or 0 with no list. The service must
            // already be bound; otherwise the tap does nothing.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
            return;
        }
        else if (id == R.id.pause) {
            // Pause and stop are sent as intents to the bound service, whatever list it plays.
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
            return;
        }
        if (id == R.id.prev) {
            // When the service plays this list, stepping back is its job; otherwise only the local
            // list's selection moves and every row is redrawn, and with no list a toast explains
            // why nothing happened. Next below follows the same pattern.
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.next) {
            if (this.isPlayingPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE from the resolved mode, so a saved preference
            // decides the result of the first tap.
            if (this.getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            return;
        }
        else {
            if (id != R.id.indicator_repeat) {
                return;
            }
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
            // mode counts as OFF, so the tap requests ONE_TRACK, which then reaches only the
            // service and the preference.
            final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null)
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // Items with id -1 carry no row and go to the superclass. Otherwise the group id selects
        // the action and the item id is the row index.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Track info opens the progress dialog; onPrepareDialog then starts the fetch for
        // pendingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    item.type.isLiveStream();
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        // Groups 1 to 3 set a ring tone, notification sound or alarm sound. When system settings
        // are writable the storage check follows at once; otherwise the user is first sent to the
        // write-settings screen.
        switch (groupId) {
            case 1:
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            case 4:
                // Share builds its text from the row's own item, not from what the service plays,
                // and falls back to the app name when the item gives no text. Without a playlist
                // or item a toast is shown and nothing is sent.
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String nowPlayingText = this.buildNowPlayingText(item);
                            final String shareText = nowPlayingText.length() == 0
                                    ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : nowPlayingText;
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
                        this.startActivity(intent);
                        return true;
                    }
                }
                break;
            case 11:
                // Download the track, then play it when the download completes
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // The play intent is what reaches AudioService once the download finishes.
                        // PendingIntent matching ignores extras, so fresh request codes from
                        // RequestCodes.next keep each PendingIntent from matching one made earlier
                        // for another row or track index.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio19122_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
                        }
                        // The load intent for the saved playlist file travels inside the play
                        // intent as its own PendingIntent.
                        final Intent loadIntent = Radio19122_PlaylistManager.newLoadIntent(this, "Radio19122_playlist.json");
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carrying AUTOPLAY and the same
                            // PendingIntent starts the service.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(item.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                        // getService returned null, so nothing was started and only the toast
                        // appears.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case 12:
                // Download without autoplay, for downloadable items that are not live streams,
                // through the bound service or a DOWNLOAD intent with AUTOPLAY false.
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.downloadFile(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; there is no intent path for it.
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;
            case 14:
            // Groups 14 and 15 both play the row.
            case 15:
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause (16) and stop (17) act only on the row the service is currently playing
                // from this list.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    return true;
                }
                break;
            case 18:
                // Resets the row's saved progress to 0, stopping playback first when it is the
                // playing row from this list. Rows are redrawn only when something changed and an
                // adapter exists; the item is reported handled either way.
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
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null,
                                this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                }
                break;
            default:
                // Unlisted groups above 4 go to the superclass. Groups 1 to 4 whose flag is off,
                // and any group that found no usable item, reach the final return true, so the
                // menu counts as handled.
                if (groupId > 4) {
                    return super.onContextItemSelected(menuItem);
                }
                break;
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // The steps run in order: inflate the controls, wire the buttons and list, restore saved
        // state, read the launch intent, then choose where the playlist comes from. The toolbar
        // theme is applied last, once the control views exist.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio19122_activity_title);
        // The stub is replaced by the radio_controls layout; if inflation yields nothing the stub
        // is hidden.
        final ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id declared in radio_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        this.playButton = this.findViewById(R.id.play);
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        this.pauseButton = this.findViewById(R.id.pause);
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        this.stopButton = this.findViewById(R.id.stop);
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = this.findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never alter its own size, so it
        // can skip relayout of the list view itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppUtils.getAccentColor(this);
        }
        boolean gettingTrackInfo = false;
        // Restores everything onSaveInstanceState wrote, under the same keys. A saved
        // pendingTrackItem marks an info fetch that was cut short, recorded in gettingTrackInfo.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.shoutcastInfo = bundle.getString("TrackInfoShoutcast");
            this.trackDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The launching intent is read only on a fresh start, so a recreation does not replay the
        // auto-play request.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.needsAutoSync = false;
        // While the manager is already loading or expanding, no new request is sent, since its
        // broadcast will deliver the list. The expandable flags come from resources on a fresh
        // start and from the bundle otherwise.
        if (Radio19122_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.needsRefresh = Playlist.isExpandable(this, R.array.Radio19122_track_types, R.array.Radio19122_track_files);
                this.playlistExpandable = this.needsRefresh;
            }
            if (Radio19122_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio19122_track_types, R.array.Radio19122_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // Maximum age of 86400000 ms, one day, lowered to 0 when the track info dialog was
                // open or its fetch was pending.
                long maxAge = 86400000L;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0L;
                }
                this.loadPlaylistFile(maxAge);
            }
            else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio19122/radio_playlist_230055_130378_19122";
                final Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio19122_track_files,
                        R.array.Radio19122_track_titles, R.array.Radio19122_track_descriptions, R.array.Radio19122_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updateTrackList();
            }
        }
        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // An ad is loaded into contentAdLayout now and again from onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        this.applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // Dialog 2 is the track info view, dialog 3 the progress shown while info is fetched;
        // other ids go to the superclass.
        switch (id) {
            case 2: {
                // trackInfoView is kept because onPrepareDialog fills it and onSaveInstanceState
                // reads its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio19122.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio19122.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // When a task is pending, cancelling the progress dialog cancels it with
                // interruption, drops the pending item and removes the dialog, so the next request
                // creates it again.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio19122.this.pendingTask != null) {
                            Radio19122.this.pendingTask.cancel(true);
                            Radio19122.this.pendingTask = null;
                            Radio19122.this.pendingTrackItem = null;
                            Radio19122.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // With the share icon enabled, share is always shown in the toolbar; otherwise it is
        // removed from the menu.
        if (this.shareIconEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needsRefresh; a deferred animation request starts now
        // that the item exists.
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch with interruption and drops the pending item and the service
        // reference.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This option always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat options need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.share: {
                // Prefers the service's now-playing text, ignoring it when it equals the no_track
                // string, and appends the URI of a remote current item. Without a current service
                // track, the current item of the activity's list is formatted by
                // buildNowPlayingText. Empty text falls back to the app name.
                String nowPlayingText = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        nowPlayingText = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                final String shareText = nowPlayingText.length() == 0
                        ? this.getString(R.string.listening_to, AppUtils.getAppName(this, this.themeColor)) : nowPlayingText;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle options set the mode without a toast and still pass the item on to the
            // superclass.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Runs on every showDialog. For dialog 2 it refills the info view from the fields; for
        // dialog 3 it starts the fetch that later replaces the progress dialog with dialog 2.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section, artist, album, year, stream info and description, shows its heading,
            // divider line and text only when its field is non-empty, and hides all three
            // otherwise. The title always shows, with track_has_no_title standing for an empty
            // one.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        title = this.trackInfoTitle;
                    } else {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.shoutcastInfo != null && this.shoutcastInfo.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.shoutcastInfo);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription != null && this.trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only when a description is shown, and
                        // is posted to the scroll view so it runs after this method returns.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio19122.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // A live stream whose uri differs from the last bad value gets a shoutcast statistics
            // fetch; otherwise it goes straight to showTrackInfo with empty stats.
            final AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (this.isDifferentFromLastHtml(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.ResolveListener() {
                            @Override
                            public final void onError(final String html, final int code) {
                                // The error callback stores the returned html, which
                                // isDifferentFromLastHtml compares later.
                                Radio19122.this.lastBadHtml = html;
                            }

                            @Override
                            public final void onResolved(final ListenerStats listenerStats) {
                                Radio19122.this.showTrackInfo(trackItem, listenerStats);
                            }
                        });
                        this.pendingTask = task;
                        task.execute(new String[] { trackItem.uri });
                        return;
                    }
                    this.showTrackInfo(trackItem, ListenerStats.empty());
                    return;
                }
                this.pendingTrackItem = trackItem;
                // One callback serves both asset and remote files: it posts to the UI thread,
                // removes the progress dialog and fills the fields from the tags, or from the
                // item's own fields when tags is null. Description always comes from the item and
                // stream info is cleared.
                final TrackInfoCallback taskListener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(final TrackInfo tags) {
                        if (Radio19122.this.uiHandler != null) {
                            Radio19122.this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio19122.this.removeDialog(3);
                                    Radio19122.this.pendingTask = null;
                                    Radio19122.this.pendingTrackItem = null;
                                    Radio19122.this.trackInfoTitle = tags != null ? tags.title : trackItem.title;
                                    Radio19122.this.trackInfoAlbum = tags != null ? tags.album : trackItem.album;
                                    Radio19122.this.trackInfoArtist = tags != null ? tags.artist : trackItem.artist;
                                    Radio19122.this.trackInfoYear = tags != null ? tags.year : trackItem.year;
                                    Radio19122.this.trackDescription = trackItem.description;
                                    Radio19122.this.shoutcastInfo = "";
                                    Radio19122.this.trackInfoScrollY = 0;
                                    Radio19122.this.showingTrackInfo = true;
                                    Radio19122.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Asset files are opened as an AssetFileDescriptor at folder/uri when the playlist
                // has a folder, else at uri; playlist must be non-null here. Example: folder
                // "music" and uri "a.mp3" open "music/a.mp3".
                if (trackItem.isAsset()) {
                    final AssetInfoTask task = new AssetInfoTask(taskListener);
                    this.pendingTask = task;
                    try {
                        final String uri = trackItem.uri;
                        final String folder = this.playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio19122.this.showTrackInfo(trackItem, ListenerStats.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is fetched by its URI.
                final StreamInfoTask task = new StreamInfoTask(taskListener);
                this.pendingTask = task;
                task.execute(new String[] { trackItem.uri });
                return;
            }
            // With no item to fetch, the progress dialog is removed in a post, after this prepare
            // call returns.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio19122.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // grantResults can be empty when the request is interrupted, so a grant needs at least one
        // result equal to PERMISSION_GRANTED. Code 3 sets TYPE_ALARM. Pending state is cleared for
        // every code, including those passed to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react here, and AdManager.resume runs only on this path. An
        // EXPANDED status from the manager triggers another expansion, SAVED a reload with a
        // one-day maximum age; any other status does nothing.
        if (!this.playlistExpandable) {
            return;
        }
        AdManager.resume();
        final PlaylistStatus playlistStatus = Radio19122_PlaylistManager.readStatus(this);
        if (playlistStatus == PlaylistStatus.EXPANDED) {
            this.expandPlaylist();
            return;
        }
        if (playlistStatus == PlaylistStatus.SAVED) {
            this.loadPlaylistFile(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Keys must match the reads in onCreate letter for letter, LastBad7Html included. The
        // scroll offset is taken from the live view only while dialog 2 is showing; otherwise it
        // is not written and onCreate falls back to 0.
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.shoutcastInfo);
        bundle.putString("TrackInfoDescription", this.trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding uses the START action with player type 3, and the connection callback then
        // reconciles playlists. bindRequested is set before bindService, so a second onStart
        // before the connection arrives does not bind again.
        this.sourceType = PodcastPreferences.getPlayerType(this);
        if (!this.audioBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service, for the cache pass
        if (!this.cacheBound) {
            // cacheBound takes bindService's return value, so a refused binding is tried again on
            // the next onStart.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this
            // process reach them. Each is created only while its field is null, and onStop
            // unregisters and nulls it.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter2 = new IntentFilter("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter2.addAction("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter2.addAction("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter2.addAction("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter2.addAction("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.broadcast.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter2);
            }
        }
        // Refreshes at once for a service reference kept from earlier; a new binding refreshes
        // from its connection callback.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is busy, cancels the cache pass, unbinds
        // both services, unregisters the receivers and stops the time ticks and blinking. The
        // title view and seek bar are dropped so the next refresh looks them up again and rewrites
        // the title.
        super.onStop();
        if (this.playlistExpandable && !Radio19122_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.audioBound || this.bindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.audioBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheBound = false;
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
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        this.stopBlinking();
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int controlColor) {
        // A toolbarColor of -1 leaves the controls' background alone. controlColor goes to
        // applyToolbarTheme, where -1 means the theme's primary color.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for RINGTONE_SET and ERROR from SetRingtoneService and unregistered in
     * onStop; onReceive reads and compares the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED adopt the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, SAVED needs nothing, and ERROR
     * stops the refresh animation for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is computed before the playlist field is replaced, so it compares the
                // service's list with the previous playlist. Example: a service holding no list
                // gives true, and the new list is set on it after syncWithServicePlaylist.
                final boolean playNow = Radio19122.this.audioService != null && (Radio19122.this.audioService.getPlaylist() == null || Radio19122.this.audioService.getPlaylist().matches(Radio19122.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio19122.this.getPlayMode();
                final Playlist currentPlaylist = Radio19122_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio19122.this.playlist = currentPlaylist;
                    // Loaded lists always start with repeat OFF and the resolved shuffle mode.
                    Radio19122.this.playlist.repeatMode = repeatMode;
                    Radio19122.this.playlist.shuffleMode = shuffleMode;
                    Radio19122.this.syncWithServicePlaylist(Radio19122.this.playlist);
                    Radio19122.this.updateTrackList();
                    // Only the loaded path saves the list back, refreshes the playback UI and
                    // starts blinking when the service is paused on this list.
                    Radio19122.this.savePlaylist();
                    if (playNow) {
                        Radio19122.this.audioService.setPlaylist(Radio19122.this.playlist);
                        Radio19122.this.audioService.playerType = 3;
                    }
                    Radio19122.this.refreshPlaybackUi();
                    if (Radio19122.this.audioService != null && Radio19122.this.isPlayingPlaylist() && AudioService.PlaybackState.Paused == Radio19122.this.audioService.getState()) {
                        Radio19122.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio19122.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean playNow = Radio19122.this.audioService != null && (Radio19122.this.audioService.getPlaylist() == null || Radio19122.this.audioService.getPlaylist().matches(Radio19122.this.playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio19122.this.getPlayMode();
                final Playlist currentPlaylist = Radio19122_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio19122.this.playlist = currentPlaylist;
                    Radio19122.this.playlist.repeatMode = repeatMode;
                    Radio19122.this.playlist.shuffleMode = shuffleMode;
                    Radio19122.this.syncWithServicePlaylist(Radio19122.this.playlist);
                    Radio19122.this.updateTrackList();
                    if (playNow) {
                        Radio19122.this.audioService.setPlaylist(Radio19122.this.playlist);
                        Radio19122.this.audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager had no playlist to give.
                Radio19122.this.stopRefreshAnimation();
                return;
            }
            if ("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            if ("com.mivorio.dev130378.app230055.Radio19122.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf needs a known status name; ERROR_SAVING and ERROR_LOADING change
                    // nothing.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio19122.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles the audio service's broadcasts, all ignored unless the service holds a list matching
     * this one, so playback of any other list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!Radio19122.this.isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                // Preparing shows the service's now-playing text and the pause button, stops
                // blinking and zeroes progress. Stopped resets progress, shows play and stops
                // blinking. Playing runs refreshPlaybackUi, which restarts the ticks when a track
                // is current. Paused shows play and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (Radio19122.this.audioService != null) {
                            Radio19122.this.setTrackTitle(Radio19122.this.audioService.getNowPlayingText());
                        }
                        Radio19122.this.updatePlayPauseButtons(true);
                        Radio19122.this.stopBlinking();
                        if (Radio19122.this.seekBar != null) {
                            Radio19122.this.seekBar.setProgress(0);
                        }
                        Radio19122.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio19122.this.resetProgress();
                        Radio19122.this.updatePlayPauseButtons(false);
                        Radio19122.this.stopBlinking();
                        // The title is cleared unless it shows the no_track text; a null
                        // statusText also leaves it as it is.
                        if (Radio19122.this.statusText != null && !Radio19122.this.statusText.equals(Radio19122.this.getString(R.string.no_track))) {
                            Radio19122.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Radio19122.this.refreshPlaybackUi();
                        Radio19122.this.updatePlayPauseButtons(true);
                        Radio19122.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio19122.this.updatePlayPauseButtons(false);
                        Radio19122.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws all rows, whichever case ran.
                final RecyclerView.Adapter adapter = Radio19122.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only when present; the label always follows SEEK_POSITION,
                // which defaults to 0.
                if (Radio19122.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    Radio19122.this.seekBar.setProgress(seekPosition);
                    Radio19122.this.setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                final int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                Radio19122.this.setTimeText(TimeFormatter.format(seekPosition));
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Non-empty text is blanked when the
                // service is stopped and the title is not no_track, so a stopped player shows an
                // empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio19122.this.audioService != null && Radio19122.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio19122.this.statusText != null
                            && !Radio19122.this.statusText.equals(Radio19122.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio19122.this.getString(R.string.no_track);
                }
                Radio19122.this.setTrackTitle(nowPlayingText);
                return;
            }
            // TRACK_CHANGED passes the filter but changes nothing; ERROR shows its message as the
            // title when one is given.
            if (!"com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio19122.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Reconciles the cache state of every playlist item with the files on disk and the current playback
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and list view the pass uses; set before execute.
         */
        Radio19122 owner;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                // Connectivity is read once at the start and used for every row.
                final boolean connected = NetworkState.isOnline();
                if (this.owner.audioService != null) {
                    final boolean samePlaylist = playlist.matches(this.owner.audioService.getPlaylist());
                    // With another list playing, AudioItem.empty() takes the place of the
                    // service's current item in the isSameAs comparisons.
                    final AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = playlist.size();
                    changed = false;
                    // The loop stops at the next row once cancelled, which onStop does.
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean matches = item.isSameAs(currentItem);
                            // Flag and state reconciliation is limited to rows isDownloaded
                            // reports; the current-row update after it applies to any row.
                            if (this.owner.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                // A pinned item keeps its flag only with its cache file present.
                                // Otherwise setItemFlag(uri, false) runs and counts as a change.
                                if (cacheItem.flagged) {
                                    if (!this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state is read from the CacheItem fetched above.
                                final CacheItem.CacheState state = cacheItem.state;
                                // QUEUED rows resume downloading only while online and only for
                                // downloadable, non-live items. PLAYING or STREAMING rows that are
                                // not the service's current item from this list become STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !matches)) {
                                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row takes its state from the service: playing
                            // while streaming gives STREAMING, playing otherwise PLAYING, paused
                            // PAUSED; any other state leaves the row unchanged and not counted.
                            if (samePlaylist && matches) {
                                CacheItem.CacheState newState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pin flags are reconciled, by the same
                    // rules as above; no download or playback state is touched.
                    final int size = playlist.size();
                    changed = false;
                    for (int j = 0; j < size && !this.isCancelled(); j++) {
                        final AudioItem item = playlist.getItem(j);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.audioCacheService.isDownloaded(uri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    if (this.owner.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.owner.cacheFileExists(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed for the untyped AsyncTask and read back in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean) o;
            // onPostExecute runs on the UI thread; rows are redrawn only when the pass changed
            // something and was not cancelled.
            if (!this.isCancelled() && changed && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
