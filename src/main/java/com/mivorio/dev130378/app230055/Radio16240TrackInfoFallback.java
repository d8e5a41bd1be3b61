/*
 * Shows the track info dialog for an item using only its own title and description. It closes
 * dialog 3, resets the info state, blanks artist, album, year and Shoutcast, refreshes the views,
 * then shows dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio16240TrackInfoFallback implements java.lang.Runnable {
    final Radio16240 radio;
    final AudioItem item;

    Radio16240TrackInfoFallback(Radio16240 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        // The dialog is prepared here before the fields are filled, whereas
        // Radio16240TrackInfoListener prepares it afterwards.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
