package com.mivorio.dev130378.app230055;

/**
 * Radio19122: a list built from its arrays; its track info is titled by the file's title tag
 * alone; a stream whose stats were out of reach is not asked again.
 */
public class Radio19122Test extends StationScreenTest<Radio19122> {

    @Override
    Class<Radio19122> screen() {
        return Radio19122.class;
    }

    @Override
    InfoTitle infoTitle() {
        return InfoTitle.TAG;
    }

    @Override
    boolean remembersUnreachableStats() {
        return true;
    }
}
