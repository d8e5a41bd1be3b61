/*
 * A Runnable that shows dialog 2 for an item using only its title and description, with artist,
 * album, year and Shoutcast blanked. It first removes dialog 3 and resets the activity's track
 * info, so no earlier values remain.
 */
package com.mivorio.dev130378.app230055;

final class Radio16243TrackInfoFallback implements Runnable {
    final Radio16243 radio;
    final AudioItem item;

    Radio16243TrackInfoFallback(Radio16243 radio, AudioItem item) {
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
