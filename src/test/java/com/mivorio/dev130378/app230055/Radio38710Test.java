package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;

import com.mivorio.dev130378.app230055.stubs.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio38710Test {

    private Issue12ScreenRig rig;

    /** Its list has a podcast: the playlist manager expands it from the feed on the first start. */
    @Before
    public void startFromTheLauncher() throws Exception {
        StationServer server = Issue12ScreenRig.startServer();
        try {
            rig = new Issue12ScreenRig(Radio38710.class);
        } finally {
            server.stop();
        }
        rig.remoteTitle = "Episode 2: Second Tone";
        rig.remoteUri = Issue12ScreenRig.EPISODE + "2.mp3";
        rig.remoteDescription = "A higher tone.";
        rig.rowShared = "Listening to Episode 2: Second Tone (Mivorio Podcast, The Mivorio Podcast, 2023) " + rig.remoteUri;
    }

    @After
    public void finish() {
        rig.finish();
    }

    @Test
    public void showsItsRowsAndPlaysATappedRow() throws Exception {
        rig.checkRowsAndTapPlays("Radio 38710", 5);
    }

    @Test
    public void controlsFollowTheService() throws Exception {
        rig.checkControlsFollowTheService();
    }

    @Test
    public void cachePass() throws Exception {
        rig.checkCachePass();
    }

    @Test
    public void optionsMenu() throws Exception {
        rig.checkOptions(true);
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        StationServer server = Issue12ScreenRig.startServer();
        try {
            rig.pickOption(R.id.refresh);
            rig.runManager();
        } finally {
            server.stop();
        }
        assertEquals(5, rig.list().getAdapter().getItemCount());
        assertEquals("Episode 3: Third Tone", rig.rowTitle(3));
    }

    @Test
    public void contextMenu() throws Exception {
        rig.checkContextMenu();
    }

    @Test
    public void trackInfoOfAnAssetAndOfTheLiveStream() throws Exception {
        rig.checkAssetInfo();
        rig.checkLiveStreamInfo();
    }
}
