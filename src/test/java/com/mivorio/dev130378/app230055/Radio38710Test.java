package com.mivorio.dev130378.app230055;

import android.app.Service;

/**
 * Radio38710: an expandable list; its track info is titled by the file's title tag, else the row's
 * title; a stream whose stats were out of reach is not asked again.
 */
public class Radio38710Test extends StationScreenTest<Radio38710> {

    @Override
    Class<Radio38710> screen() {
        return Radio38710.class;
    }

    @Override
    Class<? extends Service> manager() {
        return Radio38710_PlaylistManager.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG_OR_ROW;
    }

    @Override
    boolean remembersUnreachableStats() {
        return true;
    }
}
