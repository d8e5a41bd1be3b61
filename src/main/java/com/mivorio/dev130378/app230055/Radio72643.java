package com.mivorio.dev130378.app230055;

/**
 * The Radio72643 station screen, as far as its track info helpers (Radio72643MetadataListener, TrackInfoEmptyRunnable,
 * TrackInfoLoadedListener) reach:
 * what TrackInfoActivity holds.
 */
public class Radio72643 extends TrackInfoActivity
{
}
