package com.mivorio.dev130378.app230055;

/** Radio16245: a list built from its arrays; its track info is titled by the file's title tag alone. */
public class Radio16245Test extends StationScreenTest<Radio16245> {

    @Override
    Class<Radio16245> screen() {
        return Radio16245.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG;
    }
}
