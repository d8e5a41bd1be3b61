/*
 * Callback that fills a Radio14906's track info fields from a TrackInfo result and the held
 * AudioItem, then refreshes the views and shows dialog 2. It dismisses dialog 3 and clears the old
 * fields first. A null TrackInfo leaves artist, album and year empty. Shoutcast is always empty,
 * and the description comes from the item.
 */
package com.mivorio.dev130378.app230055;

final class Radio14906TrackInfoListener implements TrackInfoCallback {
    final Radio14906 radio;
    final AudioItem item;

    Radio14906TrackInfoListener(Radio14906 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;

        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else {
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
}
