package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Radio62639: a list built from its arrays; its stats listener also tells of a failed stats request. */
public class Radio62639Test extends StationScreenTest<Radio62639> {

    @Override
    Class<Radio62639> screen() {
        return Radio62639.class;
    }

    @Test
    public void unreachableStreamStatsAreToldBeforeTheItemsInfo() throws Exception {
        ScreenHarness<Radio62639> h = open();
        server.stop();
        try {
            lookWithStatsFailing(h);
            assertEquals("Bad response from the web server.", ShadowToast.getTextOfLatestToast());
        } finally {
            startServer();
        }
    }
}
