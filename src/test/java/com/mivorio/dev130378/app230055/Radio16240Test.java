package com.mivorio.dev130378.app230055;

/** Radio16240: a list built from its arrays (asset, remote and live rows). */
public class Radio16240Test extends StationScreenTest<Radio16240> {

    @Override
    Class<Radio16240> screen() {
        return Radio16240.class;
    }

    @Override
    String title() {
        return "Radio 16240";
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
