package com.mivorio.dev130378.app230055;

/** Radio14907: a list built from its arrays. */
public class Radio14907Test extends StationScreenTest<Radio14907> {

    @Override
    Class<Radio14907> screen() {
        return Radio14907.class;
    }
}
