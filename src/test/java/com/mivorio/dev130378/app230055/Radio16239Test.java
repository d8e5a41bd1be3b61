package com.mivorio.dev130378.app230055;

/** Radio16239: a list built from its arrays (asset, remote and live rows). */
public class Radio16239Test extends StationScreenTest<Radio16239> {

    @Override
    Class<Radio16239> screen() {
        return Radio16239.class;
    }

    @Override
    String title() {
        return "Radio 16239";
    }

    @Override
    String[] rows() {
        return new String[] { "Morning Tone", "Evening Tone", "News Bulletin", "Interview", "Live Radio" };
    }

    @Override
    int remoteRow() {
        return 2;
    }
}
