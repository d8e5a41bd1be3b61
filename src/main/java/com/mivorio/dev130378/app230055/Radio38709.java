package com.mivorio.dev130378.app230055;

/**
 * The Radio38709 station screen, as far as its track info helpers (Radio38709ResolveListener,
 * Radio38709TrackInfoListener, Radio38709TrackInfoFallback, Radio38709ErrorToast) reach: what
 * TrackInfoActivity holds.
 */
public class Radio38709 extends TrackInfoActivity
{
}
