package com.mivorio.dev130378.app230055;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio38712Test {

    private Issue12ScreenRig rig;

    @Before
    public void startFromTheLauncher() throws Exception {
        rig = new Issue12ScreenRig(Radio38712.class);
    }

    @After
    public void finish() {
        rig.finish();
    }

    @Test
    public void showsItsRowsAndPlaysATappedRow() throws Exception {
        rig.checkRowsAndTapPlays("Radio 38712", 5);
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
        rig.checkOptions(false);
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
