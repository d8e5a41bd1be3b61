package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A station screen started as the launcher starts it, with AudioService and AudioCacheService
 * bound to it as on a device, and the steps the screens' tests share: reading the rows, tapping
 * one, handing the intents the screen starts to the services, the options and context menus and
 * the track info dialog.
 */
final class ScreenHarness<A extends Activity> {

    final Application app = RuntimeEnvironment.getApplication();
    final Class<A> screenClass;
    final ServiceController<AudioService> audioController;
    final AudioService audio;
    final AudioCacheService cache;
    ActivityController<A> controller;
    A screen;
    private final List<Intent> started = new ArrayList<>();

    /** The services, bound as Android binds them; launch() then starts the screen. */
    ScreenHarness(Class<A> screenClass) {
        this.screenClass = screenClass;
        // Every track plays 5 s, prepared in 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        Intent start = new Intent(AudioService.ACTION_START);
        audioController = Robolectric.buildService(AudioService.class, start).create();
        audio = audioController.get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.onBind(start));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(new Intent()));
    }

    ScreenHarness<A> launch() {
        controller = Robolectric.buildActivity(screenClass,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screen = controller.get();
        idle();
        return this;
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

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    /** The list holds these tracks, and the rows on screen show their titles. */
    void assertRows(String... titles) {
        RecyclerView list = list();
        assertEquals(titles.length, list.getAdapter().getItemCount());
        assertTrue(list.getChildCount() > 0);
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    /** The row of the list position, scrolled into view. */
    View row(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tapRow(int position) {
        row(position).performClick();
        idle();
    }

    /** The next intent the screen started for the given service, or null. */
    Intent nextStartedFor(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            started.add(intent);
        }
        for (Intent pending : started) {
            if (service.getName().equals(pending.getComponent().getClassName())) {
                started.remove(pending);
                return pending;
            }
        }
        return null;
    }

    /**
     * Hands every intent the screen started for AudioService to the service, as Android would, and
     * returns the last one.
     */
    Intent deliverToAudioService() {
        Intent intent;
        Intent last = null;
        while ((intent = nextStartedFor(AudioService.class)) != null) {
            audioController.withIntent(intent).startCommand(0, 0);
            idle();
            last = intent;
        }
        assertNotNull("no intent started for AudioService", last);
        return last;
    }

    /** Taps the row and has AudioService play it. */
    void play(int position) {
        tapRow(position);
        deliverToAudioService();
        await(audio::isPlaying);
    }

    /**
     * Hands the intents the screen started for its playlist manager to a running manager, as
     * Android would, until the screen has a list (the manager answers by broadcasts).
     */
    void deliverToManager(Class<? extends Service> manager) {
        ServiceController<? extends Service> managerController = Robolectric.buildService(manager).create();
        await(() -> {
            Intent intent = nextStartedFor(manager);
            if (intent != null) {
                managerController.withIntent(intent).startCommand(0, 0);
            }
            return list().getAdapter() != null && list().getAdapter().getItemCount() > 0;
        });
    }

    /** The options menu, as the screen filled the toolbar's. */
    Menu menu() {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    void pickMenuItem(int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    /** The text of the ACTION_SEND the screen started last. */
    String sharedText() {
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    /**
     * Waits for the track info dialog (the progress dialog gone, the info shown) and returns its
     * title and each shown section's text, "-" for a hidden one: title | artist | album | year |
     * listener stats | description. The dialog is then removed (the screens' track info dialog is
     * their managed dialog 2): Robolectric prepares a managed dialog only when it creates it, where
     * Android prepares it at each showDialog.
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
        screen.removeDialog(2);
        return text.toString();
    }

    /** The group ids of the row's context menu, as a long press builds it. */
    List<Integer> contextMenuGroups(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** Picks the entry of the given group in the row's context menu. */
    void pickContextItem(int position, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                picked = menu.getItem(i);
            }
        }
        assertNotNull("no context menu entry in group " + group, picked);
        screen.onContextItemSelected(picked);
        idle();
    }
}
