/*
 * Runnable that dismisses dialog 3 on a Radio14906, clears its track fields and opens dialog 2
 * with only the held item's title and description. Artist, album, year and shoutcast are set to
 * empty strings. prepareTrackInfoDialog runs before any field is assigned.
 */
package com.mivorio.dev130378.app230055;

final class Radio14906TrackInfoFallback implements Runnable {
    final Radio14906 radio;
    final AudioItem item;

    Radio14906TrackInfoFallback(Radio14906 radio, AudioItem item) {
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
}
