/*
 * Runnable for a Radio14907 that dismisses dialog 3, clears the track fields and shows dialog 2
 * with only the held item's title and description. Artist, album, year and shoutcast become empty
 * strings, and prepareTrackInfoDialog is called before any field is assigned.
 */
package com.mivorio.dev130378.app230055;

final class Radio14907TrackInfoFallback implements Runnable {
    Radio14907TrackInfoFallback(Radio14907 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;

    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio14907 radio;
    final AudioItem item;
}
