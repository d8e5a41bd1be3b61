/*
 * Fills a Radio16241's track-info fields from a TrackInfo result and then shows dialog 2. The
 * title and description always come from the AudioItem given at construction. Artist, album and
 * year come from the result, or are blank when it is null.
 */
package com.mivorio.dev130378.app230055;

final class Radio16241TrackInfoListener
implements TrackInfoCallback {
    final Radio16241 radio;
    final AudioItem item;

    Radio16241TrackInfoListener(Radio16241 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed and the old fields are cleared before any new value is written, so
        // nothing from an earlier track remains.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // This path never has listener data, so the shoutcast field is always blank.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
