/*
 * Runs a radio screen that shows one playlist in a RecyclerView and controls playback through a
 * bound AudioService, with cached downloads tracked through a bound AudioCacheService. The
 * playlist is built from resource arrays in onCreate. An expandable playlist instead comes from
 * Radio72642_PlaylistManager as a LOAD or EXPAND request, answered by local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers three local
 * receivers, and onStop undoes all of it, so fields such as audioServiceReceiver are non-null only
 * while the screen is started. Row context-menu groups lead to ringtone setting through a
 * write-settings, storage-permission, SetRingtoneService chain, to sharing, to cache actions, or
 * to a progress dialog (id 3) that fetches tags or listener stats and then opens the track-info
 * dialog (id 2).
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, which is why refreshPlaylistView passes this activity to the
 * PlaylistAdapter constructor three times.
 */
public class Radio72642 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Static, so one helper serves every instance of this activity; in this class it is read only
     * by isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    /**
     * -1 means not yet known; onCreate fills it from AppUtils.getAccentColor, and the share
     * actions pass it to AppUtils.getAppName for the fallback text.
     */
    int themeIndex = -1;

    /**
     * These two fields carry a ringtone request across dialogs, the settings screen and the
     * runtime permission prompt. pendingPermissionRequestCode is the menu group (1 to 3) and
     * pendingPosition is the playlist position. Both are -1 when idle.
     */
    private int pendingPermissionRequestCode = -1;
    /**
     * onRequestPermissionsResult takes the position from this field, not from its arguments, so it
     * has to be stored before any permission prompt is raised.
     */
    private int pendingPosition = -1;
    /**
     * Holds STREAM until onStart reads the stored player type from PodcastPreferences.
     */
    private PlayerType preferenceMode = PlayerType.STREAM;
    /**
     * Written only when onToolbarSwatchReady receives a swatch color other than -1; it then
     * becomes the background of the music controls layout.
     */
    private int toolbarColor;
    /**
     * One Toast is created on first use by showToast and reused, so a new message replaces the
     * text of the same toast object instead of building a new one each time.
     */
    private Toast toast = null;
    /**
     * Default item color, kept when the toolbar theme attribute cannot be resolved;
     * applyToolbarTheme otherwise overwrites it.
     */
    private int toolbarThemeColor = 0xdfffffff;
    /**
     * Derived from toolbarThemeColor by ThemeUtils.getTintColor, or equal to it when no toolbar
     * theme is found.
     */
    private int toolbarThemeColorAlt = 0xdfffffff;
    private static boolean enabled = true;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, so one connection is never bound twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each of these gates both the entry added in onCreateItemContextMenu and the handling in
     * onContextItemSelected, so a change must be made in both places to take effect.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
 
    /**
     * Mirrors the last text given to setTrackTitle even when the view is missing; it is saved
     * across recreation and compared with R.string.no_track by the Stopped handling.
     */
    private String statusText;
    /**
     * Flipped on every tick of the blinker so the elapsed-time view alternates between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built on the thread that creates the activity, so runnables posted to it from task callbacks
     * run on the UI thread where dialogs may be shown.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent, -1 when none; whichever of onServiceConnected or
     * refreshPlaylistView first has both a playlist and a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * a dropped connection.
     */
    private AudioService audioService;
    /**
     * May be swapped for the service's own instance in onServiceConnected, or for a newly loaded
     * one by PlaylistManagerReceiver.
     */
    private Playlist playlist;

    /**
     * Obtained in onCreate before onStart registers any receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Set in the cache connection's onServiceConnected; CacheUpdateTask reads it from a background
     * thread through its owner field.
     */
    private AudioCacheService audioCacheService;
    /**
     * Holds the result of bindService, which is true when the bind request was accepted, before
     * the connection callback runs.
     */
    private boolean cacheServiceBound;
    /**
     * The single running cache pass, cancelled by startCacheUpdate before a new one starts and by
     * onStop.
     */
    private Radio72642.CacheUpdateTask cacheUpdateTask;

    /** Runs the cache pass over this list while the cache service is bound; a running pass is cancelled first. */
    private void startCacheUpdate() {
        // Nothing happens until both the cache service and a playlist exist; the only caller shown
        // is the cache connection's onServiceConnected.
        if (audioCacheService != null && playlist != null) {
            if (cacheUpdateTask != null) {
                // cancel(true) makes the old pass stop at its next isCancelled check and skip its
                // onPostExecute redraw.
                cacheUpdateTask.cancel(true);
            }
            cacheUpdateTask = new CacheUpdateTask();
            // owner and playlist are set before execute because doInBackground reads them on a
            // worker thread; the task keeps the playlist instance it was given even if the
            // activity later swaps its own.
            cacheUpdateTask.owner = this;
            cacheUpdateTask.playlist = playlist;
            cacheUpdateTask.execute();
        }
    }

    /**
     * True while the track-info dialog (id 2) should be on screen; cleared by its OK button or by
     * cancelling it, saved in instance state so it reopens after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The inflated dialog body, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the dialog body, reset to 0 for each new result and restored by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a tag or stats fetch is pending; saved as a Parcelable so a recreated
     * activity treats the fetch as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task, cancelled by the progress dialog's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address whose stats request failed with code -1 or -3; isDifferentHtml skips a new
     * request for that same address. Volatile, so a write made on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Looked up only in the Stopped broadcast handling and cleared in onStop, so it is null until
     * playback stops at least once after each start.
     */
    private SeekBar seekBar;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusListener pendingTask;

    /**
     * True when the playlist is built by Radio72642_PlaylistManager rather than directly from
     * resources; it decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistIsExpandable;
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean returningFromConfigChange;
    /**
     * Records that refresh progress was asked for before the options menu existed, so
     * onCreateOptionsMenu can expand the refresh item once it is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Non-null only when the menu was built with needRefreshAction true.
     */
    private MenuItem refreshMenuItem;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored before any playlist
        // access.
        if (position < 0) {
            return;
        }
        playTrack(position);

        final String eventName = getEventName();
        final String title = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the playlist position as its item id and an action number as its group
        // id; onContextItemSelected reads them back in that way.
        if (playlist != null  &&  playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                // The track-info entry (group 6) appears only when an item exists at the position;
                // a missing item gets the generic header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone entry also needs a phone radio; setRingtone checks telephony again and
            // refuses with a toast.
            if (ringtoneAllowed && hasTelephony()) {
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

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". A web uri is then appended after a space. When the title is empty
     * the uri alone is used and is not appended twice. A non-empty result is formatted into
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem ai) {

        // Starts empty so a null item or an item with neither title nor uri yields "", which
        // callers replace with the app-name text.
        String result = "";

        if (ai != null) {

            String title = ai.title;

            // With no title the uri stands alone; if the uri is also empty the result stays "" and
            // is not formatted.
            if (title == null  ||  title.length() <= 0) {
                title = ai.uri;
                if (title != null  &&  title.length() > 0) {
                    result = ai.uri;
                }
            }
            else {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = artist != null  &&  artist.length() > 0;
                boolean hasAlbum = album != null  &&  album.length() > 0;
                boolean hasYear = year != null  &&  year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present. Example: title "Song", album "B", no artist or year gives "Song (B)";
                // with artist "A" and year "1999" too it gives "Song (A, B, 1999)".
                if (hasArtist  ||  hasAlbum  ||  hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    title = text +")";
                }
                // For a remote item the uri follows after a space, for example "Song (B) "
                // followed by the uri.
                if (ai.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += ai.uri;
                }
                result = title;
            }
        }
        // Formatting only a non-empty result keeps the empty string as the signal for callers to
        // use their own fallback.
        if (result.length() > 0) {
            result = getString(R.string.listening_to, result);
        }
        return result;
    }

    /**
     * Stores the request before any asynchronous step so the rationale dialog and the system
     * prompt can both find it later. requestCode is the menu group: 1 ringtone, 2 notification, 3
     * alarm.
     */
    private void requestRingtonePermission(int requestCode, final int position) {
        pendingPermissionRequestCode = requestCode;
        pendingPosition = position;
        // Checks WRITE_EXTERNAL_STORAGE; when it is already granted the ringtone is set at once in
        // the else branch.
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface unused, int button) {
                                // The positive button leaves the switch and falls through to the
                                // permission request; negative and any other value clear the
                                // pending request and stop.
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:   // shouldn't be
                                        pendingPermissionRequestCode = -1;
                                        pendingPosition = -1;
                                        return;
                                }
                                // Uses the stored field as the request code, so
                                // onRequestPermissionsResult receives the same group number and
                                // reads pendingPosition.
                                ActivityCompat.requestPermissions(Radio72642.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequestCode);
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface unused) {
                                // Back or a touch outside the dialog also abandons the request.
                                pendingPermissionRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // Maps the group number to a RingtoneManager type; any other code does nothing beyond
            // clearing the pending values.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because no asynchronous callback follows the direct path.
            pendingPermissionRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion. maxAge travels
     * as the MAX_AGE_MILLISECS extra.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent actionIntent = new Intent(
                "com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.action.LOAD",
                null, this, Radio72642_PlaylistManager.class);
        actionIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio72642_playlist.json");
        actionIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(actionIntent);
    }

    /** Clears the track-info fields before a result fills them. */
    void clearTrackInfo() {
        // Uses empty strings rather than null; onPrepareDialog treats both as absent and hides the
        // matching section.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Puts the fields into the track-info dialog's views while it is shown. */
    void updateTrackInfoViews() {
        // Calling showDialog on the already-created dialog makes onPrepareDialog run again, which
        // copies the current fields into the views; nothing is done while the dialog is not
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            showDialog(2);
        }
    }

    /** The fetch is over: no task or item is kept, and the dialog opens at its top. */
    void prepareTrackInfoDialog() {
        // With both cleared, onSaveInstanceState stores no pending item, so a recreation does not
        // start the fetch again.
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Called from fetch listeners; the work is posted to the handler so dialog calls run on the UI
     * thread. The task and item are cleared first so a later save does not record a finished fetch
     * as pending.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the progress dialog instead of just dismissing it, so the next
                    // showDialog(3) creates it anew and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // Stats that are null or the very object returned by ListenerStats.empty()
                    // leave only the item title and description.
                    if (stats != null  &&  stats != ListenerStats.empty()) {
                        String nl = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune"; an empty song title leaves just "Radio".
                        trackInfoTitle = (stats.getSongTitle().length() > 0) ? item.title + nl + nl + stats.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak, maximum and bitrate.
                        shoutcastInfo = getString(stats.online != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Streams have no artist, album or year here, so those sections stay hidden in
                    // the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentHtml(item.uri);

                }
            });
        }
    }

    /**
     * The same listener receives both buttons and tells them apart by the button constant; the
     * cancel listener covers back presses and touches outside, which press neither button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when the service is playing this screen's playlist; playback of another
     * playlist leaves Play visible here.
     */
    private void updateControls(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72642_activity_title);
        // The stub is replaced by the radio_controls layout, and its views then become reachable
        // through findViewById.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Only play, pause and stop get a listener here; onClick dispatches every click on the
        // view id.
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

        // Allocate the recycler view and tell it we're not changing the content size
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // Kept in a field so savePlaybackState can read the first visible row and
        // refreshPlaylistView can scroll back to it.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1) {
            themeIndex = AppUtils.getAccentColor(this);
        }

        boolean wasShowingTrackInfo = false;
        // Keys here must match the ones written in onSaveInstanceState, including "LastBad7Html".
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was under way, so the screen is treated as
            // showing track info and the playlist load below uses a maximum age of 0.
            if (trackInfoItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the track title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
       }
        Intent intent = getIntent();
        // The autoplay extra is read only on first creation, so a recreated activity does not
        // start the track again.
        if (intent != null  &&  savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is requested from it and any other one
        // is built here at once; when it is busy, no second request is sent.
        if (!Radio72642_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio72642_track_types, R.array.Radio72642_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 0 when track info was showing or pending, otherwise 86,400,000 ms, that is 24
                // hours.
                startPlaylistLoad(showingTrackInfo  ||  wasShowingTrackInfo ?
                                0L : 86400000L);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio72642/radio_playlist_230055_130378_72642";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(this, R.array.Radio72642_track_files,
                        R.array.Radio72642_track_titles,
                        R.array.Radio72642_track_descriptions,
                        R.array.Radio72642_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as playlist id, so playlists built for this screen in
                // different places carry the same id.
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                // Creates or updates the adapter and applies any autoplay that can already run.
                refreshPlaylistView();
           }
        } else {
            // A fresh start works out expandability itself; a recreation keeps the values restored
            // above.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio72642_track_types, R.array.Radio72642_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // If the manager is expanding, refresh progress is requested; before the menu exists
            // this only sets startProgressWhenReady.
            if (Radio72642_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarTheme to take its color from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72642_activity_title);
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
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Loads the ad again into the content ad layout once the delayed load fires.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops a pending fetch so its listener does not post dialogs to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // The binding itself already ended in onStop; only the reference is dropped here.
        audioService = null;
        super.onDestroy();
    }
 
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both the OK button and cancelling clear the flag, so a later
                                // save does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Indeterminate progress shown while tags or stats are fetched; onPrepareDialog
                // for id 3 starts the fetch.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the task, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds it anew and runs a new fetch; with no task
                        // nothing is done.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // When the flag is false the method falls to the break and leaves the views as
                // they were.
                if (showingTrackInfo  &&  trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows R.string.track_has_no_title instead.
                        titleView.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Heading, divider line and text are shown or hidden together, so an empty
                    // artist leaves no empty heading behind; album, year, stream info and
                    // description follow the same rule.
                    if (trackInfoArtist != null  &&  trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null  &&  trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null  &&  trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null  &&  trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null  &&  trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // scrollTo is posted so it runs after the text has been laid out; done
                            // earlier, the scroll range could still be too short.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams go to the listener stats request; other items have their tags
                    // read by a task whose listener fills the dialog.
                    if (item.type.isLiveStream()) {
                        // A stream whose address equals lastBadHtml skips the request and opens
                        // the dialog with empty stats straight away.
                        if (isDifferentHtml(item.uri)) {
                            // The item stays recorded while the request runs, so
                            // onSaveInstanceState stores it and a recreated activity restarts the
                            // fetch.
                            trackInfoItem = item;

                            ShoutcastInfoTask.ResolveListener listener = new ShoutcastInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(final ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String streamUrl, int responseCode) {
                                    // A failed request still opens the dialog, without stream
                                    // stats: the empty stats that follow the error do that. A
                                    // stream without a stats page is not asked again.
                                    if (responseCode == -1 || responseCode == -3) {
                                        lastBadHtml = streamUrl;
                                    }
                                }
                            };
                            // Kept in trackInfoTask so the progress dialog's cancel listener and
                            // onDestroy can cancel it.
                            ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // The tags go into the dialog through this screen's tags listener.
                        TrackInfoCallback listener = new Radio72642_TrackInfoListener(this, item);
                        // Packaged assets are opened through the AssetManager; other items have
                        // their uri passed to StreamInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetFileName = item.uri;
                                // The playlist folder, when non-empty, prefixes the asset name.
                                // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; an
                                // empty or null folder opens "a.mp3".
                                String assetDirectory = playlist != null ? playlist.folder : null;
                                if (assetDirectory != null  &&  !"".equals(assetDirectory)) {
                                    assetFileName = assetDirectory + "/" + assetFileName;
                                }
                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetFileName) });
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                // On failure the pending state is cleared and the dialog is still
                                // opened, posted to the UI thread, with null stats, so it shows
                                // the title and description.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }

                    }
                }
                else {
                    // With no pending item the progress dialog is removed; the removal is posted
                    // because this runs inside showDialog.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is on, the share item is shown as an action with its icon; otherwise it is
        // removed from the menu.
        if (shareEnabled) {
            MenuItem mi_share = menu.findItem(R.id.share);
            if (mi_share != null) {
                mi_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi_share != null) {
                    mi_share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi_share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; progress asked for before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int lightVibrantSwatchColor, int itemColor) {
        // -1 means no swatch color was found, and the controls keep their background.
        if (lightVibrantSwatchColor != -1) {
            toolbarColor = lightVibrantSwatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(itemColor);
    }

    /**
     * Colors the play, pause and stop icons and the title and time texts with the chosen item
     * color.
     */
    private void applyToolbarTheme(int customItemColor) {
        // If no color is given, use the item color of the toolbar theme, then derive the
        // variant used with the player control items.
        if (customItemColor == -1) {
            // resolveThemeAttr returns 0 when the attribute is missing, and the field keeps its
            // previous color.
            int themeAttr = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (themeAttr != 0) {
                toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
            } // else just use default color if no theme or theme not found.

        } else {
            toolbarThemeColor = customItemColor;
        }
        // The alternate color starts equal to the main one and is replaced by a tint derived from
        // it whenever the toolbar theme resolves.
        toolbarThemeColorAlt = toolbarThemeColor;
        int themeAttr = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (themeAttr != 0) {
            toolbarThemeColorAlt = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, themeAttr),
                    toolbarThemeColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarThemeColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Before Android 6.0 the check is skipped and writing system settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void setRingtone(int position, int type) {
        // Checks run in order: storage, playlist, valid position, not a live stream, telephony for
        // ringtones. The first failure shows a toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = null;
                if (playlist.isValidIndex(position)) {
                    selectedItem = playlist.getItem(position);
                }
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the plain ringtone needs a phone radio; notification and alarm
                        // sounds may be set on a device without one.
                        if ((!hasTelephony()) && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The work happens in SetRingtoneService, which receives the item, the
                            // playlist folder and the type; its results arrive as the RINGTONE_SET
                            // and ERROR broadcasts that SetRingtoneReceiver is registered for.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        // The view is looked up once and cached.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The current index is set even with no service, so the list can mark the chosen row.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is taken from the adapter rather than the playlist; with no adapter nothing is
        // played.
        AudioItem ai = plAdapter != null ? plAdapter.getItem(index) : null;
        if (ai != null) {
            if (audioService != null) {
                // The service receives this screen's playlist before the play intent, and
                // autostart is turned off so only this explicit request starts playback.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                // Create a service intent, specifying the track index to start from.
                Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
                // Start the service running
                startService(startIntent);
                // Clearing the cached view makes updatePlaybackUi set the title from the service,
                // since it writes the title only while this view is null.
                trackTitleView = null;
                // If no binding exists yet, bind and leave the UI update to onServiceConnected.
                if (!serviceBound) {
                    // Bind to the service, creating it if needed.
                    serviceBinding = true;
                    bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setTrackTitle(String status) {
        // statusText is stored even when the view is missing, so the saved state still carries the
        // text.
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, and every caller shown passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
        final int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Generates an event name for use if tracking analytics
     */
    private static String getEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private void startPlaylistExpand() {
        // The application context is used for the intent's target component.
        Intent actionIntent = new Intent(
                "com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio72642_PlaylistManager.class);
        // A playlist with the same path, id and modes as in onCreate, but without the resource
        // arrays, is handed over through the manager's static setLoadedPlaylist; the arrays travel
        // as resource ids in the extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio72642/radio_playlist_230055_130378_72642";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio72642_PlaylistManager.setLoadedPlaylist(builder.build());

        actionIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72642_track_files);
        actionIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72642_track_titles);
        actionIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72642_track_descriptions);
        actionIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72642_track_types);
        actionIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio72642_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the PLAYLIST_EXPANDED handling does not call savePlaylist
        // itself.
        actionIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(actionIntent);

        // Shows refresh progress, or marks it to be shown once the options menu exists.
        updateRefreshItem();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position set in onCreateItemContextMenu; the group id picks
        // the action.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent sendIntent = null;
        switch (item.getGroupId()) {
            // Groups 1 to 3 need write-settings first, then storage. Example for a notification
            // sound on Android 6.0 or later without write-settings:
            // requestWriteSettingsPermission(2, pos), the settings screen, onActivityResult with
            // code 50, requestRingtonePermission(2, pos), the system prompt,
            // onRequestPermissionsResult(2), then setRingtone(pos, TYPE_NOTIFICATION).
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(position);
                        if (ai != null) {
                            // An empty result is replaced by the listening_to text with the app
                            // name filled in.
                            String nowPlaying = buildNowPlayingText(ai);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
                    AudioItem infoItem = playlist.getItem(position);
                    if (infoItem != null) {
                        boolean hasMeta = !infoItem.type.isLiveStream();
                        // Setting the item before showDialog(3) is what makes onPrepareDialog
                        // start the fetch.
                        trackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            default:
                // Groups 11 to 19 are handled here; any other group goes to the superclass.
                boolean trackEvent = false;
                switch (item.getGroupId()) {
                    case 11:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                if (ai.isDownloadable()  &&  !ai.type.isLiveStream()) {
                                    // Two separate request codes from RequestCodes.next keep the
                                    // play PendingIntent and the reload PendingIntent from being
                                    // matched to each other or to older ones.
                                    int requestCode = RequestCodes.next();
                                    String playlistId = playlist.id;
                                    String title = ai.title;
                                    // Builds the AudioService play request that fires after the
                                    // download: track index, player type 3, playlist id, the
                                    // manager's action prefix, the title if present, and a
                                    // PendingIntent that reloads this screen's playlist file.
                                    Intent playIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY",
                                            null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", playlistId);
                                    }
                                    playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio72642_PlaylistManager.getActionPrefix());
                                    if (title != null  &&  !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio72642_PlaylistManager
                                            .createLoadIntent(this, "Radio72642_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(),
                                                    loadIntent, 0));
                                    PendingIntent startIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (startIntent != null) {
                                        // With the cache service bound, the download is requested
                                        // directly; otherwise a DOWNLOAD intent with AUTOPLAY and
                                        // the play PendingIntent goes to the service.
                                        if (audioCacheService != null) {
                                            audioCacheService.download(ai.uri, false, true, startIntent);
                                        } else {
                                            Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", ai.uri);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", startIntent);
                                            startService(downloadIntent);
                                        }
                                        trackEvent = true;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                // Group 12 downloads without autoplay; only downloadable items
                                // that are not live streams qualify.
                                if (ai.isDownloadable()  &&  !ai.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(ai.uri);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI",
                                                ai.uri);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }
                                }
                            }
                        }
                        break;
                    case 13:
                        // Group 13 cancels only through a bound cache service; unbound, nothing
                        // happens.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem ai = playlist.getItem(position);
                            if (ai != null) {
                                audioCacheService.cancelDownload(ai.uri);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(position);
                        trackEvent = true;
                        break;
                    case 16:
                        if (audioService != null && playlist != null) {
                            // Pause acts only when the service holds this playlist and the row is
                            // its current track; any other row is ignored.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                sendIntent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(sendIntent);
                            }
                        }
                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                sendIntent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(sendIntent);
                            }
                        }
                        break;
                    // Group 18 stops the row if it is the current track and resets its stored
                    // progress to 0; for any other row only the progress is reset, which needs the
                    // cache service. The list is redrawn only when something changed.
                    case 18:
                        if (audioService != null  &&  playlist != null) {
                            boolean updated = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                audioService.stopPlayback();
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                }
                                updated = true;
                            }
                            else {
                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(position), 0);
                                    updated = true;
                                }
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Group 19 deletes the cached copy through the bound service, or through a
                    // DELETE intent when unbound.
                    case 19:
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(position);
                            if (selectedItem != null) {
                                String audioItemUri = selectedItem.uri;
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioItemUri);
                                } else {
                                    Intent deleteIntent = new Intent(
                                            "com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItemUri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
                if (trackEvent) {
                    final String eventName = getEventName();
                    final String title = getActivityTitleForAnalytics();
                }
        }
        return true;
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
        // Order used when building playlists and when the shuffle button toggles: the stored
        // PLAYLIST_MODE, else the playlist's or the service's, else SEQUENTIAL.
        SharedPreferences prefs = getPlayerPreferences();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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

    private void setPlaylistOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            // Our playlist and the service's playlist can be separate instances, so both are
            // updated before the choice is stored.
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
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getPlaylistOrder already reads the
                // new value.
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter, this playlist through the field, and
            // the preference is stored for later loads.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch runs; onCreate uses it to reopen the
        // progress flow.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is left out and onCreate falls back to 0.
        if (showingTrackInfo  &&  trackInfoView != null) {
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

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first visible row, the player state and the current track before the screen
        // leaves the foreground.
        savePlaybackState();
        returningFromConfigChange = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed: an EXPANDED status starts another expansion, a
        // SAVED status reloads with a 24-hour maximum age, and any other status does nothing.
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio72642_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every start, so a change made on another screen applies when this one returns.
        preferenceMode = PodcastPreferences.getPlayerType(this);
        // The START intent with player type 3 creates the service if needed; onServiceConnected
        // finishes the setup.
        if (!serviceBound  &&  !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // A false result leaves the flag false so the next onStart tries again.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if none exists, and onStop unregisters it
        // and sets the field back to null.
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Uses whatever service reference is held; before the first connection audioService is
        // null and nothing changes.
        updatePlaybackUi();
    }

    private void updatePlaybackUi() {
        // The UI follows the service only while it plays this screen's playlist.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title comes from the service only while the cached view is null, which holds
                // after onStop and after playTrack.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int time = audioService.getPosition();
                final String text;
                // A position of -1 shows "0:00"; any other value is formatted by TimeFormatter.
                if (time != -1) {
                    // Show the elapsed time for a valid playback position.
                    text = TimeFormatter.format(time);
                } else {
                    text = "0:00";
                }
                setTimeText(text);

                // If we're playing, start the progress timer.
                if (audioService.isPlaying()  &&  timeCurrentView != null) {
                    // Removing before posting keeps at most one pending tick, one second away.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }

            } else {
                setTimeText("0:00");
            }
            // If playback is paused, show the Play button, otherwise show the Pause button.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Ticks about once a second while the service is playing and stops rescheduling itself once it
     * is not. The seek bar is moved too when it has been found, which happens only in the Stopped
     * broadcast handling.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    String timeText = "";
                    if (position != -1) {
                        // Show the elapsed time for a valid playback position.
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    // If we're playing, keep the progress timer running.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    String timeText = "";
                    if (position != -1) {
                        // Show the elapsed time for a valid playback position.
                        timeText = TimeFormatter.format(position);
                    } else {
                        timeText = "0:00";
                    }
                    setTimeText(timeText);
                    // If we're playing, keep the progress timer running.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop only when no save or expansion is running in the manager,
        // so a running job is not overlapped.
        if (playlistIsExpandable && !Radio72642_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // onServiceConnected starts the blinker again when playback is still paused.
        if (blinker != null  &&  timeCurrentView != null) {
            blinker.stop();
            // The blinker may have left the time view hidden, so it is made visible again.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
        // A binding still in progress is also undone, because bindService already registered the
        // connection.
        if (serviceBound  ||  serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next start look them up again.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh item and clears the pending progress flag.
        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

   /**
    * The playlist travels through the manager's static setLoadedPlaylist slot, which
    * startPlaylistExpand also writes, and not inside the intent.
    */
   private void savePlaylist() {
        Intent actionIntent = new Intent(
                "com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.action.SAVE",
                null, this, Radio72642_PlaylistManager.class);
        actionIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio72642_playlist.json");
        Radio72642_PlaylistManager.setLoadedPlaylist(playlist);
        startService(actionIntent);
    }

    private void savePlaybackState() {
        // The first fully visible row is stored; NO_POSITION, for example with an empty list, is
        // stored as 0.
        int firstVisiblePosition = layoutManager != null ? layoutManager.findFirstCompletelyVisibleItemPosition(): RecyclerView.NO_POSITION;
        int listIndex = firstVisiblePosition == RecyclerView.NO_POSITION ? 0 : firstVisiblePosition;
        if (layoutManager != null) {
            // These keys go to this activity's own preferences; refreshPlaylistView reads
            // listIndex back to restore the scroll position.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState",
                                playlist.playerState.name());
                        prefsEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        // PLAYLIST_MODE and REPEAT_MODE are kept in this named file, apart from getPreferences
        // used for listIndex.
        return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", Context.MODE_PRIVATE);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null  &&  text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Matches playlists with matches, not by identity, because the service may hold another
     * instance of the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as a
        // device without a phone radio.
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void updateRefreshItem() {
        // With no refresh item yet, the flag lets onCreateOptionsMenu expand it later; with an
        // item, its action view is expanded now and the flag cleared.
        startProgressWhenReady = true;
        if (refreshMenuItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * First step when Settings.System.canWrite is false. The playlist position is stored in
     * pendingPosition. Only the positive button leaves the pending values in
     * place for onActivityResult.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position) {
        pendingPermissionRequestCode = requestCode;
        pendingPosition = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface unused, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; request
                                // code 50 brings control back to onActivityResult, and this return
                                // keeps the pending values.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:   // shouldn't be
                                pendingPermissionRequestCode = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface unused) {
                        pendingPermissionRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the permission is checked again directly after the settings
        // screen returns.
        if (requestCode == 50) {
            if (!canWriteSettings()) {
                pendingPermissionRequestCode = -1;
                pendingPosition = -1;
            } else {
                // The storage step runs only when a request is still pending, so a cancelled
                // dialog cannot start it.
                if (pendingPermissionRequestCode != -1  &&
                        pendingPosition != -1) {
                    requestRingtonePermission(pendingPermissionRequestCode, pendingPosition);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array, which the platform delivers when the prompt is
                // interrupted, counts as a denial and sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, whatever the request code.
        pendingPermissionRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        returningFromConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private boolean isDifferentHtml(String currentHtml) {
        // False for a null address and for the address recorded in lastBadHtml. Example: after a
        // failure for address S, S gives false and any other address gives true.
        return currentHtml != null  &&  !currentHtml.equals(lastBadHtml);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts its current index, or index 0
            // when there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra(
                            "com.mivorio.dev130378.app230055.extra.PLAYER_TYPE",
                            3
                    );
                    startService(startIntent);
                    final String eventName = getEventName();
                    final String title = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go through the service when it plays this playlist; otherwise
                // only this playlist's current index moves and the list is redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored or current
                // order and shows a toast.
                if (getPlaylistOrder() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on)
                    );
                } else {
                    setPlaylistOrder(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off)
                    );
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song)
                        );
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs)
                        );
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off)
                        );
                        break;
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is stored before the expansion, so the rebuilt list can
                // return to it.
                savePlaybackState();
                startPlaylistExpand();
                final String eventName = getEventName();
                final String title = getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // The service's now-playing text is preferred unless it equals R.string.no_track;
                // a remote current item then has its uri appended after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackId = audioService.getNowPlayingText();
                    if (trackId != null && trackId.length() > 0  &&
                            !trackId.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to,
                                trackId);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null && ai.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += ai.uri;
                    }
                } else if (playlist != null  &&
                        playlist.getCurrentIndex() != -1) {
                    AudioItem ai = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(ai);
                }
                // Falls back to the listening_to text with the app name when nothing else produced
                // text.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The shuffle items leave result false, so super.onOptionsItemSelected also runs for
            // them.
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat choices are applied only when a playlist exists; otherwise the superclass
            // handles the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    result = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Repeat mode applied to loaded playlists and cycled by the repeat indicator: the stored
     * REPEAT_MODE, else the playlist's, else OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
        if (savedMode != null) {
            return Playlist.RepeatMode.valueOf(savedMode);
        }
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track.
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The index is carried over only when the service holds another instance than the
                // new one. If that instance does not match the new one, the method returns
                // without touching the service, so playback of another screen's playlist is left
                // alone.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Example: the service playlist is at index 4 and its item there equals the
                    // service's current item, so 4 is carried over if it is valid in the new
                    // playlist.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // When the index is -1 or points at another item, the service's current item
                    // is searched in the new playlist, first as an item and then by uri; if it is
                    // not found the new playlist's index is left unchanged.
                    if (trackIndex == -1  ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentPlaylistItem = audioService.getCurrentItem();
                        if (currentPlaylistItem != null) {
                            trackIndex = newPlaylist.indexOf(currentPlaylistItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentPlaylistItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's playback state.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then receives the new one
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates the player controls from the service's broadcasts; every action is ignored while the
     * service plays a playlist other than this screen's.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE",
                        0);
                // The STATE extra carries a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
                switch (state) {
                    // Preparing shows the new title and the Pause button, stops blinking and
                    // resets progress to 0:00.
                    case Preparing:
                        // Display the track title.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        // Stop the blinker
                        if (blinker != null  &&  timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Reset progress.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        updatePlaybackUi();

                        // Make sure we update Play/Pause buttons correctly.
                        updateControls(true);

                        // Stop the blinker
                        if (blinker != null  &&  timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // Stopped is where the seek bar is looked up, which lets progressUpdater
                        // move it from then on.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updateControls(false);

                        // Stop the blinker
                        if (blinker != null  &&  timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Clear the status text unless it shows no_track
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updateControls(false);
                        // Paused blinks the elapsed time until the next state change stops it.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                // The list is redrawn after every state change so row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Simply notify list to redraw its data.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; while the service is stopped, other text is blanked
                // unless the title already reads no_track, matching the Stopped handling above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors are shown in the track title line.
                    setTrackTitle(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's results: a loaded or expanded playlist replaces this
     * screen's playlist, a missing saved playlist starts an expansion, and a failed expansion
     * stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before `playlist` is replaced, so it compares the service against the
                // playlist the activity held until now. It is true when the service has no
                // playlist or holds one that matches as that old playlist. In that case the service
                // is also handed the new instance below.
                boolean playerMatches = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                // Read before playlist is replaced, because both getters fall back to the current
                // playlist's own modes when nothing is stored.
                Playlist.RepeatMode theRepeatMode = getRepeatMode();
                Playlist.ShuffleMode theShuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Radio72642_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = theRepeatMode;
                    playlist.shuffleMode = theShuffleMode;
                    // Passes the new instance to the service first, keeping its current track,
                    // then redraws the list.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded playlist, with the stored modes applied, back to the file.
                    savePlaylist();
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If playback is paused, start the blinker.
                    if (audioService != null  &&  isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playerMatches = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode theRepeatMode = getRepeatMode();
                Playlist.ShuffleMode theShuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Radio72642_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = theRepeatMode;
                    playlist.shuffleMode = theShuffleMode;
                    // Same handover as for a loaded playlist but with no savePlaylist call, since
                    // the expand request asked the manager to save after expanding.
                    updateServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playerMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops whether or not a playlist came back.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev130378.app230055.Radio72642.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        // Only a failed expansion has visible progress to stop; saving and loading
                        // errors change nothing here.
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
    /**
     * Finishes the playback binding: reads the service through the ServiceBinder's serviceRef,
     * refreshes the controls and reconciles the two playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get AudioService instance
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    // If playback is paused, start the blinker.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            if (playlist != null  &&  audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's playlist.
                if (servicePlaylist == null  ||  servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the playlists match, the screen adopts the service's instance so both
                    // share one current index and state, and the adapter switches to it.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (plAdapter != null) {
                            plAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A launch track from the intent wins over autoPlayPending. Example: AutoPlayTrack
                // 2 plays index 2 here and resets to -1 so refreshPlaylistView does not play it
                // again.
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
            // Only the flag is cleared. audioService keeps its reference until onDestroy. The
            // binding stays registered, so the system reconnects it, and onStop still unbinds
            // because serviceBinding stays true.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get AudioCacheService instance
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            // The cache file is selected and this screen's file merged before the pass starts, so
            // the pass reads the merged state.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio72642_cache.dat");
            startCacheUpdate();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only pendingTask is cleared; audioCacheService keeps its reference.
            pendingTask = null;
        }

    };

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its listeners and swapped to the new
        // playlist afterwards.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio72642));
        } else {
            PlaylistAdapter plAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }

        int pos = -1;
        // Scrolls back to the row stored by savePlaybackState, or to row 0 when nothing was
        // stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            pos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(pos);
            }
        }
        // Autoplay runs only when both a playlist and a service exist; otherwise it waits for
        // onServiceConnected.
        if (playlist != null  &&  audioService != null) {
            if (autoPlayTrack >= 0) {
                // The track starts when the service is stopped, or when it is paused while
                // holding a playlist that does not match. A paused track of this same playlist is
                // left paused.
                boolean matchServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !matchServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                // Same rule as for autoPlayTrack, starting from the first track.
                boolean matchServicePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()  ||  (audioService.isPaused()  &&  !matchServicePlaylist)) {
                    playTrack(0);
                }
            }
            else {
                // Nothing pending, so the method returns without touching the flag.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk and the player, on a
     * worker thread. It returns whether any entry changed, and onPostExecute then redraws the list
     * unless the task was cancelled.
     */
    final class CacheUpdateTask extends AsyncTask {

        Radio72642 owner;
        Playlist playlist;

        protected final void onCancelled() {
        }

        protected final Object doInBackground(Object[] params) {

            String audioItemUri;
            CacheItem cacheItem;
            CacheItem.CacheState state;
            boolean result = false;
            boolean flagged;
            // Without a cache service the pass changes nothing and reports false.
            if (playlist != null  &&  owner.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isOnline();
                boolean isCurrentPlaylist;
                AudioItem currentItem;
                if (owner.audioService != null) {
                    isCurrentPlaylist = playlist.matches(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands in as
                    // current item, and the current-item block below is skipped because
                    // isCurrentPlaylist is false.
                    currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = playlist.size();
                    // isCancelled is checked before every item, so cancel(true) stops the pass
                    // between items.
                    for (int itemIndex = 0; itemIndex < itemCount  &&  !isCancelled(); itemIndex++) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItemUri = audioItem.uri;
                            boolean isCurrentlyPlaying = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.isDownloaded(audioItemUri)) {
                                cacheItem = owner.audioCacheService.getItem(audioItemUri);
                                // A cached item stays playable only while its file still
                                // exists. Otherwise its flag is cleared.
                                if (cacheItem.flagged) {
                                    // The file counts as present only with a non-empty file name
                                    // whose path from getFilePath exists.
                                    boolean canPlay = owner.audioCacheService != null  &&
                                            cacheItem.fileName != null  &&  cacheItem.fileName.length() > 0  &&
                                            (new File(owner.audioCacheService.getFilePath(
                                                    cacheItem.fileName))).exists();
                                    if (!canPlay) {
                                        flagged = false;
                                        owner.audioCacheService.setItemFlag(audioItemUri, flagged);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canPlay = owner.audioCacheService != null  &&
                                            cacheItem.fileName != null  &&  cacheItem.fileName.length() > 0  &&
                                            (new File(owner.audioCacheService.getFilePath(
                                                    cacheItem.fileName))).exists();
                                    if (canPlay) {
                                        flagged = true;
                                        owner.audioCacheService.setItemFlag(audioItemUri, flagged);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                state = cacheItem.state;
                                // Queued items are sent to download only when the network is up
                                // and the item is downloadable and not a live stream.
                                if (networkAvailable  &&  state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()  &&  !audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING  ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any item other than the one
                                    // the service plays is turned into STOPPED.
                                    if (!isCurrentlyPlaying  ||  !isCurrentPlaylist) {
                                        owner.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The item the service is playing is marked STREAMING or PLAYING; a
                            // paused one is marked PAUSED.
                            if (isCurrentlyPlaying  &&  isCurrentPlaylist) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound audio service only the file checks run; play states are left
                    // as they were.
                    int itemCount = playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount  &&  !isCancelled(); itemIndex++) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItemUri = audioItem.uri;
                            if (owner.audioCacheService.isDownloaded(audioItemUri)) {
                                cacheItem = owner.audioCacheService.getItem(audioItemUri);
                                if (cacheItem.flagged) {
                                    boolean canPlay = owner.audioCacheService != null  &&
                                            cacheItem.fileName != null  &&  cacheItem.fileName.length() > 0  &&
                                            (new File(owner.audioCacheService.getFilePath(
                                                    cacheItem.fileName))).exists();
                                    if (!canPlay) {
                                        flagged = false;
                                        owner.audioCacheService.setItemFlag(audioItemUri, flagged);
                                        result = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canPlay = owner.audioCacheService!= null  &&
                                            cacheItem.fileName != null  &&  cacheItem.fileName.length() > 0  &&
                                            (new File(owner.audioCacheService.getFilePath(
                                                    cacheItem.fileName))).exists();
                                    if (canPlay) {
                                        flagged = true;
                                        owner.audioCacheService.setItemFlag(audioItemUri, flagged);
                                    }
                                    else {
                                        owner.audioCacheService.setItemStatus(audioItemUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            // Boxed because the raw AsyncTask works with Object; onPostExecute unboxes it.
            return new Boolean(result);
        }

        protected final void onPostExecute(Object result) {
            boolean changed = ((Boolean) result).booleanValue();
            // A cancelled pass never redraws, even when it changed entries before stopping.
            if ((!isCancelled()  &&  changed)  &&  owner.recyclerView != null) {
                RecyclerView.Adapter localAdapter = owner.recyclerView.getAdapter();
                if (localAdapter != null) {
                    localAdapter.notifyDataSetChanged();
                }
            }
        }
    }
    /**
     * BlinkTimer runs this runnable repeatedly while started. Every place that stops it also makes
     * the time view visible, since a stop can leave it hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Toggle the elapsed time display.
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after each toggle, so calls alternate between showing and hiding the
                // time.
                blinkVisible = !blinkVisible;
            }
        }
    });
}
