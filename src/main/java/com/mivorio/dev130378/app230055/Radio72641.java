package com.mivorio.dev130378.app230055;

/**
 * The Radio72641 station screen, as far as its track info helpers (MetadataResultListener, ShowTrackInfoRunnable,
 * TrackInfoLoadCallback) reach:
 * what TrackInfoActivity holds.
 */
public class Radio72641 extends TrackInfoActivity
{
}
