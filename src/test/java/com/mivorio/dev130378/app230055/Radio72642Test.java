package com.mivorio.dev130378.app230055;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Radio72642Test extends StationScreenCases<Radio72642> {

    @Override
    protected Class<Radio72642> screenClass() {
        return Radio72642.class;
    }

    @Override
    protected String title() {
        return "Radio 72642";
    }
}
