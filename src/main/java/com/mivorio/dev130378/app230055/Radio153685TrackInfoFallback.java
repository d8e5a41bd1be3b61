/*
 * Runnable that replaces dialog 3 with track info dialog 2, built only from the audio item's own
 * title and description; the artist, album, year and Shoutcast fields are blanked. The dialog
 * views are refreshed before showingTrackInfo is set and before dialog 2 is shown.
 */
package com.mivorio.dev130378.app230055;

final class Radio153685TrackInfoFallback implements Runnable
{
    final Radio153685 radio;
    final AudioItem audioItem;

    Radio153685TrackInfoFallback(Radio153685 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        // Unlike the track info listener, this calls prepareTrackInfoDialog before the fields are filled and
        // before showingTrackInfo is set.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.audioItem.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
