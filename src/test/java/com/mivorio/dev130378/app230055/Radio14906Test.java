package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Radio14906: an expandable list; its track info is titled by the file's tags, a podcast episode
 * is shared with its podcast first, and a stream whose stats fail shows its URL once and is then
 * shown without asking. The base's toolbar and up navigation are checked through it.
 */
public class Radio14906Test extends StationScreenTest<Radio14906> {

    @Override
    Class<Radio14906> screen() {
        return Radio14906.class;
    }

    @Override
    Class<? extends Service> manager() {
        return Radio14906_PlaylistManager.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG;
    }

    @Override
    String rowShared(int row) {
        return "Listening to " + rows()[row] + " (The Mivorio Podcast, Mivorio Podcast, 2023) " + uri(row);
    }

    @Override
    boolean remembersUnreachableStats() {
        return true;
    }

    /** The failure shows the stream's URL and no track info dialog (the latest dialog is still the progress one). */
    @Override
    void lookWithStatsFailing(ScreenHarness<Radio14906> h) {
        h.pickContextItem(LIVE, TRACK_INFO);
        ScreenHarness.await(() -> uri(LIVE).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }

    @Test
    public void toolbarShowsTheScreensTitleAndUpClosesItWithNoParentScreen() {
        ScreenHarness<Radio14906> h = open();
        assertEquals(title(), ((Toolbar) h.screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals(0, h.screen.getParentClassNamesArray().length);
        assertFalse(h.screen.isParentReachable());
        assertEquals(0, h.screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        shadowOf(h.screen).clickMenuItem(android.R.id.home);
        assertTrue(h.screen.isFinishing());
        assertNull(shadowOf(h.app).getNextStartedActivity());
    }
}
