/*
 * Runnable that shows dialog 2 for an AudioItem without any fetched data. It removes dialog 3 and
 * clears the old fields, then sets only the item's title and description. Artist, album, year and
 * shoutcast are left blank.
 */
package com.mivorio.dev130378.app230055;

final class Radio16244TrackInfoFallback implements Runnable {
    final Radio16244 radio;
    final AudioItem item;

    Radio16244TrackInfoFallback(Radio16244 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
