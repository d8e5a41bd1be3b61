/*
 * Runs a radio station list screen that shows a playlist in a RecyclerView and controls playback
 * through a bound AudioService, which it drives with intents. The playlist comes from one of two
 * places: onCreate builds it straight from resource arrays, or Radio16244_PlaylistManager loads,
 * expands or saves it and reports back through PlaylistManagerReceiver, which picks the result up
 * from the manager's static current playlist. onStart binds the audio and cache services and
 * registers three local receivers, and onStop undoes all of this, so the service fields are only
 * set between those two calls. Context menu groups, permission request codes and the
 * pendingType/pendingTrackIndex pair carry a ringtone request through the storage permission
 * prompt and the write-settings screen. Track info is fetched in the background while progress
 * dialog 3 is shown, then shown in dialog 2 from the trackInfo fields, which survive rotation
 * through the saved instance state.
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
 * Acts as the click listener for its own play, pause and stop buttons, and as the row click and
 * row context menu listener for the PlaylistAdapter it creates in updatePlaylistView.
 */
public class Radio16244
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    /**
     * Created once in the static initializer and shared by every instance; isParentReachable asks
     * it whether a parent screen can be reached, using the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker;

    /**
     * The value -1 means the colour has not been resolved yet; onCreate replaces it with
     * AppUtils.getAccentColor, and the share fallback passes it to AppUtils.getAppName.
     */
    int accentColor = -1;

    /**
     * True when Playlist.isExpandable says the track arrays must be expanded by the playlist
     * manager service rather than built in place. It decides whether onStop saves, onRestart
     * reloads and the refresh action exists, and it is kept across rotation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When true, the next updatePlaylistView or service connection starts track 0 as long as the
     * service is idle; both places reset it after acting on it.
     */
    private boolean autoPlayPending;
    /**
     * Set when the configuration-change instance is retained and cleared again in onPause.
     */
    private boolean instanceRetained;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh options item is found again each time the menu is built, and is null while the
     * refresh action is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was asked for before the menu item existed, so
     * onCreateOptionsMenu can start it later; it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * The last text given to setTrackTitle. It is saved and restored so the title survives
     * rotation, and the receiver compares it with the no_track string before it clears the title.
     */
    private String statusText;
    TrackInfoTask trackInfoTask;
    /**
     * The ringtone request that is waiting for a permission: type 1 is ringtone, 2 notification
     * sound and 3 alarm sound, and -1 in either field means nothing is pending. The type is also
     * used as the runtime permission request code.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * True while the track info dialog (id 2) is on screen or should be shown again after
     * rotation; when restored as true, onCreate loads the playlist with no age limit.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * These fields back the sections of the track info dialog; onPrepareDialog hides every section
     * whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, captured in onSaveInstanceState and applied after
     * the dialog's layout pass.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable under "GettingTrackInfo", and a restored value makes onCreate treat track info as
     * active.
     */
    AudioItem pendingItem;
    /**
     * Written from the stream statistics task's error callback, so it is volatile;
     * shouldQueryStreamStats skips the uri stored here.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private Playlist playlist;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;
    private SeekBar seekBar;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;


    /**
     * Starts as STREAM and is replaced in every onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours keep this default until applyThemeColor resolves the toolbar theme or receives
     * a swatch colour.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * serviceBound is set by the connection callback, while serviceStarting marks a bindService
     * call still waiting to connect; onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches read by both the context menu builder and onContextItemSelected: the
     * ringtone, notification and alarm entries start off and share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted to it can touch dialogs.
     */
    private final Handler handler = new Handler();
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Rotation of the default display as read in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * The track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * played once, by whichever of updatePlaylistView or the service connection first has both a
     * playlist and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private static boolean initialFlag;

    static {
        initialFlag = true;
        parentChecker = new MivorioActivity.ActivityHelper();
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusListener cacheStatusListener;

    /**
     * Holds the result of bindService, so a failed bind leaves it false and the next onStart tries
     * again.
     */
    private boolean cacheBound;
    /**
     * matches compares playlist identity, so a reloaded copy of the same playlist still counts as
     * active.
     */
    private boolean isPlaylistActive() {
        // Returns false while the service is unbound or no playlist has arrived yet, so the screen
        // counts as inactive until both exist.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the title view cannot be found, so a later lookup or a
     * rotation restores the same text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            // The view is looked up lazily because playTrack and onStop set it to null to force a
            // fresh lookup.
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    /**
     * Turns a RingtoneManager type into its display name. Only TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM are accepted; any other value, 3 included, throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameRes = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_ALARM:
                nameRes = R.string.alarm_sound;
        }

        return this.getString(nameRes);
    }

    /**
     * Defaults to true, so a missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE
     * reports false, which hides the ringtone menu entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    /**
     * The intent carries only the action and the file name, so the playlist itself is handed over
     * through the manager's static setter before the service is started; the result arrives as a
     * PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.action.SAVE", null, this, Radio16244_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16244_playlist.json");
        Radio16244_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Resolves the shuffle mode in priority order: the "PLAYLIST_MODE" preference written by
     * setShuffleMode, then this playlist's mode, then the service's mode, then SEQUENTIAL. A
     * stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String storedMode = this.getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Builds the share text for one item. For example, title "Song", album "Best", year "1999" and
     * a non-remote item give "Song (Best, 1999)" inside the listening_to string. A remote item
     * also gets its uri appended after a space.
     */
    private String getListeningToText(AudioItem item) {
        String text = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part is added only if at least one of album, artist or year is
                // present, so a bare title stays unchanged.
                if(hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if(hasAlbum) {
                        details = details + album;
                        if(hasArtist) {
                            details = details + ", " + artist;
                        }
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    } else if(!hasArtist) {
                        if(hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if(hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // Remote items get their uri appended so the shared text contains the address;
                // title is never empty here, so the space is always added.
                if(item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                // Without a title the uri alone is used. A null item, or one without a uri,
                // gives an empty text, so the callers fall back to the app name.
                if(item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // An empty text yields an empty result rather than a bare listening_to phrase, so each
        // caller can choose its own fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Both buttons get the same click listener, so each listener must tell them apart by the which
     * argument; cancelling with back or outside touch goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing and this playlist is the active one. Exactly one of play
     * and pause is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Whether playing is reported or not, pause only replaces play when this screen's playlist
        // is the one the service holds.
        boolean showPause = false;
        if(playing && this.isPlaylistActive()) {
            showPause = true;
        }

        if(this.playButton == null) {
            // Button lookups are lazy and cached, so this can be called before or after onCreate
            // has found them.
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reuses one Toast, so a quick series of messages replaces the text shown instead of queueing
     * toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; the
     * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the second makes the receiver
     * expand from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.action.LOAD", null, this, Radio16244_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16244_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The screen title string doubles as the analytics title.
        return this.getString(R.string.Radio16244_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False leaves window colouring to this class, which tints its controls in applyThemeColor
        // and onToolbarSwatchReady.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a resource array rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * With -1 the colour comes from the toolbar theme attribute, and if that attribute is missing
     * the previous primaryColor is kept. Any other value is used directly, as when
     * onToolbarSwatchReady passes a text colour. The primary colour then tints the play, pause and
     * stop icons and the title and time texts.
     */
    private void applyThemeColor(int color) {
        if(color == -1) {
            int themeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(themeRes != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
                this.primaryColor = color;
            }
        } else {
            this.primaryColor = color;
        }

        // The secondary colour falls back to the primary one and becomes a tint of it only when a
        // toolbar theme resolves.
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        textView = (TextView)this.findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(this.primaryColor);
        }

        imageView = (ImageView)this.findViewById(R.id.stop);
        if(imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Refreshes title, time and buttons only while this playlist is active; otherwise the controls
     * keep what they show.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlaylistActive()) {
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null) {
                    // The title is only reloaded from the service when the cached title view is
                    // null, which playTrack and onStop bring about by clearing it.
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                int position = this.audioService.getPosition();
                // The service reports -1 when it has no position, which is shown as "0:00".
                this.setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if(this.audioService.isPlaying() && this.timeView != null) {
                    // Removing the callback first keeps at most one progress loop queued on the
                    // time view, however often this runs.
                    this.timeView.removeCallbacks(this.progressUpdater);
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Stores the request first so the permission dialogs and callbacks can finish it later. With
     * storage permission granted the service starts at once. Without it, a rationale dialog is
     * shown when the platform asks for one, otherwise the system prompt opens directly; either way
     * onRequestPermissionsResult completes the request.
     */
    private void setAudioWithStoragePermission(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener. BUTTON_POSITIVE goes on to the system
                        // prompt. BUTTON_NEGATIVE and anything else clear the pending request.
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio16244.this.pendingType = -1;
                                Radio16244.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type (1, 2 or 3) is the request code, which
                                // onRequestPermissionsResult maps back to the ringtone type.
                                ActivityCompat.requestPermissions(Radio16244.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio16244.this.pendingType);
                                return;
                            default:
                                Radio16244.this.pendingType = -1;
                                Radio16244.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio16244.this.pendingType = -1;
                        Radio16244.this.pendingTrackIndex = -1;
                    }
                };
                this.showConfirmDialog(message, clickListener, cancelListener);
                return;
            }

            // Same convention: the request code is the type, for example 2 for a notification
            // sound.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; other values
        // start nothing. In every case the request is cleared afterwards.
        switch(type) {
            case 1:
                this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                this.startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
        }

        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Before API 23 there is no separate write-settings permission, so this is true; from API 23
     * the system's per-app setting decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons send intents to the bound service. Previous and next fall back to moving
     * the local cursor when this playlist is not active, and the indicators toggle the shuffle and
     * repeat modes.
     */
    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            if(id == R.id.play) {
                if(this.audioService != null) {
                    // Pressing play makes this playlist the service's playlist and selects player
                    // type 3 before starting at the playlist's current index, or at 0 without a
                    // playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if(this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else {
                if(id == R.id.prev) {
                    // When this playlist is active the service moves; otherwise only the local
                    // cursor moves and the list is redrawn to show it.
                    if(this.isPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.next) {
                    if(this.isPlaylistActive()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if(this.playlist != null) {
                        // MANUAL advance mode marks a step chosen by the user as opposed to
                        // automatic advancing.
                        this.playlist.advance(Playlist.AdvanceMode.MANUAL);
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else if(id == R.id.indicator_shuffle) {
                    // The toggle reads the effective mode from getPlaylistMode, so a stored
                    // preference wins over the playlist's own field.
                    if(this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if(id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing
                    // playlist or mode counts as OFF.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }

    }

    /**
     * Writes the mode to this playlist, to the service's playlist and to the "PLAYLIST_MODE"
     * preference, which getPlaylistMode reads first. A null or empty message shows no toast, which
     * is how the options menu variant stays silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getPlaylistMode call already sees
                // the new value.
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Updates the service, the local playlist and the "REPEAT_MODE" preference;
     * PlaylistManagerReceiver reads that preference back when a loaded or expanded playlist
     * arrives.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = this.getAudioPreferences();
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Holds the shuffle and repeat modes; the list scroll index and player state go to the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The broadcast manager must be set before onStart, which uses it to register the
        // receivers.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio16244_activity_title);
        // The controls layout is placed into the stub at run time; if inflating returns nothing,
        // the stub is hidden.
        ViewStub radioControls = (ViewStub) this.findViewById(R.id.music_controls);
        if(radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            radioControls.setInflatedId(View.NO_ID);
            View inflated = radioControls.inflate();
            if(inflated == null) {
                radioControls.setVisibility(View.GONE);
            }
        }

        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The RecyclerView is expected in the layout; the later setup calls dereference it without
        // a null check.
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.playlistView.setLayoutManager(this.layoutManager);
        if(this.accentColor == -1) {
            this.accentColor = AppUtils.getAccentColor(this);
        }

        // Becomes true when the track info dialog or a pending info fetch was restored, so the
        // playlist is then loaded with no age limit.
        boolean trackInfoActive;
        if(savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoActive;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(this.pendingItem != null) {
                trackInfoActive = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoActive = false;
        }

        Intent intent = this.getIntent();
        // The auto play extra is read only on a fresh start, so a rotation does not restart the
        // track.
        if(intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // If the manager is not already busy, the playlist is either requested from it or, when
        // not expandable, built straight from the resource arrays. If it is busy, its pending
        // broadcast will deliver the playlist.
        if(!Radio16244_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio16244_track_types, R.array.Radio16244_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                // Age 0 is used when track info was showing; otherwise a saved file up to 86400000
                // ms old is accepted, which is 24 × 60 × 60 × 1000 ms, one day.
                if(this.showingTrackInfo) {
                    maxAge = 0L;
                } else if(trackInfoActive) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built at once from the file, title, description and
                // type arrays, and shown without waiting for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio16244/radio_playlist_230055_130378_16244";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Radio16244_track_files, R.array.Radio16244_track_titles, R.array.Radio16244_track_descriptions, R.array.Radio16244_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name becomes the playlist id, and the same id is set in
                // expandPlaylist.
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.updatePlaylistView();
            }
        } else {
            // On a restored instance these flags come from the saved state, so they are only
            // computed on a fresh start.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio16244_track_types, R.array.Radio16244_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Shows the spinner again if an expansion started before a rotation is still running.
            if(Radio16244_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }

        // The hardware volume keys control playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);


        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            // The rotation is read once here and stored in displayRotation.
            this.displayRotation = display.getRotation();
        }

        // Applies the toolbar theme colour now; onToolbarSwatchReady may recolour the controls
        // later.
        this.applyThemeColor(-1);
    }

    /**
     * Builds an empty playlist template with the same path, source, modes and id, hands it to the
     * manager through the static setter, and passes the four resource array ids so the manager can
     * fill it. SAVE_AFTER_EXPANDING asks the manager to write the file afterwards, and the spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio16244_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio16244/radio_playlist_230055_130378_16244";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio16244_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio16244_track_files);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio16244_track_titles);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio16244_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio16244_track_types);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio16244_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list, restores the saved scroll position and, when the
     * service is bound, performs any pending auto play.
     */
    private void updatePlaylistView() {
            if(this.playlistView == null) {
                return;
            }

            // The adapter is created once; later playlists replace its data so the list keeps its
            // layout manager and position.
            if(this.playlistView.getAdapter() == null) {
                PlaylistAdapter newAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio16244);
                this.playlistView.setAdapter(newAdapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // "listIndex" is written by savePlaybackState in onPause and before a refresh.
            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }


        // Auto play needs both the playlist and the service; when either is missing, the request
        // waits for the other callback that brings it.
        if(this.playlist != null && this.audioService != null) {
            if(this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                // Playback starts only if the service is stopped, or is paused on another
                // playlist.
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                // The requested index is used up whether or not playback actually started, so it
                // never fires twice.
                this.autoPlayTrack = -1;
            } else {
                if(!this.autoPlayPending) {
                    return;
                }

                boolean samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }

            this.autoPlayPending = false;
        }

    }

    @Override
    protected void onDestroy() {
        // Cancelling the info task keeps its callback from reaching this activity after it is
        // destroyed.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * On connect, the service reference is stored, the controls are refreshed, the blinker starts
     * if the service is paused on this playlist, and this playlist and the service's are brought
     * together before any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Radio16244.this.audioService = (AudioService)binder.serviceRef.get();
            Radio16244.this.serviceBound = true;
            Radio16244.this.updatePlaybackUi();
            if(Radio16244.this.audioService != null && Radio16244.this.isPlaylistActive() && Radio16244.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio16244.this.blinker != null) {
                Radio16244.this.blinker.start();
            }

            if(Radio16244.this.playlist != null && Radio16244.this.audioService != null) {
                Playlist servicePlaylist = Radio16244.this.audioService.getPlaylist();
                // When the service already holds a non-empty playlist that matches this one, the
                // screen adopts the service's instance so both share one object. When the service
                // holds nothing or an empty playlist, this playlist is pushed to it.
                if(servicePlaylist != null && servicePlaylist.size() != 0) {
                    if(Radio16244.this.playlist.matches(servicePlaylist)) {
                        Radio16244.this.playlist = servicePlaylist;
                        Radio16244.this.audioService.playerType = 3;
                        Radio16244.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio16244.this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio16244.this.audioService.setPlaylist(Radio16244.this.playlist);
                    Radio16244.this.audioService.playerType = 3;
                    Radio16244.this.audioService.setAutoStart(false);
                }

                // An explicit auto play track wins over the generic autoPlayPending request, and
                // both flags are cleared once it starts.
                if(Radio16244.this.autoPlayTrack >= 0) {
                    Radio16244.this.playTrack(Radio16244.this.autoPlayTrack);
                    Radio16244.this.autoPlayTrack = -1;
                    Radio16244.this.autoPlayPending = false;
                    return;
                }

                if(Radio16244.this.autoPlayPending) {
                    Radio16244.this.playTrack(0);
                    Radio16244.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value, and onStop still
            // unbinds.
            Radio16244.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            Radio16244.this.cacheService = (AudioCacheService)binder.serviceRef.get();
            Radio16244.this.cacheBound = true;
            Radio16244.this.cacheService.selectFile("audio_cache.dat");
            Radio16244.this.cacheService.mergeAndDelete("Radio16244_cache.dat");
            // The cache pass brings the rows' cache states in line with the cached files
            Radio16244.this.cacheTask = new CacheSyncTask();
            Radio16244.this.cacheTask.activity = Radio16244.this;
            Radio16244.this.cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The binding stays registered, so cacheBound stays set and onStop still unbinds.
            Radio16244.this.cacheStatusListener = null;
        }
    };

    // Toggles the elapsed time visibility while blinking.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Radio16244.this.timeView != null) {
                if(Radio16244.this.blinkOn) {
                    Radio16244.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Radio16244.this.timeView.setVisibility(View.INVISIBLE);
                }

                // Each tick flips the phase, so the time view alternates between visible and
                // invisible while playback is paused.
                Radio16244.this.blinkOn = !Radio16244.this.blinkOn;
            }

        }
    });
    /**
     * Reschedules itself every 1000 ms while the service is playing and stops once it is not. It
     * updates the seek bar when one has been found, otherwise only the time text. onStop removes
     * it from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio16244.this.audioService != null) {
                if (Radio16244.this.seekBar != null) {
                    int position = Radio16244.this.audioService.getPosition();
                    if (position != -1) {
                        Radio16244.this.seekBar.setProgress(position);
                        Radio16244.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio16244.this.seekBar.setProgress(position);
                        Radio16244.this.setTimeText("0:00");
                    }

                    if (Radio16244.this.audioService.isPlaying()) {
                        Radio16244.this.seekBar.postDelayed(Radio16244.this.progressUpdater, 1000L);
                    }
                } else {
                    int position = Radio16244.this.audioService.getPosition();
                    if (position != -1) {
                        Radio16244.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio16244.this.setTimeText("0:00");
                    }

                    if (Radio16244.this.audioService.isPlaying()) {
                        Radio16244.this.timeView.postDelayed(Radio16244.this.progressUpdater, 1000L);
                    }
                }
            }

        }
    };
    private LocalBroadcastManager localBroadcastManager;


    /**
     * Moves the playlist cursor to trackIndex, then plays it through the service if the adapter
     * has an item there. Without a bound service nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(trackIndex);
        }

        if(item != null) {
            if(this.audioService != null) {
                // Each play pushes this playlist to the service, so tapping a row takes over
                // playback from any other playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                // Clearing the cached title view makes the next updatePlaybackUi fetch the new
                // now-playing text.
                this.trackTitleView = null;
                // If the service is not bound yet, the same intent is used to bind it and the
                // connection callback refreshes the UI; otherwise it is refreshed at once.
                if(!this.serviceBound) {
                    this.serviceStarting = true;
                    this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlaybackUi();
                }

            }
        }
    }

    /**
     * The time view is found lazily, and calls made before the layout is inflated are ignored.
     */
    private void setTimeText(String timeText) {
            if(this.timeView == null) {
                this.timeView = (TextView) this.findViewById(R.id.time_current);
            }

            if(this.timeView != null) {
                this.timeView.setText(timeText);
            }

    }

    /**
     * Explains why the write-settings permission is needed. The positive button opens the system
     * screen for this package with request code 50, and onActivityResult then resumes the stored
     * request. Negative or cancel drops it.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        this.pendingType = type;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio16244.this.pendingType = -1;
                        Radio16244.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                        Radio16244.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio16244.this.pendingType = -1;
                        Radio16244.this.pendingTrackIndex = -1;
                        return;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio16244.this.pendingType = -1;
                Radio16244.this.pendingTrackIndex = -1;
            }
        };
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the index must
     * be valid, the item must not be a live stream, and a ringtone needs telephony. Each failure
     * shows its own toast; success hands item, folder and type to SetRingtoneService.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = null;
                if(this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if(item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user's choice is read back from the system rather than from resultCode, because the
        // settings screen does not report it.
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                // A stored request then goes through the storage permission step; if the
                // permission is still missing, the request is dropped.
                if(this.pendingType != -1 && this.pendingTrackIndex != -1) {
                    this.setAudioWithStoragePermission(this.pendingType, this.pendingTrackIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrackIndex = -1;
            }
        }


        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The group id selects the action, and the item id is the track index set in
     * onCreateItemContextMenu. An item id of -1 is left to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        Intent intent;
        switch(groupId) {
            // Groups 1 to 3 run only when their feature switch is on. They go to the storage step
            // at once if settings can be written, otherwise they ask for write-settings access
            // first.
            case 1:
                if(ringtoneEnabled) {
                    if(this.canWriteSettings()) {
                        this.setAudioWithStoragePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(1, itemId);
                    }
                }
                break;
            case 2:
                if(notificationEnabled) {
                    if(this.canWriteSettings()) {
                        this.setAudioWithStoragePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(2, itemId);
                    }
                }
                break;
            case 3:
                if(alarmEnabled) {
                    if(this.canWriteSettings()) {
                        this.setAudioWithStoragePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsThenSet(3, itemId);
                    }
                }
                break;
            // Shares the row's listening_to text, falling back to the app name when the item gives
            // no text.
            case 4:
                if(shareEnabled) {
                    intent = null;
                    if(this.playlist != null) {
                        AudioItem shareItem = this.playlist.getItem(itemId);
                        if(shareItem != null) {
                            String text = this.getListeningToText(shareItem);
                            if(text.length() == 0) {
                                text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            // Sets the item and shows progress dialog 3; onPrepareDialog for id 3 then starts the
            // matching info fetch.
            case 6:
                if(this.playlist != null) {
                    AudioItem infoItem = this.playlist.getItem(itemId);
                    if(infoItem != null) {
                        infoItem.type.isLiveStream();
                        this.pendingItem = infoItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Downloads a non-live track and hands the cache service a PendingIntent that asks
            // AudioService to play it. Each PendingIntent gets a new request code from
            // RequestCodes.next, so different tracks' intents do not replace each other.
            case 11:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = downloadItem.title;
                        intent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) {
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX", Radio16244_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", title);
                        }

                        // The playlist load intent travels with the play request so the playlist
                        // file can be loaded before playing.
                        Intent loadIntent = Radio16244_PlaylistManager.createLoadIntent(this, "Radio16244_playlist.json");
                        intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                        if(playIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested by intent with AUTOPLAY and the play intent as
                            // extras.
                            if(this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, true, playIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", playIntent);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: same checks as group 11, but nothing plays afterwards.
            case 12:
                if(this.playlist != null) {
                    AudioItem downloadItem = this.playlist.getItem(itemId);
                    if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                        if(this.cacheService != null) {
                            this.cacheService.downloadFile(downloadItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", downloadItem.uri);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the request is ignored.
            case 13:
                if(this.playlist != null && this.cacheService != null) {
                    AudioItem cancelItem = this.playlist.getItem(itemId);
                    if(cancelItem != null) {
                        this.cacheService.cancelDownload(cancelItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row's track.
            case 14:
            case 15:
                this.playTrack(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing.
            case 16:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            case 17:
                if(this.audioService != null && this.playlist != null
                        && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            // Resets the row's saved progress to 0, also stopping playback if the row is the
            // current track of the active playlist. The list is redrawn only if something changed.
            case 18:
                if(this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if(this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if(this.cacheService != null) {
                            this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    } else if(this.cacheService != null) {
                        this.cacheService.setItemProgress(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }

                    if(changed) {
                        RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file through the bound cache service, or by intent when it
            // is not bound.
            case 19:
                if(this.playlist != null) {
                    AudioItem deleteItem = this.playlist.getItem(itemId);
                    if(deleteItem != null) {
                        if(this.cacheService != null) {
                            this.cacheService.deleteItem(deleteItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", deleteItem.uri);
                            this.startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports true, even when its checks let nothing happen.
        return true;
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes are ignored.
        if(trackIndex < 0) {
            return;
        }

        this.playTrack(trackIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per enabled action, using the action as group id and the row index as item
     * id; onContextItemSelected reads both back. Entries are added only for a valid index, under
     * groups 6, 1, 2, 3 and 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if(this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, so devices without a phone never see it.
            if(this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onPause() {
            super.onPause();
            // The scroll position and player state are saved on every pause, so they persist even
            // when onStop does not follow.
            this.savePlaybackState();
            this.instanceRetained = false;
    }

    private void savePlaybackState() {
        if(this.layoutManager != null) {
            // A list with no fully visible row yields NO_POSITION, which is stored as 0.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(this.playlist != null) {
                        // The player state enum name and current index are stored next to the
                        // scroll index.
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the pending types used as request codes; a grant starts the ringtone
        // service with the stored track index.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.startSetRingtoneService(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending request is cleared after every result, granted or denied, including codes
        // handled by the base class.
        this.pendingType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
            super.onRestart();
            // For expandable playlists the manager's stored status decides: EXPANDED triggers a
            // new expansion and SAVED reloads the file with the one-day age limit.
            if(this.playlistExpandable) {
            AdManager.resume();
                PlaylistStatus status = Radio16244_PlaylistManager.readStatus(this);
                if(status == PlaylistStatus.EXPANDED) {
                    this.expandPlaylist();
                } else if(status == PlaylistStatus.SAVED) {
                    this.loadPlaylist(86400000L);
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
        // Marks the instance as retained across the configuration change; onPause clears the mark.
        this.instanceRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the track info dialog is shown, so an old
        // offset is not saved.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int primaryTextColor) {

        // A background colour of -1 leaves the controls' background unchanged.
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The primary text colour recolours the controls; -1 makes applyThemeColor fall back to
        // the toolbar theme.
        this.applyThemeColor(primaryTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The preference is read on every start, so a change made elsewhere applies when the
        // screen returns.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarting stops a second bindService from being issued before the first one
        // connects.
        if(!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            // Binds with the START action and player type 3, creating the service if needed; the
            // connection callback does the rest of the setup.
            Intent intent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service, for the cache pass
        if(!this.cacheBound) {
            // The cache binding's success is kept so onStop only unbinds a binding that was made.
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        // Each receiver is registered only if the previous onStop cleared it, which pairs every
        // registration with one unregister.
        if(this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Radio16244.AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if(this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new Radio16244.SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if(this.playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Radio16244.PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Refreshes the controls if the service is already bound from an earlier start.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes the playlist file unless the manager is already saving or expanding.
        if(this.playlistExpandable && !Radio16244_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // A bind that has not connected yet is also released, because bindService registered the
        // connection.
        if(this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if(this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        if(this.blinker != null) {
            this.blinker.stop();
        }

        // The cached views are cleared so they are looked up again on the next use.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Share is pinned to the toolbar or removed, and the refresh item is kept only when the
     * playlist can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            MenuInflater menuInflater = this.getMenuInflater();
            menuInflater.inflate(R.menu.radio_list_options_menu, menu);
            MenuItem shareItem;
        // Share stays in the toolbar.
        if(this.showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                            shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Starts the spinner here if it was asked for before the menu existed, which
        // refreshSpinning records.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.refreshSpinning) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater and menu to add its own entries.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String shareText = "";
        boolean handled = true;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first so the refreshed list restores it.
                this.savePlaybackState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Repeat options without a playlist are passed on to the base class as unhandled.
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }

                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }

                handled = false;
                break;
            case R.id.share:
                if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.getListeningToText(this.playlist.getCurrentItem());
                }

                String text = shareText;
                if(shareText.length() == 0) {
                    text = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                break;
            // The shuffle options change the mode silently but still report unhandled, so the base
            // class also sees the selection.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            default:
                handled = false;
        }

        // Unhandled items go to the base class, and its answer becomes the result.
        if(!handled) {
            if(super.onOptionsItemSelected(item)) {
                handled = true;
            } else {
                handled = false;
            }
        }

        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the indeterminate progress shown while it is
        // fetched.
        switch(id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing the dialog clear the flag, so it is not reopened
                        // after rotation.
                        Radio16244.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio16244.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running fetch and drops the
                        // dialog, so it is rebuilt fresh next time.
                        if(Radio16244.this.trackInfoTask != null) {
                            Radio16244.this.trackInfoTask.cancel(true);
                            Radio16244.this.trackInfoTask = null;
                            Radio16244.this.pendingItem = null;
                            Radio16244.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Each optional section shows its heading, divider and text only when its field is
            // non-empty, and an empty title shows the track_has_no_title text.
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its
                        // content.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio16244.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if(id == 3) {
            // Picks the fetch method: live streams query stream statistics, assets are read
            // through a file descriptor, and other items by uri. Results come back through
            // listeners that close dialog 3 and open dialog 2.
            final AudioItem item = this.pendingItem;
            if(item != null) {
                if(item.type.isLiveStream()) {
                    // The statistics query is skipped for the uri that last failed, and the dialog
                    // opens at once with empty statistics.
                    if(this.shouldQueryStreamStats(item.uri)) {
                        this.pendingItem = item;
                        ShoutcastInfoTask.ResolveListener streamListener = new ShoutcastInfoTask.ResolveListener() {
                            @Override
                            public void onResolved(ListenerStats stats) {
                                Radio16244.this.showTrackInfo(item, stats);
                            }

                            @Override
                            public void onError(String streamUrl, int code) {
                                // Only codes -1 and -3 mark the uri as bad; other errors leave it
                                // queryable.
                                if(code == -1 || code == -3) Radio16244.this.lastBadHtml = streamUrl;
                            }
                        };
                        ShoutcastInfoTask streamTask = new ShoutcastInfoTask(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }

                    this.showTrackInfo(item, ListenerStats.empty());
                    return;
                }

                // Non-live items go through a TrackInfoCallback that uses the fetched tags,
                // keeping the item's own title when the fetched one is empty.
                this.pendingItem = item;
                TrackInfoCallback infoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        String title = info != null ? info.title : null, album = info != null ? info.album : null;
                        String artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        Radio16244.this.trackInfoTask = null;
                        Radio16244.this.pendingItem = null;
                        Radio16244.this.removeDialog(3);
                        Radio16244.this.trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        Radio16244.this.trackInfoAlbum = album;
                        Radio16244.this.trackInfoArtist = artist;
                        Radio16244.this.trackInfoYear = year;
                        // Non-live tracks have no stream statistics, so that section stays hidden.
                        Radio16244.this.trackInfoShoutcast = "";
                        Radio16244.this.trackInfoDescription = item.description;
                        Radio16244.this.trackInfoScrollY = 0;
                        Radio16244.this.showingTrackInfo = true;
                        Radio16244.this.showDialog(2);
                    }
                };
                // Assets are opened relative to the playlist folder; for example folder "radio"
                // and uri "a.mp3" give "radio/a.mp3", and an empty or null folder uses the uri
                // alone.
                if(item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String audioFolder = this.playlist != null ? this.playlist.folder : null;
                        String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch(IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio16244.this.removeDialog(3);
                                    Radio16244.this.setTrackInfo(item, null);
                                    Radio16244.this.trackInfoScrollY = 0;
                                    Radio16244.this.showingTrackInfo = true;
                                    Radio16244.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }

                // Other items are read by uri in the background.
                StreamInfoTask urlTask = new StreamInfoTask(infoListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // on the next loop turn.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio16244.this.removeDialog(3);
                    }
                });
            }
        }
    }

    // The track-info steps of the TrackInfoListener/TrackInfoFallback helpers: clear the fields,
    // refill the shown dialog from them, and open the dialog at the top.
    void clearTrackInfo() {
        // Setting all fields to empty hides every optional section and makes the title fall back
        // to the track_has_no_title text when dialog 2 is prepared.
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    void updateTrackInfoViews() {
        // Showing the dialog again runs onPrepareDialog, which refills it from the current fields.
        if (showingTrackInfo) showDialog(2);
    }

    void prepareTrackInfoDialog() {
        // The next time the dialog is shown it starts scrolled to the top.
        trackInfoScrollY = 0;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog switch to the main thread
     * handler, because the statistics listener may be called off that thread.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio16244.this.removeDialog(3);
                    Radio16244.this.setTrackInfo(item, stats);
                    Radio16244.this.trackInfoScrollY = 0;
                    Radio16244.this.showingTrackInfo = true;
                    Radio16244.this.showDialog(2);
                    Radio16244.this.shouldQueryStreamStats(item.uri);
                }
            });
        }
    }

    /**
     * Statistics are used only when they are a real result and not the shared ListenerStats.empty()
     * instance. Otherwise only the title and description are kept.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        if(stats != null && stats != ListenerStats.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With a song title the dialog title gets two line breaks and the song; for example
            // "Station" and "Tune" give "Station", a blank line, then "Tune".
            this.trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
            // The statistics section has five lines: online status, current and unique listeners,
            // peak listeners, maximum listeners and bitrate, each from its format string.
            shoutcastText = new StringBuilder()
                    .append(this.getString(stats.online != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    stats.peakListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    stats.maxListeners)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate,
                    stats.bitrate)).toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        // Streams carry no tag fields, so artist, album and year are cleared and their sections
        // hidden.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    // Skips the stream statistics query for the uri that last returned a bad response.
    private boolean shouldQueryStreamStats(String uri) {
        // A null uri is never queried; while no failure has been recorded, every non-null uri is.
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Brings a newly loaded or expanded playlist in line with the service, then installs it there.
     * If the service holds a different playlist that does not match the new one, it returns before
     * touching the service, so another screen's playback is left alone.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if(this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepare();
                if(!servicePlaylist.equals(this.playlist)) {
                    if(!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // playing. Otherwise the current item is looked up in the new playlist, first
                    // as an item, then by uri, and -1 means it was not found.
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that does not fit the new playlist leaves its cursor unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist copies the service's playback state whenever the service holds
                // any playlist.
                newPlaylist.playerState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True only when the cache service is bound and the path is non-empty and exists on disk.
     */
    private boolean isCachedFileAvailable(String filePath) {
        return this.cacheService != null && filePath != null && filePath.length() > 0 && new File(this.cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Without the menu item the request is stored in refreshSpinning, and onCreateOptionsMenu
     * starts the animation once the item exists.
     */
    private void startRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshSpinning = false;
        } else {
            this.refreshSpinning = true;
        }

    }

    private void stopRefreshAnimation() {
        if(this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        // The stored request is cleared in both cases, so a stopped refresh is not restarted when
        // the menu is rebuilt.
        this.refreshSpinning = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        // Loads into the same ad container used in onCreate.
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Compares each playlist item's cache record with the files on disk and with the service's
     * playback, writing corrected states to the cache service. It returns whether anything
     * changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio16244 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean updated = false;
            Playlist playlist = this.activity.playlist;
            if(playlist != null && this.activity.cacheService != null) {
                // Network state is read once per pass and decides whether queued downloads are
                // resumed.
                boolean online = NetworkState.isOnline();
                if(this.activity.audioService != null) {
                    boolean audioRunning = playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service is not on this playlist, the empty item is used for
                    // comparison, so no row counts as current.
                    AudioItem currentAudioItem = audioRunning?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int playlistSize = playlist.size();

                    // The loop checks isCancelled each step, so onStop's cancel stops it between
                    // items.
                    for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentAudioItem);
                            if(this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // Flag rules: a flagged item stays flagged only with its cached
                                // file present on disk. An unflagged DOWNLOADED item gains the
                                // flag under that condition and otherwise drops back to NONE.
                                if(cacheItem.flagged) {
                                    if(!this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable, non-live items are restarted only while
                                // online.
                                if(online && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!audioRunning || !isCurrentItem)) {
                                    this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current row takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; in any other state the
                            // row is left as it is.
                            if(audioRunning && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.cacheService.setItemStatus(uri, playState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the flag rules are applied, and no
                    // playback states are changed.
                    int playlistSize = playlist.size();

                    for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.isDownloaded(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                if(cacheItem.flagged) {
                                    if(this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when something changed and the task was not cancelled.
            if(!this.isCancelled() && result.booleanValue() && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Handles the audio service's broadcasts only while this playlist is active, so broadcasts
     * about another playlist leave the screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio16244.this.isPlaylistActive()) {
                if("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                    // The state extra must hold a PlaybackState constant name; null or an unknown
                    // name makes valueOf throw.
                    switch(AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the new title, shows pause, stops blinking and resets
                        // progress to zero.
                        case Preparing:
                            if(Radio16244.this.audioService != null) {
                                Radio16244.this.setTrackTitle(Radio16244.this.audioService.getNowPlayingText());
                            }

                            Radio16244.this.updatePlayPauseButtons(true);
                            if(Radio16244.this.blinker != null && Radio16244.this.timeView != null) {
                                Radio16244.this.blinker.stop();
                                Radio16244.this.timeView.setVisibility(View.VISIBLE);
                            }

                            if(Radio16244.this.seekBar != null) {
                                Radio16244.this.seekBar.setProgress(0);
                            }

                            Radio16244.this.setTimeText("0:00");
                            break;
                        // Stopped resets progress, shows play, stops blinking and clears the title
                        // unless it already shows the no_track text.
                        case Stopped:
                            if (Radio16244.this.seekBar == null) {
                                Radio16244.this.seekBar = (SeekBar) Radio16244.this.findViewById(R.id.seekbar);
                            }

                            if (Radio16244.this.seekBar != null) {
                                Radio16244.this.seekBar.setProgress(0);
                            }

                            Radio16244.this.setTimeText("0:00");
                            Radio16244.this.updatePlayPauseButtons(false);
                            if (Radio16244.this.blinker != null && Radio16244.this.timeView != null) {
                                Radio16244.this.blinker.stop();
                                Radio16244.this.timeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio16244.this.statusText != null && !Radio16244.this.statusText.equals(Radio16244.this.getString(R.string.no_track))) {
                                Radio16244.this.setTrackTitle("");
                            }
                            break;
                        // Playing refreshes the controls, which also restarts the one-second
                        // progress loop.
                        case Playing:
                            Radio16244.this.updatePlaybackUi();
                            Radio16244.this.updatePlayPauseButtons(true);
                            if(Radio16244.this.blinker != null && Radio16244.this.timeView != null) {
                                Radio16244.this.blinker.stop();
                                Radio16244.this.timeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused starts the blinker, which flashes the elapsed time.
                        case Paused:
                            Radio16244.this.updatePlayPauseButtons(false);
                            if(Radio16244.this.blinker != null) {
                                Radio16244.this.blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Any state change redraws the list so each row shows its new state.
                    RecyclerView.Adapter adapter = Radio16244.this.playlistView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // The position extra defaults to 0 and is shown in the seek bar when present
                    // and always in the time text.
                    if("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Radio16244.this.seekBar != null) {
                            int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                            Radio16244.this.seekBar.setProgress(position);
                            Radio16244.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            int position = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                            Radio16244.this.setTimeText(TimeFormatter.format(position));
                        }

                        return;
                    }

                    // An empty text shows the no_track string. A non-empty text is blanked while
                    // the service is stopped and the title is not already no_track, so a stopped
                    // player shows no stale title.
                    if("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                        if(nowPlaying != null && nowPlaying.length() != 0) {
                            if(Radio16244.this.audioService != null && Radio16244.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio16244.this.statusText != null && !Radio16244.this.statusText.equals(Radio16244.this.getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        } else {
                            nowPlaying = Radio16244.this.getString(R.string.no_track);
                        }

                        Radio16244.this.setTrackTitle(nowPlaying);
                        return;
                    }

                    if(!"com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
                        // An error message replaces the title; a missing message changes nothing.
                        if("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                            if(errorMessage != null) {
                                Radio16244.this.setTrackTitle(errorMessage);
                                return;
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Receives the manager's results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = false;
                // Decided before the playlist is replaced: the service follows the new playlist
                // only if it holds none or holds one matching the current one.
                if(Radio16244.this.audioService != null
                        && (Radio16244.this.audioService.getPlaylist() == null || Radio16244.this.audioService.getPlaylist().matches(Radio16244.this.playlist))) {
                    updateService = true;
                }

                // The repeat mode comes from preferences with OFF as default, and the shuffle mode
                // from getPlaylistMode, so the user's settings override those in the file.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio16244.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio16244.this.getPlaylistMode();
                // The manager passes its result through its static current playlist rather than
                // the broadcast.
                Playlist loadedPlaylist = Radio16244_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Radio16244.this.playlist = loadedPlaylist;
                    Radio16244.this.playlist.repeatMode = repeatMode;
                    Radio16244.this.playlist.shuffleMode = shuffleMode;
                    Radio16244.this.syncWithServicePlaylist(Radio16244.this.playlist);
                    Radio16244.this.updatePlaylistView();
                    // The loaded playlist is saved again right away after it has been adjusted.
                    Radio16244.this.savePlaylist();
                    if(updateService) {
                        Radio16244.this.audioService.setPlaylist(Radio16244.this.playlist);
                        Radio16244.this.audioService.playerType = 3;
                    }

                    Radio16244.this.updatePlaybackUi();
                    if(Radio16244.this.audioService != null && Radio16244.this.isPlaylistActive() && Radio16244.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio16244.this.blinker != null) {
                        Radio16244.this.blinker.start();
                    }
                }
            } else if("com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file leads to expansion from the resource arrays.
                Radio16244.this.expandPlaylist();
            } else if("com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = false;
                if(Radio16244.this.audioService != null
                        && (Radio16244.this.audioService.getPlaylist() == null || Radio16244.this.audioService.getPlaylist().matches(Radio16244.this.playlist))) {
                    updateService = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Radio16244.this.getAudioPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Radio16244.this.getPlaylistMode();
                Playlist expandedPlaylist = Radio16244_PlaylistManager.getCurrentPlaylist();
                if(expandedPlaylist != null) {
                    Radio16244.this.playlist = expandedPlaylist;
                    Radio16244.this.playlist.repeatMode = repeatMode;
                    Radio16244.this.playlist.shuffleMode = shuffleMode;
                    Radio16244.this.syncWithServicePlaylist(Radio16244.this.playlist);
                    Radio16244.this.updatePlaylistView();
                    if(updateService) {
                        Radio16244.this.audioService.setPlaylist(Radio16244.this.playlist);
                        Radio16244.this.audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no expanded playlist was delivered.
                Radio16244.this.stopRefreshAnimation();
            } else if(!"com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev130378.app230055.Radio16244.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; saving and loading errors
                // change nothing here.
                String status = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if(status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio16244.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action);
            }

        }
    }
}
