/*
 * Shows the given playlist item's track info on the radio screen: it removes dialog 3, resets the
 * info fields, sets the title and description from the item, blanks artist, album, year and
 * shoutcast, then shows dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio111273TrackInfoFallback implements Runnable {
    final Radio111273 radio;
    final AudioItem item;

    Radio111273TrackInfoFallback(Radio111273 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.infoTitle = item.title;
        radio.infoArtist = "";
        radio.infoAlbum = "";
        radio.infoYear = "";
        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
