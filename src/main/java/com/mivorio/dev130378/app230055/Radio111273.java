/*
 * Runs a screen that lists a radio playlist, drives a separately bound playback service and a
 * cache service, and keeps the on-screen controls in step with the local broadcasts those services
 * send. The playlist is either built straight from resource arrays or obtained from a playlist
 * manager service, which loads, expands and saves it as a JSON file and answers by broadcast. Each
 * new playlist is synced with the service's own playlist before the list is rebuilt. onStart binds
 * both services and registers three receivers and onStop undoes all of it, so every callback that
 * touches audioService or cacheService allows for them being null. Context-menu actions set an
 * item as ringtone, notification or alarm sound after a write-settings step and a
 * storage-permission step, share it, download or delete it through the cache, or open a track-info
 * dialog filled by a background task.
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

public class Radio111273
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One helper shared by every instance of this screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ActivityHelper navigationChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set in onToolbarSwatchReady only when the swatch color is not -1, and painted as the
     * background of the control row.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance bundle, restored in onCreate,
     * and compared with the no_track string to decide whether a stopped state clears the title.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Each of the three receivers is non-null exactly while it is registered: onStart creates and
     * registers it when null, onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the return value of bindService in onStart, so a failed bind stays false and is
     * retried on the next start; onStop unbinds only while it is true.
     */
    private boolean cacheConnected;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheRefreshTask cacheTask;

    /** Runs the cache pass over this list while the cache service is bound; a running pass is cancelled first. */
    private void startCacheRefresh() {
        // Both the cache service and a playlist are needed, so the pass starts from whichever
        // arrives later only if the other is already there; it is called when the cache service
        // connects.
        if (cacheService != null && playlist != null) {
            if (cacheTask != null) {
                // cancel(true) sets the flag that the loop in doInBackground polls through
                // isCancelled, and onPostExecute of the old task then ignores its result.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheRefreshTask();
            // The task reads the playlist and both services through this reference, so it has to
            // be set before execute.
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll offset, so both skip their work while it is null.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. It is saved in the bundle, restored by a post in
     * onPrepareDialog, and reset to 0 each time a new result opens the dialog.
     */
    int trackInfoScrollY;
    /**
     * The info fields are the texts the track-info dialog shows; a null or empty value hides that
     * whole section of the dialog.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Item whose info is being fetched. It is saved in the bundle as "GettingTrackInfo", so a
     * recreated screen reopens the progress dialog and fetches again; it is cleared when a result
     * arrives.
     */
    AudioItem pendingItem;
    /**
     * Fetch behind the progress dialog; it is cancelled when that dialog is cancelled or the
     * screen is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URL that last reported error code -1 or -3; hasNewBadHtml then skips the stats
     * request for that URL. Being volatile, a write on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need the playlist manager;
     * only then is the playlist loaded, expanded and saved through that service.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the service and a playlist are present;
     * onServiceConnected and setupTrackList reset it after use.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the menu's refresh entry while the menu keeps it; refreshInProgress asks for
     * it to be expanded once it exists; needRefreshAction decides whether the menu keeps it at
     * all.
     */
    private MenuItem refreshItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog should be shown; both ways of closing that dialog reset it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. When the service already holds a matching playlist, this field is
     * pointed at the service's instance, so index and player state are then shared between the
     * two.
     */
    private Playlist playlist;
    private CacheStatusListener cacheCallback;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor and the share
     * fallback passes it to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * Hold a ringtone request across the write-settings screen and the permission prompt; -1 in
     * either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private PlayerType podcastPlayMode = PlayerType.STREAM;
    /**
     * One Toast object is reused, so each new message replaces the text of the shown toast instead
     * of creating another.
     */
    private Toast toast = null;
    /**
     * The starting values are replaced by applyToolbarColors, which onCreate calls with -1 to take
     * the color from the toolbar theme.
     */
    private int controlColor = -536870913;
    private int controlTintColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected; serviceStarting marks a bindService call whose
     * connection has not arrived yet. onStop unbinds when either is true and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;
    /**
     * Which visibility the blink runnable sets next; it flips on every tick.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it by
     * the background callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It is used once and then reset.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may yield null, which every check on audioService below allows for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackState();
            // A service that is already paused on this playlist makes the elapsed time blink right
            // away, just as a Paused broadcast would.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // If the service already holds a playlist matching this one, this screen takes
                    // the service's instance so both share the current index and state, and the
                    // adapter is switched to the same object.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist or an empty one receives this screen's playlist
                    // instead.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the intent wins over autoPlayPending; both flags are
                // cleared and the return skips the track-0 autoplay, so at most one autoplay
                // happens per connection.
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
            // Only the flag is cleared; audioService keeps pointing at the service until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // selectFile and then mergeAndDelete are called in that order on the fresh service
            // before the first cache pass is started.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio111273_cache.dat");
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheCallback = null;
        }
    };

    // Toggles the elapsed-time view on and off so it blinks while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view may not be looked up yet; in that case the tick does nothing and blinkOn
            // does not change.
            if (currentTimeView != null) {
                // INVISIBLE keeps the view's space, so the control row does not shift while the
                // time blinks.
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
     * Updates the seek bar and elapsed time from the service and posts itself again after 1000 ms
     * only while the service is playing, so the chain ends by itself after a pause or stop. A
     * position of -1 means no position: the bar gets -1 and the time shows "0:00". Without a seek
     * bar, only the time text is updated and the repost goes through currentTimeView.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressTicker, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text "listening to ..." for an item. With title "Song", artist "A", album
     * "B", year "1999" the part in brackets is "Song (A, B, 1999)"; with only album and year it is
     * "Song (B, 1999)"; with only a year it is "Song (1999)". Items that share their URI get it
     * appended after a space. Without a title the URI is used, and without either the text stays
     * empty, so the callers share the app name instead.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when at least one of artist, album or year is non-empty;
                // a title with none of them is used as it is.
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
                // For a remote item the URI follows the title after one space, for example "Song
                // (A) " followed by the URI; for any other item the title alone is used.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        if (text.length() > 0) {
            // The text is wrapped in the listening_to format only when non-empty, so an empty
            // result reaches the callers unchanged and they substitute the app name.
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    private void setRingtoneWithPermission(int requestCode, int itemIndex) {
        // The request is stored before the check because the dialog buttons,
        // onRequestPermissionsResult and onActivityResult read it back later.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale branch explains the request in a confirm dialog first; only OK goes on
            // to the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The stored request code is reused so the result handler knows which
                            // sound type to set.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio111273.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;
                            // Cancel or any other button drops the pending request so a later
                            // result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // The request code doubles as the permission request code, so
            // onRequestPermissionsResult can pick the sound type from cases 1, 2 and 3.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes 1, 2 and 3 map to the RingtoneManager types for ringtone, notification
        // and alarm.
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // After acting directly the request is done, so both pending values are reset.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the JSON file, passing the largest age it may have. The
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the receiver
     * expands the playlist afresh on the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.action.LOAD", null,
                this, Radio111273_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio111273_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /** Clears the track-info fields before a result fills them. */
    void clearTrackInfo() {
        infoTitle = infoArtist = infoAlbum = infoYear = "";
        infoShoutcast = infoDescription = "";
    }

    /** Puts the fields into the track-info dialog's views while it is shown. */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null) {
            // For a managed dialog showDialog runs onPrepareDialog again, which copies the fields
            // into the views even when the dialog is already shown.
            showDialog(2);
        }
    }

    /** The fetch is over: no task or item is kept, and the dialog opens at its top. */
    void prepareTrackInfoDialog() {
        pendingTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Called with the result of a stream-stats fetch. The pending task and item are cleared at
     * once, and the dialog work is posted to the handler so it runs on the UI thread: the progress
     * dialog is removed, the fields are filled, and the info dialog opens at its top.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, listenerStats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The mode goes to this screen's playlist and to the service's playlist, which may be a
     * different object, then is stored under PLAYLIST_MODE with commit, which writes
     * synchronously. A toast appears only for a non-empty message, so the menu callers that pass
     * null show none.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The service gets the mode through its setter, the local playlist through its field, and the
     * mode is stored under REPEAT_MODE; getRepeatMode reads it back when a playlist is loaded or
     * expanded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        // Stats other than the object ListenerStats.empty() returns, compared by reference, add a
        // stats block; otherwise only the item's title and description are shown.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is put below the item title after a blank line: item title
            // "Radio" and song "Song" give "Radio", an empty line, then "Song".
            infoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // The stats block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, joined by the system line separator.
            shoutcastText = new StringBuilder()
                    .append(getString(stats.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    stats.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    stats.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    stats.bitrate)).toString();
        } else {
            infoTitle = item.title;
            shoutcastText = "";
        }
        infoShoutcast = shoutcastText;
        // Stats carry no tags, so artist, album and year are cleared and their sections stay
        // hidden; the description always comes from the item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers the back key and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only while playing and the service plays this playlist; otherwise
     * play is shown. The hidden one is GONE, so only one of the two takes space.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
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
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The cache entry's file name is turned into a path by the cache service and checked on disk;
     * there is no cache service, a null name or an empty name all give false.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * True when the URL differs from the last stream that reported an error, so its stats are
     * worth requesting; a null URL gives false.
     */
    private boolean hasNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Opens the system screen where the user grants this package the right to change system
     * settings, with request code 50. onActivityResult then checks again and resumes the stored
     * ringtone request, while cancelling the dialog drops it.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    // Keeps the current track of the service's playlist when a newly loaded playlist replaces it.
    private void syncPlaylistWithService(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare is called before any comparison between the two playlists.
                Playlist.prepare();
                // When the service already holds the loaded playlist itself, its index is not
                // carried over; only the player state is copied below.
                if (servicePlaylist != loadedPlaylist) {
                    // A different playlist that does not match returns at once, so the service
                    // keeps its own playlist and player state.
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item the
                    // service is playing; otherwise that item is looked up in the loaded playlist,
                    // first as an item and then by URI. For example, service index 2 with the
                    // playing item found at 5 in the loaded list gives 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // When no valid index was found, for example -1, the loaded playlist keeps its
                    // own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playerState = audioService.getState();
            }
            // The service adopts the loaded playlist in every case but the mismatch above,
            // including when it had no playlist at all.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored, which lets callers pass an empty string to mean no
        // toast.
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

    private void applyToolbarColors(int color) {
        // -1 means take the primary color of the toolbar theme; if that theme attribute cannot be
        // resolved, controlColor keeps its previous value.
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }
        // The tint starts as the control color and is recomputed from the toolbar theme when that
        // theme resolves.
        controlTintColor = controlColor;
        int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            controlTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeAttr), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            // SRC_IN paints the color over the opaque pixels of each icon, so play, pause and stop
            // take the control color exactly, while the title and time texts get it as text color.
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(controlColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The checks run in order: external storage mounted, a playlist, a valid index, not a live
     * stream, and a phone for the ringtone type; each failure shows its own long toast and stops.
     * Only after all of them is SetRingtoneService started with the item, the playlist folder and
     * the RingtoneManager type, and its answer comes back as a RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtoneFromItem(int index, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Devices without a phone cannot use the phone ringtone.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setCurrentTimeText(String text) {
        // The view is looked up lazily and kept, so a layout without it makes every call a no-op.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist first, so the list and the service both see the
            // chosen track as current.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is started unless the adapter has an item at that index and the service is
        // there.
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // The play action goes through startService, so playback does not depend on the
            // binding; the track index travels as an extra.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next refreshPlaybackState look it up again
            // and write the service's now-playing text into it.
            trackTitleView = null;
            if (!serviceBound) {
                // serviceStarting stops onStart from binding a second time before
                // onServiceConnected arrives.
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // When already bound, the controls are refreshed at once instead of waiting for a
            // broadcast.
            refreshPlaybackState();
        }
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText even when the view is missing, so it can still be saved
        // and restored across recreation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Only the RingtoneManager types for ringtone, notification and alarm are valid; any other
     * value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static String getEventName() {
        // "Radio" lower-cased gives "radio", so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays and save it
     * afterwards. A blank playlist with this screen's path, stored shuffle mode, repeat OFF and
     * the class name as id is set as the manager's current playlist before the intent is sent, and
     * the answer arrives as a PLAYLIST_EXPANDED or ERROR broadcast. The refresh action is shown
     * while this runs.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio111273_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio111273/radio_playlist_230055_130378_111273";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio111273_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio111273_track_files);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio111273_track_titles);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio111273_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio111273_track_types);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio111273_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * stored by savePosition, 0 when none is stored. With a service and a playlist present, it
     * then handles a pending autoplay, either the intent's track or track 0.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio111273));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences(MODE_PRIVATE) is private to this activity; "listIndex" is written by
        // savePosition.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // && binds tighter than ||: autoplay happens if the service is stopped, or it is
                // paused on a different playlist. A service already busy with this playlist is not
                // restarted.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The intent's track is consumed even when the service was busy and nothing was
                // played, so it never fires later.
                autoPlayTrack = -1;
            } else {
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

    /**
     * A preferences file shared under a fixed name, separate from the per-activity preferences
     * that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins, then this screen's playlist, then the service, then
     * SEQUENTIAL. A stored string that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getPrefs();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
     * Unlike getPlaylistMode there is no fallback to the playlist or service: without a stored
     * value the mode is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getPrefs();
        String storedMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
        return storedMode != null ? Playlist.RepeatMode.valueOf(storedMode) : Playlist.RepeatMode.OFF;
    }

    /**
     * Stores the first completely visible row, and with a playlist its player state name and
     * current index, in this activity's own preferences; it runs on every pause and before each
     * manual refresh.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is completely visible, e.g. an empty list; 0 is stored
            // instead.
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when the service's playlist matches this screen's; most UI updates and the service
     * receiver are gated on it, so another screen's playback never changes these controls.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * The time view is made visible again because the blink may have stopped on its invisible
     * phase.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M this right is granted at install time, so the method returns true there
     * without asking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; phone type PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        // "phone" is the TELEPHONY_SERVICE name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item does not exist yet, refreshInProgress remembers the request and
     * onCreateOptionsMenu applies it once the item is created.
     */
    private void showRefreshAction() {
        boolean startWhenReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        refreshInProgress = startWhenReady;
    }

    /**
     * Used when the service reports Stopped: the bar goes to 0 and the time to "0:00".
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Collapses the refresh item if the menu has one and always clears the pending request, so a
     * later menu build does not expand it again.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is written only when the
     * title view is not yet cached, so playTrack and onStop clear the cache to force a rewrite.
     * Any running progress chain is removed before a new one is posted, so at most one chain runs
     * at a time.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The current playlist is handed to the manager before the SAVE intent is sent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.action.SAVE", null,
                this, Radio111273_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio111273_playlist.json");
        Radio111273_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * A negative index, such as a row with no position, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the list index;
     * onContextItemSelected reads both back. An index without an item still gets the sound and
     * share entries but no track-info entry, and the ringtone entry needs a device with a phone.
     */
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio111273_activity_title);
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
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 returns from the write-settings screen. With the right granted, the
        // stored request resumes through the storage permission step; without it, the request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        // The base class sees every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop become service actions. Previous and next go to the service only when
     * it plays this playlist; otherwise the playlist index moves locally and the list is redrawn.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS
     * and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored mode first, so it flips whatever getPlaylistMode
                // reports, not necessarily the playlist's own field.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat reads the playlist's own field; with no playlist or a null field it
                // counts as OFF, so the next mode is ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id as list index.
     * Group 6 stores the item and opens progress dialog 3, whose onPrepareDialog starts the fetch.
     * Groups 1 to 3 set a sound, 4 shares, 11 and 12 download, 13 cancels a download, 14 and 15
     * play, 16 and 17 pause or stop the current track, 18 resets its progress to 0, and 19 deletes
     * the cached copy. A known group returns true even when its conditions fail; item id -1 and
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // With the write-settings right already present, the storage
                            // permission step runs next; otherwise the settings screen is opened
                            // first and the request resumes in onActivityResult.
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setRingtoneWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem selected = playlist.getItem(itemId);
                                if (selected != null) {
                                    String text = buildNowPlayingText(selected);
                                    // An item with neither title nor URI yields empty text, so the
                                    // app name is shared instead.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor))
                                            : text;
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
                    case 11:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // Downloads the track and plays it when done. Both PendingIntents
                                // get a request code from RequestCodes.next(), because the
                                // system hands back an existing PendingIntent for an equal intent
                                // with the same code and does not compare extras, so equal codes
                                // could start the wrong track.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio111273_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
                                }
                                // The manager's load intent for the JSON file is wrapped in its
                                // own PendingIntent, with a further fresh code, and sent along as
                                // PLAYLIST_LOAD_INTENT.
                                Intent loadIntent = Radio111273_PlaylistManager.createLoadIntent(this,
                                        "Radio111273_playlist.json");
                                playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same URI, autoplay flag and PendingIntent starts
                                // the cache service.
                                if (cacheService != null) {
                                    cacheService.download(selected.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // Same split as above: direct call when bound, otherwise a
                                // DOWNLOAD intent with AUTOPLAY false.
                                if (cacheService != null) {
                                    cacheService.downloadFile(selected.uri);
                                    return true;
                                }
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                                return true;
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                cacheService.cancelDownload(selected.uri);
                                return true;
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause acts only when the service plays this playlist and the chosen row
                        // is its current track.
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                            return true;
                        }
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // The current track is stopped first and then its stored progress set
                            // to 0; for any other track only the progress is reset, which needs
                            // the cache service. The list is redrawn only when something changed.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(itemId);
                            if (selected != null) {
                                if (cacheService != null) {
                                    // A bound cache service deletes directly; otherwise a DELETE
                                    // intent carries the URI.
                                    cacheService.deleteItem(selected.uri);
                                    return true;
                                }
                                Intent deleteIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", selected.uri);
                                startService(deleteIntent);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem selected = playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    // The item is stored before showDialog, because onPrepareDialog for dialog 3
                    // reads pendingItem to start the fetch.
                    pendingItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved state, and then picks the playlist source. If
     * the manager is not already loading, an expandable playlist is loaded from its file and any
     * other is built straight from the resource arrays. While a load is running, the expandable
     * flag is only recomputed on a fresh start and the refresh action is shown if an expansion is
     * running.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio111273_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated controls keep the id from their own layout, which
            // onToolbarSwatchReady looks up.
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
        // Fixed size lets the list skip a full relayout when its contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        boolean trackInfoPending;
        // These keys match those written in onSaveInstanceState; a restored pendingItem also
        // counts as a pending track-info dialog.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            infoTitle = bundle.getString("TrackInfoTitle");
            infoAlbum = bundle.getString("TrackInfoAlbum");
            infoArtist = bundle.getString("TrackInfoArtist");
            infoYear = bundle.getString("TrackInfoYear");
            infoShoutcast = bundle.getString("TrackInfoShoutcast");
            infoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreating the screen after rotation does not
        // start the track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 is off at start; only the intent's track can autoplay here.
        autoPlayPending = false;
        if (!Radio111273_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio111273_track_types,
                    R.array.Radio111273_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The age limit is one day. While a track-info dialog is being restored, 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio111273/radio_playlist_230055_130378_111273";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio111273_track_files,
                        R.array.Radio111273_track_titles,
                        R.array.Radio111273_track_descriptions,
                        R.array.Radio111273_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                // Built this way the playlist starts with repeat OFF; stored repeat and shuffle
                // modes are applied to a playlist only in PlaylistManagerReceiver.
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // The playlist is built synchronously on this path, so the list is filled right
                // away without waiting for a broadcast.
                playlist = resourceBuilder.build();
                setupTrackList();
            }
        } else {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio111273_track_types,
                        R.array.Radio111273_track_files);
            }
            if (Radio111273_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys change the music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name; the rotation is read once here.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks for the toolbar theme's color until onToolbarSwatchReady supplies another.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows the track info and resets showingTrackInfo on OK or cancel. Dialog 3 is an
     * indeterminate progress dialog shown while info is fetched; cancelling it cancels the fetch
     * and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share entry is shown as an action whenever it is kept; otherwise it is removed from
        // the menu.
        if (shareMenuShown) {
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
        // The refresh entry is kept only when the playlist can be expanded, and a request made
        // before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the fetch and dropping the item keep a late result from opening dialogs on a
        // destroyed screen.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // A case that leaves handled false is passed on to super afterwards, and super's answer is
        // returned.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so setupTrackList
                // can return to it.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Each repeat entry needs a playlist; without one, handled stays false.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // The service's now-playing text is preferred unless it is empty or the no_track
                // text, and a remote item's URI is appended after a space. Without a current
                // service track, the playlist's current item goes through buildNowPlayingText, and
                // an empty result shares the app name.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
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
        // The list position and player state are stored on every pause, so setupTrackList can
        // restore them.
        savePosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 copies the info fields into their sections. Dialog 3 starts the fetch for
     * pendingItem: a live stream asks for listener stats unless its URL last failed, in which case
     * the dialog opens with the item's own info; an asset is read from the APK's assets; any other
     * item is read from its URI. Without an item, the progress dialog is closed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are hidden (GONE) when its value is
                // null or empty, so no blank section takes space.
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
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
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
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
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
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
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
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
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored by a post so it runs after the dialog has laid
                        // out its content; it happens only when a description is shown, because
                        // the other branch returns without it.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            AudioItem selected = pendingItem;
            if (selected != null) {
                if (selected.type.isLiveStream()) {
                    if (hasNewBadHtml(selected.uri)) {
                        pendingItem = selected;
                        ShoutcastInfoCallback callback = new ShoutcastInfoCallback(this, selected);
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(callback);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{selected.uri});
                        return;
                    }
                    showTrackInfo(selected, ListenerStats.empty());
                    return;
                }
                pendingItem = selected;
                TrackInfoCallback callback = new TrackInfoCallback(this, selected);
                if (selected.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String uri = selected.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path puts the playlist folder in front: folder "music" and URI
                        // "a.mp3" give "music/a.mp3", while a null or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the pending state is cleared and the
                        // dialog opens with the item's own info through AssetLoadFailure.
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new AssetLoadFailure(this, selected));
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                pendingTask = streamTask;
                streamTask.execute(new String[]{selected.uri});
                return;
            }
            if (handler != null) {
                handler.post(new NoItemCallback(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission and use the stored item index; other
        // codes go to super. The pending request is cleared in every case, granted or not.
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the prompt was interrupted, so the length is
                // checked before reading the first result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reread on restart, depending on the status the manager
        // last recorded.
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio111273_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, the same limit onCreate passes.
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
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
    public void onSaveInstanceState(Bundle bundle) {
        // Every value written here is read back in onCreate; the scroll offset is saved only while
        // the info dialog is showing.
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", infoTitle);
        bundle.putString("TrackInfoAlbum", infoAlbum);
        bundle.putString("TrackInfoArtist", infoArtist);
        bundle.putString("TrackInfoYear", infoYear);
        bundle.putString("TrackInfoShoutcast", infoShoutcast);
        bundle.putString("TrackInfoDescription", infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        podcastPlayMode = PodcastPreferences.getPlayerType(this);
        // serviceStarting keeps a second bind from being made while a connection is still on its
        // way.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected) {
            // The cache service is bound with a plain intent and no action.
            cacheConnected = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // All three receivers are registered with the LocalBroadcastManager, so they receive
            // only broadcasts sent inside this process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // A no-op until the playback service has connected, since it needs audioService.
        refreshPlaybackState();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on each stop unless the manager is already saving.
        if (playlistExpandable && !Radio111273_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also covers a bind still in progress, which is why serviceStarting counts too.
        if (serviceBound || serviceStarting) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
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
        // The progress chain and the blink are stopped so they do not run while the screen is
        // stopped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
        stopTimeBlink();
        // The cached title view and seek bar are dropped, so the next refreshPlaybackState looks
        // them up again.
        trackTitleView = null;
        progressBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, and the control row keeps its background; the text color is
        // always passed on, where -1 again means the theme color.
        if (color != -1) {
            controlsBackgroundColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the listener stats of a live stream. A result clears the task and hands the stats
     * to showTrackInfo, which opens the dialog.
     */
    final class ShoutcastInfoCallback
        implements ShoutcastInfoTask.ResolveListener
    {
        private AudioItem item;
        private Radio111273 owner;

        ShoutcastInfoCallback(Radio111273 owner, AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResolved(ListenerStats listenerStats)
        {
            owner.pendingTask = null;
            owner.showTrackInfo(item, listenerStats);
        }

        @Override
        public final void onError(String streamUrl, int code)
        {
            // A stream without a stats page is not asked again; the empty stats that follow open
            // the dialog with the item's own info.
            if (code == -1 || code == -3)
                owner.lastBadHtml = streamUrl;
        }
    }

    /**
     * Receives tag data for a file or asset. The values are read before the post and the dialog
     * work runs on the handler's thread. Without a title the item's own title and description are
     * used and the tag fields are cleared.
     */
    final class TrackInfoCallback
        implements com.mivorio.dev130378.app230055.TrackInfoCallback
    {
        private AudioItem audioItem;
        private Radio111273 owner;

        public TrackInfoCallback(Radio111273 owner, AudioItem audioItem)
        {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info)
        {
            // No TrackInfo means no metadata. Tags carry no description: the item's is shown.
            final String title = info != null ? info.title : null;
            final String artist = info != null ? info.artist : null;
            final String album = info != null ? info.album : null;
            final String year = info != null ? info.year : null;
            final String description = audioItem.description;
            owner.pendingTask = null;
            owner.pendingItem = null;
            if (owner.handler != null) {
                owner.handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        owner.removeDialog(3);
                        if (title != null) {
                            owner.infoTitle = title;
                            owner.infoArtist = artist;
                            owner.infoAlbum = album;
                            owner.infoYear = year;
                            owner.infoDescription = description;
                        } else {
                            owner.infoTitle = audioItem.title;
                            owner.infoArtist = "";
                            owner.infoAlbum = "";
                            owner.infoYear = "";
                            owner.infoDescription = audioItem.description;
                        }
                        owner.infoShoutcast = "";
                        owner.trackInfoScrollY = 0;
                        owner.showingTrackInfo = true;
                        owner.showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Posted when the asset file cannot be opened; it closes the progress dialog and opens the
     * info dialog with the item's own title and description.
     */
    final class AssetLoadFailure
        implements Runnable
    {
        private Radio111273 owner;
        private AudioItem audioItem;

        public AssetLoadFailure(Radio111273 owner, AudioItem audioItem)
        {
            this.owner = owner;
            this.audioItem = audioItem;
        }

        @Override
        public final void run()
        {
            owner.removeDialog(3);
            owner.fillTrackInfo(audioItem, ListenerStats.empty());
            owner.trackInfoScrollY = 0;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when dialog 3 is prepared without a pending item; it only closes the progress dialog.
     */
    final class NoItemCallback
        implements Runnable
    {
        private Radio111273 activity;

        public NoItemCallback(Radio111273 activity)
        {
            this.activity = activity;
        }

        @Override
        public final void run()
        {
            activity.removeDialog(3);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts and unregistered in onStop.
     */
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
     * Handles the playlist manager's answers. A loaded or expanded playlist replaces this screen's
     * playlist, takes the stored repeat and shuffle modes, is synced with the service and shown in
     * the list; NOT_LOADED starts an expansion; an expansion error hides the refresh action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean resyncService = false;
            if (loaded) {
                // Whether the service should be handed the new playlist is decided before
                // this.playlist is replaced, so the check compares the service's playlist with the
                // old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    resyncService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio111273_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat and shuffle are taken from the stored modes on every load, so modes
                    // stored inside the saved file are not used.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupTrackList();
                    // A freshly loaded playlist is saved back at once, carrying the modes just
                    // applied.
                    savePlaylist();
                    if (resyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }
            if ("com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the stored file cannot be loaded, the playlist is expanded again from the
                // resources.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    resyncService = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio111273_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    setupTrackList();
                    if (resyncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            // Only the ERROR action gets this far; a saved playlist needs no handling.
            if (!"com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app230055.Radio111273.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status string must name a PlaylistStatus constant or valueOf throws
                    // IllegalArgumentException; only an expansion error hides the refresh action.
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Turns the playback service's broadcasts into control updates. It returns at once while the
     * service plays another playlist, so those broadcasts leave this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and stop the blink; Stopped resets
                // the progress and clears a shown title; Paused shows play and starts the blink.
                // The list is then redrawn so the rows reflect the new state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackState();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // The seek position from the extra is shown directly; a missing extra reads as
                    // 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                // A stopped service with a title already on screen blanks it, and a missing or
                // empty text shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR reaches this point, and its message, when present, replaces the title.
            if (!"com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache status of every playlist item in line with the files on disk and the player state.
    final class CacheRefreshTask extends AsyncTask {
        Radio111273 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Network state is read once per pass, not per item.
                boolean online = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in for the
                    // current item, so no row counts as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changed = false;
                    // The loop checks isCancelled before every item, so a cancelled pass stops
                    // between items.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem playlistItem = currentPlaylist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.flagged) {
                                    // The keep flag is held only while the cached file exists;
                                    // otherwise it is cleared.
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
                                // Queued downloads are started again only while online, and only
                                // for downloadable items that are not live streams.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(playlistItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and no change when
                            // stopped.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, playingState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the flag and file checks run; play states
                    // are left as they are.
                    int size = currentPlaylist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem playlistItem = currentPlaylist.getItem(index);
                        if (playlistItem != null) {
                            String uri = playlistItem.uri;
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
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for a pass that ran to the end and changed at least one
            // entry.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
