package com.mivorio.dev130378.app230055;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the current playlist with MediaPlayer: an asset from the playlist's folder, a track the
 * offline cache holds from its file, any other from its address (streaming). The screens bind to it (START) to hand it their
 * playlist and read its state, and start it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS intents.
 * Each change goes out as a local broadcast (STATE_CHANGED, TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, ERROR). When a track ends, the service plays on
 * through the list by its shuffle and repeat modes.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PREFIX = "com.mivorio.dev130378.app230055.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    static final String BROADCAST_PREFIX = "com.mivorio.dev130378.app230055.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    static final String EXTRA_PREFIX = "com.mivorio.dev130378.app230055.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    static final String CHANNEL_ID = "audio_player";
    /** The offline cache's file, which every screen selects. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, which the playlist managers' static calls reach; null when none. */
    private static AudioService instance;

    /** The kind of player the screens run the service as (they set 3). */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private boolean streaming;
    private String nowPlayingText = "";

    /**
     * Set by a PLAY intent for a playlist the service does not hold: the service has that
     * playlist's manager load it and plays pendingTrackIndex once onPlaylistLoaded hands it over.
     * A screen that hands the service its own playlist calls setAutoStart(false), which drops it.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /**
     * A playlist manager loaded a playlist (on its worker thread). The service takes it and plays
     * the track it was waiting for when it is the playlist it asked for.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && service.autoStart
                        && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    int index = service.pendingTrackIndex;
                    service.setAutoStart(false);
                    service.setPlaylist(playlist);
                    service.playTrack(index == -1 ? Math.max(playlist.getCurrentIndex(), 0) : index);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist; it hands over the expanded playlist. A wait for that
     * playlist's load ends: the track index asked for belonged to the old list.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && playlist != null && playlist.id != null
                        && playlist.id.equals(service.pendingPlaylistId)) {
                    service.setAutoStart(false);
                }
            }
        });
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track last started, or null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from the app's files. */
    public boolean isStreaming() {
        return streaming;
    }

    /** A track is preparing, playing or paused. */
    public boolean hasCurrentTrack() {
        return state != PlaybackState.Stopped;
    }

    /** The position in the current track in milliseconds, -1 when no track is prepared. */
    public int getPosition() {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /** The current track's title ("" before any track). */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        if (!autoStart) {
            pendingPlaylistId = null;
            pendingTrackIndex = -1;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /** Stops the current track, so that it starts again from its beginning. */
    public void stopPlayback() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    // System calls

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; a low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        notificationManager.cancel(R.id.audio_player_notification);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) {
            return START_NOT_STICKY;
        }
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.advance(Playlist.AdvanceMode.MANUAL));
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playOrStop(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * TRACK_INDEX (default: the playlist's current track, else the first) is played from the
     * service's playlist; the paused current track resumes. A PLAY for another playlist
     * (PLAYLIST_ID, from a cache download's autoplay) has that playlist loaded first.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            setAutoStart(true);
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                setAutoStart(false);
            }
            return;
        }

        if (playlist == null) {
            broadcastError(getString(R.string.audio_player_no_playlist));
            return;
        }
        if (index == -1) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            playTrack(index);
        }
    }

    /** Plays the track the playlist moved to, or stops when it moved past an end (-1). */
    private void playOrStop(int index) {
        if (index == -1) {
            stopPlayback();
        } else {
            playTrack(index);
        }
    }

    /** Makes the index the playlist's current track and starts preparing it. */
    private void playTrack(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            broadcastError(getString(R.string.audio_player_no_track, index));
            return;
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;

        Intent trackChanged = newBroadcast(BROADCAST_TRACK_CHANGED);
        trackChanged.putExtra(EXTRA_TRACK_INDEX, index);
        broadcastManager.sendBroadcast(trackChanged);
        Intent textChanged = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textChanged.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(textChanged);

        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                streaming = false;
            } else {
                File cached = cachedFile(item.uri);
                player.setDataSource(cached != null ? cached.getPath() : item.uri);
                streaming = cached == null;
            }
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.audio_player_cannot_play, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** A track ended: the playlist moves on by its modes (AUTOMATIC), or playback stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playOrStop(playlist.advance(Playlist.AdvanceMode.AUTOMATIC));
        } else {
            stopPlayback();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlayback();
        broadcastError(getString(R.string.audio_player_cannot_play, nowPlayingText));
        return true;
    }

    /** The track's downloaded file in the offline cache, or null when it has none. */
    static File cachedFile(String uri) {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE);
        if (cache != null && cache.isCached(uri)) {
            File file = new File(cache.getFilePath(uri));
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Records and broadcasts the state (with the position once playing or paused), and shows it in
     * the notification: in the foreground while a track prepares or plays, dismissable when
     * paused, gone when stopped.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }

        Intent stateChanged = newBroadcast(BROADCAST_STATE_CHANGED);
        stateChanged.putExtra(EXTRA_STATE, newState.name());
        stateChanged.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(stateChanged);

        if (newState == PlaybackState.Playing || newState == PlaybackState.Paused) {
            Intent positionChanged = newBroadcast(BROADCAST_POSITION_CHANGED);
            positionChanged.putExtra(EXTRA_SEEK_POSITION, getPosition());
            broadcastManager.sendBroadcast(positionChanged);
        }

        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
            notificationManager.cancel(R.id.audio_player_notification);
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, buildNotification());
        } else {
            startForeground(R.id.audio_player_notification, buildNotification());
        }
    }

    /** The track's title and the state; a tap opens the screen that owns the playlist. */
    private Notification buildNotification() {
        Intent open = new Intent(Intent.ACTION_MAIN);
        if (playlist != null && playlist.id != null) {
            open.setComponent(new ComponentName(this, playlist.id));
        } else {
            open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (open != null) {
            open.putExtra("fromNotification", true);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? android.R.drawable.ic_media_pause
                        : android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(state == PlaybackState.Paused ? R.string.audio_player_paused
                        : state == PlaybackState.Preparing ? R.string.audio_player_preparing
                        : R.string.audio_player_playing))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing(state != PlaybackState.Paused);
        if (open != null) {
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private void broadcastError(String message) {
        Intent error = newBroadcast(BROADCAST_ERROR);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(error);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
