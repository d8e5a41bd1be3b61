package com.mivorio.dev130378.app230055;

/** Radio16242: a list built from its arrays; a stream whose stats were out of reach is not asked again. */
public class Radio16242Test extends StationScreenTest<Radio16242> {

    @Override
    Class<Radio16242> screen() {
        return Radio16242.class;
    }

    @Override
    boolean remembersUnreachableStats() {
        return true;
    }
}
