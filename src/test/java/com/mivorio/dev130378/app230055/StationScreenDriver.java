package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import com.mivorio.dev130378.app230055.stubs.StationServer;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives a station screen as a user would under Robolectric: starts it as the launcher does, with
 * AudioService and AudioCacheService bound to it as the system binds them, taps rows, opens their
 * context menus and chooses entries. Shared by the station screens' tests.
 */
final class StationScreenDriver<A extends Activity> {

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev130378.app230055.extra.TRACK_INDEX";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    final ActivityController<A> controller;
    final A activity;

    StationScreenDriver(Class<A> screen) {
        // The stations' remote tracks and live stream, as MediaPlayer would find them.
        for (String uri : new String[] { "files/news.mp3", "files/interview.mp3", "files/episode1.mp3",
                "files/episode2.mp3", "stream" }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8089/" + uri),
                    new ShadowMediaPlayer.MediaInfo(5000, 100));
        }
        Intent start = new Intent("com.mivorio.dev130378.app230055.audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
                new ComponentName(app, AudioService.class), audio.get().onBind(start));
        Intent cacheIntent = new Intent(app, AudioCacheService.class);
        cache = Robolectric.buildService(AudioCacheService.class, cacheIntent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(cacheIntent));
        controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        idle();
    }

    AudioService service() {
        return audio.get();
    }

    /** Runs what the main thread has queued (service connections, broadcasts, posted dialogs). */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the screen's background tasks (track info, cache pass) and what they post back. */
    void settle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            Thread.sleep(40);
            idle();
        }
    }

    RecyclerView list() {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** The titles of the rows the screen shows. */
    List<String> rowTitles() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            titles.add(((TextView) row.findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    void tapRow(int position) {
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** The PLAY intent the screen last sent to AudioService, delivered to the service. */
    Intent playStarted() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !"com.mivorio.dev130378.app230055.audio.action.PLAY".equals(intent.getAction()));
        if (intent != null) {
            audio.withIntent(intent).startCommand(0, 1);
            idle();
        }
        return intent;
    }

    /**
     * With a track of this screen playing: the control bar follows the service's broadcasts, and
     * its buttons send the service's actions.
     */
    void assertControlsFollowTheService() {
        AudioService service = service();
        broadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Playing"));
        assertVisible(R.id.pause, true);
        assertVisible(R.id.play, false);
        int[] buttons = { R.id.pause, R.id.next, R.id.prev, R.id.stop };
        String[] actions = { service.getPauseAction(), service.getNextAction(), service.getPreviousAction(),
                service.getStopAction() };
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], nextStarted(AudioService.class).getAction());
        }
        broadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Paused"));
        assertVisible(R.id.play, true);
        assertVisible(R.id.pause, false);
        broadcast(new Intent(AudioService.BROADCAST_POSITION_CHANGED).putExtra(AudioService.EXTRA_SEEK_POSITION, 61000));
        assertEquals("1:01", text(activity, R.id.time_current));
        broadcast(new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, ""));
        assertEquals("No track", text(activity, R.id.track_title));
        broadcast(new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Cannot play"));
        assertEquals("Cannot play", text(activity, R.id.track_title));
        broadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Stopped"));
        assertEquals("", text(activity, R.id.track_title));
        assertEquals("0:00", text(activity, R.id.time_current));
    }

    /** Has the playlist manager handle the next intent the screen sent it, as its worker would. */
    void runManager(Class<? extends android.app.IntentService> manager) throws Exception {
        Intent intent = nextStarted(manager);
        ServiceController<? extends android.app.IntentService> controller = Robolectric.buildService(manager, intent).create();
        java.lang.reflect.Method onHandleIntent = android.app.IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(controller.get(), intent);
        controller.destroy();
        idle();
    }

    /** The next started service intent of the given component, or null. */
    Intent nextStarted(Class<?> component) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !component.getName().equals(intent.getComponent().getClassName()));
        return intent;
    }

    /** The row's context menu, as a long press builds it. */
    RoboMenu contextMenu(int position) {
        ContextMenuStub menu = new ContextMenuStub();
        ((PlaylistAdapter.ItemContextMenuListener) activity).onCreateItemContextMenu(menu, position);
        return menu;
    }

    /**
     * Asks for a row's track info from its context menu and waits for the lookup. Robolectric
     * prepares a managed dialog only when it creates it, so the track-info dialog of an earlier
     * request is removed first, as a fresh screen would have none.
     */
    void trackInfo(int position) throws InterruptedException {
        activity.removeDialog(2);
        chooseContextItem(position, R.string.audio_context_menu_track_info);
        settle();
    }

    /** Chooses the context menu entry with the given title. */
    boolean chooseContextItem(int position, int titleRes) {
        RoboMenu menu = contextMenu(position);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                boolean handled = activity.onContextItemSelected(item);
                idle();
                return handled;
            }
        }
        throw new AssertionError("no context menu entry " + title);
    }

    /** The options menu, as the screen's toolbar holds it. */
    android.view.Menu optionsMenu() {
        idle();
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Chooses an options menu entry. */
    boolean chooseOption(int id) {
        MenuItem item = optionsMenu().findItem(id);
        boolean handled = activity.onOptionsItemSelected(item != null ? item : new RoboMenuItem(id));
        idle();
        return handled;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of a view of the dialog shown last, or null when that view is hidden. */
    static String dialogText(int id) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The preference the screens keep their shuffle and repeat modes in. */
    String audioPreference(String key) {
        return app.getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", 0).getString(key, null);
    }

    /** Sends a broadcast as AudioService sends it. */
    void broadcast(Intent intent) {
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        idle();
    }

    void assertVisible(int id, boolean visible) {
        assertEquals(visible ? View.VISIBLE : View.GONE, activity.findViewById(id).getVisibility());
    }

    void destroy() {
        controller.pause().stop().destroy();
        audio.destroy();
        cache.destroy();
    }

    /** A context menu whose entries keep their group and item ids. */
    static final class ContextMenuStub extends RoboMenu implements ContextMenu {
        String header;

        ContextMenuStub() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public ContextMenu setHeaderTitle(int titleRes) {
            header = RuntimeEnvironment.getApplication().getString(titleRes);
            return this;
        }

        @Override
        public ContextMenu setHeaderTitle(CharSequence title) {
            header = String.valueOf(title);
            return this;
        }

        @Override
        public ContextMenu setHeaderIcon(int iconRes) {
            return this;
        }

        @Override
        public ContextMenu setHeaderIcon(android.graphics.drawable.Drawable icon) {
            return this;
        }

        @Override
        public ContextMenu setHeaderView(View view) {
            return this;
        }

        @Override
        public void clearHeader() {
            header = null;
        }
    }

    /** The stand-in station server on the port the station arrays name. */
    static StationServer startServer() throws Exception {
        StationServer server = new StationServer();
        for (int attempt = 0; ; attempt++) {
            try {
                server.start(StationServer.DEFAULT_PORT, new File("stubs/www"));
                return server;
            } catch (BindException e) {
                // Another run on this machine still holds the port for a moment.
                if (attempt == 100) throw e;
                Thread.sleep(300);
            }
        }
    }
}
