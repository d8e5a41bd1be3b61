package com.mivorio.dev130378.app230055;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.mivorio.dev130378.app230055.stubs.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * What the station screen tests share: the real AudioService and AudioCacheService behind the
 * screens' bindService calls, the stand-in station server, a screen started as the launcher starts
 * it, and its rows, control bar, options menu and row context menu as a person uses them.
 */
final class StationScreenHarness {

    static final String FILES = "http://localhost:8089/files/";
    static final String STREAM = "http://localhost:8089/stream";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audioController = Robolectric.buildService(AudioService.class).create();
    final AudioService audio;
    final AudioCacheService cache;
    private StationServer server;

    @SuppressWarnings("unchecked")
    StationScreenHarness() {
        audio = ((ServiceBinder<AudioService>) audioController.get().onBind(new Intent())).serviceRef.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioController.get().onBind(new Intent()));
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        cache = ((ServiceBinder<AudioCacheService>) cacheService.onBind(new Intent())).serviceRef.get();
        // The screens bind the cache service as new Intent(this, AudioCacheService.class); any other bind is AudioService's.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(new Intent()));
        for (String url : new String[] { FILES + "news.mp3", FILES + "interview.mp3", STREAM,
                FILES + "episode1.mp3", FILES + "episode2.mp3", FILES + "episode3.mp3" }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
    }

    /** The stand-in station server on the stations' port, for the track info of remote files and the stream. */
    StationScreenHarness withServer() throws Exception {
        if (server != null) {
            return this;
        }
        server = new StationServer();
        // Another run's server may still be on the port for a moment.
        for (int tries = 0; ; tries++) {
            try {
                server.start(8089, new File("stubs/www"));
                return this;
            } catch (java.net.BindException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        do {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    static RecyclerView rows(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** The row's view, scrolled into sight. */
    static View rowView(Activity screen, int row) {
        rows(screen).scrollToPosition(row);
        idle();
        return rows(screen).findViewHolderForAdapterPosition(row).itemView;
    }

    static String rowTitle(Activity screen, int row) {
        return ((TextView) rowView(screen, row).findViewById(R.id.row_title)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps a row, then hands what the screen started to the service, as the system would. */
    void tapRow(Activity screen, int row) {
        rowView(screen, row).performClick();
        deliverToService();
    }

    /** Taps a control of the control bar (play, pause, stop, prev, next, the mode indicators). */
    void tapControl(Activity screen, int id) {
        screen.findViewById(id).performClick();
        deliverToService();
    }

    /**
     * Hands what the screen started to the services, as the system would: AudioService's intents
     * to its onStartCommand, a playlist manager's to a new manager's onHandleIntent (their
     * broadcasts may start more). The last AudioService intent is returned.
     */
    Intent deliverToService() {
        Intent last = null;
        Intent started;
        idle();
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent() != null ? started.getComponent().getClassName() : "";
            if (AudioService.class.getName().equals(name)) {
                audioController.get().onStartCommand(started, 0, 0);
                last = started;
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    ServiceController<? extends IntentService> manager = Robolectric.buildService(
                            Class.forName(name).asSubclass(IntentService.class), started).create();
                    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(manager.get(), started);
                    manager.destroy();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
            idle();
        }
        return last;
    }

    static MenuItem option(Activity screen, int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static boolean chooseOption(Activity screen, int id) {
        boolean handled = screen.onOptionsItemSelected(option(screen, id));
        idle();
        return handled;
    }

    /** The context menu a long press on the row opens. */
    static ContextMenuBuilder contextMenu(Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        rowView(screen, row).createContextMenu(menu);
        return menu;
    }

    /** Chooses the context menu entry of the given group (the screens' action) for the row. */
    static boolean chooseContext(Activity screen, int row, int group) {
        ContextMenuBuilder menu = contextMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                boolean handled = screen.onContextItemSelected(menu.getItem(i));
                idle();
                return handled;
            }
        }
        throw new AssertionError("no context entry " + group + " on row " + row);
    }

    static boolean hasContextGroup(Activity screen, int row, int group) {
        ContextMenuBuilder menu = contextMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return true;
            }
        }
        return false;
    }
}
