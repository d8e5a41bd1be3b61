package com.mivorio.dev130378.app230055;

/** Radio72640: a list built from its arrays. */
public class Radio72640Test extends StationScreenTest<Radio72640> {

    @Override
    Class<Radio72640> screen() {
        return Radio72640.class;
    }
}
