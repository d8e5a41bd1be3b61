package com.mivorio.dev130378.app230055;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio62639Test extends StationScreenCases<Radio62639> {

    @Override
    protected Class<Radio62639> screenClass() {
        return Radio62639.class;
    }

    @Override
    protected String title() {
        return "Radio 62639";
    }
}
