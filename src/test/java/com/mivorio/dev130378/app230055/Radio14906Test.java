package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio14906: an expandable list (its podcast feed is expanded by its playlist manager), with
 * Refresh in its menu; the base's toolbar and up navigation are checked through it.
 */
public class Radio14906Test extends StationScreenTest<Radio14906> {

    @Override
    Class<Radio14906> screen() {
        return Radio14906.class;
    }

    @Override
    String title() {
        return "Radio 14906";
    }

    @Override
    String[] rows() {
        return new String[] { "Morning Tone", "Episode 1: First Tone", "Episode 2: Second Tone",
                "Episode 3: Third Tone", "Live Radio" };
    }

    @Override
    int remoteRow() {
        return 1;
    }

    @Override
    Class<? extends Service> manager() {
        return Radio14906_PlaylistManager.class;
    }

    /** This screen titles the dialog with the file's own title tag, which the asset lacks. */
    @Override
    String assetInfoTitle() {
        return "This track has no title";
    }

    /** The failure shows the stream's URL; the next look shows its own info without asking. */
    @Override
    @Test
    public void liveStatsOutOfReachShowTheStreamsOwnInfo() throws Exception {
        ScreenHarness<Radio14906> h = open();
        AudioItem live = h.item(liveRow());
        server.stop();
        try {
            h.pickContextItem(liveRow(), TRACK_INFO);
            ScreenHarness.await(() -> live.uri.equals(ShadowToast.getTextOfLatestToast()));
            // No track info dialog opened (the latest dialog is still the progress one).
            assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
        } finally {
            startServer();
        }
        h.pickContextItem(liveRow(), TRACK_INFO);
        assertEquals(LIVE_TITLE + " | - | - | - | - | " + live.description, h.awaitTrackInfo());
    }

    @Test
    public void refreshExpandsTheListAgain() {
        ScreenHarness<Radio14906> h = open();
        MenuItem refresh = h.menu().findItem(R.id.refresh);
        h.pickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        Intent expand = h.nextStartedFor(Radio14906_PlaylistManager.class);
        assertEquals("com.mivorio.dev130378.app230055.Radio14906.PlaylistManager.action.EXPAND", expand.getAction());
        Robolectric.buildService(Radio14906_PlaylistManager.class).create().withIntent(expand).startCommand(0, 0);
        ScreenHarness.await(() -> !refresh.isActionViewExpanded());
        h.assertRows(rows());
    }

    @Test
    public void toolbarShowsTheScreensTitleAndUpClosesItWithNoParentScreen() {
        ScreenHarness<Radio14906> h = open();
        assertEquals(title(), ((Toolbar) h.screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(0, h.screen.getParentClassNamesArray().length);
        assertFalse(h.screen.isParentReachable());
        assertEquals(0, h.screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        h.pickMenuItem(android.R.id.home);
        assertTrue(h.screen.isFinishing());
        assertNull(shadowOf(h.app).getNextStartedActivity());
    }
}
