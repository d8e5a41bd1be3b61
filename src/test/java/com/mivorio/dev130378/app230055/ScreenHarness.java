package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.mivorio.dev130378.app230055.stubs.StationServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A station screen started as the launcher starts it, with AudioService and AudioCacheService
 * bound to it as Android binds them and each service it starts run as Android runs it (its
 * playlist manager's work done at once); and the steps a person takes on it: the rows, the control
 * bar, the options menu, a row's context menu, the track info dialog, the broadcasts it follows.
 * The stand-in station server is started on the stations' port, waiting while another run holds it.
 */
final class ScreenHarness<A extends MivorioActivity> {

    static final String FILES = "http://localhost:8089/files/";
    static final String STREAM = "http://localhost:8089/stream";

    final Application app = RuntimeEnvironment.getApplication();
    final Class<A> screenClass;
    final ServiceController<AudioService> audioController;
    final AudioService audio;
    final ServiceController<AudioCacheService> cacheController;
    final AudioCacheService cache;
    ActivityController<A> controller;
    A screen;
    /** Every intent the screen started that was handed to a service, oldest first. */
    final List<Intent> delivered = new ArrayList<>();

    /** The services, bound as Android binds them; launch() then starts the screen. */
    @SuppressWarnings("unchecked")
    ScreenHarness(Class<A> screenClass) {
        this.screenClass = screenClass;
        // Every track plays 5 s, prepared in 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        // A background task starts once the main thread has run what came before it, as the
        // service connections that Android hands over together: a cache pass started as the cache
        // service connects then sees the audio service that connects with it.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Handler(Looper.getMainLooper())
                .post(() -> AsyncTask.THREAD_POOL_EXECUTOR.execute(task)));
        Intent start = new Intent(AudioService.ACTION_START, null, app, AudioService.class);
        audioController = Robolectric.buildService(AudioService.class, start).create();
        IBinder audioBinder = audioController.get().onBind(start);
        audio = ((ServiceBinder<AudioService>) audioBinder).serviceRef.get();
        Intent bindCache = new Intent(app, AudioCacheService.class);
        cacheController = Robolectric.buildService(AudioCacheService.class, bindCache).create();
        cache = cacheController.get();
        // The screens bind the cache service as new Intent(this, AudioCacheService.class); any other bind is AudioService's.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioBinder);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache,
                new ComponentName(app, AudioCacheService.class), cache.onBind(bindCache));
    }

    /** Starts the screen from its launcher entry and runs what it starts (its list's load or expansion). */
    ScreenHarness<A> launch() {
        controller = Robolectric.buildActivity(screenClass,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screen = controller.get();
        runStartedServices();
        return this;
    }

    /**
     * Ends the screen (its receivers with it: LocalBroadcastManager outlives a test) and the
     * services, and drops the cache maps they registered for the process.
     */
    void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        audioController.destroy();
        cacheController.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService.registerCache(screenClass.getSimpleName() + "_cache.dat", null);
    }

    /** Back on the screen: it stops, then restarts, as when the user comes back to it. */
    void comeBack() {
        controller.pause().stop().restart().resume();
        idle();
    }

    interface Bind {
        void run() throws IOException;
    }

    /** Binds a server to the stations' port, waiting while another run (or a closing server) holds it. */
    static void whenPortIsFree(Bind bind) throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                bind.run();
                return;
            } catch (BindException busy) {
                if (tries == 300) {
                    throw busy;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The stand-in station server on the port the station arrays name. */
    static StationServer startServer() throws Exception {
        StationServer server = new StationServer();
        whenPortIsFree(() -> server.start(StationServer.DEFAULT_PORT, new File("stubs/www")));
        return server;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, its clock moving on, until the condition holds (background tasks post
     * their results to it).
     */
    static void await(Callable<Boolean> condition) {
        try {
            for (int i = 0; i < 500; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not reached");
    }

    /**
     * Hands each intent the screen started to its service, as Android would, until it starts no
     * more: AudioService's to its onStartCommand, a playlist manager's to a new manager's
     * onHandleIntent (whose broadcasts may start more). Robolectric lists the screen's binds among
     * them (no action, or AudioService's START): those are left out. Returns the last intent
     * handed to AudioService, or null.
     */
    Intent runStartedServices() {
        Intent last = null;
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = intent.getComponent().getClassName();
            if (intent.getAction() == null || AudioService.ACTION_START.equals(intent.getAction())) {
                continue;
            }
            delivered.add(intent);
            if (AudioService.class.getName().equals(name)) {
                audioController.withIntent(intent).startCommand(0, delivered.size());
                last = intent;
            } else if (AudioCacheService.class.getName().equals(name)) {
                cacheController.withIntent(intent).startCommand(0, delivered.size());
            } else {
                try {
                    Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                    ServiceController<? extends IntentService> manager = Robolectric.buildService(type, intent).create();
                    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(manager.get(), intent);
                    manager.destroy();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return last;
    }

    /** Runs what the screen started, which must include an intent to AudioService; returns the last of those. */
    Intent deliver() {
        Intent last = runStartedServices();
        assertNotNull("no intent started for AudioService", last);
        return last;
    }

    /** Taps the row and has AudioService play it. */
    void play(int position) {
        tapRow(position);
        deliver();
        await(audio::isPlaying);
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    int rowCount() {
        return list().getAdapter() == null ? 0 : list().getAdapter().getItemCount();
    }

    /** The row of the list position, scrolled into view. */
    View row(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** The list holds these tracks, and each row shows its title. */
    void assertRows(String... titles) {
        assertEquals(titles.length, rowCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
    }

    void tapRow(int position) {
        row(position).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The view is shown, or else gone (not merely invisible). */
    void assertShown(int id, boolean shown) {
        assertEquals(shown ? View.VISIBLE : View.GONE, screen.findViewById(id).getVisibility());
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The options menu, as the screen filled the toolbar's. */
    Menu menu() {
        idle();
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /** Picks the options menu entry, which the screen must offer; returns whether the screen handled it. */
    boolean pickMenuItem(int id) {
        MenuItem item = menu().findItem(id);
        assertNotNull("no options menu entry " + screen.getResources().getResourceEntryName(id), item);
        boolean handled = screen.onOptionsItemSelected(item);
        idle();
        return handled;
    }

    /** The text of the ACTION_SEND the screen started last. */
    String sharedText() {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Sends a broadcast as AudioService sends it. */
    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
        idle();
    }

    /**
     * Long-presses the row and returns the entries of the context menu it opens. Robolectric
     * prepares a managed dialog only when it creates it, where Android prepares it at each
     * showDialog: the track info dialog (the screens' managed dialog 2) is removed first.
     */
    List<MenuItem> contextMenu(int position) {
        Dialog open = ShadowDialog.getLatestDialog();
        if (open != null && open.isShowing()) {
            open.dismiss();
        }
        screen.removeDialog(2);
        row(position).performLongClick();
        idle();
        ListAdapter entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            items.add((MenuItem) entries.getItem(i));
        }
        return items;
    }

    /** The context menu's entries as "group:title". */
    List<String> contextEntries(int position) {
        List<String> entries = new ArrayList<>();
        for (MenuItem item : contextMenu(position)) {
            entries.add(item.getGroupId() + ":" + item.getTitle());
        }
        return entries;
    }

    /** Picks the entry of the given group in the row's context menu, which the screen must handle. */
    void pickContextItem(int position, int group) {
        MenuItem picked = null;
        for (MenuItem item : contextMenu(position)) {
            if (item.getGroupId() == group) {
                picked = item;
            }
        }
        assertNotNull("no context menu entry in group " + group, picked);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(screen.onContextItemSelected(picked));
        menu.dismiss();
        idle();
    }

    /**
     * Waits for the track info dialog (the progress dialog gone, the info shown) and returns its
     * title and each shown section's text, "-" for a hidden one: title | artist | album | year |
     * listener stats | description. The dialog is then removed (see contextMenu).
     */
    String awaitTrackInfo() {
        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder text = new StringBuilder(((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (int id : new int[] { R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text }) {
            TextView view = (TextView) dialog.findViewById(id);
            text.append(" | ").append(view.getVisibility() == View.VISIBLE ? view.getText() : "-");
        }
        dialog.dismiss();
        screen.removeDialog(2);
        return text.toString();
    }

    /** Picks the row's track info and returns the dialog's text (see awaitTrackInfo). */
    String trackInfo(int position) {
        pickContextItem(position, StationScreenTest.TRACK_INFO);
        return awaitTrackInfo();
    }
}
