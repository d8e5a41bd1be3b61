package com.mivorio.dev130378.app230055;

/** Radio31537: a list built from its arrays. */
public class Radio31537Test extends StationScreenTest<Radio31537> {

    @Override
    Class<Radio31537> screen() {
        return Radio31537.class;
    }
}
