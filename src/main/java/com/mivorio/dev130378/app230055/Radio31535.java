/*
 * Runs a radio track list screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService and keeps each row's cache state in step with AudioCacheService. The playlist
 * is either built straight from resource arrays or, when those arrays describe an expandable list,
 * loaded, expanded and saved by Radio31535_PlaylistManager. That manager gets the list through the
 * static setCurrentPlaylist handoff and answers with local broadcasts, which
 * PlaylistManagerReceiver turns back into the playlist field. onStart binds both services and
 * registers three local receivers, and onStop releases them, so every service call must tolerate a
 * null service. Commands go out as intents carrying the service's own action strings, and state
 * comes back through AudioServiceReceiver; context-menu items carry the track index as item id and
 * the action as group id.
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

public class Radio31535 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getAccentColor before any share
     * text is built, because the share fallback passes it to AppUtils.getAppName.
     */
    int accentColor = -1;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it. It
     * is kept across recreation, it gates the field filling in onPrepareDialog, and in onCreate it
     * forces a playlist load with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * The six trackInfo strings hold what the info dialog shows. onPrepareDialog hides a section
     * whose string is null or empty, and onSaveInstanceState and onCreate carry them across
     * recreation under matching keys.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;
    /**
     * Vertical scroll offset of the info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onPrepareDialog restores it with a posted scrollTo, and every fresh lookup
     * result resets it to 0 so new info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Set in playerConnection from the binder's serviceRef. onStop unbinds but leaves this
     * reference in place; only onDestroy clears it, so the null checks below are what guard calls
     * before the first bind.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Holds the return value of bindService, and the connection callback sets it true again.
     * onStop unbinds only when it is true, so a bind that failed is never unbound.
     */
    private boolean cacheBound;
    private CacheStatusListener cacheHelper;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Item whose details the progress dialog is fetching. It is saved as a parcelable, and on
     * recreation a non-null value makes onCreate ask for a fresh playlist. It is cleared once a
     * result arrives, on cancel and in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running lookup task, whichever of the three kinds it is. Cancelling the progress dialog
     * and onDestroy both cancel it, and every result path sets it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the live stream whose stats lookup last failed with code -3 or -1; isNewErrorHtml
     * then reports false for it, so that stream's info opens without another stats request. Being
     * volatile, a write on any thread is seen by reads on every other thread.
     */
    volatile String lastBadHtml;
    /**
     * Asks for playback from track 0 once both a playlist and the service exist;
     * refreshPlaylistAdapter and onServiceConnected consume it. onCreate always sets it false.
     */
    private boolean autoPlayPending;
    /**
     * The four enable flags gate both the context-menu entries built in onCreateItemContextMenu
     * and their handlers in onContextItemSelected; with these defaults only sharing is offered.
     */
    private boolean enableAlarmSound = false;
    private boolean enableNotificationSound = false;
    private boolean enableRingtone = false;
    private boolean enableShare = true;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
     * and it is saved across recreation.
     */
    private boolean refreshEnabled;
    /**
     * Set when a refresh should show progress but the refresh menu item does not exist yet;
     * onCreateOptionsMenu then replays startRefreshAction, which clears it once the item is
     * expanded.
     */
    private boolean refreshInProgress;
    private boolean retainingInstance;
    /**
     * The list this screen shows. When the bound service already holds a matching playlist,
     * playerConnection replaces this field with the service's own object, so changes through
     * either reference affect both.
     */
    private Playlist playlist;
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected LinearLayoutManager playlistLayoutManager;
    protected RecyclerView playlistView;
    private SeekBar seekBar;
    /**
     * True from the moment bindService is called until onStop. Together with serviceBound it lets
     * onStop unbind a bind that is still in flight, and it stops onStart and playTrack from
     * binding a second time.
     */
    private boolean serviceBindRequested = false;
    /**
     * Set only once the connection is established; playTrack uses it to choose between binding and
     * refreshing the now-playing views.
     */
    private boolean serviceBound = false;
    private boolean showShareAction = true;
    /**
     * Background pass started when the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;
    private ImageButton pauseButton;
    private ImageButton playButton;
    private ImageButton stopButton;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is read only
     * on first creation and is consumed once by whichever of refreshPlaylistAdapter or
     * onServiceConnected runs with both playlist and service available.
     */
    private int autoPlayTrack = -1;
    private TextView currentTimeView;
    /**
     * Last text handed to setTrackTitle, kept even while the view is missing. It is saved across
     * recreation, and the receivers compare it with the no_track string to decide whether a
     * stopped player should blank the title.
     */
    private String statusText;
    private TextView trackTitleView;
    /**
     * Whether the resource arrays describe a list that needs the playlist manager; it decides
     * between manager loading and direct building, and whether onStop and onRestart talk to the
     * manager.
     */
    private boolean playlistExpandable;
    /**
     * Ids for the managed dialogs: 2 is the info dialog and 3 the progress dialog shown while info
     * is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Type and track index of a ringtone request waiting for a permission answer; -1 in both means
     * nothing is waiting. onActivityResult and onRequestPermissionsResult read them back, and
     * every path that ends a request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingRequestIndex = -1;
    /**
     * These three codes serve as context-menu group ids and as permission request codes, and
     * setRingtoneAfterPermission maps them onto RingtoneManager types. They must stay distinct
     * from the other group ids 4, 6 and 11 to 19 used in onContextItemSelected.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * waiting ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * lookup callbacks run on the UI thread, where dialogs and fields may be touched.
     */
    private final Handler uiHandler = new Handler();
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick run of mode changes replaces the text shown
     * instead of stacking several toasts.
     */
    private Toast toast = null;
    private int displayRotation = -1;
    /**
     * Root view of the info dialog, inflated in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its children, and it stays null until the dialog is first
     * created.
     */
    private View trackInfoView;

    private static final String DETAIL_ID = "Radio";
    /**
     * File name the playlist manager loads from and saves to; loadPlaylist, savePlaylist,
     * expandPlaylist and the download-then-play load intent all pass this same name.
     */
    private static final String PLAYLIST_FILENAME = "Radio31535_playlist.json";
    /**
     * Named preferences file for shuffle and repeat; getAudioPreferences opens it in private mode.
     */
    private static final String PREFS_NAME = "com.mivorio.dev130378.app230055.AudioActivity";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_LIST_INDEX = "listIndex";
    /**
     * Shuffle and repeat are stored as enum names and read back with valueOf, so the enum
     * constants must keep their names or reading the stored value throws IllegalArgumentException.
     */
    private static final String KEY_PLAYBACK_ORDER = "PLAYLIST_MODE";
    private static final String KEY_PLAYBACK_REPEAT = "REPEAT_MODE";

    private static boolean enabled = true;

    private static MivorioActivity.ActivityHelper parentLookup = new MivorioActivity.ActivityHelper();

    private int swatchColor;
    /**
     * -1 - 0x20000000 evaluates to 0xDFFFFFFF, an ARGB colour with alpha 0xDF. applyThemeColor
     * replaces it when it can resolve a toolbar colour.
     */
    private int themeColor = -1 - 0x20000000;
    private int secondaryColor = -1 - 0x20000000;

    /**
     * Lowercases DETAIL_ID and appends a suffix, so "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return DETAIL_ID.toLowerCase() + "_event";
    }

    /**
     * Builds "title (artist, album, year)", listing only the non-empty parts. For example "Song",
     * "A" and "1999" give "Song (A, 1999)". A shareable item appends a space and its uri. With no
     * title only the uri is used, and a null item gives an empty track. A non-empty result is
     * wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String track = "";

        if (item != null) {
            track = item.title;

            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Example of the branches below: no artist, album "B" and empty year give "Song
                // (B)"; artist "A" with year "1999" and no album gives "Song (A, 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    track += " (";

                    if (hasArtist) {
                        track += artist;

                        if (hasAlbum) track += ", " + album;
                        if (hasYear) track += ", " + year;
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear) track += ", " + year;
                    } else if (hasYear) {
                        track += year;
                    }

                    track += ")";
                }

                if (item.isRemote()) {
                    if (track.length() > 0) track += " ";
                    track += item.uri;
                }
            } else {
                track = "";

                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    track = item.uri;
                }
            }
        }

        if (track.length() > 0) {
            track = getString(R.string.listening_to, track);
        }
        return track;
    }

    /**
     * Stores type and index first so a permission callback can finish the job later. Without
     * WRITE_EXTERNAL_STORAGE it asks for it, showing an explanation dialog first when the platform
     * advises one, using ringtoneType as the request code, and returns; onRequestPermissionsResult
     * then calls setRingtone. With the permission already granted it maps the code to a
     * RingtoneManager type, sets the sound and clears the pending pair.
     */
    private void setRingtoneAfterPermission(int ringtoneType, int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingRequestIndex = itemIndex;

        int permission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both buttons share this listener, so it switches on which; any
                                // value other than the two buttons also drops the waiting request.
                                switch (which) {
                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                    case Dialog.BUTTON_POSITIVE: {
                                        // Request the permission.
                                        ActivityCompat.requestPermissions(Radio31535.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    }
                                    case Dialog.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingRequestIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                            }
                        });
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }

            return;
        }

        // Example: NOTIFICATION_SOUND, code 2, becomes RingtoneManager.TYPE_NOTIFICATION; a code
        // outside 1 to 3 hits default and only clears the pending pair.
        switch (ringtoneType) {
            default: {
                break;
            }
            case RINGTONE: {
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case NOTIFICATION_SOUND: {
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case ALARM_SOUND: {
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Positive and negative buttons both call clickListener, so callers must check which; a
     * dismissal with back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Takes a RingtoneManager type, not this class's codes 1 to 3, and throws
     * IllegalArgumentException for anything else. setRingtone passes only types produced by the
     * mapping in setRingtoneAfterPermission or onRequestPermissionsResult.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
        }
    }

    /**
     * Stores the request, then on OK opens the system screen for modifying settings and waits for
     * onActivityResult with code 50. Cancel, negative and dismissal drop the request, so only the
     * settings route keeps the pending pair alive.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        pendingRequestType = ringtoneType;
        pendingRequestIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                            case Dialog.BUTTON_POSITIVE: {
                                // Open system settings screen for this permission.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri names this app, so the settings screen opens on
                                // this app's own toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case Dialog.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingRequestIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingRequestIndex = -1;
                    }
                });
    }

    /**
     * Writes the mode to the activity's playlist and to the service's playlist, which may be the
     * same object. It then persists the name with commit, which writes synchronously, so
     * getPlaybackOrder sees the new value at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(KEY_PLAYBACK_ORDER, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through setRepeatMode and to the activity's playlist field, then
     * is persisted; PlaylistManagerReceiver reapplies the stored value to each loaded or expanded
     * list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(KEY_PLAYBACK_REPEAT, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only when bound and the service holds an equal playlist (matches). It says nothing
     * about whether audio is actually playing.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Shuffle and repeat live in this named file, while list index and track state go to
     * getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * A stored preference wins. Without one the order falls back to the activity's playlist, then
     * the bound service, then SEQUENTIAL, so the result is never null.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null && preferences.contains(KEY_PLAYBACK_ORDER)) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(KEY_PLAYBACK_ORDER, null));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Hands a builder-made playlist to the manager through the static setCurrentPlaylist before
     * starting it, along with the resource ids of the four track arrays and the file name, and
     * asks for a save after expanding. The answer arrives as a PLAYLIST_EXPANDED or ERROR
     * broadcast. startRefreshAction shows progress until PlaylistManagerReceiver calls
     * stopRefreshAction.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio31535_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.path = "Radio31535/radio_playlist_230055_130378_31535";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        // Repeat is OFF here, but PlaylistManagerReceiver overwrites it with the stored repeat
        // mode once the expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio31535_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio31535_track_files);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio31535_track_titles);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio31535_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio31535_track_types);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAction();
    }

    /**
     * Uses the same static handoff as expandPlaylist: the current playlist is published before the
     * SAVE intent starts the manager.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.action.SAVE", null, this,
                Radio31535_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio31535_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The age limit travels in MAX_AGE_MILLISECS. onCreate passes 0 when fresh data is wanted and
     * one day otherwise, and onRestart passes one day. A PLAYLIST_NOT_LOADED answer makes the
     * receiver expand the list instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.action.LOAD", null, this,
                Radio31535_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Creates the adapter the first time, with this activity as both click and context-menu
     * listener, and afterwards only swaps its playlist. It then scrolls to the saved row and, once
     * playlist and service both exist, consumes any auto-play request.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio31535));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences activityPreferences = getPreferences(MODE_PRIVATE);

        if (activityPreferences != null) {
            // The row index comes from savePlaybackState, which stores the first fully visible
            // row; without a saved value the list opens at row 0.
            int listIndex = activityPreferences.getInt(KEY_LIST_INDEX, 0);

            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isAudioServicePlaylist = playlist.matches(audioService.getPlaylist());

                // Auto play starts only when the service is stopped, or is paused on a different
                // playlist. The request is consumed either way.
                if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isAudioServicePlaylist = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isAudioServicePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }

    }

    /**
     * A null TelephonyManager counts as telephony present, so only a device reporting
     * PHONE_TYPE_NONE yields false; setRingtone and the context menu use it to withhold the phone
     * ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Marks the track current in the activity's list, then, with the service and an adapter item
     * present, hands the playlist to the service and starts its play action with the index. It
     * does nothing at all without a service. playlistView must already exist, as onCreate sets it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);

            startService(intent);

            // Dropping the cached title view makes updateNowPlaying call setTrackTitle again,
            // which is how the title changes to the new track.
            trackTitleView = null;

            // Before the connection exists the play intent doubles as the bind intent and the
            // views are refreshed later in onServiceConnected; once bound the views refresh at
            // once.
            if (!serviceBound) {
                serviceBindRequested = true;

                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Acts only while the service holds this screen's playlist. It shows the title if the view is
     * not cached, the elapsed time (0:00 when the position is -1), and the play or pause button.
     * While audio plays it restarts the one-second progress ticks, removing any earlier post first
     * so only one chain runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Looks the view up on first use and caches it; onStop does not clear this cache, unlike the
     * title view.
     */
    private void setCurrentTime(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved instance state still
     * carries the latest title.
     */
    private void setTrackTitle(String titleText) {
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false, which makes
     * onPrepareDialog show the info without a stats request.
     */
    private boolean isNewErrorHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Needs the cache service bound, since the path comes from its getFilePath; a null or empty
     * name gives false without touching the file system.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Callback target of the stats lookup. It clears task and pending item at once, then on the UI
     * thread closes the progress dialog, fills the fields and opens the info dialog. The !=
     * against ListenerStats.empty() compares references, so only that exact object counts as no
     * stats.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats listenerStats) {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String separator = System.getProperty("line.separator");

                        if (listenerStats.getSongTitle().length() > 0) {
                            // Example: station title "Station" and song title "Song" give
                            // "Station", two line separators, then "Song".
                            trackInfoTitle = item.title + separator + separator + listenerStats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero online field picks the online text; the five status lines are
                        // joined with the platform line separator.
                        trackInfoShoutcast = getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, listenerStats.bitrate);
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

                    isNewErrorHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the track-info fields, the step that Radio31535TrackInfoListener and
     * Radio31535TrackInfoFallback take first.
     */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Shows the fields in the track-info dialog when it is already open. */
    void updateTrackInfoViews() {
        if (showingTrackInfo && trackInfoView != null)
            showDialog(DIALOG_TRACK_INFO);
    }

    /** The next track-info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    // Keeps the service's current track when it already plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has no playlist yet, none of the index work runs and newPlaylist is
        // simply handed over. A non-matching service playlist makes the method return without
        // touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Skipped when the service already holds newPlaylist itself, so it gets only the
                // playback state.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept unless it is -1 or points at an item other
                    // than the service's current item. In that case the current item is searched
                    // in newPlaylist by item, then by uri. Example: service index 3 holding
                    // another item, current item found at 5 in newPlaylist, so newPlaylist becomes
                    // current at 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();

                        if (currentAudioItem != null) {
                            index = newPlaylist.indexOf(currentAudioItem);

                            if (index == -1) {
                                index = newPlaylist.indexOf(currentAudioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied in both cases, so a list that replaces the
                // service's own keeps showing playing or paused.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Returns from the write-settings screen. The permission is checked again rather than trusted
     * from resultCode. When granted, setRingtoneAfterPermission resumes the stored request and may
     * still ask for storage permission; when not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestIndex != -1) {
                    setRingtoneAfterPermission(pendingRequestType, pendingRequestIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts at the list's current index, or 0 without
     * a list. Pause and stop send the matching action. Previous and next go to the service only
     * when it plays this list; otherwise they just move the local selection. Shuffle toggles and
     * repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                        intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);

                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);
                    }
                    break;
                }
                case R.id.prev: {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else if (playlist != null) {
                        // Moves only the highlighted track; nothing starts playing until play is
                        // pressed.
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.next: {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceMode.MANUAL);

                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
                case R.id.indicator_shuffle: {
                    // The toggle reads the stored order, so it flips what was last saved even when
                    // the playlist field holds something else.
                    Playlist.ShuffleMode mode = getPlaybackOrder();

                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat: {
                    // The cycle is OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; without a
                    // playlist the current mode counts as OFF, so the first tap selects ONE_TRACK.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * The item id is the track position given in onCreateItemContextMenu and the group id picks
     * the action. That method adds groups 6, 1, 2, 3 and 4, and groups 11 to 19 are handled as
     * well. A case that breaks instead of returning still ends at the final return true, so the
     * base class handles only the default group and id -1.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An id of -1 carries no track position, so the base class handles it.
        if (id == -1) return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            default: {
                return super.onContextItemSelected(item);
            }
            // Groups 14 and 15 both play the chosen track through playTrack.
            case 14:
            case 15: {
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            }
            // Pause only when the service plays this list and the chosen row is its current track;
            // otherwise the case falls out with no effect.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isAudioServicePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (isAudioServicePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(intent);

                        return true;
                    }
                }
                break;
            }
            // Stop follows the same rule as pause: only the current row of the list the service is
            // playing.
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isAudioServicePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (isAudioServicePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        startService(intent);

                        return true;
                    }
                }
                break;
            }
            // Resets the stored listening progress of the track to 0. For the track playing now it
            // also stops playback first. Without the cache service nothing is reset, and the rows
            // redraw only when a reset happened.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean isAudioServicePlaylist = playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    boolean refreshPlaylist = false;

                    if (isAudioServicePlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            String uri = playlist.getUri(id);

                            audioCacheService.setItemProgress(uri, 0);
                        }

                        refreshPlaylist = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(id);

                        audioCacheService.setItemProgress(uri, 0);

                        refreshPlaylist = true;
                    }

                    if (refreshPlaylist) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();

                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy. The bound cache service is called directly; otherwise the
            // same request goes out as a DELETE intent that starts the cache service.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }
            // Download-then-play for non-live downloadable items. It builds a PLAY intent with
            // index, player type 3, playlist id, manager prefix and title, plus a nested
            // PendingIntent that reloads the playlist from file, and gives the cache service the
            // whole thing to fire once the download ends.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int startPlayRequest = RequestCodes.next();

                        Playlist trackPlaylist = playlist;
                        String trackTitle = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY",
                                null, this, AudioService.class);

                        intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", id);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);

                        if (trackPlaylist != null) {
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", trackPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio31535_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio31535_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        // Separate RequestCodes.next() values keep the load and play
                        // PendingIntents apart, since with flags 0 a PendingIntent whose request
                        // code and intent match an existing one is reused instead of created.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);

                        intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                startPlayRequest, intent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
                break;
            }
            // Plain download with AUTOPLAY false; live streams and items that are not downloadable
            // fall out and are still reported as handled.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);

                            startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }
            // Cancel works only with the cache service bound; unlike download and delete there is
            // no intent route.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);

                        return true;
                    }
                }
                break;
            }
            // Stores the item and opens the progress dialog; onPrepareDialog starts the actual
            // lookup from pendingItem. The case reports handled even when the row has no item.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        pendingItem = audioItem;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }
            // Each sound type needs its enable flag. canWriteSettings is true below API 23, so
            // there it goes straight to the permission step; otherwise the user is first sent to
            // the write-settings screen.
            case NOTIFICATION_SOUND: {
                if (enableNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(NOTIFICATION_SOUND, id);

                        return true;
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, id);

                        return true;
                    }
                }
                break;
            }
            case ALARM_SOUND: {
                if (enableAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(ALARM_SOUND, id);

                        return true;
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND, id);

                        return true;
                    }
                }
                break;
            }
            case RINGTONE: {
                if (enableRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(RINGTONE, id);

                        return true;
                    } else {
                        requestWriteSettingsPermission(RINGTONE, id);

                        return true;
                    }
                }
                break;
            }
            // Share text comes from buildNowPlayingText; when that is empty the app name goes into
            // the listening_to text instead.
            case 4: {
                if (enableShare) {
                    String nowPlaying = "";
                    Intent sendIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);

                        if (audioItem != null) {
                            nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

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

                        return true;
                    }
                }
                break;
            }
        }

        return true;
    }

    /**
     * Builds the views, restores saved fields, reads the auto-play extra only on a first start,
     * then gets a playlist. If the manager is not already loading, an expandable list is loaded
     * from file and a plain one is built from resources at once; if it is loading, only the flags
     * are restored and the broadcast supplies the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio31535_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the inflated root's own id instead of replacing it with an id from the
            // stub.
            controlsStub.setInflatedId(View.NO_ID);

            View controlsView = controlsStub.inflate();

            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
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

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, which lets it skip a full
        // relayout on each notifyDataSetChanged.
        playlistView.setHasFixedSize(true);

        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getAccentColor(this);
        }

        boolean refreshOnline = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending item means a lookup was under way; refreshOnline then forces the playlist
            // load below to use a zero age limit.
            refreshOnline = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) setTrackTitle(statusText);

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Extras are read only on first creation, so a rotation does not start auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        if (!Radio31535_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio31535_track_types, R.array.Radio31535_track_files);

            if (playlistExpandable) {
                refreshEnabled = true;

                long maxAgeMillis = 0;

                if (showingTrackInfo || refreshOnline) {
                    maxAgeMillis = 0;
                } else {
                    // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day; with the info dialog open or
                    // a lookup pending the limit is 0.
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.path = "Radio31535/radio_playlist_230055_130378_31535";
                // withResources returns the builder that is used from here on, so its result is
                // stored back into builder.
                builder = builder.withResources(this,
                        R.array.Radio31535_track_files, R.array.Radio31535_track_titles,
                        R.array.Radio31535_track_descriptions, R.array.Radio31535_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio31535_track_types, R.array.Radio31535_track_files);
                refreshEnabled = playlistExpandable;
            }

            // An expansion already running, for example from before recreation, gets its refresh
            // progress shown again.
            if (Radio31535_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to resolve the colour from the toolbar theme;
        // onToolbarSwatchReady later calls it with a real colour.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created here once per id and reused, while onPrepareDialog runs on every
     * showDialog call. removeDialog discards the instance, so the progress dialog is rebuilt each
     * time and the info dialog's fields are refilled whenever showDialog runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);

                // A fresh view with no parent is inflated each time the dialog is created,
                // replacing the field, so onPrepareDialog always fills the view the live dialog
                // holds.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a later showDialog from
                                // updateTrackInfoViews and the instance state no longer treat the
                                // dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });

                return builder.create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog pd = new ProgressDialog(this);

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling while fetching cancels the task and drops the pending item. Without a
                // recorded task the cancel changes nothing here.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return pd;
            }
        }
    }

    /**
     * Inflates the menu, promotes share to an always-shown action or removes it, and keeps refresh
     * only when refreshEnabled. A refresh started before the menu existed is replayed now that
     * refreshMenuItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Cancels a running lookup and drops service and item references; unbinding and receivers were
     * already handled in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Refresh saves the scroll position and state before expanding. The shuffle items leave
     * handled false, so super also sees them after the mode changes. Share prefers the service's
     * now-playing text and falls back to the selected playlist item, then to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            default: {
                handled = false;
                break;
            }
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                handled = false;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                String trackName = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    trackName = audioService.getNowPlayingText();

                    // The no_track placeholder text is never shared as a track name.
                    if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackName);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service has no current track and the list has a
                    // selection; buildNowPlayingText handles a null item by returning an empty
                    // string.
                    AudioItem currentItem = playlist.getCurrentItem();

                    nowPlaying = buildNowPlayingText(currentItem);
                }

                if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);

                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        if (!handled) return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Saves the scroll position and state each time the screen leaves the foreground, so
     * refreshPlaylistAdapter can restore the row later.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the player
     * state name and current index, in the activity's own preferences from getPreferences; all of
     * it is skipped without a layout manager.
     */
    private void savePlaybackState() {
        if (playlistLayoutManager != null) {
            int listIndex = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) listIndex = 0;

            SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * For the info dialog it fills five sections, each with heading, divider and text, hiding all
     * three when the value is empty. For the progress dialog it starts the lookup: live streams
     * get a stats task unless their uri is marked bad, assets get AssetInfoTask, and other items
     * get StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        final ScrollView scrollView;

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                // A missing or empty title shows the track_has_no_title text instead of a blank.
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (infoText != null) {
                        infoText.setText(trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (infoText != null) {
                        infoText.setText(trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (infoText != null) {
                        infoText.setText(trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (infoText != null) {
                        infoText.setText(trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (infoText != null) {
                        infoText.setText(trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would clamp to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (infoText != null) infoText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null pending item, for example after the lookup already finished, leaves nothing
            // to fetch, and the dialog is removed on a later loop pass.
            final AudioItem item = pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri marked bad skips the network request and shows the info with no stats
                    // straight away.
                    if (isNewErrorHtml(item.uri)) {
                        pendingItem = item;

                        ShoutcastInfoTask.ResolveListener shoutcastListenerStatsCallback = new ShoutcastInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(ListenerStats serverStats) {
                                showTrackInfo(item, serverStats);
                            }

                            @Override
                            public void onError(String uri, int code) {
                                // Only codes -3 and -1 keep the stream from being asked again.
                                if (code == -3 || code == -1)
                                    lastBadHtml = uri;
                            }
                        };

                        ShoutcastInfoTask shoutcastInfoTask = new ShoutcastInfoTask(shoutcastListenerStatsCallback);

                        trackInfoTask = shoutcastInfoTask;

                        shoutcastInfoTask.execute(new String[]{
                                item.uri
                        });
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo trackInfo) {
                            trackInfoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        // A null trackInfo removes the progress dialog without
                                        // opening the info dialog.
                                        if (trackInfo != null) {
                                            trackInfoTitle = trackInfo.title;
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoDescription = item.description;
                                            trackInfoShoutcast = "";

                                            trackInfoScrollY = 0;

                                            showingTrackInfo = true;

                                            showDialog(DIALOG_TRACK_INFO);

                                            isNewErrorHtml(item.uri);
                                        }
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);

                        trackInfoTask = assetInfoTask;

                        try {
                            String assetPath = item.uri;
                            String folder = playlist.folder;

                            if (folder != null && !"".equals(folder)) {
                                // Asset uris are relative to the playlist's folder: folder "radio"
                                // and uri "a.mp3" open "radio/a.mp3".
                                assetPath = folder + '/' + assetPath;
                            }

                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetPath);

                            assetInfoTask.execute(new AssetFileDescriptor[]{
                                    assetFileDescriptor
                            });
                        } catch (IOException e) {
                            // When openFd fails, the info dialog still opens, with only the item's
                            // title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = item.description;
                                        trackInfoShoutcast = "";
                                        trackInfoScrollY = 0;

                                        showingTrackInfo = true;

                                        showDialog(DIALOG_TRACK_INFO);

                                        isNewErrorHtml(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);

                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(new String[]{
                                item.uri
                        });
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are this class's codes 1 to 3, so the pending index gives the track. Every
     * code, granted or not and handled here or by super, ends with the pending pair cleared.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }

        pendingRequestType = -1;
        pendingRequestIndex = -1;
    }

    /**
     * Only an expandable list is refreshed here. A manager status of EXPANDED leads to a new
     * expansion, and SAVED reloads the file with a one-day limit, 86,400,000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio31535_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L * 60 * 60 * 1000L);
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
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live dialog only while it is open; otherwise the last
     * stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent for player type 3 and binds the cache service.
     * It registers receivers for playback, ringtone and playlist broadcasts, then refreshes the
     * now-playing views. The null checks stop a second registration when onStart runs again
     * without an onStop in between.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service, for the cache pass
        if (!cacheBound) {
            // The bind result is stored, so a bind that failed leaves cacheBound false and onStop
            // skips the unbind.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new
                    IntentFilter("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Saves an expandable list unless a save is already under way, cancels the cache pass, unbinds
     * both services and unregisters all three receivers. It also stops progress ticks and blinking
     * and collapses the refresh action, so no callback touches views while the screen is hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio31535_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested counts as bound, so a bind still waiting for its callback is
        // released as well.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        stopTimeBlink();

        // Clearing the cached title view makes the next updateNowPlaying reload the title; the
        // seek bar is looked up again by resetProgress.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAction();
    }

    /**
     * -1 means no swatch was found, so only the text and icon colours are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryTextColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(this.swatchColor);
        }

        applyThemeColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the row position as its item id, which onContextItemSelected passes to its
     * action; invalid positions get no entries at all.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);

                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The phone ringtone is offered only on devices with telephony, matching the check in
            // setRingtone.
            if (enableRingtone && hasTelephony()) {
                menu.add(RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (enableNotificationSound) {
                menu.add(NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (enableAlarmSound) {
                menu.add(ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (enableShare) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return DETAIL_ID;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio31535_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * -1 resolves the colour from the toolbar theme's primary colour; if the theme attribute is
     * missing, themeColor keeps its old value. secondaryColor is the theme's tint of that colour.
     * The result tints play, pause, stop, the title and the elapsed time.
     */
    private void applyThemeColor(int primaryTextColor) {
        if (primaryTextColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeAttr != 0) {
                Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);

                primaryTextColor = ThemeUtils.getPrimaryColor(toolbarTheme);
                themeColor = primaryTextColor;
            }
        } else {
            themeColor = primaryTextColor;
        }

        secondaryColor = themeColor;

        int toolbarThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

        if (toolbarThemeAttr != 0) {
            Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarThemeAttr);

            secondaryColor = ThemeUtils.getTintColor(toolbarTheme, themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Requires mounted external storage and a non-live item. A true hasTelephony() is needed only
     * for TYPE_RINGTONE; the other types go straight to SetRingtoneService.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;

                // An invalid index leaves the item null, which leads to the could-not-get-item
                // toast below.
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                        return;
                    } else {
                        // Example: on a device without telephony TYPE_RINGTONE shows the
                        // unable_to_set_ringtone_on_wifi toast, while TYPE_ALARM still goes to the
                        // service.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);

                            return;
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                            return;
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return;
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            return;
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlaylistPlaying());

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
     * Null or empty messages show nothing; otherwise the one reused Toast has its text replaced.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * With the menu item present the progress shows at once and the flag is cleared; without it
     * the flag stays true for onCreateOptionsMenu to replay.
     */
    private void startRefreshAction() {
        refreshInProgress = true;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            refreshInProgress = false;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu creation does not replay a
     * refresh that has ended.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshInProgress = false;
    }

    /**
     * Below API 23 there is no write-settings permission to check, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Sets the seek bar to 0 if one is found and the time to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Stops the blinking of the elapsed time and leaves it visible.
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts the BlinkTimer whose runnable toggles the elapsed time; used while paused.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Runs once per cache-service connection off the UI thread. It walks the playlist and brings
     * each item's cache flag and state in line with the files on disk and with the service's
     * playback. activity must be set before execute. It returns whether anything changed, so
     * onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Radio31535 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean online = NetworkState.isOnline();

                if (activity.audioService != null) {
                    boolean isServicePlaylist = currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item and isServicePlaylist is false, so the current-item updates
                    // below are skipped.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = currentPlaylist.size();

                    // isCancelled is checked each round, so the cancel in onStop ends the pass
                    // between items.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A flagged item whose file is gone loses the flag; an unflagged
                                // DOWNLOADED item gains the flag if its file exists, otherwise its
                                // state resets to NONE.
                                if (cacheItem.flagged) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued downloads restart only while online and only for
                                // downloadable non-live items. A PLAYING or STREAMING mark on an
                                // item the service is not playing now becomes STOPPED.
                                if (online && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while audio
                            // plays and PAUSED while paused; in any other state the continue
                            // leaves its record untouched.
                            if (isServicePlaylist && isCurrent) {
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service bound only files and flags are reconciled; playback states
                    // are left alone.
                    int size = currentPlaylist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.flagged) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only for a finished pass that changed something and while the list view
            // exists.
            if (!isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this screen's list. State changes update
     * title, buttons, time and blinking, then redraw the rows. Position changes move the seek bar
     * and time. Now-playing text updates the title, and errors replace it with the message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!Radio31535.this.isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name, so the service must always
                // send a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (Radio31535.this.audioService != null) {
                            Radio31535.this.setTrackTitle(Radio31535.this.audioService.getNowPlayingText());
                        }
                        Radio31535.this.updatePlayPauseButtons(true);
                        Radio31535.this.stopTimeBlink();
                        if (Radio31535.this.seekBar != null) {
                            Radio31535.this.seekBar.setProgress(0);
                        }
                        Radio31535.this.setCurrentTime("0:00");
                        break;
                    // A stop blanks the title unless it already shows the no_track text.
                    case Stopped:
                        Radio31535.this.resetProgress();
                        Radio31535.this.updatePlayPauseButtons(false);
                        Radio31535.this.stopTimeBlink();
                        if (Radio31535.this.statusText != null
                                && !Radio31535.this.statusText.equals(Radio31535.this.getString(R.string.no_track))) {
                            Radio31535.this.setTrackTitle("");
                        }
                        break;
                    // updateNowPlaying restarts the one-second progress ticks that stop when
                    // playback stops.
                    case Playing:
                        Radio31535.this.updateNowPlaying();
                        Radio31535.this.updatePlayPauseButtons(true);
                        Radio31535.this.stopTimeBlink();
                        break;
                    // While paused the time blinks; Preparing, Stopped and Playing all stop the
                    // blinking and leave the time visible.
                    case Paused:
                        Radio31535.this.updatePlayPauseButtons(false);
                        Radio31535.this.startTimeBlink();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Radio31535.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // With a seek bar present both bar and time move; without one only the time text
            // changes.
            if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio31535.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    Radio31535.this.seekBar.setProgress(position);
                    Radio31535.this.setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                Radio31535.this.setCurrentTime(TimeFormatter.format(position));
                return;
            }

            if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    // Example: text "Song" arrives while the service is stopped and the title
                    // shows anything other than no_track, so the title is blanked rather than set
                    // to "Song".
                    if (Radio31535.this.audioService != null
                            && Radio31535.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio31535.this.statusText != null
                            && !Radio31535.this.statusText.equals(Radio31535.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    // An empty or missing text shows the no_track string.
                    nowPlayingText = Radio31535.this.getString(R.string.no_track);
                }
                Radio31535.this.setTrackTitle(nowPlayingText);
                return;
            }

            // The condition reduces to the action being ERROR; TRACK_CHANGED ends here with no
            // change.
            if (!"com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio31535.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Turns manager broadcasts into playlist changes. LOADED and EXPANDED adopt the manager's list
     * with the stored modes, sync it with the service and redraw. LOADED also saves and refreshes
     * the now-playing views. NOT_LOADED falls back to expanding, and an ERROR broadcast with
     * status ERROR_EXPANDING ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous list; a service without a playlist counts as a match.
                boolean isAudioServicePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // A loaded playlist takes the stored repeat mode and the shuffle mode returned by
                // getPlaybackOrder.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(KEY_PLAYBACK_REPEAT, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The manager's static current playlist is the loaded result; when it is null the
                // old list stays.
                Playlist loadedPlaylist = Radio31535_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync runs before the adapter refresh, so the list redraws with the service's
                    // current index already applied.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    savePlaylist();

                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable file, so the list is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The same handling as LOADED but without the save, because expandPlaylist already
                // asked the manager to save after expanding; the refresh progress ends even when
                // no list arrived.
                boolean isAudioServicePlaylist = (audioService != null) &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getAudioPreferences().getString(KEY_PLAYBACK_REPEAT, Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Radio31535_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if (isAudioServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAction();
            } else if (!"com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app230055.Radio31535.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The condition reduces to the action being ERROR; only ERROR_EXPANDING changes
                // anything, ending the refresh progress. valueOf below requires a known
                // PlaylistStatus name.
                String statusName = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

                    switch (playlistStatus) {
                        default:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }

                }

            }
        }
    }

    /**
     * Shows the service position every second and reposts itself only while audio plays. It posts
     * on the seek bar when one exists and on the time view otherwise; onStop removes it from both
     * views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 shows 0:00, and the seek bar receives the -1 unchanged.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            } else {
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Starts false, so the first blink tick hides the time, and each tick flips it.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Each tick shows or hides the elapsed time according to titleBlinkVisible; stopTimeBlink
     * leaves it visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);

                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * Gets the service through the binder's serviceRef; the later null checks cover a get() that
     * returns null. It marks the bind done, refreshes the views and blinks if paused. The
     * service's matching non-empty list is adopted as the shared object; otherwise an empty or
     * missing service list receives this one. Any auto-play request is then consumed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();

            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist currentServicePlaylist = audioService.getPlaylist();

                // A non-empty service list that does not match is left playing untouched, and this
                // screen keeps its own list.
                if (currentServicePlaylist != null && currentServicePlaylist.size() != 0) {
                    if (playlist.matches(currentServicePlaylist)) {
                        playlist = currentServicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(currentServicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track wins over autoPlayPending, and the return skips the track-0
                // start.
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
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, points it at the shared cache file and starts the reconciliation
     * pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();

            cacheBound = true;

            // The shared file is selected first, so the merge that follows moves this screen's own
            // cache records into it before the file is deleted.
            audioCacheService.selectFile("audio_cache.dat");

            audioCacheService.mergeAndDelete("Radio31535_cache.dat");

            // The cache pass brings the rows' cache states in line with the cached files
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio31535.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheHelper = null;
        }

    };
}
