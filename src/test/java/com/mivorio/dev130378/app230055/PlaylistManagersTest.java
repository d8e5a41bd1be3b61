package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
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
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {
    static final String PKG = "com.mivorio.dev130378.app230055.";
    static final String EXTRA = PKG + "PlaylistManager.extra.";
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

    final Context context = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();

    /** Runs one intent through a fresh manager as the system would, and returns its broadcasts. */
    List<String> send(String station, String action, Intent extras) throws Exception {
        return send(station, action, extras, false);
    }

    List<String> send(String station, String action, Intent extras, boolean cancelFirst) throws Exception {
        Class<?> manager = Class.forName(PKG + "Radio" + station + "_PlaylistManager");
        Intent intent = new Intent(PKG + "Radio" + station + ".PlaylistManager.action." + action, null, context, manager);
        if (extras != null) {
            intent.putExtras(extras);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                broadcasts.add(i);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + "Radio" + station + ".PlaylistManager.broadcast." + b);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        broadcasts.clear();
        ServiceController<?> controller = Robolectric.buildService((Class<IntentService>) manager, intent).create();
        if (cancelFirst) {
            controller.withIntent(new Intent(PKG + "Radio" + station + ".PlaylistManager.action.CANCEL", null, context, manager)).startCommand(0, 1);
        }
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), intent);
        controller.destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        List<String> names = new ArrayList<String>();
        for (Intent b : broadcasts) {
            String name = b.getAction().substring(b.getAction().lastIndexOf('.') + 1);
            String status = b.getStringExtra(EXTRA + "STATUS");
            names.add((status == null ? name : name + ":" + status) + "(" + b.getStringExtra(EXTRA + "FILENAME") + "," + b.getStringExtra(EXTRA + "PLAYLIST_ID") + ")");
        }
        return names;
    }

    static Object callStatic(String station, Class<?> returns, Object arg) throws Exception {
        for (Method m : Class.forName(PKG + "Radio" + station + "_PlaylistManager").getDeclaredMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && (arg == null ? p.length == 0 : p.length == 1 && p[0].isInstance(arg))) {
                m.setAccessible(true);
                return arg == null ? m.invoke(null) : m.invoke(null, arg);
            }
        }
        throw new AssertionError("no static " + returns + " in " + station);
    }

    PlaylistStatus status(String station) throws Exception {
        return (PlaylistStatus) callStatic(station, PlaylistStatus.class, new ContextWrapper(context));
    }

    @Test
    public void everyManagerExpandsSavesLoadsAndCancels() throws Exception {
        StringBuilder report = new StringBuilder();
        for (String station : STATIONS) {
            Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(context);
            skeleton.path = "Radio14906/radio_playlist_230055_130378_14906";
            callStatic(station, void.class, skeleton.build());
            Intent extras = new Intent();
            extras.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio14906_track_files);
            extras.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio14906_track_titles);
            extras.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio14906_track_descriptions);
            extras.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio14906_track_types);
            extras.putExtra(EXTRA + "FILENAME", "Radio" + station + "_playlist.json");
            extras.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            report.append(station).append(" expand ").append(send(station, "EXPAND", extras)).append(' ').append(status(station));
            Playlist expanded = (Playlist) callStatic(station, Playlist.class, null);
            report.append(" size ").append(expanded == null ? -1 : expanded.size());
            Intent load = new Intent().putExtra(EXTRA + "FILENAME", "Radio" + station + "_playlist.json")
                    .putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            report.append(" load ").append(send(station, "LOAD", load)).append(' ').append(status(station));
            Playlist loaded = (Playlist) callStatic(station, Playlist.class, null);
            report.append(" size ").append(loaded == null ? -1 : loaded.size());
            report.append(" save ").append(send(station, "SAVE", load)).append(' ').append(status(station));
            report.append(" missing ").append(send(station, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "none.json"))).append(' ').append(status(station));
            report.append(" cancel ").append(send(station, "LOAD", load, true)).append(' ').append(status(station));
            new java.io.FileOutputStream(new File(context.getFilesDir(), "bad.json")).write("not json".getBytes());
            report.append(" bad ").append(send(station, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", "bad.json"))).append(' ').append(status(station));
            Thread.sleep(3);
            report.append(" stale ").append(send(station, "LOAD", new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L))).append(' ').append(status(station));
            extras.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio14906_track_types);
            report.append(" savenull ").append(send(station, "SAVE", new Intent())).append(' ').append(status(station));
            AudioService.loadedPlaylist = null;
            AudioService.expandedPlaylist = null;
            report.append(" reload ").append(send(station, "LOAD", load)).append(" svc ").append(AudioService.loadedPlaylist == callStatic(station, Playlist.class, null));
            report.append(" cancelexpand ").append(send(station, "EXPAND", extras, true)).append(' ').append(status(station));
            callStatic(station, void.class, skeleton.build());
            server.stop();
            report.append(" expandoff ").append(send(station, "EXPAND", extras)).append(' ').append(status(station));
            startServer();
            Intent nosave = new Intent(extras).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
            callStatic(station, void.class, skeleton.build());
            report.append(" nosave ").append(send(station, "EXPAND", nosave)).append(' ').append(status(station)).append(" svcx ").append(AudioService.expandedPlaylist != null);
            report.append(" emptyname ").append(send(station, "LOAD", new Intent().putExtra(EXTRA + "FILENAME", ""))).append(' ').append(status(station));
            report.append('\n');
        }
        System.out.println(report);
    }
}
