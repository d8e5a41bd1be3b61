/*
 * Fills the radio's track info fields from a looked-up TrackInfo for one AudioItem, then refreshes
 * the views and shows dialog 2; the title and description always come from the item, not from the
 * lookup.
 */
package com.mivorio.dev130378.app230055;

final class Radio16245TrackInfoListener implements TrackInfoCallback {

    final Radio16245 radio;
    final AudioItem item;

    Radio16245TrackInfoListener(Radio16245 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left null.
        if(trackInfo != null) {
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
        // Unlike the fallback runnable, this prepares the dialog after the fields and views are
        // set.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
