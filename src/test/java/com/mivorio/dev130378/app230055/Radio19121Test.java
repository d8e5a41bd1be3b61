package com.mivorio.dev130378.app230055;

/**
 * Radio19121: a list built from its arrays; its track info is titled by the file's title tag, else
 * the row's title.
 */
public class Radio19121Test extends StationScreenTest<Radio19121> {

    @Override
    Class<Radio19121> screen() {
        return Radio19121.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG_OR_ROW;
    }
}
