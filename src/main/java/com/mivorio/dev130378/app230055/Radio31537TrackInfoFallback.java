/*
 * Runnable that rebuilds the Radio31537 track-info state from one item when no lookup result is
 * used, then opens dialog 2 once dialog 3 is gone.
 */
package com.mivorio.dev130378.app230055;

/**
 * Fallback that shows dialog 2 with only the item's title and description. All other fields are
 * blank.
 */
final class Radio31537TrackInfoFallback
    implements Runnable
{

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Runs before the fields are filled, whereas the listener runs it just before
        // showDialog(2).
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called only after every field above is assigned, so the views read the new values.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio31537 radio;
    final AudioItem item;

    Radio31537TrackInfoFallback(Radio31537 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
