package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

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

/** Radio31533's list holds a podcast feed: it is loaded or expanded through its playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class Radio31533Test {

    private static final String EPISODE = "http://localhost:8089/files/episode1.mp3";
    private static StationServer server;
    private StationScreenDriver<Radio31533> screen;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StationScreenDriver.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void launchAndExpand() throws Exception {
        screen = new StationScreenDriver<Radio31533>(Radio31533.class);
        // No saved list yet: the load finds none, so the screen has the feed expanded.
        screen.runManager(Radio31533_PlaylistManager.class);
        screen.runManager(Radio31533_PlaylistManager.class);
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void launcherStartShowsTheExpandedRowsAndATappedRowPlays() {
        assertEquals("Radio 31533", screen.activity.getTitle().toString());
        assertEquals(Arrays.asList("Morning Tone", "Episode 1: First Tone", "Episode 2: Second Tone",
                "Episode 3: Third Tone", "Live Radio"), screen.rowTitles());

        screen.tapRow(1);
        Intent play = screen.playStarted();
        assertEquals(1, play.getIntExtra(StationScreenDriver.EXTRA_TRACK_INDEX, -1));
        assertEquals(EPISODE, screen.service().getCurrentItem().uri);
    }

    @Test
    public void controlsFollowTheServiceBroadcasts() {
        screen.tapRow(2);
        screen.playStarted();
        screen.assertControlsFollowTheService();
    }

    @Test
    public void refreshExpandsTheFeedAgainAndOtherOptionsWork() throws Exception {
        assertNotNull(screen.optionsMenu().findItem(R.id.refresh));
        screen.chooseOption(R.id.refresh);
        assertTrue(screen.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        screen.runManager(Radio31533_PlaylistManager.class);
        assertEquals(5, screen.rowTitles().size());

        screen.chooseOption(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", screen.audioPreference("REPEAT_MODE"));
        screen.chooseOption(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", screen.audioPreference("PLAYLIST_MODE"));
        screen.chooseOption(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        screen.tapRow(1);
        screen.playStarted();
        screen.chooseOption(R.id.share);
        assertEquals("Listening to Episode 1: First Tone " + EPISODE,
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(2, screen.contextMenu(1).size());
        screen.chooseContextItem(4, R.string.audio_context_menu_share);
        assertEquals("Listening to Live Radio http://localhost:8089/stream",
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsAndListenerStats() throws Exception {
        DataSource episode = DataSource.toDataSource(EPISODE);
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(episode, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        screen.trackInfo(1);
        assertEquals("Episode 1: First Tone", StationScreenDriver.dialogText(R.id.title_text));
        assertEquals("Mivorio", StationScreenDriver.dialogText(R.id.artist_text));
        assertEquals("Tones", StationScreenDriver.dialogText(R.id.album_text));

        screen.trackInfo(0);
        assertEquals("Morning Tone", StationScreenDriver.dialogText(R.id.title_text));
        assertNull(StationScreenDriver.dialogText(R.id.artist_text));

        screen.trackInfo(4);
        assertTrue(StationScreenDriver.dialogText(R.id.title_text).startsWith("Live Radio"));
        assertTrue(StationScreenDriver.dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
    }
}
