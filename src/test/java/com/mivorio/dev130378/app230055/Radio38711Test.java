package com.mivorio.dev130378.app230055;

/**
 * Radio38711: a list built from its arrays; it shares a remote file without its address (only a
 * live stream's).
 */
public class Radio38711Test extends StationScreenTest<Radio38711> {

    @Override
    Class<Radio38711> screen() {
        return Radio38711.class;
    }

    @Override
    String shared(int row) {
        return "Listening to " + rows()[row];
    }
}
