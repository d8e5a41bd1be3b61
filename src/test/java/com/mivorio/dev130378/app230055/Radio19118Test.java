package com.mivorio.dev130378.app230055;

/**
 * Radio19118: a list built from its arrays; its track info is titled by the file's title tag, else
 * the row's title.
 */
public class Radio19118Test extends StationScreenTest<Radio19118> {

    @Override
    Class<Radio19118> screen() {
        return Radio19118.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG_OR_ROW;
    }
}
