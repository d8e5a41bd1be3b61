package com.mivorio.dev130378.app230055;

/**
 * The Radio19120 station screen, as far as its track info helpers (Radio19120ErrorRunnable, Radio19120ResolveListener,
 * Radio19120TrackInfoListener, Radio19120TrackInfoRunnable) reach:
 * what TrackInfoActivity holds.
 */
public class Radio19120 extends TrackInfoActivity
{
}
