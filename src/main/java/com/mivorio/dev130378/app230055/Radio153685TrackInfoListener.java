/*
 * Callback for a track info lookup that closes dialog 3 and fills the radio's track info fields
 * from the audio item. When the lookup returned a TrackInfo, it also copies the artist, album and
 * year; a null result leaves those three empty. The Shoutcast field is always cleared, then the
 * views are refreshed, showingTrackInfo is set and dialog 2 is shown.
 */
package com.mivorio.dev130378.app230055;

final class Radio153685TrackInfoListener implements TrackInfoCallback
{
    final Radio153685 radio;
    final AudioItem audioItem;

    Radio153685TrackInfoListener(Radio153685 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null)
        {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.audioItem.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
