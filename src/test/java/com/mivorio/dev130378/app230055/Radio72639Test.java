package com.mivorio.dev130378.app230055;

/** Radio72639: a list built from its arrays. */
public class Radio72639Test extends StationScreenTest<Radio72639> {

    @Override
    Class<Radio72639> screen() {
        return Radio72639.class;
    }
}
