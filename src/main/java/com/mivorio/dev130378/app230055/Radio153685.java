package com.mivorio.dev130378.app230055;

/**
 * The Radio153685 station screen, as far as its track info helpers (Radio153685$15-$18) reach:
 * what TrackInfoActivity holds.
 */
public class Radio153685 extends TrackInfoActivity
{
}
