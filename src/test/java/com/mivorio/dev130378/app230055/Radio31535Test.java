package com.mivorio.dev130378.app230055;

/** Radio31535: a list built from its arrays; its track info is titled by the file's title tag alone. */
public class Radio31535Test extends StationScreenTest<Radio31535> {

    @Override
    Class<Radio31535> screen() {
        return Radio31535.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG;
    }
}
