package com.mivorio.dev130378.app230055;

/**
 * Radio16244: a list built from its arrays; its track info is titled by the file's title tag, else
 * the row's title.
 */
public class Radio16244Test extends StationScreenTest<Radio16244> {

    @Override
    Class<Radio16244> screen() {
        return Radio16244.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG_OR_ROW;
    }
}
