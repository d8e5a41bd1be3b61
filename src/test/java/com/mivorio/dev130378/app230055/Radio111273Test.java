package com.mivorio.dev130378.app230055;

import static com.mivorio.dev130378.app230055.StationScreenHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio111273Test extends StationScreenCases<Radio111273> {

    @Override
    protected Class<Radio111273> screenClass() {
        return Radio111273.class;
    }

    @Override
    protected String title() {
        return "Radio 111273";
    }

    @Override
    protected boolean expandable() {
        return true;
    }

    /** A fresh start: no list saved or handed to the manager by an earlier test in this process. */
    @Override
    protected void beforeLaunch() {
        harness.app.deleteFile("Radio111273_playlist.json");
        Radio111273_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Expanded: the asset, the podcast's three episodes, the stream. */
    @Override
    protected int remoteRow() {
        return 1;
    }

    @Test
    public void launchExpandsThePodcastAndRefreshExpandsItAgain() {
        assertEquals("Morning Tone", rowText(0));
        assertEquals("Live Radio", rowText(4));
        assertEquals(PlaylistStatus.SAVED, Radio111273_PlaylistManager.readStatus(screen));

        chooseOption(screen, R.id.refresh);
        assertEquals(true, option(screen, R.id.refresh).isActionViewExpanded());
        harness.deliverToService();
        assertFalse(option(screen, R.id.refresh).isActionViewExpanded());
        assertEquals(5, rows(screen).getAdapter().getItemCount());
    }
}
