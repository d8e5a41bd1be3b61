/*
 * Robolectric tests that drive AudioService as the screens do: setup records every state broadcast
 * in order, creates the service from a start intent and reaches the instance through the binder
 * that onBind returns. ShadowMediaPlayer is told that each of the three track URLs lasts DURATION
 * and needs PREPARATION to prepare, so advancing the main looper's clock is what prepares, plays
 * and ends tracks. Each test hands a playlist over with setPlaylist, sends action intents through
 * startCommand and idles the looper. It then checks the recorded states, the playlist's current
 * index, the position and the foreground notification.
 */
package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * The player shadow answers these URLs from the media info registered in setup, so playback
     * here needs no server.
     */
    private static final String FILES = "http://localhost:8089/files/";
    /**
     * Both values are in milliseconds. After a play, idling PREPARATION finishes preparing, and
     * idling DURATION + PREPARATION more (5000 + 100 = 5100 ms) lets the track end and the next
     * one finish preparing.
     */
    private static final int DURATION = 5000;
    private static final int PREPARATION = 100;

    /**
     * Holds every EXTRA_STATE string in arrival order; tests compare whole lists, so an extra or a
     * missing broadcast fails them.
     */
    private final List<String> states = new ArrayList<>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bindAsTheScreensDo() {
        app = RuntimeEnvironment.getApplication();
        for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" }) {
            // Registers each URL's duration and preparation delay with the player shadow before
            // any playlist refers to it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FILES + name),
                    new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION));
        }
        // Registered as the screens' AudioServiceReceiver is.
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, filter);

        // The same intent both creates the service and is passed to onBind, as a screen binding
        // with it would.
        Intent start = new Intent(AudioService.ACTION_START).putExtra(AudioService.EXTRA_PLAYER_TYPE, 3);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // onBind hands back a ServiceBinder whose serviceRef reaches the created instance. The
        // tests then call that instance directly for setPlaylist, the action names and the
        // getters.
        service = ((ServiceBinder<AudioService>) controller.get().onBind(start)).serviceRef.get();
    }

    /**
     * Builds a three-track playlist of the registered URLs titled A, B and C, with empty strings
     * in the third array and each type "remote". The id later shows up as the class name in the
     * notification's content intent, as the first test checks.
     */
    private Playlist playlist(String id, Playlist.RepeatMode repeat, Playlist.ShuffleMode shuffle) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Station");
        builder.addTracks(new String[] { FILES + "a.mp3", FILES + "b.mp3", FILES + "c.mp3" },
                new String[] { "A", "B", "C" }, new String[] { "", "", "" },
                new String[] { "remote", "remote", "remote" });
        builder.repeatMode = repeat;
        builder.shuffleMode = shuffle;
        return builder.build();
    }

    /** The screens' way: hand the playlist over, then start the service with an action. */
    private void send(String action, int trackIndex) {
        // An explicit intent, so startCommand reaches AudioService. An index of -1 means no
        // EXTRA_TRACK_INDEX is sent at all, which the pause, stop, next and previous calls rely
        // on.
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (trackIndex != -1) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 1);
        // A zero-length idle runs what startCommand queued on the main looper, delivering
        // broadcasts, without letting the 100 ms preparation complete.
        idle(0);
    }

    private void play(Playlist playlist, int trackIndex) {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), trackIndex);
        // Once the preparation delay has passed, the track has reached Playing.
        idle(PREPARATION);
    }

    /**
     * Advances the paused main looper's clock by millis and runs the tasks due in that span; this
     * is how playback time passes in these tests.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int current() {
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void playAnnouncesPreparingThenPlayingInItsNotification() {
        service.setPlaylist(playlist("Radio1", Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        send(service.getPlayAction(), 1);
        // Only Preparing has been broadcast so far, because idle(0) does not reach the 100 ms
        // preparation, and the position reads -1 while preparing.
        assertEquals(Arrays.asList("Preparing"), states);
        assertEquals(-1, service.getPosition());

        idle(PREPARATION);
        assertEquals(Arrays.asList("Preparing", "Playing"), states);
        assertTrue(service.isPlaying() && service.isStreaming() && service.hasCurrentTrack());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(FILES + "b.mp3", service.getCurrentItem().uri);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaylist().playerState);
        idle(1000);
        // With PREPARATION already idled, 1000 ms more of clock gives a position of exactly 1000.
        assertEquals(1000, service.getPosition());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("B", shadowOf(notification).getContentTitle());
        // The notification's tap intent targets a component whose class name is the playlist id,
        // Radio1.
        assertEquals("Radio1", shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pauseResumesWherePausedAndStopEndsPlayback() {
        play(playlist("Radio1", Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL), 0);
        idle(1000);
        send(service.getPauseAction(), -1);
        // A further 1000 ms while paused leaves the position at 1000, so pausing holds it.
        idle(1000);
        assertTrue(service.isPaused());
        assertEquals(1000, service.getPosition());

        send(service.getPlayAction(), 0);
        // Resuming adds Playing with no new Preparing, and playback continues from 1000.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states);
        assertEquals(1000, service.getPosition());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", states.get(states.size() - 1));
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // After stop, no notification is left posted.
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModes() {
        Playlist playlist = playlist("Radio1", Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        play(playlist, 0);
        // Sequential with repeat OFF: next from 0 gives 1, and previous brings it back to 0.
        send(service.getNextAction(), -1);
        assertEquals(1, current());
        send(service.getPreviousAction(), -1);
        assertEquals(0, current());
        // Without repeat there is nothing before the first track: playback stops.
        send(service.getPreviousAction(), -1);
        assertTrue(service.isStopped());

        // With ALL_TRACKS the list wraps both ways: previous from 0 gives 2, and next from 2 gives
        // 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(playlist, 0);
        send(service.getPreviousAction(), -1);
        assertEquals(2, current());
        send(service.getNextAction(), -1);
        assertEquals(0, current());

        // Shuffled, next goes through every track once and, repeating, comes back to the first.
        play(playlist("Radio1", Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE), 1);
        HashSet<Integer> visited = new HashSet<>(Arrays.asList(current()));
        send(service.getNextAction(), -1);
        visited.add(current());
        send(service.getNextAction(), -1);
        visited.add(current());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), visited);
        // The third next, after all three tracks were visited, comes back to the starting track 1.
        send(service.getNextAction(), -1);
        assertEquals(1, current());
    }

    @Test
    public void aTrackEndingMovesOnAsTheModesSay() {
        Playlist playlist = playlist("Radio1", Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        play(playlist, 0);
        // play has already idled PREPARATION, so 5000 ms ends track 0 and the last 100 ms prepares
        // track 1.
        idle(DURATION + PREPARATION);
        assertEquals(1, current());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK, index 1 plays again when it ends instead of moving on.
        idle(DURATION + PREPARATION);
        assertEquals(1, current());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(playlist, 2);
        // From the last track, ALL_TRACKS wraps to 0; with OFF, the end of track 2 stops playback
        // and broadcasts Stopped.
        idle(DURATION + PREPARATION);
        assertEquals(0, current());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(playlist, 2);
        idle(DURATION + PREPARATION);
        assertTrue(service.isStopped());
        assertEquals("Stopped", states.get(states.size() - 1));
    }

    @Test
    public void playForAnotherPlaylistWaitsForItsManagerToLoadIt() {
        service.setPlaylist(playlist("Radio1", Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        Intent load = new Intent("load", null, app, AudioService.class);
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio2")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        controller.withIntent(intent).startCommand(0, 1);
        idle(0);
        // Asked to play Radio2 with a load PendingIntent, the service sends that intent, here
        // starting a service with action "load". No state is broadcast because nothing plays until
        // the list arrives.
        assertEquals("load", shadowOf(app).getNextStartedService().getAction());
        assertTrue(states.isEmpty());

        // onPlaylistLoaded is static. A list whose id is not the one asked for, Radio3, is
        // ignored, and nothing becomes current.
        AudioService.onPlaylistLoaded(playlist("Radio3", Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        idle(PREPARATION);
        assertNull(service.getCurrentItem());

        // The matching Radio2 list replaces the current one and plays the index from the pending
        // request, 2.
        AudioService.onPlaylistLoaded(playlist("Radio2", Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        idle(PREPARATION);
        assertEquals("Radio2", service.getPlaylist().id);
        assertEquals(2, current());
        assertTrue(service.isPlaying());

        // Asked with no track, it plays the loaded list from its first track.
        intent.removeExtra(AudioService.EXTRA_TRACK_INDEX);
        // startId 2 is a second start command to the same service, and the request now names
        // Radio4.
        controller.withIntent(intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, "Radio4")).startCommand(0, 2);
        idle(0);
        AudioService.onPlaylistLoaded(playlist("Radio4", Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL));
        idle(PREPARATION);
        assertEquals("Radio4", service.getPlaylist().id);
        // Without an index, the loaded list starts at 0.
        assertEquals(0, current());
        assertTrue(service.isPlaying());
    }
}
