package com.mivorio.dev130378.app230055;

/** Radio31534: a list built from its arrays; its track info is titled by the file's title tag alone. */
public class Radio31534Test extends StationScreenTest<Radio31534> {

    @Override
    Class<Radio31534> screen() {
        return Radio31534.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG;
    }
}
