/*
 * Drives a radio playlist screen. It shows the tracks in a RecyclerView and sends play, pause,
 * stop, previous and next requests to AudioService as intents. It mirrors the service's state
 * through local broadcasts, which AudioServiceReceiver acts on only while the service holds this
 * screen's playlist. The playlist is either built at once from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by Radio31536_PlaylistManager, which hands it
 * back through its shared playlist slot and a broadcast caught by PlaylistManagerReceiver. The
 * playlist field is the shared state: it is handed to the bound service and, when the two match,
 * replaced by the service's own object. onCreate chooses the playlist source, onStart binds
 * AudioService and AudioCacheService and registers the receivers, and onStop saves, unbinds and
 * unregisters, while a background CacheSyncTask keeps cache records in line with files and
 * playback.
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
 * Acts as its own listener three ways: View clicks for the player buttons, and the PlaylistAdapter
 * item click and context menu callbacks. refreshPlaylistView creates the adapter passing this
 * activity three times.
 */
public class Radio31536 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    private static boolean debugEnabled = true;

    /**
     * Static, so one helper serves every instance of this activity; isParentReachable asks it
     * whether the "material" parent can be reached from here.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio31536_activity_title);
    }

    /**
     * Background color from the last toolbar swatch; onToolbarSwatchReady stores it and paints the
     * music controls with it.
     */
    private int toolbarColor;

    /**
     * The body is empty and super is not called, so the base class handling of the user-leave hint
     * does not run for this screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 marks the accent color as not yet resolved. onCreate fills it from AppUtils once, and the
     * share actions pass it to AppUtils.getAppName for the fallback share text.
     */
    int accentColor = -1;

    /**
     * Remembers which sound type (1 ringtone, 2 notification, 3 alarm) and which row wait for a
     * permission; -1 in both means no request is pending. They are set before a dialog or
     * permission request and cleared on refusal, cancel or completion, so onActivityResult and
     * onRequestPermissionsResult know what to finish.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayerType each time onStart runs.
     */
    private PlayerType sourceType = PlayerType.STREAM;

    /**
     * Looked up once in onCreate and assumed non-null afterwards; the click, broadcast and
     * playback paths call getAdapter on it without a check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One day. It is passed as the maximum age of the saved playlist file.
     */
    private static final long NOWPLAYING_INTERVAL = DateUtils.DAY_IN_MILLIS;

    /**
     * Each receiver is null while unregistered. onStart registers one only when its field is null,
     * and onStop unregisters it and nulls the field, so no receiver is registered twice between a
     * start and the following stop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Whether the playlist comes from Radio31536_PlaylistManager rather than straight from
     * resources. It is decided in onCreate, kept across rotation in the bundle, and decides
     * whether onRestart reloads and onStop saves the playlist.
     */
    private boolean playlistExpandable;

    /**
     * The last text given to setTrackTitle, kept even when the title view is missing so it can be
     * saved in the bundle and restored; the Stopped and now-playing handlers compare it with the
     * no_track string.
     */
    private String statusText;

    /**
     * Both are null until their ServiceConnection fires. audioService is also cleared in
     * onDestroy, and the uses in this class test it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Row to start playing, from the "AutoPlayTrack" launch extra, -1 for none. Whichever comes
     * first with both a playlist and a bound service, onServiceConnected or refreshPlaylistView,
     * consumes it and resets it to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no specific track is waiting, the first row is played once the playlist and
     * the service are both ready; each consumer resets it to false.
     */
    private boolean autoPlayPending;

    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * True only while the bound service holds a playlist matching this screen's. The receivers,
     * the play/pause buttons and the previous/next buttons use it to tell whether the service is
     * playing this list or some other one.
     */
    private boolean isPlaylistActive() {
        return audioService != null
                && playlist != null
                && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that an instance is being retained across a configuration change; onPause resets
        // it to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mostly opaque white in ARGB (alpha 0xdf) until applyToolbarTheme replaces both with colors
     * from the toolbar theme or the swatch.
     */
    private int textColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers, since onStart and onStop use it
        // without a null check.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio31536_activity_title);

        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from radio_controls instead of
            // taking one from the stub. onToolbarSwatchReady finds the controls by
            // R.id.music_controls.
            controlsStub.setInflatedId(View.NO_ID);
            // The controls layout is swapped into the stub at run time; if inflate yields no view
            // the stub is hidden so it takes no space.
            View controlsContainer = controlsStub.inflate();
            if (controlsContainer == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Each control is looked up only if its field is still null and gets this activity as
        // click listener only when found, so a controls layout without one of the buttons is
        // tolerated.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain R.id.recycler, since the result is used without a null check.
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout on updates.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppUtils.getAccentColor(this);

        // Becomes true when the restored state shows that a track-info dialog was open or a fetch
        // was pending; the expandable path then asks for the saved playlist with a maximum age of
        // 0 instead of one day.
        boolean showingInfo = false; // Updated and used in playlist loading logic

        // These keys mirror onSaveInstanceState; after rotation they restore the track-info dialog
        // contents, the refresh spinner and menu flags, and the status line.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshEnabled = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not queue the requested
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is not already loading or expanding, the playlist is set up here.
        // Otherwise a manager run is in flight and its broadcast will deliver the playlist to
        // PlaylistManagerReceiver.
        if (!Radio31536_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio31536_track_types,
                    R.array.Radio31536_track_files);
            if (playlistExpandable) {
                // An expandable playlist is loaded by the playlist manager and can be refreshed
                refreshEnabled = true;
                // The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
                // latter makes the receiver expand the playlist from the resource arrays.
                loadPlaylist(showingTrackInfo || showingInfo ? 0L : NOWPLAYING_INTERVAL);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays, with the shuffle mode from preferences and repeat off. Its path and id,
                // the activity class name, are the same ones expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio31536/radio_playlist_230055_130378_31536";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Radio31536_track_files,
                        R.array.Radio31536_track_titles,
                        R.array.Radio31536_track_descriptions,
                        R.array.Radio31536_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView(); // Allow playback to begin
            }
        } else {
            // On a fresh start with a manager run in flight the flags are recomputed; after
            // rotation they were already restored from the bundle. showRefreshSpinner only records
            // the request if the menu does not exist yet.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio31536_track_types,
                        R.array.Radio31536_track_files);
                refreshEnabled = playlistExpandable;
            }
            if (Radio31536_PlaylistManager.isExpanding(this))
                showRefreshSpinner();
        }

        // Volume keys adjust the music stream while this activity is in front, even when nothing
        // is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 asks applyToolbarTheme to take the colors from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when set; on restore a missing key reads back as null.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is open; otherwise the key
        // is left out and onCreate reads the default 0.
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
        // The spinner and refresh-item flags survive rotation so onCreateOptionsMenu can rebuild
        // the refresh item and restart its spinner.
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshEnabled);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart, according to the manager's stored
        // status. EXPANDED starts a new expansion, SAVED reloads the saved file if it is at most a
        // day old, and any other status leaves the current playlist as it is.
        if (playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus playlistStatus = Radio31536_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylist(NOWPLAYING_INTERVAL);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private Playlist playlist;

    private boolean shareAllowed = true;

    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    private boolean shareMenuShown = true;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is forced into the action bar with its icon when shareMenuShown is true,
        // and removed from the menu otherwise.
        if (shareMenuShown) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for refreshable playlists. If an expansion began before
        // the menu existed, refreshSpinning is set and the spinner starts now. Otherwise
        // refreshMenuItem is null and the spinner helpers only track the flag.
        if (refreshEnabled) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base overload gets the inflater and the menu after this menu's items are in place.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            // This screen has no current-track navigation, so the item only shows a message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position and current track are saved before the expansion replaces
                // the playlist; the spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING
                // status arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // For the shuffle items handled stays false, so after the mode change the item
                // also goes to the base class, whose result is returned. A null message shows no
                // toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                // Repeat items need a playlist; without one nothing changes and the item falls
                // through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // With a track loaded in the service, the text is "listening to" the now-playing
                // text, which is skipped when it is empty or just the no_track string, followed by
                // the item's URI if the item is remote. Without one, the playlist's current row,
                // if any, is formatted by buildShareText.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                // Falls back to the app name so the share intent always carries some text.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop is sent as an intent to the bound service's class, so it only goes out
                // while a service reference exists.
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                handled = true;
                break;
        }
        // Unhandled items go to the base class and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }

        return true;
    }

    /**
     * View references found lazily by setTimeText and setTrackTitle; onStop nulls trackTitleView
     * and seekBar so they are looked up again after a restart.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View trackInfoView;

    /**
     * Contents of the track-info dialog (id 2). They are filled by showTrackInfo or by the tag
     * callback in onPrepareDialog, read by onPrepareDialog, and saved in the bundle so an open
     * dialog comes back after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The refresh menu item, null when the menu has none or does not exist yet. refreshSpinning
     * remembers a spinner request made while it was null, and refreshEnabled decides whether the
     * item is kept.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    private boolean refreshEnabled;

    /**
     * The running info fetch, cancelled from the progress dialog or in onDestroy; pendingTrackItem
     * is the row whose info is being fetched. lastBadHtml holds a stream URL whose stats fetch
     * failed with code -3 or -1, and is volatile so a write is visible to every thread that reads
     * it.
     */
    TrackInfoTask infoTask;
    AudioItem pendingTrackItem;
    volatile String lastBadHtml;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusListener boundHelper;

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant;
     * onCancel covers dismissal by back press or an outside touch.
     */
    private void showConfirmDialog(String message,
                                   android.content.DialogInterface.OnClickListener onClick, android.content.DialogInterface.OnCancelListener onCancel) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create();
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        final int id = v.getId();
        // The play request hands this screen's playlist to the service and carries the current
        // index (0 without a playlist) and player type 3. Nothing is sent until a service
        // reference exists.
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

            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));

        } else if (id == R.id.stop) {

            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));

        } else if (id == R.id.prev) {

            // When the service is playing this list it moves the track itself. Otherwise only the
            // local cursor moves and every row is redrawn so the highlight follows, and without a
            // playlist the user gets an error message.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                 playlist.previous();
                 final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                 if (adapter != null)
                     adapter.notifyDataSetChanged();
            } else
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.next) {

            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        } else if (id == R.id.indicator_shuffle) {

            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

        } else if (id == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, with a toast for each. Without a
            // playlist the mode counts as OFF, so the first tap selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }

        }
    }

    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // Invalid rows get no menu. Each entry's group id is the action code and its item id the
        // row position, which onContextItemSelected decodes; group 6, track info, is offered only
        // for a row that has an item.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Setting a ringtone is only offered on devices with telephony
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu.
        final int position = item.getItemId();
        // Position -1 is not a row of this menu, so the item goes to the base class.
        if (position != -1) {
            Intent intent = null;
            // Groups 1 to 3 first need the right to change system settings. With it,
            // setSoundFromStorage goes on to the storage permission; without it,
            // requestWriteSettings asks and the flow resumes in onActivityResult.
            switch (item.getGroupId()) {
                case 1: // RINGTONE
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            setSoundFromStorage(1, position);
                        else
                            requestWriteSettings(1, position);
                    }
                    break;
                case 2: // NOTIFICATION SOUND
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setSoundFromStorage(2, position);
                        else
                            requestWriteSettings(2, position);
                    }
                    break;
                case 3: // ALARM SOUND
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setSoundFromStorage(3, position);
                        else
                            requestWriteSettings(3, position);
                    }
                    break;
                case 4: // SHARE
                    if (shareAllowed) {
                        // A missing item gives a different error depending on whether there is no
                        // playlist at all or the row could not be read.
                        AudioItem audioItem = playlist != null ?
                                playlist.getItem(position) : null;
                        if (audioItem != null) {
                            String text = buildShareText(audioItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            final int message = playlist != null ? R.string.error_could_not_get_selected_item : R.string.error_no_playlist;
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6: // TRACK INFO
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Track info is not fetched here. The item is parked in
                            // pendingTrackItem, and showing dialog 3 runs onPrepareDialog, which
                            // starts the fetch for it.
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: // PLAY & DOWNLOAD
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Play-and-download applies only to downloadable items that are not live
                        // streams.
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // The play request is wrapped in a PendingIntent and given to the
                            // download, through the bound cache service or the AUTOPLAY_INTENT
                            // extra. Separate request codes from RequestCodes.next keep it apart
                            // from the load PendingIntent, since PendingIntents whose intents
                            // differ only in extras count as the same one.
                            final int requestId = RequestCodes.next();
                            intent = new Intent("com.mivorio.dev130378.app230055.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX",
                                    position);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio31536_PlaylistManager.getActionPrefix());
                            final String theTitle = audioItem.title;
                            if (theTitle != null && !theTitle.isEmpty()) {
                                intent.putExtra("com.mivorio.dev130378.app230055.extra.TITLE", theTitle);
                            }
                            // A PendingIntent that reloads the saved playlist file travels with
                            // the play request, together with the playlist id and the manager's
                            // action prefix.
                            final Intent loadIntent = Radio31536_PlaylistManager.createLoadIntent(this, "Radio31536_playlist.json");
                            final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            intent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            final PendingIntent pendingIntent = PendingIntent.getService(this, requestId, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent to AudioCacheService carries the URI, autoplay
                                // true and the play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 12: // DOWNLOAD
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null
                                && audioItem.isDownloadable()
                                && !audioItem.type.isLiveStream()) {
                            // Same routing as play-and-download, but with autoplay false and no
                            // play request.
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // CANCEL DOWNLOAD
                    // Cancelling needs the bound cache service; without it the choice is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14: // PAUSE
                case 15: // UNPAUSE
                    // Both entries simply start the row again through playTrack.
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // PAUSE PLAYLIST
                    if (audioService != null && playlist != null) {
                        // Pause acts only when the row is the current track of the list the
                        // service is playing, and it turns auto start off before sending the
                        // intent; stop below follows the same rule.
                        final boolean active = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (active) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17: // STOP PLAYING PLAYLIST
                    if (audioService != null && playlist != null) {
                        final boolean active = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (active) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18: // CLEAR PROGRESS
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        // The current track is stopped before its saved progress is reset to 0.
                        // Another row only has its progress reset, which needs the cache service,
                        // and the rows are redrawn only when something changed.
                        final boolean active = playlist.matches(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position);
                        if (active) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null)
                                cacheService.setItemProgress(playlist.getUri(position), 0);
                            refresh = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUri(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // DELETE
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Routed like downloads: a bound cache service deletes directly,
                            // otherwise a DELETE intent goes to AudioCacheService.
                            if (cacheService != null) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group returns true, even when its checks kept it from doing anything.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Background pass that brings the cache records of this playlist in line with the files on
     * disk and with what the service is playing, and returns whether any record changed. The
     * activity field must be set before execute, as startCacheSync does; the pass reads the
     * activity's playlist and services from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio31536 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // A snapshot, so a playlist swap during the pass does not change the list being
            // walked.
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // Read once, so every queued item in this pass sees the same online state.
                boolean autoDownload = NetworkState.isOnline();
                // With the service bound, records are also updated from the playback state;
                // without it only the file checks of the else branch run.
                if (activity.audioService != null) {
                    final boolean active = currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service is playing some other playlist, AudioItem.empty() is the
                    // current item, so no row of this list is treated as current.
                    final AudioItem currentItem = active ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    // isCancelled is checked before each row, so cancel(true) from onStop or from
                    // a newer pass ends the walk between rows.
                    final int count = currentPlaylist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            final String uri = audioItem.uri;
                            boolean current = audioItem.isSameAs(currentItem);
                            // getItem is used without a null check, so a URI reported as
                            // downloaded must have a record.
                            if (activity.cacheService.isDownloaded(uri)) {
                                final CacheItem item = activity.cacheService.getItem(uri);
                                // A record marked available whose file is gone is flipped to unavailable.
                                if (item.flagged) {
                                    if (!activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The cached file may have been deleted or be unavailable
                                    if (activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // Queued downloads are started here only when
                                // NetworkState.isOnline() allows it. Live streams and items
                                // that cannot be downloaded are never sent.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream())
                                        activity.cacheService.downloadFile(audioItem.uri);
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!active || !current) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // This runs whether or not the row is downloaded. The current row of
                            // the active list gets STREAMING, PLAYING or PAUSED from the service's
                            // state, and any other state leaves the record unchanged.
                            if (active && current) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri,
                                            CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, a flagged record whose file still exists and a record
                    // that is neither flagged nor DOWNLOADED are skipped with continue, so only
                    // real flag or state changes set updated.
                    int count = currentPlaylist.size();
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled())
                            break;
                        AudioItem audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (activity.cacheService.isDownloaded(audioUri)) {
                                CacheItem item = activity.cacheService.getItem(audioUri);
                                if (item.flagged) {
                                    if (activity.isCachedFileAvailable(item.fileName))
                                        continue;
                                    activity.cacheService.setItemFlag(audioUri, false);
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(item.fileName))
                                        activity.cacheService.setItemFlag(audioUri, true);
                                    else
                                        activity.cacheService.setItemStatus(audioUri,
                                                CacheItem.CacheState.NONE);
                                } else
                                    continue;
                                updated = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed because the raw AsyncTask passes results as Object.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            // Only a pass that was not cancelled and changed something redraws the rows.
            if (!isCancelled()) {
                if (updated) {
                    if (activity.recyclerView != null) {
                        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * serviceBound is true while connected. bindRequested is set as soon as bindService is called,
     * so onStart and playTrack do not bind twice before the connection arrives; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder exposes the service through serviceRef. The state and buttons are
            // refreshed first, and a paused service playing this list makes the time label blink.
            audioService = (AudioService) ((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updatePlayerState();
            if (audioService != null
                    && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null)
                    blinker.start(); // Start flashing the time label
            }

            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no tracks gets this screen's playlist without auto start. If it
                // already holds a matching playlist, this screen adopts the service's object so
                // both share one current index and player state, and the adapter is pointed at it.
                // A service playing a non-matching list is left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.matches(currentPlaylist)) {

                        // Both sides now refer to the same Playlist object.
                        playlist = currentPlaylist;

                        audioService.playerType = 3;

                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);

                    }
                }
                // A requested track wins over autoPlayPending; both are consumed here so
                // refreshPlaylistView cannot act on them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs on each player connection; startCacheSync does nothing until the cache service
            // is bound too, so whichever connection arrives second starts a pass that sees both
            // services.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference, and onStop decides about
            // unbinding.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // cacheBound is set here as well as from bindService's return value in onStart.
            // mergeAndDelete runs before selectFile, and both run before the first cache pass.
            cacheService = (AudioCacheService) ((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.selectFile("Radio31536_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            boundHelper = null;
        }
    };

    private boolean blinkVisible = false;

    // Toggles the time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label. blinkVisible starts false, so the first tick hides the
            // time and the next shows it again, one blink every two ticks; onStop stops the timer
            // and leaves the label visible.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private final Handler handler = new Handler();
    /**
     * Self-rescheduling: each run shows the service position and posts itself again one second
     * later only while the service is playing, so the loop ends by itself on pause or stop. A
     * position of -1 means none and shows "0:00"; the post goes to the seek bar when there is one,
     * otherwise to the time label.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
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
                    final int position = audioService.getPosition();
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
     * The finished fetch is cleared first. The dialog work is posted to the handler, which was
     * created with the activity on its main thread, so the views are touched there.
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // ListenerStats.empty() is compared by reference, so only that object counts
                    // as no stats. With a song title, item "Station" and song "Tune" give
                    // "Station", two line separators, then "Tune". The stats text lists status,
                    // current and unique listeners, peak, maximum and bitrate on separate lines.
                    if (stats != null && stats != ListenerStats.empty()) {
                        final String separator = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator
                                    + separator + stats.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        shoutcast = getString(stats.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, stats.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year stay empty for streams, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The fields are set before showDialog(2), since onPrepareDialog copies them
                    // into the views; the progress dialog was removed first.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /** Clears the track-info fields before a new result fills them. */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoArtist = trackInfoAlbum = trackInfoYear = "";
        trackInfoShoutcast = trackInfoDescription = "";
    }

    /** Shows the fields in the track-info dialog when it is already open. */
    void updateTrackInfoViews() {
        // showDialog on an existing managed dialog runs onPrepareDialog again, which copies the
        // fields into its views.
        if (showingTrackInfo && trackInfoView != null)
            showDialog(2);
    }

    /** The fetch is over and the next track-info dialog opens at its top. */
    void prepareTrackInfoDialog() {
        infoTask = null;
        pendingTrackItem = null;
        trackInfoScrollY = 0;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Two managed dialogs: 2 shows the track info and 3 is the progress shown while the info
        // is fetched. trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach
        // its views.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag on OK or cancel means the dialog is not
                                // reopened after rotation and updateTrackInfoViews leaves it
                                // closed.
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
            case 3:
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog also cancels the fetch and removes the
                        // dialog, so the next showDialog(3) builds a new one; without a running
                        // task the cancel only closes it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // onPrepareDialog runs on every showDialog, so for dialog 2 it refills the views and for
        // dialog 3 it starts a new fetch each time.
        switch (id) {
            case 2:
                // Each optional section, artist, album, year, stats and description, shows its
                // heading, divider and text only when its field is non-empty and hides all three
                // otherwise; an empty title shows track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = ((TextView)trackInfoView.findViewById(R.id.title_text));
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line    = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = ((TextView)trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)  {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)  {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)  {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text has been set,
                            // restoring the offset saved before rotation, or 0 for a new dialog.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });

                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                }
                break;
            case 3:
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams get listener stats unless their URL is the last one that
                    // failed; for that URL the info is shown at once with ListenerStats.empty().
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.ResolveListener() {
                                @Override
                                public void onResolved(ListenerStats stats) {
                                    showTrackInfo(item, stats);
                                }

                                @Override
                                public void onError(String streamUrl, int code) {
                                    // Only codes -3 and -1 keep the stream from being asked again.
                                    if (code == -3 || code == -1)
                                        lastBadHtml = streamUrl;
                                }
                            });
                            infoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        // Files get their tags from AssetInfoTask or StreamInfoTask through one
                        // callback, which also closes the progress dialog before showing the info.
                        pendingTrackItem = item;
                        final TrackInfoCallback infoTaskCallback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // No info (an unreadable file) leaves the tags empty.
                                final String title = info != null ? info.title : null, album = info != null ? info.album : null;
                                final String artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                                infoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                // An empty or missing tag title falls back to the playlist title;
                                // missing album, artist or year stay null, which onPrepareDialog
                                // treats as empty.
                                trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(infoTaskCallback);
                            infoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // Asset paths are relative to the playlist folder: folder "audio"
                                // and uri "a.mp3" open "audio/a.mp3"; a null or empty folder uses
                                // the uri as is.
                                String audioFolder = playlist.folder;
                                if (audioFolder != null && !"".equals(audioFolder))
                                    fileName = audioFolder + "/" + fileName;
                                final AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // If the asset cannot be opened, the info is shown from the
                                // playlist fields alone, posted to the handler.
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, ListenerStats.empty());
                                        }
                                    });
                            }
                        } else {
                            final StreamInfoTask streamTask = new StreamInfoTask(infoTaskCallback);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch; the removal is posted so
                    // it happens after showDialog returns.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                }
                break;
        }
    }

    /**
     * -1 means take the text color from the toolbar theme's primary color; any other value is used
     * directly. As -1 is also opaque white in ARGB, opaque white cannot be passed as a real color.
     * secondaryColor is the theme's tint for that text color, or the text color itself when the
     * theme attribute is missing.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0)
                textColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, themeId));
        } else
            textColor = color;
        secondaryColor = textColor;
        final int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0)
            secondaryColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, themeId), textColor);

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colors; the title and time labels take the same color.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView label = (TextView)findViewById(R.id.track_title);
        if (label != null)
            label.setTextColor(textColor);
        label = (TextView)findViewById(R.id.time_current);
        if (label != null)
            label.setTextColor(textColor);
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null)
            icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 means no swatch color and leaves the controls background unchanged.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(foregroundColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are dropped while the service is not playing this screen's playlist, so
            // another screen's playback cannot change these controls.
            if (!isPlaylistActive())
                return;

            if ("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.STATE");
                intent.getIntExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
                // null or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button, stops any blinking and
                    // resets progress to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets progress and shows the play button; the title is cleared
                        // unless it already shows no_track.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        // Playing restarts the one-second progress loop through updatePlayerState.
                        updatePlayerState();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null)
                            blinker.start(); // Start flashing the time label
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each row's state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra is a position in milliseconds; a missing one reads as 0.
                    final int msec = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(msec);
                    setTimeText(TimeFormatter.format(msec));
                } else {
                    final int msec = intent.getIntExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(msec));
                }
            } else if ("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a new text is blanked unless the
                // title shows the no_track string.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app230055.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it was.
                String message = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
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
            if (!"com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.mivorio.dev130378.app230055.SetRingtoneService.ERROR".equals(action);
        }
    }

    private boolean retainingInstance;

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // giveToService is decided before playlist is replaced, so it compares the service's
            // playlist with the list this screen had; a service with no playlist also counts.
            if ("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean giveToService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                // REPEAT_MODE defaults to OFF; a stored name that is not a RepeatMode constant
                // makes valueOf throw.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list is read from the manager's shared slot; if that slot is empty
                // nothing changes.
                Playlist taskPlaylist = Radio31536_PlaylistManager.getSharedPlaylist();
                if (taskPlaylist != null) {
                    playlist = taskPlaylist;
                    // Playlists from the manager are given the stored repeat mode and the
                    // activity's shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved again right away, which also puts it back into the
                    // manager's shared slot.
                    savePlaylist();

                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerState();

                    if (audioService != null
                            && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start(); // Start flashing the time label
                    }
                }
            } else if ("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so a new one is expanded from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean giveToService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                        getAppPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist taskPlaylist = Radio31536_PlaylistManager.getSharedPlaylist();
                if (taskPlaylist != null) {
                    playlist = taskPlaylist;
                    // Same steps as for a loaded list but without saving, since expandPlaylist
                    // asked the manager to save after expanding; the spinner stops whether or not
                    // a list came back.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (giveToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything here, stopping the spinner; a status name
                // that is not a PlaylistStatus constant makes valueOf throw.
                String status = intent.getStringExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.STATUS");
                if (status != null)
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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

    // Keeps the service's current track when it switches to an updated copy of the same playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // A service holding a different, non-matching list keeps it and nothing is handed over.
        // For a matching copy the service's index is kept if its item is still the playing one;
        // otherwise the playing item is found in the new list by item, then by URI. For example,
        // service index 4 with the playing item now at row 2 gives index 2; an item not found
        // leaves the new list's index unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.matches(newPlaylist))
                        return;
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem mediaPlayerItem = audioService.getCurrentItem();
                        if (mediaPlayerItem != null) {
                            serviceIndex = newPlaylist.indexOf(mediaPlayerItem);
                            if (serviceIndex == -1)
                                serviceIndex = newPlaylist.indexOf(mediaPlayerItem.uri);
                        } else
                            serviceIndex = -1;
                    }
                    if (newPlaylist.isValidIndex(serviceIndex))
                        newPlaylist.setCurrentIndex(serviceIndex);
                }
                // The new list takes the service's player state; a service without a playlist
                // simply receives the new one.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void expandPlaylist() {
        // The manager's shared slot is seeded with a playlist built without resources but with the
        // same path, modes and id as the resource-built one. The intent names the four resource
        // arrays and the file, and asks for saving after expanding; the result comes back as
        // PLAYLIST_EXPANDED.
        final Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio31536_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio31536/radio_playlist_230055_130378_31536";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio31536_PlaylistManager.setSharedPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILES_RES_ID", R.array.Radio31536_track_files);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio31536_track_titles);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio31536_track_descriptions);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio31536_track_types);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio31536_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    private void showRefreshSpinner() {
        // Expanding the action view shows the spinner; with no menu item yet, refreshSpinning
        // records the request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else
            refreshSpinning = true;
    }

    private void hideRefreshSpinner() {
        // Collapses the spinner if the item exists and drops any pending request.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    private void loadPlaylist(long expiration) {
        // Load a previously saved playlist unless it is older than the given age
        final Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.action.LOAD", null,
                Radio31536.this, Radio31536_PlaylistManager.class);
        // The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter starts an
        // expansion.
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio31536_playlist.json");
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.action.SAVE", null,
                Radio31536.this, Radio31536_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev130378.app230055.PlaylistManager.extra.FILENAME", "Radio31536_playlist.json");
        // The list goes into the manager's shared slot before the SAVE intent is sent; the intent
        // itself names only the file.
        Radio31536_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once with the Radio31536 row layout; later calls only swap its
        // playlist.
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio31536));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // Scrolls back to the first fully visible row saved by savePlaybackState, or to row 0.
            final int index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
        if (playlist != null && audioService != null) {
            // Maybe autoplay the track selected by the user...
            if (autoPlayTrack >= 0) {
                final boolean sameObject = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !sameObject))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending)
                    return;
                final boolean sameObject = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !sameObject))
                    playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAppPreferences() {
        // Holds the PLAYLIST_MODE and REPEAT_MODE choices.
        return getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Order: the stored preference, then this screen's playlist, then the service, then
        // SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final String name = preferences.getString("PLAYLIST_MODE", null);
            if (name != null)
                mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode goes to both this playlist and the service's, which may be separate objects,
        // and is stored with commit, which writes synchronously. A null or empty message shows no
        // toast.
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Works like setShuffleMode, but the service takes the mode through its own setter rather
        // than through its playlist.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queueing several.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only while playing this screen's list and play otherwise, so exactly one
        // of the two is visible when both exist.
        final boolean showPause = playing && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updatePlayerState() {
        // Does nothing unless the service is playing this screen's list. The title is only
        // rewritten while trackTitleView is null, which playTrack and onStop arrange;
        // setTrackTitle then finds the view again.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                final int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps a single pending progress update on the time
                    // label.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void playTrack(int index) {
        // The index is set even when nothing can be played; a play intent goes out only when the
        // adapter has an item at that row and a service reference exists.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev130378.app230055.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes updatePlayerState rewrite the title for the new track.
            trackTitleView = null;
            // When not bound, the same intent is used to bind and the method returns;
            // onServiceConnected refreshes the state when the connection arrives.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerState();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);
        // The player service is bound with a START action and player type 3, and bindRequested
        // guards against binding again before the connection arrives. The cache service is bound
        // next for the cache pass, and its bind result is kept in cacheBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null,
                    this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev130378.app230055.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service, for the cache pass
        if (!cacheBound)
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // All three receivers listen on the app-local broadcast manager, each with its own actions
        // and the default category.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev130378.app230055.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev130378.app230055.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev130378.app230055.Radio31536.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Refreshes the controls in case the service is already connected.
        updatePlayerState();
    }

    private LocalBroadcastManager broadcastManager;

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position, player state and current track every time the screen is
        // paused.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio31536_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // The cache pass is cancelled before the cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // An active or still pending binding is released. Clearing bindRequested lets onStart bind
        // again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // The progress updates and the blinker start again from updatePlayerState and
        // onServiceConnected after restart.
        blinker.stop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Cached views are dropped so the next lookups find the current layout.
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    private boolean cacheBound;

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and the service reference dropped before the base
        // class tears down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    private boolean isCachedFileAvailable(String fileName) {
        // A null or empty name, or no cache service, counts as not available; otherwise the file
        // at the cache service's path must exist.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    private void setTimeText(String duration) {
        if (currentTimeView == null)
                currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(duration);
    }

    private void setTrackTitle(String name) {
        // statusText is updated even when no title view is found, so the text is still saved and
        // restored.
        statusText = name;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(name);
    }

    private Toast toast = null;

    private boolean isNewHtml(String url) {
        // False for a null URL, so a live stream without a URL is shown without stats.
        return url != null && !url.equals(lastBadHtml);
    }

    private static String getEventName() {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the title with artist, album and year in brackets. For example, title "Song", artist
     * "Band", album "Live" gives "Song (Band, Live)". A remote URI is appended after a space. An
     * item without a title yields just its URI. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String buildShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String itemTitle = audioItem.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (!hasArtist && !hasAlbum && !hasYear) {
                    text = itemTitle;
                } else {
                    // With only an album and a year, title "Song" gives "Song (Live, 1999)"; with
                    // only a year it gives "Song (1999)".
                    text = itemTitle + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album;
                        if (hasYear)
                            text += ", " + year;
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year;
                    } else
                        if (hasYear)
                            text += year;
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    text = audioItem.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The current cache pass, replaced by startCacheSync and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Runs the cache pass over this list once the cache service is bound; a running pass is
     * cancelled first.
     */
    private void startCacheSync() {
        // Called from both service connections; a pass needs the bound cache service and a
        // playlist.
        if (cacheService != null && playlist != null) {
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, for an empty list or no fully
            // visible row, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    // The player state name and current index are stored only when there is a
                    // playlist.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime grant to check for changing system settings, so it
        // counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private void requestWriteSettings(int type, int index) {
        // Ask the user for permission to change system settings; the result arrives in onActivityResult()
        pendingPermissionType = type;
        // Request code 50 identifies the settings screen in onActivityResult; the package URI
        // opens this app's entry there. Refusal or cancel drops the pending request.
        pendingTrackIndex = index;
        final android.content.DialogInterface.OnClickListener onClick =
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        switch (which) {
                            case android.content.DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev130378.app230055"));
                                startActivityForResult(intent, 50);
                                break;
                            case android.content.DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        final android.content.DialogInterface.OnCancelListener onCancel =
                new android.content.DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(android.content.DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Back from the settings screen, the pending sound request continues only if the
                // right is now granted and a request was waiting; otherwise it is dropped. super
                // gets every request code.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1
                            && pendingTrackIndex != -1) {
                        setSoundFromStorage(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setSoundFromStorage(int type, int index) {
        // type is the context menu group (1 ringtone, 2 notification, 3 alarm) and doubles as the permission request code
        pendingPermissionType = type;
        pendingTrackIndex = index;
        // The type doubles as the permission request code, which onRequestPermissionsResult maps
        // back to the sound type. If the user denied before, a rationale dialog asks first.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // If the user has already denied the permission, explain why we want to access storage
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final android.content.DialogInterface.OnClickListener onClick =
                        new android.content.DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(android.content.DialogInterface dialog, int which) {
                                switch (which) {
                                    case android.content.DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio31536.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case android.content.DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        };
                final android.content.DialogInterface.OnCancelListener onCancel =
                        new android.content.DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(android.content.DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            } else {
                // No explanation needed, simply request the permission
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage permission already granted the sound is set at once and the pending
            // request is cleared.
            switch (type) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM); break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the sound types; an empty result array means the request was
        // cancelled and nothing is set. The pending request is cleared after every result,
        // including codes passed to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled the result arrays are empty
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getSoundTypeName(int type) {
        // Any other type throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    private void setTrackAsSound(int trackIndex, int type) {
        // Needs mounted external storage, a valid row, an item that is not a live stream, and for
        // ringtones a device with telephony; each failed check shows its own message.
        // SetRingtoneService does the work and gets the item, the playlist folder and the
        // RingtoneManager type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Playlist list = playlist;
            if (list != null) {
                AudioItem item = null;
                if (list.isValidIndex(trackIndex))
                    item = list.getItem(trackIndex);
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) { // A ringtone cannot be set on a device without telephony
                            Intent intent = new Intent(Radio31536.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.AUDIO_FOLDER", list.folder);
                            intent.putExtra("com.mivorio.dev130378.app230055.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio31536.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
}
