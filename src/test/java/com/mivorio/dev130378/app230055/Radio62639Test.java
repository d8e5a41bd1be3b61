package com.mivorio.dev130378.app230055;

import static com.mivorio.dev130378.app230055.StationScreenHarness.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio62639Test {

    private StationScreenHarness harness;
    private Radio62639 screen;

    @Before
    public void launch() {
        harness = new StationScreenHarness();
        screen = harness.launch(Radio62639.class).get();
    }

    @After
    public void stop() {
        harness.stop();
    }

    @Test
    public void launcherShowsTheStationAndATappedRowPlaysThroughTheService() {
        assertEquals("Radio 62639", screen.getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(5, rows(screen).getAdapter().getItemCount());
        assertEquals("News Bulletin", rowTitle(screen, 2));

        harness.tapRow(screen, 2);
        Intent play = harness.deliverToService();
        assertEquals(AudioService.PlaybackState.Playing, harness.audio.getState());
        assertEquals("News Bulletin", harness.audio.getCurrentItem().title);
        assertEquals("News Bulletin", text(screen, R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
