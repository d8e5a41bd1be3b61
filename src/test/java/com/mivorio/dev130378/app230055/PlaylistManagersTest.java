/*
 * Runs the playlist manager service of each station against a local stub HTTP server and checks
 * the local broadcasts and static state it leaves. send builds the service from an intent,
 * optionally delivers a CANCEL through startCommand, then calls onHandleIntent on the test thread
 * with the real intent. It idles the main looper so queued broadcasts reach a receiver registered
 * beforehand. Each manager keeps its current playlist and status in static members, reached by
 * signature through reflection. Tests set or clear that playlist before each send so the manager
 * starts from a known state. The server is started once for the class and serves the feeds that
 * expansion fetches.
 */
package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app230055.stubs.StationServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The playlist managers driven by the intents the station screens send them. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Class names follow PKG + "Radio" + id + "_PlaylistManager". Extras use the single EXTRA
     * prefix for every station, while actions and broadcasts carry a per-station prefix.
     */
    static final String PKG = "com.mivorio.dev130378.app230055.";
    static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * These 33 station ids each need a matching manager class, or Class.forName fails in send.
     */
    static final String[] STATIONS = {"111273", "14906", "14907", "153685", "16239", "16240", "16241",
            "16242", "16243", "16244", "16245", "19117", "19118", "19120", "19121", "19122", "31531",
            "31532", "31533", "31534", "31535", "31536", "31537", "38709", "38710", "38711", "38712",
            "62639", "72639", "72640", "72641", "72642", "72643"};

    static StationServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StationServer();
        server.start(Integer.getInteger("stubs.port", StationServer.DEFAULT_PORT), new File("stubs/www"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The application context serves for intents, the broadcast manager and file paths.
     */
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Hands an intent to a new manager as the system does (after a CANCEL when asked) and returns
     * the broadcasts it sent, each as NAME or NAME:STATUS.
     */
    List<String> send(String station, String action, Intent extras, boolean cancelFirst) throws Exception {
        // For station "16239", the class is "...Radio16239_PlaylistManager" and the action is
        // "...Radio16239.PlaylistManager.action.SAVE".
        Class<?> manager = Class.forName(PKG + "Radio" + station + "_PlaylistManager");
        String prefix = PKG + "Radio" + station + ".PlaylistManager.";
        Intent intent = new Intent(prefix + "action." + action, null, context, manager).putExtras(extras);
        final List<String> broadcasts = new ArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String status = i.getStringExtra(EXTRA + "STATUS");
                // Keeps only the text after the last dot. So ".../broadcast.ERROR" with STATUS
                // "ERROR_SAVING" is recorded as "ERROR:ERROR_SAVING".
                String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
                broadcasts.add(status == null ? name : name + ":" + status);
            }
        };
        IntentFilter filter = new IntentFilter();
        // An IntentFilter rejects any intent carrying a category the filter lacks. Adding DEFAULT
        // lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Registered before the service runs so that no broadcast is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        ServiceController<? extends IntentService> controller =
                Robolectric.buildService(manager.asSubclass(IntentService.class), intent).create();
        if (cancelFirst) {
            // The CANCEL arrives through onStartCommand before the main intent is handled, so the
            // manager sees the cancel first.
            controller.withIntent(new Intent(prefix + "action.CANCEL", null, context, manager)).startCommand(0, 1);
        }
        // onHandleIntent is protected in IntentService. Invoking it through the base class's
        // method still dispatches to the manager's own override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(controller.get(), intent);
        controller.destroy();
        // LocalBroadcastManager delivers through the main looper. Idling it before unregistering
        // ensures the receiver records every broadcast sent.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        return broadcasts;
    }

    /** The manager's own static status reader, playlist getter or setter (their names vary). */
    static Object callStatic(String station, Class<?> returns, Class<?> parameter, Object arg) throws Exception {
        // The first static method with the given return type and exactly the given single
        // parameter wins, or the one with no parameter when parameter is null. Each manager must
        // therefore have just one method per signature.
        for (Method m : Class.forName(PKG + "Radio" + station + "_PlaylistManager").getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), parameter == null ? new Class<?>[0] : new Class<?>[] {parameter})) {
                m.setAccessible(true);
                return parameter == null ? m.invoke(null) : m.invoke(null, arg);
            }
        }
        throw new AssertionError("Radio" + station + "_PlaylistManager has no such static method");
    }

    PlaylistStatus status(String station) throws Exception {
        // The reader's parameter type is ContextWrapper, so the match needs that exact class. The
        // app context is wrapped in one for this reason.
        return (PlaylistStatus) callStatic(station, PlaylistStatus.class, ContextWrapper.class, new ContextWrapper(context));
    }

    static Playlist current(String station) throws Exception {
        // A static no-argument method returning a Playlist, read as the manager's current
        // playlist.
        return (Playlist) callStatic(station, Playlist.class, null, null);
    }

    static void setCurrent(String station, Playlist playlist) throws Exception {
        // A static void method taking a Playlist, used to set the current playlist (null clears
        // it).
        callStatic(station, void.class, Playlist.class, playlist);
    }

    /** What a screen sends to expand its list: an empty skeleton as current, its arrays, save after. */
    Intent expandIntent(String station, String file) throws Exception {
        // Every station gets the same skeleton path. everyManagerExpandsSavesAndLoads later checks
        // that the expanded list keeps it as its folder.
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(context);
        skeleton.path = "Radio111273/radio_playlist_230055_130378_111273";
        setCurrent(station, skeleton.build());
        // All stations expand from Radio111273's resource arrays, so each one yields the same five
        // tracks.
        return new Intent().putExtra(EXTRA + "FILES_RES_ID", R.array.Radio111273_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio111273_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio111273_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio111273_track_types)
                .putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    static Intent loadIntent(String file, long maxAge) {
        // maxAge is in milliseconds: 86400000 is one day, while 0 and 1 make almost any saved file
        // too old.
        return new Intent().putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandFetchesTheFeedThenSavesAndLoadReadsItBack() throws Exception {
        // Expand must broadcast first and save second, in that order.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                send("111273", "EXPAND", expandIntent("111273", "Radio111273_playlist.json"), false));
        assertEquals(PlaylistStatus.SAVED, status("111273"));
        Playlist expanded = current("111273");
        assertEquals(5, expanded.size());
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Episode 1: First Tone", expanded.getItem(1).title);
        assertEquals("http://localhost:8089/files/episode3.mp3", expanded.getUri(3));
        assertEquals("2023", expanded.getItem(3).year);
        assertTrue(expanded.getItem(4).type.isLiveStream());

        // Clearing the current playlist forces the LOAD to read back the file that was just saved.
        setCurrent("111273", null);
        // A one-day max age keeps the file written moments earlier FRESH.
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), send("111273", "LOAD", loadIntent("Radio111273_playlist.json", 86400000L), false));
        assertEquals(PlaylistStatus.FRESH, status("111273"));
        Playlist loaded = current("111273");
        assertTrue(loaded.matches(expanded));
        for (int i = 0; i < expanded.size(); i++) {
            assertTrue(AudioItem.areSame(expanded.getItem(i), loaded.getItem(i)));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder(context).withResources(context, R.array.Radio16239_track_files,
                R.array.Radio16239_track_titles, R.array.Radio16239_track_descriptions, R.array.Radio16239_track_types).build();
        setCurrent("16239", playlist);
        // SAVE reads only the file name here; the age extra from loadIntent goes unused.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), send("16239", "SAVE", loadIntent("Radio16239_playlist.json", 0), false));
        assertTrue(new File(context.getFilesDir(), "Radio16239_playlist.json").isFile());

        setCurrent("16239", null);
        // With no current playlist the save fails and reports ERROR_SAVING.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), send("16239", "SAVE", loadIntent("Radio16239_playlist.json", 0), false));
        // An intent with no arrays or file name ends in ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), send("16239", "EXPAND", new Intent(), false));
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() throws Exception {
        // A missing file is reported as "not loaded" with NOT_FOUND. An empty file name instead
        // ends in an ERROR broadcast with ERROR_LOADING.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), send("19117", "LOAD", loadIntent("none.json", 0), false));
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING"), send("19117", "LOAD", loadIntent("", 0), false));

        send("19117", "EXPAND", expandIntent("19117", "Radio19117_playlist.json"), false);
        // Waiting 5 ms makes the saved file older than the 1 ms max age used next, so the load
        // reports STALE.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), send("19117", "LOAD", loadIntent("Radio19117_playlist.json", 1L), false));

        // An unreadable file leaves the loader failed: the load ends in ERROR_LOADING, not LOADING.
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"));
        out.write("not a playlist".getBytes());
        out.close();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), send("19117", "LOAD", loadIntent("bad.json", 0), false));
        assertEquals(PlaylistStatus.ERROR_LOADING, status("19117"));
    }

    @Test
    public void cancelEndsALoadAsCancelled() throws Exception {
        // Expanding first leaves a saved file for the cancelled load to target.
        send("72643", "EXPAND", expandIntent("72643", "Radio72643_playlist.json"), false);
        setCurrent("72643", null);
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"),
                send("72643", "LOAD", loadIntent("Radio72643_playlist.json", 0), true));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status("72643"));
        // The cancelled load must leave the current playlist unset.
        assertNull(current("72643"));
    }

    /** Each manager is its own code: every one expands and saves, loads back, and fails a bad file. */
    @Test
    public void everyManagerExpandsSavesAndLoads() throws Exception {
        // Written once before the loop and reused as the unreadable file for every station.
        FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "bad.json"));
        out.write("not a playlist".getBytes());
        out.close();
        for (String station : STATIONS) {
            String file = "Radio" + station + "_playlist.json";
            assertEquals(station, Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                    send(station, "EXPAND", expandIntent(station, file), false));
            assertEquals(station, 5, current(station).size());
            // The folder comes from the skeleton's path set in expandIntent, not from the station
            // id.
            assertEquals(station, "Radio111273/radio_playlist_230055_130378_111273", current(station).folder);
            // Cleared so the following LOAD must read from the file.
            setCurrent(station, null);
            assertEquals(station, Arrays.asList("PLAYLIST_LOADED"), send(station, "LOAD", loadIntent(file, 86400000L), false));
            assertEquals(station, PlaylistStatus.FRESH, status(station));
            assertEquals(station, 5, current(station).size());
            assertEquals(station, Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), send(station, "LOAD", loadIntent("bad.json", 0), false));
            // An expand cancelled before it starts ends as cancelled, with one error.
            assertEquals(station, Arrays.asList("ERROR:CANCELLED_EXPANDING"),
                    send(station, "EXPAND", expandIntent(station, file), true));
            assertEquals(station, PlaylistStatus.CANCELLED_EXPANDING, status(station));
        }
    }
}
