package com.mivorio.dev130378.app230055;

/**
 * The Radio153685 station screen, as far as its track info helpers (Radio153685ResolveListener,
 * Radio153685TrackInfoListener, Radio153685TrackInfoFallback, Radio153685ErrorToast) reach:
 * what TrackInfoActivity holds.
 */
public class Radio153685 extends TrackInfoActivity
{
}
