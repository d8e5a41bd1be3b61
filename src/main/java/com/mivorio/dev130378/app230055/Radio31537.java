/*
 * Shows a list of radio tracks and controls their playback through a bound audio service, while a
 * bound cache service tracks per-track download state. The playlist is built in one of two ways:
 * directly from resource arrays, or asynchronously by a playlist manager service that loads,
 * expands and saves it as JSON. When the playlist is built asynchronously, it arrives through
 * PlaylistManagerReceiver, which hands it to the audio service and refreshes the list. onStart
 * binds both services and registers three local receivers, and onStop undoes all of it in reverse.
 * Each service connection hands over or adopts the playlist and then runs CacheSyncTask, a
 * background pass that reconciles cache entries with files and playback state. Sound-setting and
 * track-info requests are multi-step flows that keep their progress in the pending* and trackInfo*
 * fields across dialogs, permission callbacks and recreation.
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
 * Main audio activity that plays radio streams.
 */
public class Radio31537 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean showAudioControls = true;

    /**
     * Shared by all instances and created once in the static block; isParentReachable asks it
     * about this activity under the "material" key.
     */
    private final static MivorioActivity.ActivityHelper parentChecker;

    static {
        parentChecker = new ActivityHelper();
    }

    // Accent colour used for the application name, -1 until looked up.
    int accentColor = -1;
    /**
     * Stored even when the view is not found yet, saved under "StatusText", and compared with the
     * no_track string to decide whether a stop clears the title.
     */
    private String statusText; // Text shown in the track title view.
    /**
     * True when the resource arrays describe a playlist that the manager service must load or
     * expand; onRestart and onStop only do their playlist work when it is set, and it survives
     * recreation through the instance state.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, index 0 is played once both the service and the playlist are ready, either on
     * connection or in refreshList, and the flag is cleared after that attempt.
     */
    private boolean autoPlayFirst;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    // Audio service properties
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or a disconnect; together with
     * audioServiceStarting it stops onStart and playTrack from binding a second time.
     */
    private boolean audioServiceBound;
    /**
     * Non-null exactly while registered: onStart registers only when it is null, and onStop
     * unregisters it and sets it back to null. The two receivers below follow the same rule.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // The audio cache download and management service.
    private AudioCacheService cacheService;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate before onStart runs, so all three receivers are registered with
     * process-local broadcasts only.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds at most one running cache pass; startCacheSync cancels the previous one before
     * replacing it, and onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // Variables related to track info dialog.
    private View trackInfoView; // Underlying dialog is built from this layout
    /**
     * Reset to 0 for each new track-info result so the dialog opens at its top;
     * onSaveInstanceState reads it back from the live scroll view.
     */
    int trackInfoScrollY; // Saved y-position of scrolled content, kept in the instance state
    /**
     * The track-info strings below are filled by prepareTrackInfo or the TrackInfoCallback and
     * shown by onPrepareDialog, which hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means the progress dialog 3 is active. It is
     * parcelled into the instance state so the fetch can start again after recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info fetch; cancelled by the progress dialog's cancel listener and by onDestroy,
     * and cleared by every completion path.
     */
    TrackInfoTask trackInfoTask;
    // True while the track info dialog is visible (saved in the instance state)
    boolean showingTrackInfo;
    // Last url for which a bad track info html page was loaded.
    // Saved in the instance state.
    volatile String lastBadUrl;
    /**
     * Records a refresh-animation request made before the refresh menu item existed;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Track index from the "AutoPlayTrack" intent extra on a fresh creation; -1 means no request.
     * It is consumed once by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    // UI components
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever the menu
     * drops that item.
     */
    private MenuItem refreshMenuItem;

    // Playlist properties
    private Playlist playlist; // of audio items to be presented to the user.

    private CacheStatusListener cacheCallback;

    protected RecyclerView recyclerView;
    /**
     * The view fields below are looked up lazily on first use; onStop nulls trackTitleView and
     * seekBar so they are looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Created once by showToast and reused, so each new message is set on the same Toast instance.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors once the theme or the toolbar swatch provides a colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Set when bindService is called and cleared in onStop, so a bind whose connection has not
     * arrived yet is not repeated and is still unbound.
     */
    private boolean audioServiceStarting = false;
    /**
     * Set right after bindService in onStart, before the connection arrives, so onStop unbinds
     * even a connection still pending.
     */
    private boolean cacheBound;
    // Permissions property
    private int pendingPermissionRequest = -1;
    /**
     * Position of the track the pending sound request applies to, or -1; it is always set and
     * cleared together with pendingPermissionRequest.
     */
    private int pendingTrackIndex = -1;
    // Default preference values
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Toggled on every blink tick so the time view alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    // UI status elements
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * The connection object is reused by both bindService calls (onStart and playTrack) and by
     * unbindService in onStop.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is assumed to be a ServiceBinder; the later null checks on audioService
            // cover serviceRef.get() returning null.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;
            // Updates the title, time and buttons from the service before any playlist hand-over,
            // so a track already playing shows at once.
            syncWithService(); // Update the audio UI.

            // If audio is paused, activate the blink timer...
            if (audioService != null && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlink();
            }

            // Next, if the playlist has been initialized, tell the service about it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this list outright. Each place in this activity that
                // hands a playlist to the service also sets playerType to 3, the same value it
                // sends as the PLAYER_TYPE extra.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // The audio service is still serving this list; use its instance.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Finally, start playing a new track if one was requested.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Called from both connections because the pass needs both services; whichever
            // connection arrives second finds both ready.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here; the audioService field keeps its last value.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Both cache-file calls run before startCacheSync, so the first pass reads the entries
            // from the selected file.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Radio31537_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // cacheBound is cleared so that onStop skips unbindService for this connection.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /**
     * The timer runs this callback on each tick; it does nothing before the time view has been
     * looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every second only while the service reports playing, so the updates end by
     * themselves when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {

            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar gets that value and the text
                    // shows "0:00" rather than a formatted negative time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        // When the seek bar is missing, the elapsed-time text is still kept
                        // current.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Repeat after one second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    // Repeat after one second.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /*
     * Return a localized listening text for the given radio item.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item's uri is appended after a space so the shared text points to the
                // stream itself.
                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                text = title;
            } else {
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // Only non-empty text goes through the listening_to template; callers test for length 0 to
        // choose their fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /*
     * Save the given permission request and type, then (if necessary) request the permission.
     * Otherwise, perform the associated sound change operation immediately.
     */
    private void setSoundWithPermission(int requestCode, final int trackIndex) {
        // Saved before any dialog or system request so that the asynchronous callbacks know which
        // sound and track to set.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        // If we don't have WRITE_EXTERNAL_STORAGE, try to get it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field saved above, which
                                        // onRequestPermissionsResult then switches on.
                                        ActivityCompat.requestPermissions(Radio31537.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the request so
                                        // that a later permission result cannot act on a stale
                                        // track.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // We already have the permission, just do the sound change
            switch (requestCode) {
                // The permission is already granted, so the sound change happens now and the
                // pending request is cleared at once.
                case 1:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Runs the cache pass over this list once the cache service is bound; a running pass is
     * cancelled first.
     */
    private void startCacheSync() {
        // Needs both the cache service and a playlist; without either it does nothing and waits
        // for the next caller.
        if (cacheService != null && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            // The task reads every field through this reference, so it must be set before execute.
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /*
     * Convenience method to load the saved playlist from the default filename.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
        // PLAYLIST_NOT_LOADED makes the receiver expand the playlist from resources instead.
        // onCreate passes a day, or 0 when track-info state is pending, and onRestart passes a
        // day.
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.action.LOAD",
                null, this, Radio31537_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio31537_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /*
     * Show a dialog with details about the given track.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The task references are cleared at once, whatever thread the callback runs on, and the
        // dialog work is posted to the handler.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so that the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    prepareTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) runs onPrepareDialog, which copies the fields just prepared
                    // into the dialog's views.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /** Clears the track-info fields before a new result fills them (the helpers' first step). */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Shows the fields in the track-info dialog when it is already open. */
    void updateTrackInfoViews() {
        // Calling showDialog for an already created dialog runs onPrepareDialog again, which
        // refreshes the views from the current fields.
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(2);
        }
    }

    /** The fetch is over and the next track-info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        // Clears both the fetch and its item so no stale state survives into the instance state.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /*
     * Save the track info texts for the given item and stream statistics.
     */
    private void prepareTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcast;
        // Stats are used only when non-null and not the object returned by ListenerStats.empty(),
        // which is the "no stats" marker. With a song title, the item title is followed by a blank
        // line and the song, for example "Station", blank line, "Song".
        if (stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (stats.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder shoutcastText = new StringBuilder();
            // The status line depends only on whether online is nonzero; the listener counts and
            // the bitrate follow, one per line.
            shoutcastText.append(getString((stats.online != 0) ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            shoutcastText.append(lineSeparator);
            shoutcastText.append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)));
            shoutcastText.append(lineSeparator);
            shoutcastText.append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(stats.peakListeners)));
            shoutcastText.append(lineSeparator);
            shoutcastText.append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(stats.maxListeners)));
            shoutcastText.append(lineSeparator);
            shoutcastText.append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(stats.bitrate)));
            shoutcast = shoutcastText.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared so that nothing from an earlier track shows; the
        // dialog then hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /*
     * Show an OK/Cancel confirmation dialog with the given message and with the given click and
     * cancel listeners. Both buttons use the same click listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okButtonHandler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        // Back or a touch outside the dialog goes to cancelHandler, not to the button listener.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okButtonHandler)
                .setNegativeButton(android.R.string.cancel, okButtonHandler)
                .setOnCancelListener(cancelHandler)
                .create();
        dialog.show();
    }

    /*
     * Set the Play and Pause button visibility based on the audio service state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service plays and is playing this list; otherwise
        // play shows. One of the two is visible at any time once both views are found.
        final boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();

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

    /*
     * Return true if a cache file with the given name exists.
     */
    private boolean cacheFileExists(String fileName) {
        // Short-circuits when the service is unbound or the name is empty, so no File is built and
        // the result is false.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewUrl(String url) {
        // A null url is never counted as new, so such a live stream goes straight to the
        // empty-stats path in onPrepareDialog.
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * OK opens the system write-settings screen for this package with request code 50, and
     * onActivityResult resumes the flow. The pending fields stay set while the user is in
     * settings.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev130378.app230055"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /*
     * Give the current playlist to the audio service, keeping the service's current track.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Hands a new playlist to the service while keeping the service's current track. If the
        // service holds a list that does not match, it returns without handing anything over.
        // Example: the service plays item X at index 3; if index 3 of its list still is X, the new
        // list gets index 3. Otherwise X is looked up by item, then by uri, and an index not found
        // is not applied.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (current != newPlaylist) {
                    if (!current.matches(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so that the row states stay
                // correct after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /*
     * Show an ephemeral information message to the user.
     */
    private void showToast(String message) {
        // Null or empty messages show nothing; the same Toast is reused for each message.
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
     * A textColor of -1 means no swatch colour, so the primary colour comes from the toolbar theme
     * instead. The secondary colour is the theme's tint of the primary one. SRC_IN keeps each
     * icon's shape and replaces its colour.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            // Use a color contrasting with the toolbar theme.
            int tbThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (tbThemeResId != 0) {
                Context themedContext = ThemeUtils.getThemedContext(this, tbThemeResId);
                primaryColor = ThemeUtils.getPrimaryColor(themedContext);
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;
        int tbThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (tbThemeResId != 0) {
            Context themedContext = ThemeUtils.getThemedContext(this, tbThemeResId);
            secondaryColor = ThemeUtils.getTintColor(themedContext, primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(primaryColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(primaryColor);
        }

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the given track as the ringtone, notification sound, or alarm sound.
     * @param itemPosition the position of the item in the active playlist.
     * @param ringtoneType one of {RingtoneManager.TYPE_RINGTONE},
     * {RingtoneManager.TYPE_NOTIFICATION}, or {RingtoneManager.TYPE_ALARM}.
     */
    private void setSoundAs(int itemPosition, int ringtoneType) {
        // Only do this if the external storage is actually accessible
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemPosition)) {
                    item = playlist.getItem(itemPosition);
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() &&
                        ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily because this can run before onStart's syncWithService or after
     * onStop cleared other cached views.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /*
     * Select the list item at the given position and start playing it in the audio service,
     * binding to the service if it is not bound yet.
     */
    private void playTrack(final int position) {
        // The current index is set before the hand-over so the service receives a list that
        // already points at the chosen track. The adapter item serves only as a check that the
        // position exists.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        /* Get the playlist adapter item for this position. */
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes syncWithService, which sets the title only when
            // this field is null, show the new track's text.
            trackTitleView = null;
            // An unbound service is bound with the same play intent, and onServiceConnected then
            // syncs the UI; a bound one is synced at once.
            if (!audioServiceBound) {
                audioServiceStarting = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                syncWithService();
            }
        }
    }

    /*
     * Convenience method to set the status text and the track title view.
     */
    private void setTrackTitle(String trackTitle) {
        // The text is kept in statusText even when the view is not found yet, so it survives
        // recreation through the instance state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Builds "radio_event" from the lower-cased type name.
     */
    private static String getEventName() {
        StringBuilder name = new StringBuilder(20);
        name.append("Radio".toLowerCase());
        name.append("_event");
        return name.toString();
    }

    /*
     * Convenience method to expand the playlist into a simple list of audio tracks.
     */
    private void expandPlaylist() {
        // The builder's empty playlist is set as the manager's loaded playlist first, so expansion
        // starts from this path, id and modes. The resource arrays are passed by id, and
        // SAVE_AFTER_EXPANDING makes the manager save the result. The result returns as
        // PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio31537_PlaylistManager.class);

        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio31537/radio_playlist_230055_130378_31537";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio31537_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31537_track_files);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31537_track_titles);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31537_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31537_track_types);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio31537_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh animation; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        updateRefreshItem();
    }

    /*
     * Update the content list and restore the saved scroll position. It is assumed that the
     * caller has assigned the playlist to be rendered.
     */
    private void refreshList() {
        // The adapter is created on the first call and only gets the new playlist on later calls,
        // which keeps the RecyclerView's adapter instance.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this,
                    playlist, R.layout.audio_list_row_radio31537));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to the first visible element stored by saveListState().
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisible = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisible);
            }
        }

        // A pending auto-play waits until the service is known. It starts only when the service is
        // stopped, or paused on another list, so a track of this list that is already playing is
        // not restarted.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The track request is consumed even when the service state prevented playing it.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playingThisPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // With no request pending, autoPlayFirst is already false, so the clearing below
                // is skipped.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /*
     * Get the preferences file used to save activity or user settings.
     */
    private SharedPreferences getAudioPrefs() {
        // Holds the shuffle and repeat modes under "PLAYLIST_MODE" and "REPEAT_MODE"; this file is
        // separate from getPreferences, which holds the list position.
        return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
    }

    /*
     * Get the shuffle mode, falling back to the playlist or the audio service setting.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Lookup order: saved preference, then this list's mode, then the service's mode, then
        // SEQUENTIAL. A saved name that the enum does not define makes valueOf throw.
        SharedPreferences prefs = getAudioPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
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

    /*
     * Set the shuffle mode of the playlists and save it; show the given message, if any.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Both the local and the service playlist are updated, even when they are the same object,
        // and the mode is saved with a synchronous commit.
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
        SharedPreferences prefs = getAudioPrefs();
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

    /*
     * Set the repeat mode of the service and the playlist and save it; show the given message,
     * if any.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter and the local list through its field;
        // PlaylistManagerReceiver reads the saved mode back for every loaded or expanded list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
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

    /*
     * Save the first visible list position and the current playlist state.
     */
    private void saveListState() {
        // RecyclerView.NO_POSITION (-1), returned when no row is completely visible, is stored as
        // 0 so that refreshList always scrolls to a real position.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION)
                firstVisible = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /*
     * Return true if both the client side playlist and the audio service playlist exist
     * and if they are the same. In other words, return true if we are listening to this
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // A matching list, not only the same object, counts as this playlist; every guard on
        // service-driven UI updates goes through this check.
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Before API 23 no special permission exists, so writing settings counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /*
     * Return false only if the device reports no phone type (e.g. a Wifi-only device).
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules the
        // ringtone out.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request so that onCreateOptionsMenu replays it.
     */
    private void updateRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the pending flag even without a menu item, so a later menu creation does not restart
     * the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Synchronize the audio UI with the audio service being used.
    private void syncWithService() {
        // Does nothing unless the service is playing this list. On the first onStart audioService
        // is still null, so the call has no effect there.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the view field is null; playTrack and onStop clear
                // that field to force a fresh title.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Start the audio progress updates while playing
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single pending updater, even when several
                    // syncs happen within one second.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /*
     * Convenience method to save the current playlist to the default filename.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through the static setter rather than the intent, and
        // is written to the same JSON file that loadPlaylist reads.
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.action.SAVE",
                null, this, Radio31537_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio31537_playlist.json");
        Radio31537_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Stop blinking and show the time view.
    private void stopBlink() {
        // Visibility is restored because the blinker may stop during an invisible phase.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Reset the seek bar and time text.
    private void resetProgress() {
        // Used for the Stopped state; it looks the seek bar up again because onStop drops the
        // cached one.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlink() {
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
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each menu item encodes the action as its group id and the row position as its item id,
        // which onContextItemSelected reads back. Long-pressing row 4 with sharing enabled adds
        // item (group 4, id 4). The info item is added only when the row has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio31537_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /*
     * Process the result of an ACTION_MANAGE_WRITE_SETTINGS intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes from requestWriteSettingsPermission. When settings can now be
        // written, the saved request continues to the storage-permission step. Otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Play hands the playlist over and asks the service to play this list's current index, or
        // 0 when no list exists. A null service makes play, pause and stop do nothing.
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only while it plays this list. Otherwise
                // only the local cursor moves and the rows are redrawn, so the selection changes
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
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
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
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
                // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode from
                // getPlaylistMode and shows the matching toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF; with no playlist or no
                // mode, the current mode counts as OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position from onCreateItemContextMenu; -1 marks an item
        // not created there, which goes to the base class.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        switch (item.getGroupId()) {
            case 1:
                // Sound changes take two steps. The first is the system write-settings permission
                // (from API 23). The second is storage permission, requested inside
                // setSoundWithPermission. The track position travels as the trackIndex argument.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            // Shares the listening text for the chosen track, or "listening to" with the app name
            // when the track gives no text.
            case 4: {
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else {
                            String text = getListeningText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
            }
            return true;
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Storing the item and opening progress dialog 3 makes onPrepareDialog
                        // start the fetch that matches the item's kind.
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            return true;
            case 11: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two PendingIntents are built, each with its own RequestCodes.next()
                        // code. The cache service fires the outer one after the download to play
                        // this track, and that intent carries the inner one so the playlist can be
                        // reloaded from its JSON file.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String autoplayTitle = audioItem.title;
                        Intent completed = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null,
                                this, AudioService.class);
                        completed.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);
                        completed.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            completed.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        completed.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio31537_PlaylistManager.getActionPrefix());
                        if (autoplayTitle != null && !autoplayTitle.isEmpty()) {
                            completed.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", autoplayTitle);
                        }
                        // If the playlist changes, we'll need to reload it.
                        Intent loadPlaylist = Radio31537_PlaylistManager.buildLoadIntent(this, "Radio31537_playlist.json");
                        completed.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadPlaylist, 0));
                        PendingIntent autoplay = PendingIntent.getService(this, requestCode, completed, 0);
                        // With the cache service bound, the download is requested directly.
                        // Otherwise the service is started with the same uri and autoplay intent
                        // as extras. break leads to the analytics calls after the switch.
                        if (autoplay != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, autoplay);
                            } else {
                                // Start the cache service with the download request.
                                Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", autoplay);
                                startService(intent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
            return true;
            // Downloads without autoplay, for downloadable non-live items only.
            case 12: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            // Cancelling needs the bound service; unlike download and delete, it has no intent
            // fallback.
            case 13: {
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            return true;
            // Both ids play the track and leave through break to the analytics calls.
            case 14:
            case 15: {
                playTrack(trackIndex);
            }
            break;
            // Pause and stop act only when the track is the current one of the list the service is
            // playing.
            case 16: {
                if (audioService != null && playlist != null &&
                        isPlayingThisPlaylist() &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
            case 17: {
                if (audioService != null && playlist != null &&
                        isPlayingThisPlaylist() &&
                        playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;
            // For the current playing track, playback stops and its saved progress resets to 0.
            // For any other track, only the progress resets, and only when the cache service is
            // bound. Rows are redrawn only when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    boolean inPlaylist = isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
                    if (inPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;
            case 19: {
                if (playlist != null) {
                    audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Reached only by the cases that break: a started download with autoplay, and plays
        // through ids 14 and 15.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The ViewStub is inflated before the buttons are looked up because they live in the
        // inflated controls layout. With NO_ID, the inflated root keeps the id from its own
        // layout.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio31537_activity_title);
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
        // setHasFixedSize lets the RecyclerView skip relayout of itself when only the adapter
        // contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }
        // True if the track info dialog is showing or its info is being loaded
        boolean trackInfoPending;
        // Track-info state counts as pending when the dialog was showing or a fetch item was
        // saved; that choice later makes loadPlaylist pass 0 instead of a day.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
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
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh creation, so recreating the activity after
        // rotation does not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is idle, an expandable list is loaded asynchronously, and any other
        // list is built from the resource arrays and shown at once. When the manager is busy, the
        // flags are recomputed on a fresh start, the refresh animation resumes if it is expanding,
        // and the list arrives by broadcast.
        if (!Radio31537_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio31537_track_types,
                    R.array.Radio31537_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio31537/radio_playlist_230055_130378_31537";
                Playlist.PlaylistBuilder tracks = builder.withResources(this, R.array.Radio31537_track_files,
                        R.array.Radio31537_track_titles,
                        R.array.Radio31537_track_descriptions,
                        R.array.Radio31537_track_types);
                tracks.source = Playlist.PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.id = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio31537_track_types,
                        R.array.Radio31537_track_files);
            }
            if (Radio31537_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Passing -1 colours the controls from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the info dialog. Its inflated view is kept in trackInfoView for
        // onPrepareDialog and onSaveInstanceState, and both OK and cancel clear showingTrackInfo.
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
            // Dialog 3 is the progress dialog. Cancelling it stops the running fetch and removes
            // the dialog, so that the next request builds a new one.
            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        // Share is promoted to the action bar or removed. Refresh is kept only when
        // needRefreshAction is set, and a refresh animation requested before the menu existed is
        // replayed here.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareVisible) {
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
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch so its callback does not act after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The shuffle items leave handled false, so the base class also sees them. The repeat
        // items fall through to the base class when there is no playlist.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding so that the new list reopens at the
                // same row.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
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
                String text = "";
                // The text comes from the service's now-playing text, leaving out the no_track
                // placeholder and adding the uri for remote items. Otherwise it comes from the
                // playlist's current item, with the app name as the final fallback.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : text;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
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
        // The first visible row is saved on every pause; refreshList restores it.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each of the artist, album, year, shoutcast and description sections shows its
            // heading, line and text only when its string is non-empty. The title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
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
                            // Restore the saved scroll position.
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
            // Starts the fetch for the chosen item. A live stream with a url not yet known as bad
            // uses ShoutcastInfoTask, and a known bad url shows empty stats at once. Assets use
            // AssetInfoTask, and other items use StreamInfoTask.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        ShoutcastInfoTask.ResolveListener callback = new ShoutcastInfoTask.ResolveListener() {
                            @Override
                            public void onError(String streamUrl, int code) {
                                // A bad url (codes -3 and -1) is remembered so that the next
                                // request for the same stream skips the network lookup.
                                if (code == -3 || code == -1) {
                                    lastBadUrl = item.uri;
                                }
                            }

                            @Override
                            public void onResolved(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo trackInfo) {
                        // The references are cleared before posting so a save during the post does
                        // not restart the fetch. Without a result, the album falls back to the
                        // item's own album, and artist and year stay empty.
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    boolean found = trackInfo != null;
                                    trackInfoTitle = item.title;
                                    trackInfoArtist = found ? trackInfo.artist : "";
                                    trackInfoAlbum = found ? trackInfo.album : item.album;
                                    trackInfoYear = found ? trackInfo.year : "";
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
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // The asset path is the playlist folder joined with the uri: folder
                        // "tracks" and uri "a.mp3" give "tracks/a.mp3", while an empty or null
                        // folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed right after it was prepared.
            if (handler != null) {
                handler.post(new Runnable() {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes match those in setSoundWithPermission, and pendingTrackIndex holds
        // the track position. The pending request is cleared whether the permission was granted or
        // not.
        switch (requestCode) {
            case 1:
                // An empty grantResults array counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status makes the list expand again, and SAVED
        // reloads it with a one-day age limit. Other statuses do nothing.
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio31537_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys here mirror those read in onCreate. The scroll offset is taken from the live
        // view only while the dialog shows; otherwise it is left out and onCreate uses 0.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    /*
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // The audio service is bound with the START action and player type 3 unless it is bound
        // already or a bind is pending. The cache service is bound on every start that finds it
        // unbound.
        super.onStart();
        playbackType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // The cache service, for the cache pass
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
            cacheBound = true;
        }
        // Each receiver is registered with CATEGORY_DEFAULT and the actions it handles, and only
        // when it is not already registered.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Uses whatever service reference is already held; after a restart this updates the UI
        // before the new connection arrives.
        syncWithService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved before the activity leaves the screen, unless the
        // manager is already saving or expanding it.
        if (playlistIsExpandable && !Radio31537_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        // Unbinds even when only a bind is pending, because bindService was already called for
        // this connection.
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The progress updates and the blinker start again from syncWithService and
        // onServiceConnected on the next start.
        stopBlink();
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means no swatch colour, leaving the controls' background as it was;
        // the text colour is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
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
            if (!"com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results to this activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist = false;
            if ("com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This check runs before the list is replaced, so it asks whether the service is
                // empty or holds the previous local list.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    serviceUsesPlaylist = true;
                }
                // A loaded or expanded playlist starts with the stored repeat mode and the current
                // shuffle mode, whatever was saved with it.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio31537_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    // The loaded list is saved again with its new modes; the expanded branch skips
                    // this because the manager saves after expanding.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncWithService();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            // A list that could not be loaded is rebuilt from the resource arrays.
            if ("com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist))) {
                    serviceUsesPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAudioPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio31537_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops whether or not an expanded list was available.
                stopRefreshAnimation();
                return;
            }
            if (!"com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app230055.Radio31537.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum.valueOf throws for a status name that PlaylistStatus does not
                    // define.
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        public void onReceive(Context context, Intent intent) {
            // Nothing to do.
        }
    }

    /**
     * Updates playback UI from service broadcasts, ignoring all of them unless the service is
     * playing this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                // Update UI with the new playback state.
                final String state = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stop resets progress, shows play and clears the title, unless the title
                    // already shows the no_track placeholder.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // syncWithService restarts the one-second progress updates that stop when
                    // playback pauses or stops.
                    case Playing:
                        syncWithService();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Update Playlist View
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position is read as 0.
                    int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track placeholder. A real text arriving while the
                // service is stopped clears the title, unless the placeholder is showing.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState()
                        == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    msg = "";
                }
                setTrackTitle(msg);
            } else if (!"com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /*
     * Bring the cache states of the playlist items up to date with the cache files and the
     * audio service state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Runs on a background thread and reads the activity's fields through this reference,
         * which startCacheSync sets before execute.
         */
        Radio31537 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changedCache = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // The Wi-Fi state is read once per pass; queued downloads start only on Wi-Fi.
                boolean wifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean playingThisPlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingThisPlaylist) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();
                    changedCache = false;
                    // Cancellation is checked before each item, so a cancelled pass stops between
                    // items.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem streamItem = currentPlaylist.getItem(i);
                        if (streamItem != null) {
                            String url = streamItem.uri;
                            boolean currentTrackNow = streamItem.isSameAs(currentItem);

                            // Cache rules: an available entry becomes unavailable when its file is
                            // gone. A DOWNLOADED entry that is not yet available becomes available
                            // if the file is present, otherwise it drops back to NONE.
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (!activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changedCache = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changedCache = true;
                                }
                                // cacheState is read from the CacheItem fetched above, before the
                                // setItemFlag and setItemStatus calls of this iteration.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (wifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (streamItem.isDownloadable() && !streamItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(streamItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentTrackNow)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changedCache = true;
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING while
                            // playing, and PAUSED while paused.
                            if (playingThisPlaylist && currentTrackNow) { // Update the current track's state
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // In any other state, the current track's cache state is
                                        // left unchanged.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changedCache = true;
                            }
                        }
                    }
                } else { // No active audio service
                    // Without a service, only the file checks run; no playback state is changed.
                    int size = currentPlaylist.size();
                    changedCache = false;
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem streamItem = currentPlaylist.getItem(i);
                        if (streamItem != null) {
                            String url = streamItem.uri;
                            if (activity.cacheService.isDownloaded(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.flagged) {
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedCache = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(changedCache);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changedCache = ((Boolean) result);
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && changedCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
