package com.mivorio.dev130378.app230055;

import static com.mivorio.dev130378.app230055.StationScreenHarness.*;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Radio62639Test extends StationScreenCases<Radio62639> {

    @Override
    protected Class<Radio62639> screenClass() {
        return Radio62639.class;
    }

    @Override
    protected String title() {
        return "Radio 62639";
    }

    /** This screen's stats listener also tells of the failed stats request. */
    @Test
    public void unreachableStreamStatsAreToldBeforeTheItemsInfo() throws Exception {
        harness.stop();
        chooseContext(screen, streamRow(), 6);
        trackInfoDialog();
        assertEquals("Bad response from the web server.", ShadowToast.getTextOfLatestToast());
    }
}
