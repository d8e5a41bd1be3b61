package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mivorio.dev130378.app230055.stubs.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A station screen started as the launcher starts it, with the real AudioService and
 * AudioCacheService answering its binds and its playlist manager run on what it sends; with the
 * steps a person takes on it (tap a row, pick from the options or a row's context menu) and what
 * the screen then shows. Shared by the tests of the screens of issue 12.
 */
final class Issue12ScreenRig {

    static final String PKG = "com.mivorio.dev130378.app230055.";
    static final String NEWS = "http://localhost:8089/files/news.mp3";
    static final String INTERVIEW = "http://localhost:8089/files/interview.mp3";
    static final String EPISODE = "http://localhost:8089/files/episode";
    static final String STREAM = "http://localhost:8089/stream";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> player;
    final AudioService audio;
    final ServiceController<AudioCacheService> cacheController;
    final AudioCacheService cache;
    final ActivityController<? extends AppCompatActivity> controller;
    final AppCompatActivity screen;

    Issue12ScreenRig(Class<? extends AppCompatActivity> type) throws Exception {
        for (String remote : new String[] { NEWS, INTERVIEW, EPISODE + "1.mp3", EPISODE + "2.mp3", EPISODE + "3.mp3" }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(remote), new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        player = Robolectric.buildService(AudioService.class, start).create();
        IBinder audioBinder = player.get().onBind(start);
        audio = ((ServiceBinder<AudioService>) audioBinder).serviceRef.get();
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class, cacheIntent).create();
        cache = cacheController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioBinder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.onBind(cacheIntent));
        controller = Robolectric.buildActivity(type,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screen = controller.get();
        runManager();
    }

    /**
     * Ends the screen and the services, and drops the cache maps they registered for the process,
     * so the next test starts afresh.
     */
    void finish() {
        controller.pause().stop().destroy();
        player.destroy();
        cacheController.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(screen.getClass().getSimpleName() + "_cache.dat", null);
    }

    /** The stand-in server on the stations' port (waiting while another test run holds it). */
    static StationServer startServer() throws Exception {
        StationServer server = new StationServer();
        for (int tries = 0; ; tries++) {
            try {
                server.start(StationServer.DEFAULT_PORT, new File("stubs/www"));
                return server;
            } catch (java.net.BindException busy) {
                if (tries == 300) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until the condition holds (background tasks post their results). */
    static void await(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Hands what the screen sent to its playlist manager over to the manager, as the system would,
     * until it sends nothing more; other started services are kept for startedServices().
     */
    void runManager() throws Exception {
        List<Intent> others = new ArrayList<Intent>();
        Intent sent;
        while (true) {
            idle();
            sent = shadowOf(app).getNextStartedService();
            if (sent == null) {
                break;
            }
            if (sent.getComponent() != null && sent.getComponent().getClassName().endsWith("_PlaylistManager")) {
                Class<? extends IntentService> manager =
                        Class.forName(sent.getComponent().getClassName()).asSubclass(IntentService.class);
                ServiceController<? extends IntentService> service = Robolectric.buildService(manager, sent).create();
                Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                onHandleIntent.invoke(service.get(), sent);
                service.destroy();
            } else {
                others.add(sent);
            }
        }
        for (Intent other : others) {
            started.add(other);
        }
    }

    private final List<Intent> started = new ArrayList<Intent>();

    /** The remote track in row 2 (the next row is remote too), and its description. */
    String remoteTitle = "News Bulletin", remoteUri = NEWS, remoteDescription = "The latest news, from the web";

    /** Whether sharing a remote track adds its address (most screens do). */
    boolean sharesAddress = true;

    String remoteShared() {
        return "Listening to " + remoteTitle + (sharesAddress ? " " + remoteUri : "");
    }

    /** What sharing row 2 from its context menu says, when its track has more than a title. */
    String rowShared;

    /** The services the screen started (the manager's excepted), oldest first; forgets them. */
    List<Intent> startedServices() throws Exception {
        runManager();
        List<Intent> result = new ArrayList<Intent>(started);
        started.clear();
        return result;
    }

    /** The last start of AudioService with the given action, handed to the service. */
    Intent deliver(String action) throws Exception {
        Intent last = null;
        for (Intent intent : startedServices()) {
            if (action.equals(intent.getAction()) && intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                last = intent;
            }
        }
        assertNotNull(action + " was not sent to AudioService", last);
        player.withIntent(last).startCommand(0, 1);
        idle();
        return last;
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    String rowTitle(int position) {
        return ((TextView) list().getChildAt(position).findViewById(R.id.row_title)).getText().toString();
    }

    void tapRow(int position) {
        list().getChildAt(position).performClick();
        idle();
    }

    /** Long-presses a row and returns its context menu's item titles. */
    List<String> contextMenu(int position) {
        Dialog open = ShadowDialog.getLatestDialog();
        if (open != null && open.isShowing()) {
            open.dismiss();
        }
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it at
        // each showDialog. The track info dialog is forgotten so the next one is prepared anew.
        screen.removeDialog(2);
        list().getChildAt(position).performLongClick();
        idle();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** Picks an item of a row's context menu as a person does. */
    void pickFromContextMenu(int position, String title) {
        List<String> titles = contextMenu(position);
        Dialog menu = ShadowDialog.getLatestDialog();
        shadowOf(((AlertDialog) menu).getListView()).performItemClick(titles.indexOf(title));
        idle();
    }

    void pickOption(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    boolean hasOption(int id) {
        return shadowOf(screen).getOptionsMenu().findItem(id) != null;
    }

    String preference(String key) {
        return app.getSharedPreferences(PKG + "AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The text of the last ACTION_SEND the screen started. */
    String shared() {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** The track info dialog once it is up: the text of one of its views, or null when hidden. */
    String trackInfo(final int id) throws Exception {
        await("the track info dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()
                    && dialog.findViewById(R.id.title_text) != null;
        });
        TextView view = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    /** The AudioService broadcast of a state, as the service sends it. */
    void broadcastState(AudioService.PlaybackState state) {
        broadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, state.name())
                .putExtra(AudioService.EXTRA_PLAYER_TYPE, 3));
    }

    // The checks every screen of the issue passes through its own code.

    /** Launcher start: title, control bar and rows; a tapped row plays through AudioService. */
    void checkRowsAndTapPlays(String title, int rows) throws Exception {
        assertEquals(title, screen.getSupportActionBar().getTitle().toString());
        assertTrue(shown(R.id.music_controls));
        assertEquals(rows, list().getAdapter().getItemCount());
        assertEquals(remoteTitle, rowTitle(2));

        tapRow(2);
        assertEquals(2, deliver(AudioService.ACTION_PLAY).getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        await("playback", () -> audio.isPlaying());
        assertEquals(remoteUri, audio.getCurrentItem().uri);
        assertEquals(screen.getClass().getName(), audio.getPlaylist().id);
    }

    /** The service's broadcasts move the controls; pause, next, previous and stop reach it. */
    void checkControlsFollowTheService() throws Exception {
        tapRow(2);
        deliver(AudioService.ACTION_PLAY);
        await("playback", () -> audio.isPlaying());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(remoteTitle, text(R.id.track_title));

        screen.findViewById(R.id.pause).performClick();
        deliver(AudioService.ACTION_PAUSE);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));

        broadcast(new Intent(AudioService.BROADCAST_POSITION_CHANGED).putExtra(AudioService.EXTRA_SEEK_POSITION, 61000));
        assertEquals("1:01", text(R.id.time_current));
        broadcast(new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, "Now"));
        assertEquals("Now", text(R.id.track_title));
        broadcast(new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Broken"));
        assertEquals("Broken", text(R.id.track_title));

        screen.findViewById(R.id.next).performClick();
        deliver(AudioService.ACTION_NEXT);
        assertEquals(3, audio.getPlaylist().getCurrentIndex());
        screen.findViewById(R.id.prev).performClick();
        deliver(AudioService.ACTION_PREVIOUS);
        assertEquals(2, audio.getPlaylist().getCurrentIndex());

        screen.findViewById(R.id.stop).performClick();
        deliver(AudioService.ACTION_STOP);
        assertTrue(audio.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    /** Shuffle and repeat are kept in the preferences and reach the service; share and stop. */
    void checkOptions(boolean refresh) throws Exception {
        assertEquals(refresh, hasOption(R.id.refresh));
        pickOption(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", preference("PLAYLIST_MODE"));
        pickOption(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", preference("REPEAT_MODE"));
        pickOption(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", preference("REPEAT_MODE"));
        pickOption(R.id.repeat_mode_off);
        assertEquals("OFF", preference("REPEAT_MODE"));

        pickOption(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        pickOption(R.id.share);
        assertEquals(app.getString(R.string.listening_to, AppUtils.getAppName(app, 0)), shared());

        tapRow(2);
        deliver(AudioService.ACTION_PLAY);
        await("playback", () -> audio.isPlaying());
        pickOption(R.id.share);
        assertEquals(remoteShared(), shared());
        pickOption(R.id.stop);
        deliver(AudioService.ACTION_STOP);
        assertTrue(audio.isStopped());
    }

    /**
     * A row's context menu: track info and share, the system sounds switched off; share sends the
     * row, track info shows a remote track's tags.
     */
    void checkContextMenu() throws Exception {
        assertEquals(java.util.Arrays.asList(app.getString(R.string.audio_context_menu_track_info),
                app.getString(R.string.audio_context_menu_share)), contextMenu(2));

        pickFromContextMenu(2, app.getString(R.string.audio_context_menu_share));
        assertEquals(rowShared != null ? rowShared : remoteShared(), shared());

        ShadowMediaMetadataRetriever.addMetadata(remoteUri, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Newsroom");
        ShadowMediaMetadataRetriever.addMetadata(remoteUri, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        pickFromContextMenu(2, app.getString(R.string.audio_context_menu_track_info));
        assertEquals("The Newsroom", trackInfo(R.id.artist_text));
        assertEquals("2024", trackInfo(R.id.year_text));
        assertNull(trackInfo(R.id.album_text));
        assertEquals(remoteDescription, trackInfo(R.id.description_text));
    }

    /** An asset track's track info: the row's own title and description when its file has no tags. */
    void checkAssetInfo() throws Exception {
        pickFromContextMenu(0, app.getString(R.string.audio_context_menu_track_info));
        assertEquals("Morning Tone", trackInfo(R.id.title_text));
        assertNull(trackInfo(R.id.artist_text));
        assertEquals("A tone from the station's own library", trackInfo(R.id.description_text));
    }

    /**
     * A live stream's track info: its server's listener stats; from a server whose page is no
     * stats page, the row alone, and that stream is not asked again.
     */
    void checkLiveStreamInfo() throws Exception {
        String info = app.getString(R.string.audio_context_menu_track_info);
        StationServer station = startServer();
        try {
            pickFromContextMenu(4, info);
            String separator = System.getProperty("line.separator");
            assertEquals("Live Radio" + separator + separator + "Mivorio Stand-in - Test Tone", trackInfo(R.id.title_text));
            String stats = trackInfo(R.id.shoutcast_text);
            assertTrue(stats, stats.startsWith(app.getString(R.string.metadata_status_online) + separator + "Listeners: "));
            assertTrue(stats, stats.contains("Bitrate: "));
        } finally {
            station.stop();
        }

        final int[] asked = { 0 };
        com.sun.net.httpserver.HttpServer notStats = com.sun.net.httpserver.HttpServer.create();
        for (int tries = 0; ; tries++) {
            try {
                notStats.bind(new java.net.InetSocketAddress("localhost", StationServer.DEFAULT_PORT), 0);
                break;
            } catch (java.net.BindException busy) {
                if (tries == 300) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
        notStats.createContext("/7.html", exchange -> {
            asked[0]++;
            byte[] body = "<html><body>Not Found</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        notStats.start();
        try {
            for (int time = 0; time < 2; time++) {
                pickFromContextMenu(4, info);
                assertEquals("Live Radio", trackInfo(R.id.title_text));
                assertNull(trackInfo(R.id.shoutcast_text));
                assertEquals(1, asked[0]);
            }
        } finally {
            notStats.stop(0);
        }
    }

    /**
     * The cache pass, run when the screen binds the cache service again: a record of a download
     * whose file is gone goes back to NONE, a file marked as held that is gone loses its mark.
     */
    void checkCachePass() throws Exception {
        cache.setItemStatus(remoteUri, CacheItem.CacheState.DOWNLOADED);
        cache.setItemFlag("morning.mp3", true);
        controller.pause().stop().restart().start().resume();
        await("the cache pass", () -> cache.getItem(remoteUri).state == CacheItem.CacheState.NONE);
        assertFalse(cache.getItem("morning.mp3").flagged);
    }
}
