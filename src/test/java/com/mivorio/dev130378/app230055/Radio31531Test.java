package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.Menu;

import com.mivorio.dev130378.app230055.stubs.StationServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Radio31531Test {

    private static StationServer server;
    private StationScreenDriver<Radio31531> screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StationScreenDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void launch() {
        screen = new StationScreenDriver<Radio31531>(Radio31531.class);
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void launcherStartShowsRowsAndATappedRowPlays() {
        assertEquals("Radio 31531", screen.activity.getTitle().toString());
        screen.assertVisible(R.id.play, true);
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "News Bulletin", "Interview", "Live Radio"),
                screen.rowTitles());

        screen.tapRow(2);
        Intent play = screen.playStarted();
        assertEquals(2, play.getIntExtra(StationScreenDriver.EXTRA_TRACK_INDEX, -1));
        assertEquals("News Bulletin", screen.service().getCurrentItem().title);
        assertTrue(screen.service().getState() != AudioService.PlaybackState.Stopped);
    }

    @Test
    public void controlsFollowTheServiceBroadcasts() {
        screen.tapRow(3);
        screen.playStarted();
        screen.broadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Playing"));
        screen.assertVisible(R.id.pause, true);
        screen.assertVisible(R.id.play, false);

        screen.activity.findViewById(R.id.pause).performClick();
        assertEquals(screen.service().getPauseAction(), screen.nextStarted(AudioService.class).getAction());
        screen.activity.findViewById(R.id.next).performClick();
        assertEquals(screen.service().getNextAction(), screen.nextStarted(AudioService.class).getAction());
        screen.activity.findViewById(R.id.prev).performClick();
        assertEquals(screen.service().getPreviousAction(), screen.nextStarted(AudioService.class).getAction());
        screen.broadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).putExtra(AudioService.EXTRA_STATE, "Paused"));
        screen.assertVisible(R.id.play, true);

        screen.broadcast(new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, ""));
        assertEquals("No track", StationScreenDriver.text(screen.activity, R.id.track_title));
        screen.broadcast(new Intent(AudioService.BROADCAST_POSITION_CHANGED).putExtra(AudioService.EXTRA_SEEK_POSITION, 61000));
        assertEquals("1:01", StationScreenDriver.text(screen.activity, R.id.time_current));
        screen.broadcast(new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Cannot play"));
        assertEquals("Cannot play", StationScreenDriver.text(screen.activity, R.id.track_title));
        screen.activity.findViewById(R.id.stop).performClick();
        assertEquals(screen.service().getStopAction(), screen.nextStarted(AudioService.class).getAction());
    }

    @Test
    public void optionsMenuSetsModesSharesAndStops() {
        Menu menu = screen.optionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(screen.chooseOption(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", screen.audioPreference("REPEAT_MODE"));
        screen.chooseOption(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", screen.audioPreference("PLAYLIST_MODE"));
        screen.chooseOption(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        screen.tapRow(3);
        screen.playStarted();
        screen.chooseOption(R.id.share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Interview http://localhost:8089/files/interview.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
        screen.chooseOption(R.id.stop);
        assertEquals(screen.service().getStopAction(), screen.nextStarted(AudioService.class).getAction());
    }

    @Test
    public void rowMenuOffersTrackInfoAndShareOnly() {
        Menu menu = screen.contextMenu(2);
        assertEquals(2, menu.size());
        assertTrue(screen.chooseContextItem(2, R.string.audio_context_menu_share));
        assertEquals("Listening to News Bulletin http://localhost:8089/files/news.mp3",
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsAndListenerStats() throws Exception {
        DataSource news = DataSource.toDataSource("http://localhost:8089/files/news.mp3");
        ShadowMediaMetadataRetriever.addMetadata(news, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Newsroom");
        ShadowMediaMetadataRetriever.addMetadata(news, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen.trackInfo(2);
        assertEquals("News Bulletin", StationScreenDriver.dialogText(R.id.title_text));
        assertEquals("The Newsroom", StationScreenDriver.dialogText(R.id.artist_text));
        assertEquals("2024", StationScreenDriver.dialogText(R.id.year_text));
        assertNull(StationScreenDriver.dialogText(R.id.album_text));

        screen.trackInfo(0);
        assertEquals("Morning Tone", StationScreenDriver.dialogText(R.id.title_text));
        assertNull(StationScreenDriver.dialogText(R.id.artist_text));

        screen.trackInfo(4);
        assertTrue(StationScreenDriver.dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
    }

    @Test
    public void cachePassStopsARowTheServiceIsNotPlaying() throws Exception {
        String news = "http://localhost:8089/files/news.mp3";
        screen.cache.get().setItemStatus(news, CacheItem.CacheState.PLAYING);
        // Back on the screen, the cache service connects again and the pass runs.
        screen.controller.pause().stop().restart();
        screen.settle();
        assertEquals(CacheItem.CacheState.STOPPED, screen.cache.get().getItem(news).state);
    }

    @Test
    public void aStreamWhoseStatsFailedIsNotAskedAgain() throws Exception {
        screen.activity.lastBadHtml = "http://localhost:8089/stream";
        screen.trackInfo(4);
        assertEquals("Live Radio", StationScreenDriver.dialogText(R.id.title_text));
        assertNull(StationScreenDriver.dialogText(R.id.shoutcast_text));
    }
}
