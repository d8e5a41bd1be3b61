package com.mivorio.dev130378.app230055;

/** Radio31532: a list built from its arrays. */
public class Radio31532Test extends StationScreenTest<Radio31532> {

    @Override
    Class<Radio31532> screen() {
        return Radio31532.class;
    }
}
