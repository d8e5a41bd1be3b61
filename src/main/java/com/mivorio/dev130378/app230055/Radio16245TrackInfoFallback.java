/*
 * Runnable that shows the track info dialog for one AudioItem from the item alone, using its title
 * and description and blanking artist, album, year and the Shoutcast field.
 */
package com.mivorio.dev130378.app230055;

final class Radio16245TrackInfoFallback implements Runnable {

    final Radio16245 radio;
    final AudioItem item;

    Radio16245TrackInfoFallback(Radio16245 radio, AudioItem item) {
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
        // Views refresh only after every field is set, so dialog 2 shows these fallback values.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
