package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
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

@RunWith(RobolectricTestRunner.class)
public class Radio31535Test {

    private static StationServer server;
    private StationScreenDriver<Radio31535> screen;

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
        screen = new StationScreenDriver<Radio31535>(Radio31535.class);
    }

    @After
    public void tearDown() {
        screen.destroy();
    }

    @Test
    public void launcherStartShowsRowsAndATappedRowPlays() {
        assertEquals("Radio 31535", screen.activity.getTitle().toString());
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
        screen.assertControlsFollowTheService();
    }

    @Test
    public void optionsAndRowMenusSetModesShareAndStop() {
        assertNull(screen.optionsMenu().findItem(R.id.refresh));
        screen.chooseOption(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", screen.audioPreference("REPEAT_MODE"));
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

        // No ringtone, notification or alarm entries: the screen switches them off.
        assertEquals(2, screen.contextMenu(2).size());
        assertTrue(screen.chooseContextItem(2, R.string.audio_context_menu_share));
        assertEquals("Listening to News Bulletin http://localhost:8089/files/news.mp3",
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTagsAndListenerStats() throws Exception {
        DataSource news = DataSource.toDataSource("http://localhost:8089/files/news.mp3");
        ShadowMediaMetadataRetriever.addMetadata(news, MediaMetadataRetriever.METADATA_KEY_TITLE, "Headlines");
        ShadowMediaMetadataRetriever.addMetadata(news, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Newsroom");
        ShadowMediaMetadataRetriever.addMetadata(news, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        screen.trackInfo(2);
        assertEquals("Headlines", StationScreenDriver.dialogText(R.id.title_text));
        assertEquals("The Newsroom", StationScreenDriver.dialogText(R.id.artist_text));
        assertEquals("2024", StationScreenDriver.dialogText(R.id.year_text));
        assertEquals("The latest news, from the web", StationScreenDriver.dialogText(R.id.description_text));

        screen.trackInfo(0);
        assertEquals("This track has no title", StationScreenDriver.dialogText(R.id.title_text));
        assertNull(StationScreenDriver.dialogText(R.id.artist_text));

        screen.trackInfo(4);
        assertTrue(StationScreenDriver.dialogText(R.id.title_text).startsWith("Live Radio"));
        assertTrue(StationScreenDriver.dialogText(R.id.shoutcast_text).startsWith("Stream is online"));
    }
}
