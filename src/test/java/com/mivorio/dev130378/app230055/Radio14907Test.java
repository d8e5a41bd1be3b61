package com.mivorio.dev130378.app230055;

/** Radio14907: a list built from its arrays (asset, remote and live rows). */
public class Radio14907Test extends StationScreenTest<Radio14907> {

    @Override
    Class<Radio14907> screen() {
        return Radio14907.class;
    }

    @Override
    String title() {
        return "Radio 14907";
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
