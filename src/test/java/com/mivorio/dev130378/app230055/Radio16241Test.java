package com.mivorio.dev130378.app230055;

/** Radio16241: a list built from its arrays (asset, remote and live rows). */
public class Radio16241Test extends StationScreenTest<Radio16241> {

    @Override
    Class<Radio16241> screen() {
        return Radio16241.class;
    }

    @Override
    String title() {
        return "Radio 16241";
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
