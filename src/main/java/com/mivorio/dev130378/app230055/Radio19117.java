package com.mivorio.dev130378.app230055;

/**
 * The Radio19117 station screen, as far as its track info helpers (Radio19117$15-$18) reach:
 * what TrackInfoActivity holds.
 */
public class Radio19117 extends TrackInfoActivity
{
}
