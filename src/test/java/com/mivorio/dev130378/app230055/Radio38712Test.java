package com.mivorio.dev130378.app230055;

/** Radio38712: a list built from its arrays. */
public class Radio38712Test extends StationScreenTest<Radio38712> {

    @Override
    Class<Radio38712> screen() {
        return Radio38712.class;
    }
}
