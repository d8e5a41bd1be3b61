/*
 * When a lookup finishes, fills the track info fields for an item and shows them. Title and
 * description always come from the item. Artist, album and year come from the TrackInfo, or are
 * blanked when it is null. The old values and dialog 3 are cleared first, then the views are
 * refreshed and dialog 2 is shown.
 */
package com.mivorio.dev130378.app230055;

final class Radio16244TrackInfoListener implements TrackInfoCallback {
    final Radio16244 radio;
    final AudioItem item;

    Radio16244TrackInfoListener(Radio16244 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (null != trackInfo) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
