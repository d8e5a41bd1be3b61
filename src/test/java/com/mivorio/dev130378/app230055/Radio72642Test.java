package com.mivorio.dev130378.app230055;

/** Radio72642: a list built from its arrays. */
public class Radio72642Test extends StationScreenTest<Radio72642> {

    @Override
    Class<Radio72642> screen() {
        return Radio72642.class;
    }
}
