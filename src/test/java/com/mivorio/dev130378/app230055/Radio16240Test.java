package com.mivorio.dev130378.app230055;

/** Radio16240: a list built from its arrays. */
public class Radio16240Test extends StationScreenTest<Radio16240> {

    @Override
    Class<Radio16240> screen() {
        return Radio16240.class;
    }
}
