package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev130378.app230055.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The station screens Radio16243, Radio16244, Radio16245, Radio19118, Radio19121 and Radio19122,
 * each started as the launcher starts it with the app's services behind it: its binds reach a real
 * AudioService and AudioCacheService, and each intent it starts goes to the service it names (an
 * IntentService, such as its playlist manager, does its work at once). The stations' web servers
 * are the stand-in in stubs/.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio16243To19122Test {
    static final String FILES = "http://localhost:8089/files/";
    static final String STREAM = "http://localhost:8089/stream";

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The screen, its third row's title and track (the row tapped), and whether the info of a
        // track without a title tag shows the row's title (else "no title").
        return Arrays.asList(new Object[][] {
            { Radio16243.class, "Episode 2: Second Tone", FILES + "episode2.mp3", true },
            { Radio16244.class, "News Bulletin", FILES + "news.mp3", true },
            { Radio16245.class, "News Bulletin", FILES + "news.mp3", false },
            { Radio19118.class, "News Bulletin", FILES + "news.mp3", true },
            { Radio19121.class, "News Bulletin", FILES + "news.mp3", true },
            { Radio19122.class, "News Bulletin", FILES + "news.mp3", false },
        });
    }

    private final Class<? extends MivorioActivity> screen;
    private final String rowTitle;
    private final String rowUri;
    private final boolean titleFallsBack;

    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowApplication app = shadowOf(context);
    private final List<Intent> started = new ArrayList<Intent>();
    private StationServer server;
    private ServiceController<AudioService> audioController;
    private AudioService audio;
    private AudioCacheService cache;
    private ActivityController<? extends MivorioActivity> controller;
    private MivorioActivity activity;

    public Radio16243To19122Test(Class<? extends MivorioActivity> screen, String rowTitle, String rowUri,
            boolean titleFallsBack) {
        this.screen = screen;
        this.rowTitle = rowTitle;
        this.rowUri = rowUri;
        this.titleFallsBack = titleFallsBack;
    }

    @Before
    public void launch() throws Exception {
        server = new StationServer();
        server.start(StationServer.DEFAULT_PORT, new File("stubs/www"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        audioController = Robolectric.buildService(AudioService.class).create();
        audio = audioController.get();
        Intent bindAudio = new Intent(AudioService.ACTION_START, null, context, AudioService.class)
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        IBinder audioBinder = audio.onBind(bindAudio);
        answerBinds(bindAudio, audioBinder);
        answerBinds(new Intent(AudioService.ACTION_PLAY, null, context, AudioService.class), audioBinder);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent bindCache = new Intent(context, AudioCacheService.class);
        answerBinds(bindCache, cache.onBind(bindCache));

        controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        settle(500);
    }

    @After
    public void close() {
        controller.pause().stop().destroy(); // its receivers go (LocalBroadcastManager outlives a test)
        server.stop();
    }

    private void answerBinds(Intent intent, IBinder binder) {
        app.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    /** Runs the main thread, waiting for the screen's tasks, and hands on what the screen starts. */
    private void settle(long millis) {
        for (long waited = 0; ; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
                handOn(intent);
            }
            if (waited >= millis) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void handOn(Intent intent) {
        if (intent.getAction() == null || intent.getAction().equals(AudioService.ACTION_START)) {
            return; // Robolectric lists the screen's binds with the services it starts
        }
        started.add(intent);
        try {
            Class<? extends Service> service = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (service == AudioService.class) {
                audioController.withIntent(intent).startCommand(0, started.size());
            } else if (IntentService.class.isAssignableFrom(service)) {
                ServiceController<? extends Service> manager = Robolectric.buildService(service, intent).create();
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(manager.get(), intent);
                manager.destroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tap(int id) {
        view(id).performClick();
        settle(200);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recycler);
    }

    private View row(int position) {
        list().scrollToPosition(position);
        settle(0);
        return list().getLayoutManager().findViewByPosition(position);
    }

    private Menu optionsMenu() {
        return ((Toolbar) view(R.id.toolbar)).getMenu();
    }

    private void chooseOption(int id) {
        optionsMenu().performIdentifierAction(id, 0);
        settle(200);
    }

    /** The row's context menu, as a long press builds it. */
    private Menu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    private void chooseFromContextMenu(int position, int titleId) {
        Menu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        settle(1000);
    }

    /** The track info dialog's field with this id ("" when hidden), after the row's lookup. */
    private String trackInfo(int position, int fieldId) {
        chooseFromContextMenu(position, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView field = (TextView) dialog.findViewById(fieldId);
        String shown = field.getVisibility() == View.VISIBLE ? field.getText().toString() : "";
        activity.removeDialog(2); // Robolectric prepares a managed dialog only when it makes it
        return shown;
    }

    private String sharedText() {
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void startsFromTheLauncherAndPlaysATappedRowWithTheControlsFollowing() {
        String title = screen.getSimpleName() + "_activity_title";
        assertEquals(activity.getString(activity.getResources().getIdentifier(title, "string", context.getPackageName())),
                activity.getTitle());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());

        row(2).performClick();
        settle(200);
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        assertEquals(rowUri, audio.getCurrentItem().uri);
        assertEquals(rowTitle, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());

        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        tap(R.id.next);
        assertEquals(3, audio.getPlaylist().getCurrentIndex());
        tap(R.id.prev);
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, audio.getState());
        tap(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void optionsMenuSetsTheModesSharesStopsAndRefreshesOnlyAnExpandableList() {
        SharedPreferences prefs = activity.getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", 0);
        row(2).performClick();
        settle(200);
        chooseOption(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        chooseOption(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
        chooseOption(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        // The indicators start from fixed modes (sequential, repeat off) as the screens write them.
        tap(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        chooseOption(R.id.share);
        assertEquals("Listening to " + rowTitle + " " + rowUri, sharedText());
        chooseOption(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        chooseOption(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

        if (screen != Radio16243.class) {
            assertNull(optionsMenu().findItem(R.id.refresh));
            return;
        }
        // Radio16243's podcast entry makes its list expandable: refresh expands it again.
        int before = started.size();
        chooseOption(R.id.refresh);
        assertEquals("com.mivorio.dev130378.app230055.Radio16243.PlaylistManager.action.EXPAND",
                started.get(before).getAction());
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void contextMenuGivesTrackInfoForEachKindOfTrackAndShares() {
        ShadowMediaMetadataRetriever.addMetadata(rowUri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        Menu menu = contextMenu(2);
        assertEquals(2, menu.size()); // ringtone, notification and alarm sounds are switched off
        assertEquals(activity.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        assertEquals(activity.getString(R.string.audio_context_menu_share), menu.getItem(1).getTitle());

        chooseFromContextMenu(4, R.string.audio_context_menu_share);
        assertEquals("Listening to Live Radio " + STREAM, sharedText());

        String noTitle = activity.getString(R.string.track_has_no_title);
        assertEquals(titleFallsBack ? "Morning Tone" : noTitle, trackInfo(0, R.id.title_text));
        assertEquals("Remote Artist", trackInfo(2, R.id.artist_text));
        assertEquals(titleFallsBack ? rowTitle : noTitle, trackInfo(2, R.id.title_text));
        String stats = trackInfo(4, R.id.shoutcast_text);
        assertTrue(stats, stats.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(stats, stats.contains(activity.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void aStreamWhoseServerHasNoStatsPageShowsWithoutStatsAndIsNotAskedAgain() throws Exception {
        server.stop();
        AtomicInteger asked = new AtomicInteger();
        ServerSocket noStats = new ServerSocket();
        noStats.setReuseAddress(true);
        whenPortIsFree(() -> noStats.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), StationServer.DEFAULT_PORT)));
        new Thread(() -> {
            while (true) {
                try (Socket socket = noStats.accept()) {
                    asked.incrementAndGet();
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                        // the request's head
                    }
                    socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<html><body>Welcome</body></html>".getBytes("UTF-8"));
                } catch (IOException closed) {
                    return;
                }
            }
        }).start();
        try {
            assertEquals("", trackInfo(4, R.id.shoutcast_text));
            assertEquals("Live Radio", trackInfo(4, R.id.title_text));
            assertEquals(1, asked.get());
        } finally {
            noStats.close();
            whenPortIsFree(() -> server.start(StationServer.DEFAULT_PORT, new File("stubs/www")));
        }
    }

    interface Bind {
        void run() throws IOException;
    }

    /** A closed server socket frees its port once its accept thread has let go of it. */
    private static void whenPortIsFree(Bind bind) throws Exception {
        for (int tries = 1; ; tries++) {
            try {
                bind.run();
                return;
            } catch (BindException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void receiversFollowTheServiceBroadcastsForThisList() {
        row(2).performClick();
        settle(200);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(activity);
        broadcasts.sendBroadcast(new Intent(AudioService.BROADCAST_ERROR)
                .putExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE", "Cannot play"));
        settle(0);
        assertEquals("Cannot play", text(R.id.track_title));
        broadcasts.sendBroadcast(new Intent(AudioService.BROADCAST_POSITION_CHANGED)
                .putExtra("com.mivorio.dev130378.app230055.extra.SEEK_POSITION", 65000));
        settle(0);
        assertEquals("1:05", text(R.id.time_current));
        broadcasts.sendBroadcast(new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, ""));
        settle(0);
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void cachePassBringsTheRowsCacheStatesInLineWithTheFiles() {
        cache.setItemFlag(rowUri, true); // flagged as cached, with no file in the cache
        cache.setItemStatus(STREAM, CacheItem.CacheState.PLAYING); // left over, nothing plays it
        controller.stop().start(); // binding the cache service again runs the pass
        settle(500);
        assertFalse(cache.isCached(rowUri));
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(STREAM).state);
    }
}
