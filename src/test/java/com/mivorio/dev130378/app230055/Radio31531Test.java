package com.mivorio.dev130378.app230055;

/** Radio31531: a list built from its arrays. */
public class Radio31531Test extends StationScreenTest<Radio31531> {

    @Override
    Class<Radio31531> screen() {
        return Radio31531.class;
    }
}
