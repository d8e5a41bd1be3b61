package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;

import android.app.Service;

import org.junit.Test;

/**
 * Radio111273: an expandable list, whose manager keeps its status; a file without a title tag
 * counts as untagged (its row's own info), one with tags is titled by them. Its cache pass at the
 * start comes before its manager brings the rows.
 */
public class Radio111273Test extends StationScreenTest<Radio111273> {

    @Override
    Class<Radio111273> screen() {
        return Radio111273.class;
    }

    @Override
    Class<? extends Service> manager() {
        return Radio111273_PlaylistManager.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG_OR_ROW;
    }

    @Override
    String untitledRemoteInfo(int row) {
        return rows()[row] + " | - | - | - | - | " + description(row);
    }

    @Override
    boolean cachePassAtStart() {
        return false;
    }

    /** A fresh start: no list saved or handed to the manager by an earlier test in this process. */
    @Override
    void beforeLaunch(ScreenHarness<Radio111273> h) {
        h.app.deleteFile("Radio111273_playlist.json");
        Radio111273_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void launchSavesTheExpandedList() {
        ScreenHarness<Radio111273> h = open();
        assertEquals(PlaylistStatus.SAVED, Radio111273_PlaylistManager.readStatus(h.screen));
    }
}
