package com.mivorio.dev130378.app230055;

/**
 * The Radio19117 station screen, as far as its track info helpers (Radio19117ErrorToast, Radio19117ResolveListener,
 * Radio19117TrackInfoListener, Radio19117TrackInfoFallback) reach:
 * what TrackInfoActivity holds.
 */
public class Radio19117 extends TrackInfoActivity
{
}
