package com.mivorio.dev130378.app230055;

/** Radio16241: a list built from its arrays. */
public class Radio16241Test extends StationScreenTest<Radio16241> {

    @Override
    Class<Radio16241> screen() {
        return Radio16241.class;
    }
}
