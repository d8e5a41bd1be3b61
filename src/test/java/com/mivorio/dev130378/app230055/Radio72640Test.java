package com.mivorio.dev130378.app230055;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio72640Test extends StationScreenCases<Radio72640> {

    @Override
    protected Class<Radio72640> screenClass() {
        return Radio72640.class;
    }

    @Override
    protected String title() {
        return "Radio 72640";
    }
}
