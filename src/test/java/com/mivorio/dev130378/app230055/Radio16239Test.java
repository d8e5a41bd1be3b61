package com.mivorio.dev130378.app230055;

/**
 * Radio16239: a list built from its arrays; its track info is titled by the file's title tag, else
 * the row's title.
 */
public class Radio16239Test extends StationScreenTest<Radio16239> {

    @Override
    Class<Radio16239> screen() {
        return Radio16239.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG_OR_ROW;
    }
}
