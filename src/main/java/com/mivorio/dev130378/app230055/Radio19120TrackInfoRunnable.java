/*
 * Shows track info for one item without a lookup result. It removes dialog 3, blanks artist,
 * album, year and shoutcast text, takes the title and description from the item and shows dialog
 * 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio19120TrackInfoRunnable implements Runnable {
    private final Radio19120 radio;
    private final AudioItem item;

    Radio19120TrackInfoRunnable(Radio19120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }


    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        // Unlike the callback listener, this prepares the dialog before the fields are filled and
        // the views updated.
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
