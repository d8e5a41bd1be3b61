package com.mivorio.dev130378.app230055;

import android.app.Service;

/** Radio31533: an expandable list; its cache pass at the start comes before its manager brings the rows. */
public class Radio31533Test extends StationScreenTest<Radio31533> {

    @Override
    Class<Radio31533> screen() {
        return Radio31533.class;
    }

    @Override
    Class<? extends Service> manager() {
        return Radio31533_PlaylistManager.class;
    }

    @Override
    boolean cachePassAtStart() {
        return false;
    }
}
