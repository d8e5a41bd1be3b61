/*
 * Drives a radio playlist screen: rows in a RecyclerView, play, pause and stop controls, and
 * per-row context actions. Playback commands go to AudioService as start intents, and their
 * outcome comes back as local broadcasts that AudioServiceReceiver turns into UI updates. The
 * playlist is either built at once from resource arrays or, when expandable, obtained from
 * Radio19121_PlaylistManager through load, expand and save intents; the broadcasts for those
 * intents replace the playlist field, hand it to the service and rebind the adapter. A bound
 * AudioCacheService starts CacheSyncTask, which reconciles each row's cache state in the
 * background. Setting a track as ringtone, notification or alarm sound passes through
 * write-settings and storage permission steps that share pendingRequestCode and pendingItemIndex.
 * onStart binds the services and registers receivers and onStop undoes both, so service-dependent
 * work only happens between them.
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
 * Serves as its own click listener for the control buttons, row click listener and row
 * context-menu builder, so PlaylistAdapter and the buttons route every user action back into this
 * class. The fields below are shared between lifecycle callbacks, the two service connections, the
 * broadcast receivers and the background tasks, and most of them are null-checked because services
 * bind asynchronously.
 */
public class Radio19121 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    /**
     * Last text passed to setTitleText, kept even when the title view is missing so
     * onSaveInstanceState can store it under STATUS_TEXT. The stopped-state handling compares it
     * against the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Assigned only when playerConnection connects and nulled in onDestroy; before the bind
     * completes it is null, which is why nearly every playback path checks it first and silently
     * does nothing otherwise.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null test in onStart is
     * what stops a second registration when onStart runs twice without onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager obtained in onCreate; onStart and onStop register and unregister all
     * three receivers through it, so broadcasts from the services stay inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when cacheConnection connects. While it is null, the download and delete context actions
     * fall back to starting AudioCacheService with intents instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    /**
     * Taken from the bindService return value in onStart, set true again on connect and cleared on
     * disconnect or in onStop; onStop unbinds only when it is true, so a bind that failed is never
     * unbound.
     */
    private boolean cacheServiceBound;
    private CacheStatusListener cacheStatusUpdater;
    /**
     * The running cache reconciliation pass; onStop cancels it, and its loops check isCancelled on
     * every item, so cancellation stops the pass part way through.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Background colour for the controls bar, taken from the toolbar swatch in
     * onToolbarSwatchReady.
     */
    private int controlsBackgroundColor;
    /**
     * The value -1 means not yet resolved; onCreate fills it from AppUtils.getAccentColor. It is
     * passed to AppUtils.getAppName when building the fallback share text.
     */
    int themeColor = -1;
    /**
     * Root view of the track-info dialog, inflated in onCreateDialog(2), filled in onPrepareDialog
     * and read in onSaveInstanceState to capture the description scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description text. Each new result resets it to 0, and it is
     * saved and restored through the bundle so that a dialog recreated after rotation scrolls back
     * to where the user was.
     */
    int trackInfoScrollY;
    /**
     * True while the track-info dialog is open. OK and cancel clear it, onPrepareDialog fills the
     * views only while it is true, and when it is restored as true in onCreate, loadPlaylist is
     * called with a maximum age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info lookup is in progress; null means no lookup is running. onSaveInstanceState
     * stores it only when non-null, and onCreate treats a restored value as a lookup that was
     * interrupted.
     */
    AudioItem trackInfoItem;
    /**
     * The six trackInfo text fields feed the rows of the info dialog; onPrepareDialog hides a row
     * whose field is null or empty and shows the title row with a fallback string instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line listener statistics text built by showTrackInfo for live streams; it is set to an
     * empty string for other items, which hides its row.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running info lookup, whichever of the three task kinds it is. It is cancelled by cancelling
     * the progress dialog or by onDestroy, and nulled when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose stats lookup reported error code -1 or -3. While a stream's uri
     * equals it, isNewBadHtml returns false and onPrepareDialog shows basic info without retrying.
     * volatile makes a write from the task callback visible to other threads.
     */
    volatile String lastBadHtml;
    private boolean retainingConfig;
    private boolean startPlaybackPending;
    /**
     * The playlist shown in the list. It is built in onCreate for fixed lists, replaced by the
     * manager's result for expandable ones, and swapped for the service's own copy when that copy
     * matches; it stays null until one of these happens.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only when needRefresh is true; it is expanded as a progress
     * indicator while the manager expands the playlist.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the playlist is expandable; onCreateOptionsMenu keeps the refresh item only while
     * it is true. It is saved in the bundle so a recreated activity keeps the item.
     */
    private boolean needRefresh;
    /**
     * Result of Playlist.isExpandable on the resource arrays. It decides whether the playlist goes
     * through the manager service, whether onStop saves it, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Track index from the AutoPlayTrack extra, read only on a fresh start so that rotation does
     * not replay it; -1 means none. setupAdapter or the service connection consumes it once and
     * then resets it to -1.
     */
    private int autoPlayTrack = -1;
    // display rotation captured at creation
    private int displayRotation = -1;
    /**
     * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
     * expands the refresh item at once. It is saved in the bundle so the indicator survives
     * recreation.
     */
    private boolean progressWhenReady;
    /**
     * Player type preference reread in every onStart from PodcastPreferences.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * The view fields below are looked up lazily and set back to null to force a fresh lookup.
     * Nulling trackTitleView matters: updatePlaybackUi only writes the now-playing title when that
     * field is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One toast is reused by showToast, so a quick series of mode changes replaces the visible
     * text instead of queuing separate toasts.
     */
    private android.widget.Toast toast = null;
    /**
     * Tint for the control icons, title and time text; applyToolbarTheme replaces this initial
     * value from the theme or from the swatch title colour.
     */
    private int iconColor = -536870913;
    /**
     * Derived from iconColor in applyToolbarTheme through ThemeUtils.getTintColor; it equals
     * iconColor when the toolbar theme attribute does not resolve.
     */
    private int accentColor = -536870913;
    /**
     * serviceBound is true once playerConnection has connected; serviceBinding is true from the
     * bindService call onward. onStart binds only when both are false, and onStop unbinds when
     * either is true, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These three flags start false. The context menu adds, and onContextItemSelected handles, the
     * ringtone, notification and alarm entries only while the matching flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    /**
     * Gates the share entry of the row context menu and its handling in onContextItemSelected.
     */
    private boolean canShare = true;
    /**
     * When true, the share item is pinned to the toolbar; when false it is removed from the
     * options menu.
     */
    private boolean showShareAction = true;

    /**
     * -1 means nothing is pending; pendingItemIndex holds a track index.
     */
    private int pendingRequestCode = -1;
    /**
     * Reset to -1 together with pendingRequestCode after every completed, refused or cancelled
     * attempt.
     */
    private int pendingItemIndex = -1;

    /**
     * The bundle keys below must match between onSaveInstanceState and onCreate, which reads each
     * one back.
     */
    private final static String STATUS_TEXT = "StatusText";

    /**
     * Key for lastBadHtml, so a stream known to fail is not queried again after recreation.
     */
    private final static String RETAINED_BAD_HTML = "LastBad7Html";
    /**
     * Key for trackInfoItem; its presence in the bundle is how onCreate learns that a lookup was
     * running.
     */
    private final static String RETAINED_GETTING_INFO = "GettingTrackInfo";
    private final static String RETAINED_SHOW_INFO = "ShowingTrackInfo";

    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";

    /**
     * Keys in the activity's own preferences written by savePlayerState; LIST_INDEX is read by
     * setupAdapter to restore the scroll position.
     */
    private final static String PLAYER_STATE = "playerState";
    private final static String CURRENT_TRACK = "currentTrack";
    private final static String LIST_INDEX = "listIndex";

    @Override
    protected String getActivityTitleForAnalytics() {
        // The localized activity title; it is also called after play and track actions, with the
        // result left unused.
        return getString(R.string.Radio19121_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * One helper shared by all instances of this activity; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity class names come from a resource array rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    private static boolean enabled = true;

    /**
     * The title is followed by any of artist, album and year in parentheses, then the path. Title
     * "Song", artist "Band" and year "1999" give "Song (Band, 1999)", plus a space and the path
     * when isRemote. Without a title only the path is used. A non-empty result is wrapped by the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Starts empty, so when the item is null or has neither title nor path the method returns
        // an empty string, and the callers then fall back to the app name.
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is present; a bare title stays as it is, for example "Song".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    // Fields are joined by ", " in the order artist, album, year, skipping missing
                    // ones. Album "Live" and year "2001" without an artist give "Song (Live,
                    // 2001)".
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }

                    title += ")";
                }
                nowPlayingText = title;

                // For remote items the uri follows after one space, so title "Song" with remote
                // uri u gives "Song u"; local items show no path when they have a title.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Here the path is used without the isRemote test.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // listening_to wraps the text only when it is non-empty; the empty result lets both share
        // paths detect that nothing was built and substitute the app name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * itemIndex is a track index. requestCode 1, 2 or 3 selects ringtone, notification sound or
     * alarm. Both values are stored so the dialog listeners and result callbacks can finish the job
     * later.
     */
    private void checkPermissionThenSet(final int requestCode, int itemIndex) {
        // Stored before any check, because the result comes back later in
        // onRequestPermissionsResult or one of the dialog listeners, and those read only these
        // fields.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        // WRITE_EXTERNAL_STORAGE must be granted before setAsAudio runs; when it is already
        // granted the else branch sets the sound immediately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform advises a rationale, the request is sent only after the user
            // confirms, and it uses pendingRequestCode so the result lands in the matching case of
            // onRequestPermissionsResult.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio19121.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining drops the pending action, so a later result or
                                        // settings return finds nothing to resume.
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Backing out of the dialog is treated like declining.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
                // Returns without requesting; the positive button performs the request later.
                return;
            }
            // The requestCode doubles as the permission request code, so 1, 2 or 3 comes back to
            // onRequestPermissionsResult and selects the destination there.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            // When permission is already granted, request codes map to the destinations
            // getSetTypeLabel accepts: 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION, 3 to
            // TYPE_ALARM.
            switch (requestCode) {
                case 1:
                    setAsAudio(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsAudio(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsAudio(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared at once, because no asynchronous step is pending when permission was already
            // held.
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 come from checkPermissionThenSet. An empty grantResults array, as
        // when the request is interrupted, sets nothing; other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsAudio(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsAudio(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsAudio(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those handled by the superclass, so any
        // permission result ends a pending sound request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void loadPlaylist(long ageMilliseconds) {
        // Asks the manager service to load the saved playlist JSON, accepting a saved copy no
        // older than ageMilliseconds. The answer arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED; the latter makes PlaylistManagerReceiver expand the playlist from
        // resources.
        Intent loadIntent = new Intent("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.action.LOAD", null, Radio19121.this, Radio19121_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio19121_playlist.json");
        loadIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMilliseconds);
        startService(loadIntent);
    }

    // The track-info steps of Radio19121TrackInfoListener and Radio19121TrackInfoFallback: clear the
    // fields, refill the shown dialog from them, and open the dialog at the top.
    void clearTrackInfo() {
        // Sets all six fields to empty strings, so a refill hides every row and the title row
        // falls back to track_has_no_title.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    void updateTrackInfoViews() {
        // Calling showDialog on the dialog that is already open runs onPrepareDialog again, which
        // is how the views are refilled from the fields.
        if (showingTrackInfo) showDialog(2);
    }

    void prepareTrackInfoDialog() {
        // The next onPrepareDialog scrolls the description back to the top.
        trackInfoScrollY = 0;
    }

    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Marks the lookup as finished before the UI work, so a state save in between does not
        // record trackInfoItem as still running.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // Posted to the handler created with the activity, so the dialog calls run on its
            // thread even when a task callback delivers the stats.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog instead of only hiding it, so the
                    // next showDialog(3) builds a new one.
                    Radio19121.this.removeDialog(3);

                    String separator = System.getProperty("line.separator");

                    String metadata;
                    // Stats are ignored when null or identical to the shared empty instance
                    // (compared by reference); the title is then the item title alone and the
                    // stats row is hidden.
                    if (stats == null || stats == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        metadata = "";
                    } else {
                        // A non-empty song title from the stream is placed after a blank line; for
                        // item title "Radio" and song "Tune" the title reads "Radio", line break,
                        // line break, "Tune".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
                        // Five lines joined by the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        metadata = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    }

                    trackInfoShoutcast = metadata;

                    // Artist, album and year are cleared so that rows left from a previous file
                    // lookup are hidden for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so onPrepareDialog, which fills views only while this
                    // flag is true, populates the dialog.
                    showingTrackInfo = true;

                    showDialog(2);

                    Radio19121.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to the activity playlist and to the service playlist, which may be
        // the same object after the service connection adopts the service's copy.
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
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name under PLAYLIST_MODE; getDefaultPlaylistMode checks this
                // value first, so the last chosen mode wins over any playlist's own mode on the
                // next lookup.
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the stored mode is already current when the next
                // toggle reads it.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            // The service receives the mode through its own setter, while the local playlist field
            // is set directly.
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under REPEAT_MODE; note that the playlist broadcasts in
                // PlaylistManagerReceiver reset a newly loaded playlist to OFF regardless of this
                // value.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument;
        // dismissing the dialog by back or outside touch goes to cancelListener instead.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateControls(boolean playing) {
        // Pause is shown only when playback is reported and the service holds this activity's
        // playlist; in every other case the play button is shown, so exactly one of the two is
        // visible.
        boolean ourAudio = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (ourAudio)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (ourAudio)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when the cache service is not bound or the name is null or empty; otherwise the
        // file is checked at the path the service reports. CacheSyncTask calls it from its
        // background thread.
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isNewBadHtml(String uri) {
        // False for a null uri or for the uri stored after the last failed stats lookup, and true
        // for anything else.
        return uri != null && !uri.equals(lastBadHtml);
    }

    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        // Stored first, because the flow resumes only in onActivityResult after the system
        // settings screen closes.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system screen for granting write-settings access to
                                // this package, with request code 50, which onActivityResult
                                // checks before continuing with checkPermissionThenSet.
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any other button clears the pending request; there is no return,
                                // but nothing follows inside the switch.
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    // Adopts the loaded playlist into the service, keeping the service's current track where possible
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Called before the playlists are compared; its effect lies outside this class.
                Playlist.prepare();
                // When the service already holds a playlist equal to the activity's, the index
                // recovery below is skipped and only the state is copied.
                if (!serviceList.equals(playlist)) {
                    // An unrelated service playlist is left untouched: the return also skips
                    // setPlaylist, so the service keeps playing its own list.
                    if (!serviceList.matches(newPlaylist)) {
                        return;
                    }
                    int currentIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only when it is valid and points at the
                    // item the service is playing. Otherwise the playing item is looked up in the
                    // new list, first as an item and then by its uri.
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only a valid index is applied; when the playing item is not found, -1 fails
                    // this test and the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copies the service's playback state onto the new playlist so row states match
                // what the service is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service holds no playlist, so the first loaded playlist
            // becomes the service's playlist.
            audioService.setPlaylist(newPlaylist);
            // The same player type value 3 accompanies every hand-over and every play intent in
            // this activity.
            audioService.playerType = 3;
        }
    }

    private void showToast(String message) {
        // Blank messages are ignored, which lets setPlaylistMode and setRepeatMode pass null from
        // the options menu to stay silent.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // The text is set on each call.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTimeText(String time) {
        // The view is looked up once and cached; after onStop it stays cached, unlike the title
        // view and seek bar.
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void applyToolbarTheme(int textColor) {
        // A value of -1 means no colour was supplied; the primary colour of the toolbar_theme
        // attribute is then used. When that attribute does not resolve, iconColor keeps its
        // previous value.
        if (textColor == -1) {
            int tbtheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (tbtheme != 0) {
                 iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, tbtheme));
            }
        } else {
            iconColor = textColor;
        }
        // Falls back to iconColor and is replaced by a tint derived from the toolbar theme when
        // that attribute resolves.
        accentColor = iconColor;
        int accentTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, accentTheme), iconColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the colour;
        // the title and time text use the same colour.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(iconColor);
        }

        TextView timeTextView = findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(iconColor);
        }

        ImageView stopIcon = findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * index is a playlist index and destination is TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * Storage must be mounted, live streams cannot be set, and TYPE_RINGTONE needs telephony.
     */
    private void setAsAudio(int index, int destination) {
        // Compares against the literal "mounted", the value of Environment.MEDIA_MOUNTED; any
        // other storage state shows the no_external_storage message naming the destination.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An invalid index leaves item null and leads to the could-not-get-selected-item
                // message.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams have no file to set, so they are refused with a message naming
                    // the destination.
                    if (item.type.isLiveStream()) {
                        android.widget.Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSetTypeLabel(destination)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || destination != RingtoneManager.TYPE_RINGTONE) {
                        // The copy and registration happen in SetRingtoneService, which gets the
                        // item, the playlist folder and the destination type; the outcome is
                        // broadcast back to SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", destination);
                        startService(setRingtoneIntent);
                    } else {
                        android.widget.Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            android.widget.Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(destination)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        // The activity playlist is positioned first, so the same index is current when the list is
        // handed to the service below.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // Assumes recyclerView exists, which onCreate guarantees; the item comes from the adapter,
        // and a null adapter or item means nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Auto-start is turned off so that handing over the playlist does not itself start
            // playback; the play intent below starts the requested index.
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio19121.this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Forces updatePlaybackUi to fetch the new now-playing text from the service, because
            // it writes the title only when this field is null.
            trackTitleView = null;

            // When not yet bound, the play intent is also used to bind and the connection callback
            // refreshes the UI; when already bound the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void setTitleText(String text) {
        // Stored before the view lookup so the text survives in the bundle even when the view is
        // absent.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are valid; any other value throws.
     */
    private String getSetTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String buildEventName() {
        // Yields "radio_event"; the call sites do not use the result.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by view id. Every playback branch needs the service, so a tap
        // before binding completes does nothing.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio19121.this, audioService.getClass());
                    if (playlist != null) {
                        // Plays the playlist's current index, or index 0 when there is no
                        // playlist, with player type 3.
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", playlist.getCurrentIndex());
                    } else {
                        playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", 0);
                    }
                    playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);

                    startService(playIntent);

                    buildEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio19121.this, audioService.getClass());
                    startService(pauseIntent);
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio19121.this, audioService.getClass());
                    startService(stopIntent);
                    return;
                }
            } else if (id == R.id.prev) {
                // While the service holds this playlist, the service moves to the previous track;
                // otherwise only the local cursor moves and the rows are redrawn, without any
                // playback.
                if (isPlayingThisPlaylist()) {
                    Intent backIntent = new Intent(audioService.getPreviousAction(), null, Radio19121.this, audioService.getClass());
                    startService(backIntent);
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    android.widget.Toast.makeText(Radio19121.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio19121.this, audioService.getClass());
                    startService(nextIntent);
                    return;
                } else if (playlist != null) {
                    // Manual advance on the local playlist when the service is not on it; the
                    // service broadcast path is not involved.
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    android.widget.Toast.makeText(Radio19121.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles from the stored default mode rather than the playlist: SEQUENTIAL
                // becomes SHUFFLE and any other mode becomes SEQUENTIAL, each with a toast.
                if (getDefaultPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A null playlist or null
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    }
                    default: {
                        return;
                    }
                }
            } else {
                return;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other index is passed to playTrack, which checks it
        // against the adapter.
        if (index >= 0) {
            playTrack(index);
            buildEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Menu items carry the track index as item id and the action as group id: 6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected decodes the same
        // pairs. An invalid index gives an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only for a readable item; without one the header falls
                // back to a generic title.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone also needs telephony; setAsAudio refuses TYPE_RINGTONE on devices without
            // it.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotificationSound) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarmSound) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        // The item id is the track index, so -1 marks an entry that was not built with a track and
        // is passed to the superclass.
        final int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int itemGroup = menuItem.getGroupId();
        AudioItem item;
        String text;
        switch (itemGroup) {
            case 1: {
                if (canSetRingtone) {
                    // With write-settings access already granted, the storage permission step
                    // follows directly; otherwise the settings screen is requested first and
                    // onActivityResult resumes the flow.
                    if (canWriteSettings()) {
                        checkPermissionThenSet(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    // Handled even though the sound is set later, after the permission steps.
                    return true;
                }
                // A disabled destination breaks out of the switch and still reaches the final
                // return true.
                break;
            }
            case 2: {
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;
            }
            case 3: {
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        checkPermissionThenSet(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;
            }
            default: {
                switch (itemGroup) {
                    case 11: {
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                // Items that cannot be downloaded and live streams are skipped;
                                // the break leads to return true, so the click is consumed with no
                                // feedback.
                                if (!item.isDownloadable() || item.type.isLiveStream()) {
                                    break;
                                }
                                // RequestCodes.next supplies distinct request codes so the play
                                // and load PendingIntents do not overwrite each other or earlier
                                // ones.
                                int resultRequestCode = RequestCodes.next();
                                Playlist list = this.playlist;
                                String title = item.title;

                                // The play intent carries everything the service needs to rebuild
                                // the context after the download: track index, player type,
                                // playlist id, manager action prefix and, when present, the title.
                                Intent playIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                                if (list != null) {
                                    playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", list.id);
                                }
                                playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio19121_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio19121_PlaylistManager.createLoadIntent(this, "Radio19121_playlist.json");
                                // A pending load intent for the saved playlist file is embedded,
                                // so playback started after the download can reload this playlist
                                // through the manager.
                                playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                PendingIntent action = PendingIntent.getService(this, resultRequestCode, playIntent, 0);
                                if (action != null) {
                                    if (audioCacheService != null) {
                                        // The cache service downloads the uri and fires the play
                                        // PendingIntent when done; without a bound service the
                                        // same request is sent as a DOWNLOAD intent with autoplay
                                        // set.
                                        audioCacheService.download(item.uri, false, true, action);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", action);
                                        startService(downloadIntent);
                                    }
                                    buildEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                } else {
                                    // getService returned null, so nothing can be started; the
                                    // message is shown and the click is still consumed.
                                    android.widget.Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                if (!item.isDownloadable() || item.type.isLiveStream()) {
                                    break;
                                }
                                if (audioCacheService != null) {
                                    // Download only, without autoplay, through the bound service
                                    // or a DOWNLOAD intent with AUTOPLAY false.
                                    audioCacheService.downloadFile(item.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
                                    intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        if (playlist != null && audioCacheService != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        playTrack(index);
                        buildEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                    case 16: {
                        // Pause applies only to the current track of a service playlist that
                        // matches this one, so pausing from another row does nothing.
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio19121.this, audioService.getClass());
                            startService(pauseIntent);

                            return true;
                        }
                        break;
                    }
                    case 17: {
                        if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio19121.this, audioService.getClass());
                            startService(stopIntent);

                            return true;
                        }
                        break;
                    }
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean mustRefresh = false;
                            // For the current track the service is stopped first and then its
                            // stored progress reset to 0; for any other row only the progress is
                            // reset, and only when the cache service is bound.
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);

                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                }
                                mustRefresh = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(index), 0);
                                mustRefresh = true;
                            }

                            // The rows are redrawn so the cleared progress shows; if the adapter
                            // is missing, the break still ends at return true.
                            if (mustRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    case 19: {
                        if (playlist != null) {
                            item = playlist.getItem(index);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    // Deletes the cached copy through the bound service or,
                                    // without it, through a DELETE intent.
                                    audioCacheService.deleteItem(item.uri);
                                } else {
                                    intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", item.uri);
                                    startService(intent);
                                }
                                return true;
                            }
                        }
                        break;
                    }
                    default: {
                        // Unknown groups are passed to the superclass.
                        return super.onContextItemSelected(menuItem);
                    }
                }
                break;
            }
            case 4: {
                if (canShare) {
                    intent = null;
                    if (playlist != null) {
                        item = playlist.getItem(index);
                        if (item != null) {
                            text = buildNowPlayingText(item);
                            // An empty text means buildNowPlayingText found nothing, so the
                            // message names the app instead.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                            }
                            // A plain-text ACTION_SEND lets the user choose any app that accepts
                            // shared text.
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            case 6: {
                if (playlist != null) {
                    item = playlist.getItem(index);
                    if (item == null) {
                        break;
                    }
                    item.type.isLiveStream();
                    // The item is stored for onPrepareDialog(3), which starts the matching lookup
                    // when the progress dialog is shown.
                    trackInfoItem = item;
                    showDialog(3);
                }
                return true;
            }
        }
        // Every group that breaks out of the switch is reported as handled.
        return true;
    }

    private SharedPreferences getPlayerPreferences() {
        // A named preference file for the shuffle and repeat modes, distinct from the per-activity
        // preferences that savePlayerState uses.
        return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getDefaultPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPreferences();
        // Precedence: the stored mode name, then the playlist's mode, then the service's, then
        // SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode constant.
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void savePlayerState() {
        if (layoutManager != null) {
            // The first fully visible row is stored as the scroll position; -1, when no row is
            // fully visible, is saved as 0.
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1) {
                currentIndex = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                android.content.SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX, currentIndex);
                    if (playlist != null) {
                        // Player state and current track are saved only when a playlist exists;
                        // the list position is saved regardless.
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds a playlist matching this one, whether playing, paused or
        // stopped, so callers still check the state themselves.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Write-settings access needs a runtime grant only from API 23; earlier versions always
        // report true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        // Reports telephony when no TelephonyManager is returned or the phone type is anything
        // other than PHONE_TYPE_NONE; only a manager reporting NONE gives false.
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private void showRefreshAction() {
        // When the menu is not built yet, progressWhenReady records the request so
        // onCreateOptionsMenu can expand the item later.
        boolean pending = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even when the item is absent, so a menu built later does not start the
        // indicator.
        progressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service holds this playlist, so another screen's playback leaves
        // these controls untouched.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();
                // A position of -1 means none is known and shows "0:00".
                if (seekPosition != -1) {
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing first keeps a single pending update; the updater reposts itself
                        // every second while playback continues.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updateControls(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.action.SAVE", null, Radio19121.this, Radio19121_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio19121_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // starts, since the intent carries only the file name.
        Radio19121_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad into the content ad container; onCreate makes the same call once.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio19121_activity_title);
        // The controls layout is inflated into the stub before the buttons are looked up below;
        // findViewById would return null for them otherwise.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from radio_controls.
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            // An inflation that yields no view hides the stub.
            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // The rows do not change the RecyclerView's own size, so adapter updates need not trigger
        // a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAccentColor(this);
        }

        boolean isGettingInfo = false;
        // Restored first, because the track-info state chosen here decides below how old a saved
        // playlist may be.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(RETAINED_SHOW_INFO);
            lastBadHtml = savedInstanceState.getString(RETAINED_BAD_HTML);
            // The saved item is present only if a lookup was running when the state was saved.
            trackInfoItem = savedInstanceState.getParcelable(RETAINED_GETTING_INFO);
            if (trackInfoItem != null) {
                isGettingInfo = true;
            } else {
                isGettingInfo = false;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Pushes the restored text into the title view so the screen shows it before any
            // broadcast arrives.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            isGettingInfo = false;
        }

        Intent starterIntent = getIntent();
        // Read only when there is no saved state, so a rotation does not restart autoplay.
        if (starterIntent != null && savedInstanceState == null) {
            autoPlayTrack = starterIntent.getIntExtra("AutoPlayTrack", -1);
            starterIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // When the manager is idle, an expandable playlist is loaded through it. Track-info state
        // forces a maximum age of 0; otherwise a saved copy up to 86400000 ms, 24 hours, is
        // accepted.
        if (!Radio19121_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio19121_track_types, R.array.Radio19121_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                if (showingTrackInfo || isGettingInfo) {
                    loadPlaylist(0);
                } else {
                    loadPlaylist(86400000L);
                }
            } else {
                // A fixed playlist is built at once from the file, title, description and type
                // arrays, with the stored shuffle mode, repeat off and the class name as id, and
                // bound to the adapter directly.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio19121/radio_playlist_230055_130378_19121";
                builder = builder.withResources(this, R.array.Radio19121_track_files, R.array.Radio19121_track_titles, R.array.Radio19121_track_descriptions, R.array.Radio19121_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getDefaultPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                setupAdapter();
            }
        } else {
            // The manager is already working, so its broadcast supplies the playlist. The
            // expandable flags are computed only on a fresh start, since a recreated activity
            // restored them from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio19121_track_types, R.array.Radio19121_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the progress indicator, or defers it until the menu exists, while an expansion
            // is running.
            if (Radio19121_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is recorded once at creation.
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(Radio19121.this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Radio19121.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so onPrepareDialog stops
                                // filling views and a state save records the dialog as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case 3: {
                final ProgressDialog pd = new ProgressDialog(Radio19121.this);
                pd.setMessage(getString(R.string.getting_track_info));
                // The progress dialog has no known duration; it stays until a result removes it or
                // the user cancels.
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and removes the dialog, so a later
                        // request builds a fresh one; with no task running, cancel only hides it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            trackInfoItem = null;

                            Radio19121.this.removeDialog(3);
                        }
                    }
                });
                return pd;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is refilled from the trackInfo fields every time it is shown; dialog 3 starts
        // the lookup for trackInfoItem.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows track_has_no_title instead of an empty row.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                // Each optional row has a heading, a divider line and a text view, all shown
                // together when the value is non-empty and hidden together otherwise; the album,
                // year, stats and description rows follow the same rule.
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
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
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
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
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
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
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
                        final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Scrolling is posted because the text has not been laid out yet at
                            // this point; an immediate scrollTo would act on the old content
                            // height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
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
            // Copied into a final local so the callbacks below report on this item even if the
            // field changes meanwhile.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Streams are queried for listener stats unless their uri failed last time; in
                    // that case basic info with empty stats is shown at once.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        ShoutcastInfoTask streamInfoTask = new ShoutcastInfoTask(new ShoutcastInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String streamUrl, int code) {
                                // Only error codes -1 and -3 record the uri as failing; other
                                // errors allow a retry on the next request.
                                if (code == -1 || code == -3) lastBadHtml = streamUrl;
                            }
                        });
                        // Stored so that cancelling the progress dialog or onDestroy can stop this
                        // task.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                trackInfoItem = item;
                // Shared by the asset and remote lookups: it clears the running state, removes the
                // progress dialog and shows dialog 2, using the item title when the file has none.
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String title = info != null ? info.title : null, album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        Radio19121.this.removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        // File lookups have no stats text, so that row is hidden.
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist.folder;
                        // Assets are addressed relative to the playlist folder when one is set;
                        // with folder "f" and path "a.mp3" the opened asset is "f/a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the lookup is abandoned and basic info
                        // is shown through the handler, with null stats, so only the title and
                        // description appear.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask remoteTask = new StreamInfoTask(infoListener);
                trackInfoTask = remoteTask;
                // Any other item is looked up by its uri through StreamInfoTask.
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up the progress dialog is removed, posted so the removal
            // happens after this prepare call returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio19121.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either pinned as an action with its icon or removed from the menu
        // entirely.
        if (showShareAction) {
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

        // The refresh item exists only for expandable playlists; when progressWhenReady was
        // recorded earlier, it is expanded now that it exists.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();

        if (id == R.id.repeat_mode_off) {
            // Repeat items need a playlist; without one they are passed to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.shuffle_mode_off) {
            // Shuffle items apply the mode silently but still leave handled false, so the
            // superclass also receives them.
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.goto_current_track) {
            android.widget.Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio19121.this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.share) {
            String shareText = "";
            String currentTrack;
            // The service's now-playing text is preferred unless it is blank or equals no_track; a
            // remote current item adds its uri after one space.
            if (audioService != null && audioService.hasCurrentTrack()) {
                currentTrack = audioService.getNowPlayingText();
                if (currentTrack != null && currentTrack.length() > 0 && !currentTrack.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, currentTrack);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + currentItem.uri;
                }
            } else {
                // Without a current service track, the text is built from the playlist's current
                // item, if it has one.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            // Nothing usable was found, so the message names the app.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(Radio19121.this, themeColor));
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
            startActivity(shareIntent);
        } else if (id == R.id.refresh) {
            // The scroll position and player state are saved before the list is rebuilt, so
            // setupAdapter can restore the position afterwards.
            savePlayerState();
            expandPlaylist();

            buildEventName();
            getActivityTitleForAnalytics();
        } else {
            handled = false;
        }

        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio19121_PlaylistManager.class);
        // The seed playlist has the same path, mode, repeat setting and id as the one onCreate
        // builds, but without withResources; the resource array ids go to the manager in extras
        // instead.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio19121/radio_playlist_230055_130378_19121";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio19121_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio19121_track_files);
        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio19121_track_titles);
        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio19121_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio19121_track_types);
        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio19121_playlist.json");
        // The manager saves after expanding, which is why the PLAYLIST_EXPANDED handling does not
        // call savePlaylist itself.
        expandIntent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The indicator stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it, or
        // onStop.
        showRefreshAction();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void setupAdapter() {

        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist, so the RecyclerView
        // keeps its adapter instance.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    Radio19121.this,
                    Radio19121.this,
                    Radio19121.this,
                    playlist,
                    R.layout.audio_list_row_radio19121);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePlayerState, or row 0 when none is stored.
            int currentIndex = prefs.getInt(LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }

        // Autoplay happens only once the service is bound; until then onServiceConnected handles
        // the pending request.
        if (playlist != null && audioService != null) {
            boolean bServicePlaylistMatchesOurs = false;
            if (autoPlayTrack >= 0) {
                bServicePlaylistMatchesOurs = playlist.matches(audioService.getPlaylist());
                // Autoplay starts when the service is stopped, or when it is paused on a different
                // playlist. A paused session of this list is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !bServicePlaylistMatchesOurs)) {
                    playTrack(autoPlayTrack);
                }
                // Consumed whether or not it played, so a paused session of this list is not
                // restarted on a later call.
                autoPlayTrack = -1;
            } else if (startPlaybackPending) {
                bServicePlaylistMatchesOurs = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !bServicePlaylistMatchesOurs)) {
                    playTrack(0);
                }
            } else {
                // Returns without touching startPlaybackPending when nothing is pending.
                return;
            }
            startPlaybackPending = false;
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance comes from the binder's serviceRef.
            audioService = (AudioService) (((ServiceBinder) service).serviceRef.get());
            serviceBound = true;

            // Refreshed first, so the controls reflect the service state before the playlist
            // reconciliation below.
            updatePlaybackUi();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    // A paused session of this playlist starts the blinking time label as soon as
                    // the screen connects.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (refreshBlinker != null) {
                            refreshBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without a playlist, or with an empty one, takes this activity's list
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    // use the service's copy of a matching playlist
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Unlike setupAdapter, a pending autoplay here plays regardless of the service
                // state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) (((ServiceBinder) service).serviceRef.get());
            cacheServiceBound = true;
            // The cache file is selected and the per-activity cache file merged, in that order,
            // before the sync pass reads any cache items.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Radio19121_cache.dat");
            // The cache pass brings the rows' cache states in line with the cached files
            cacheSyncTask = new CacheSyncTask();
            // The task reads the activity's playlist and services through this reference from its
            // background thread.
            cacheSyncTask.activity = Radio19121.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheStatusUpdater = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are shared by every screen that uses the service, so they are ignored
            // unless the service holds this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                // not for us so ignore
                return;
            }

            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name; valueOf throws when the extra is missing or
                // unknown.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        // Preparing already counts as playing, so the pause button appears before
                        // sound starts and the time resets to "0:00".
                        updateControls(true);

                        if (refreshBlinker != null) {
                            if (currentTimeView != null) {
                                refreshBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updateControls(false);

                        if (refreshBlinker != null) {
                            if (currentTimeView != null) {
                                refreshBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // Any title other than no_track is blanked on stop, so the last track's
                        // name does not linger.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    }
                    case Playing: {
                        // Playing performs the full update, which also restarts the once-a-second
                        // progress updater.
                        updatePlaybackUi();
                        updateControls(true);

                        if (refreshBlinker != null) {
                            if (currentTimeView != null) {
                                refreshBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    case Paused: {
                        updateControls(false);
                        if (refreshBlinker != null) {
                            // Paused leaves play visible and starts blinking the time label; the
                            // Preparing, Stopped and Playing states stop it again.
                            refreshBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn after each state change so their per-track state markers follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                if (seekBar != null) {
                    // The seek bar is updated only when it was looked up earlier, for example by a
                    // Stopped broadcast; the time text is always updated.
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0) {
                    message = getString(R.string.no_track);
                } else {
                    // While the service is stopped, new text replaces any title except no_track
                    // with an empty string, matching the Stopped handling above.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            message = "";
                        }
                    }
                }
                setTitleText(message);
            } else if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Service errors are shown in place of the track title.
                    setTitleText(errorMessage);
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided against the old
                // playlist, before it is replaced: the service has no playlist or holds a matching
                // one.
                boolean autoPlayPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getDefaultPlaylistMode();
                Playlist list = Radio19121_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    // Every loaded playlist starts with repeat off and the stored shuffle mode,
                    // whatever the saved file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncWithServicePlaylist(playlist);
                    setupAdapter();
                    // The loaded list is saved back through the manager right after it is
                    // installed.
                    savePlaylist();

                    // A service already on this playlist, or without one, takes the new list, so
                    // playback continues on the refreshed copy.
                    if (autoPlayPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (refreshBlinker != null) {
                            refreshBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy is usable, the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // is this the playlist we are using?
                boolean autoPlayPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getDefaultPlaylistMode();
                Playlist list = Radio19121_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncWithServicePlaylist(playlist);
                    // Same installation as for a load, without savePlaylist, because the expand
                    // intent asked the manager to save.
                    setupAdapter();

                    if (autoPlayPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This local name shadows the field of the same name; the field is not changed
                // here.
                String statusText = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING has an effect, hiding the refresh indicator.
                    PlaylistStatus error = PlaylistStatus.valueOf(statusText);
                    switch (error) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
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
     * Reconciles each row's cache state with the files on disk and with the service's playback. It
     * runs in the background and reports whether anything changed, so rows are redrawn only when
     * needed. activity must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio19121 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            // Nothing is done without a playlist or a bound cache service; the result is then
            // false.
            if (!(playlist == null || activity.audioCacheService == null)) {
                int i;
                boolean isWifi = NetworkState.isWifi();
                boolean isOnline = NetworkState.isOnline();
                if (activity.audioService != null) {
                    boolean matchesPlaylist = playlist.matches(activity.audioService.getPlaylist());
                    // The current item counts only when the service holds this playlist; otherwise
                    // the empty item is used, so no row matches as current.
                    AudioItem currentItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only items the cache service reports as downloaded have their flag
                            // and state checked against the file on disk.
                            if (activity.audioCacheService.isDownloaded(itemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
                                // A flagged item keeps its flag only with its file present. A
                                // DOWNLOADED item is flagged under that condition and reset to
                                // NONE otherwise.
                                if (cacheItem.flagged) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState itemCacheState = cacheItem.state;
                                // Queued items resume downloading while online, unless they cannot
                                // be downloaded or are live streams.
                                if (isOnline && itemCacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((itemCacheState == CacheItem.CacheState.PLAYING || itemCacheState == CacheItem.CacheState.STREAMING) && (!matchesPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the current item of the service's matching playlist gets its
                            // live state below.
                            if (!(matchesPlaylist && isCurrentItem)) {
                                continue;
                            }

                            // The current item is set to STREAMING or PLAYING while playing, or to
                            // PAUSED when paused; a stopped service leaves it unchanged.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the file checks run, so the playback states stay as
                    // they are.
                    int count = playlist.size();
                    for (i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String itemPath = item.uri;
                            if (activity.audioCacheService.isDownloaded(itemPath)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemPath);
                                if (cacheItem.flagged) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(itemPath, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemPath, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the pass finished uncancelled and changed something, and only
            // while the list view exists.
            if (!isCancelled() && ((Boolean) result).booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that the base class sets as this screen's content.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
        // access now granted and a request pending, the flow continues with the storage permission
        // step; otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingItemIndex == -1)) {
                    checkPermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable playlists the manager's status is read again on return to the screen:
        // EXPANDED triggers another expansion, SAVED reloads with the one-day maximum age, and
        // other statuses change nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio19121_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reread on every start, so a preference change made elsewhere applies when the screen
        // returns.
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;

            // The START action with player type 3 binds the service and creates it if needed.
            Intent playerStartIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
            playerStartIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);

            bindService(playerStartIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service, for the cache pass
        if (!cacheServiceBound) {
            // Taken from the bindService result, so a failed bind is not unbound in onStop.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Receivers are created and registered only when absent, so repeated starts do not
            // register duplicates; all filters add the DEFAULT category.
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio19121.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls up to date with a service that is already bound; otherwise the
        // connection callback does it.
        updatePlaybackUi();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over its non-configuration instance and cleared in onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are saved each time the screen loses focus.
        savePlayerState();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio19121_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while a bind is only in progress, and resets both flags so onStart binds
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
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

        // Dropped so the next start looks these views up again and updatePlaybackUi rewrites the
        // title.
        trackTitleView = null;
        seekBar = null;

        // Blinking and progress updates stop, and the time label is left visible rather than stuck
        // in its hidden phase.
        if (refreshBlinker != null) {
            refreshBlinker.stop();
        }
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        // Stops any running lookup so its callback does not act on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The item is saved only while a lookup is running, which is how onCreate recognises an
        // interrupted lookup.
        if (trackInfoItem != null) {
            bundle.putParcelable(RETAINED_GETTING_INFO, trackInfoItem);
        }
        bundle.putString(RETAINED_BAD_HTML, lastBadHtml);
        bundle.putBoolean(RETAINED_SHOW_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is open; otherwise no
        // offset is stored and onCreate defaults to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        bundle.putBoolean(NEED_REFRESH_ACTION, needRefresh);
        bundle.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        // The current title text is saved so onCreate can show it again at once.
        bundle.putString(STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs once a second while playing: it reads the service position, updates the seek
            // bar when present and the time text, and reposts itself only while playback
            // continues.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means unknown and shows "0:00".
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
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created with the activity on its thread; showTrackInfo and the asset-error path post dialog
     * work through it.
     */
    private final Handler handler = new Handler();

    /**
     * Current blink phase; each tick shows the label when this is true and hides it otherwise,
     * then flips it.
     */
    private boolean labelVisible = false;
    // toggles the time label while playback is paused
    private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // INVISIBLE keeps the label's space in the layout, so the controls do not shift while
            // it blinks.
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                labelVisible = !labelVisible;
            }
        }
    });

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        // A swatch of -1 leaves the controls background as it is; the title colour is still
        // applied, where -1 means derive it from the toolbar theme.
        if (swatchRgb != -1) {
            controlsBackgroundColor = swatchRgb;
            LinearLayout musicControlsContainer = findViewById(R.id.music_controls);
            if (musicControlsContainer != null) {
                musicControlsContainer.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
