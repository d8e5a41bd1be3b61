package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;

import com.mivorio.dev130378.app230055.stubs.StationServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * What each station screen of issue 9 does through its own code, started as the launcher starts
 * it: its rows and playback with the control bar, its options menu, its rows' context menu (track
 * info for each kind of track, share), its handling of AudioService's broadcasts and its cache
 * pass. A subclass names the screen, its rows, the row of a remote track, and the manager that
 * expands its list when the list is expandable.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StationScreenTest<A extends Activity> {

    /** The context menu's groups: ringtone, notification and alarm sound, share, track info. */
    static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, TRACK_INFO = 6;

    static final String LIVE_TITLE = "Live Radio";

    static StationServer server;

    private ScreenHarness<A> opened;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StationServer();
        server.start(8089, new File("stubs/www"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Closes the screen as Android does, so its receivers don't outlive the test. */
    @After
    public void closeScreen() {
        if (opened != null) {
            opened.controller.pause().stop().destroy();
        }
    }

    abstract Class<A> screen();

    abstract String title();

    abstract String[] rows();

    /** The row of a remote track; the row after it is remote too. */
    abstract int remoteRow();

    /** The manager that expands an expandable list, or null for a list built from its arrays. */
    Class<? extends Service> manager() {
        return null;
    }

    int liveRow() {
        return rows().length - 1;
    }

    ScreenHarness<A> open() {
        return open(new ScreenHarness<>(screen()));
    }

    ScreenHarness<A> open(ScreenHarness<A> harness) {
        opened = harness;
        harness.launch();
        if (manager() != null) {
            harness.deliverToManager(manager());
        }
        return harness;
    }

    SharedPreferences modes(ScreenHarness<A> h) {
        return h.screen.getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", 0);
    }

    @Test
    public void launcherEntryShowsItsRowsAndPlaysATappedRowWithTheControlsFollowing() {
        ScreenHarness<A> h = open();
        assertEquals(title(), String.valueOf(h.screen.getTitle()));
        assertTrue(h.shown(R.id.music_controls));
        assertTrue(h.shown(R.id.play));
        assertFalse(h.shown(R.id.pause));
        h.assertRows(rows());

        int row = remoteRow();
        h.tapRow(row);
        Intent play = h.deliverToAudioService();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(row, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        ScreenHarness.await(h.audio::isPlaying);
        assertEquals(rows()[row], h.audio.getCurrentItem().title);
        assertEquals(rows()[row], h.text(R.id.track_title));
        assertTrue(h.shown(R.id.pause));
        assertFalse(h.shown(R.id.play));

        h.click(R.id.pause);
        h.deliverToAudioService();
        assertTrue(h.audio.isPaused());
        assertTrue(h.shown(R.id.play));

        h.click(R.id.next);
        h.deliverToAudioService();
        ScreenHarness.await(h.audio::isPlaying);
        assertEquals(rows()[row + 1], h.text(R.id.track_title));

        h.click(R.id.prev);
        h.deliverToAudioService();
        ScreenHarness.await(h.audio::isPlaying);
        assertEquals(rows()[row], h.audio.getCurrentItem().title);

        h.click(R.id.stop);
        h.deliverToAudioService();
        assertTrue(h.audio.isStopped());
        assertEquals("", h.text(R.id.track_title));
        assertTrue(h.shown(R.id.play));
    }

    @Test
    public void optionsMenuSetsTheModesSharesAndStops() {
        ScreenHarness<A> h = open();
        assertEquals(manager() != null, h.menu().findItem(R.id.refresh) != null);
        h.play(remoteRow());

        h.pickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes(h).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        h.pickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audio.getShuffleMode());
        h.pickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes(h).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getPlaylist().repeatMode);
        h.pickMenuItem(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, h.audio.getPlaylist().repeatMode);

        // The control bar's indicators: shuffle turns on, repeat repeats the current track.
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        h.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes(h).getString("REPEAT_MODE", null));

        h.pickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        h.pickMenuItem(R.id.share);
        assertEquals("Listening to " + rows()[remoteRow()] + " " + h.audio.getCurrentItem().uri, h.sharedText());

        h.pickMenuItem(R.id.stop);
        h.deliverToAudioService();
        assertTrue(h.audio.isStopped());
    }

    /** The asset row's dialog title: the item's title (a screen that shows the file's tag differs). */
    String assetInfoTitle() {
        return rows()[0];
    }

    @Test
    public void rowsContextMenuGivesTrackInfoForEachKindOfTrackAndShares() {
        ScreenHarness<A> h = open();
        // The screen leaves ringtone, notification and alarm sounds off.
        assertEquals(Arrays.asList(TRACK_INFO, SHARE), h.contextMenuGroups(0));

        int remote = remoteRow() + 1;
        AudioItem item = h.item(remote);
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, item.title);
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(item.uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        h.pickContextItem(remote, TRACK_INFO);
        assertEquals(item.title + " | Remote Artist | - | 2001 | - | " + item.description, h.awaitTrackInfo());

        h.pickContextItem(liveRow(), TRACK_INFO);
        String live = h.awaitTrackInfo();
        assertTrue(live, live.startsWith(LIVE_TITLE + "\n\nMivorio Stand-in"));
        assertTrue(live, live.contains(" | Stream is online\nListeners: 0 of 0\nPeak listeners: 0\nMax listeners: 32\nBitrate: 32 kbps | "));

        h.pickContextItem(0, TRACK_INFO);
        assertEquals(assetInfoTitle() + " | - | - | - | - | " + h.item(0).description, h.awaitTrackInfo());

        h.pickContextItem(remote, SHARE);
        assertTrue(h.sharedText().endsWith(item.uri));
    }

    /** With its stats page out of reach, the live row shows its own info; once back, its stats. */
    @Test
    public void liveStatsOutOfReachShowTheStreamsOwnInfo() throws Exception {
        ScreenHarness<A> h = open();
        server.stop();
        try {
            h.pickContextItem(liveRow(), TRACK_INFO);
            assertEquals(LIVE_TITLE + " | - | - | - | - | " + h.item(liveRow()).description, h.awaitTrackInfo());
        } finally {
            startServer();
        }
        h.pickContextItem(liveRow(), TRACK_INFO);
        assertTrue(h.awaitTrackInfo().contains("Stream is online"));
    }

    @Test
    public void followsTheServiceBroadcastsOfItsOwnListOnly() {
        ScreenHarness<A> h = open();
        h.play(remoteRow());
        h.broadcast(new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Cannot play"));
        assertEquals("Cannot play", h.text(R.id.track_title));
        h.broadcast(new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, ""));
        assertEquals("No track", h.text(R.id.track_title));

        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("another screen", "Other");
        h.audio.setPlaylist(other.addTracks(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "" },
                new String[] { "asset" }).build());
        h.broadcast(new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Not mine"));
        assertEquals("No track", h.text(R.id.track_title));
    }

    /** A row still marked playing from an earlier session is set back to stopped by the cache pass. */
    @Test
    public void cachePassStopsARowLeftPlaying() {
        ScreenHarness<A> harness = new ScreenHarness<>(screen());
        String uri = "http://localhost:8089/stream";
        harness.cache.setItemStatus(uri, CacheItem.CacheState.PLAYING);
        ScreenHarness<A> h = open(harness);
        ScreenHarness.await(() -> h.cache.getItem(uri).state == CacheItem.CacheState.STOPPED);
    }
}
