/*
 * Fills the Radio31537 track fields for one audio item from a lookup result, refreshes their views
 * and shows them in a dialog.
 */
package com.mivorio.dev130378.app230055;

final class Radio31537TrackInfoListener
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings;
        // title and description always come from the item.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio31537 radio;
    final AudioItem item;

    Radio31537TrackInfoListener(Radio31537 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
