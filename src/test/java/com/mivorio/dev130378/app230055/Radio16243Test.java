package com.mivorio.dev130378.app230055;

import android.app.Service;

/**
 * Radio16243: an expandable list; its track info is titled by the file's title tag, else the row's
 * title, and shows a placeholder for a missing album; its cache pass at the start comes before its
 * manager brings the rows.
 */
public class Radio16243Test extends StationScreenTest<Radio16243> {

    @Override
    Class<Radio16243> screen() {
        return Radio16243.class;
    }

    @Override
    Class<? extends Service> manager() {
        return Radio16243_PlaylistManager.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG_OR_ROW;
    }

    @Override
    String missingAlbum() {
        return "No album";
    }

    @Override
    boolean cachePassAtStart() {
        return false;
    }
}
