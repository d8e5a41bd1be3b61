package com.mivorio.dev130378.app230055;

/** Radio16240: a list built from its arrays; a stream without a stats page is asked again. */
public class Radio16240Test extends StationScreenTest<Radio16240> {

    @Override
    Class<Radio16240> screen() {
        return Radio16240.class;
    }

    @Override
    boolean remembersPageWithoutStats() {
        return false;
    }
}
