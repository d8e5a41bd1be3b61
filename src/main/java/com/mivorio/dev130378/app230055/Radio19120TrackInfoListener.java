/*
 * Handles a track-info lookup result for one item. It removes dialog 3, clears and refills the
 * activity's track-info fields, updates the views and shows dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio19120TrackInfoListener implements TrackInfoCallback {
    private final Radio19120 radio;
    private final AudioItem item;

    Radio19120TrackInfoListener(Radio19120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year with empty strings, and the dialog still
        // shows the item's title and description.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
       }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        // The flag is set after the views are updated, and the dialog is prepared only after the
        // fields are filled.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

}
