package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Radio16242: a list built from its arrays; a live row whose stats failed is not asked again. */
public class Radio16242Test extends StationScreenTest<Radio16242> {

    @Override
    Class<Radio16242> screen() {
        return Radio16242.class;
    }

    @Override
    String title() {
        return "Radio 16242";
    }

    @Override
    String[] rows() {
        return new String[] { "Morning Tone", "Evening Tone", "News Bulletin", "Interview", "Live Radio" };
    }

    @Override
    int remoteRow() {
        return 2;
    }

    /** The failed stream is remembered, so the next look shows its own info without asking. */
    @Override
    @Test
    public void liveStatsOutOfReachShowTheStreamsOwnInfo() throws Exception {
        ScreenHarness<Radio16242> h = open();
        String ownInfo = LIVE_TITLE + " | - | - | - | - | " + h.item(liveRow()).description;
        server.stop();
        try {
            h.pickContextItem(liveRow(), TRACK_INFO);
            assertEquals(ownInfo, h.awaitTrackInfo());
        } finally {
            startServer();
        }
        h.pickContextItem(liveRow(), TRACK_INFO);
        assertEquals(ownInfo, h.awaitTrackInfo());
    }
}
