package com.mivorio.dev130378.app230055;

/**
 * Radio31536: a list built from its arrays; its track info is titled by the file's title tag, else
 * the row's title.
 */
public class Radio31536Test extends StationScreenTest<Radio31536> {

    @Override
    Class<Radio31536> screen() {
        return Radio31536.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG_OR_ROW;
    }
}
