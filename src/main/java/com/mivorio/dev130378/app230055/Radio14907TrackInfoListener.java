/*
 * Fills the radio's track-info fields when a track lookup finishes, and then shows the track-info
 * dialog. Title and description always come from the bound item, and artist, album and year come
 * from the lookup.
 */
package com.mivorio.dev130378.app230055;

final class Radio14907TrackInfoListener implements TrackInfoCallback {

    Radio14907TrackInfoListener(Radio14907 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    /**
     * Replaces dialog 3 with dialog 2, filled from item and trackInfo.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null trackInfo yields empty strings rather than nulls, so artist, album and year are
        // never null here.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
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

    final Radio14907 radio;
    final AudioItem item;
}
