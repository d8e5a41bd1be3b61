/*
 * Callback that fills a Radio111273's track info fields from a TrackInfo result and the held
 * AudioItem, then refreshes the views and shows dialog 2. It dismisses dialog 3 and clears the old
 * fields first. A null TrackInfo gives empty artist, album and year, so the dialog still opens
 * with the item's title and description.
 */
package com.mivorio.dev130378.app230055;

final class Radio111273TrackInfoListener implements TrackInfoCallback {
    final Radio111273 radio;
    final AudioItem item;

    Radio111273TrackInfoListener(Radio111273 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo (TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.infoTitle = item.title;

        if (trackInfo != null) {
            radio.infoArtist = trackInfo.artist;
            radio.infoAlbum = trackInfo.album;
            radio.infoYear = trackInfo.year;
        }
        else {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }

        radio.infoShoutcast = "";
        radio.infoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
