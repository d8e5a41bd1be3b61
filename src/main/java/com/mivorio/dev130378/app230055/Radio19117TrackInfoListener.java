/*
 * Callback that fills Radio19117's track-info fields for one AudioItem from a TrackInfo result,
 * refreshes the views, and shows dialog 2 after removing dialog 3. Title and description come from
 * the item. Artist, album and year come from the result, or are empty when it is null. The
 * shoutcast field is always cleared.
 */
package com.mivorio.dev130378.app230055;

final class Radio19117TrackInfoListener implements TrackInfoCallback {
    final Radio19117 radio;
    final AudioItem item;

    Radio19117TrackInfoListener(Radio19117 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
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
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        // showingTrackInfo is set only after every track field has been assigned.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
