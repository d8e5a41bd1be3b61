package com.mivorio.dev130378.app230055;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio72639Test extends StationScreenCases<Radio72639> {

    @Override
    protected Class<Radio72639> screenClass() {
        return Radio72639.class;
    }

    @Override
    protected String title() {
        return "Radio 72639";
    }
}
