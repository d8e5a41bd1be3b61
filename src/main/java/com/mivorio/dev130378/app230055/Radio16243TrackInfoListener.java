/*
 * Fills the activity's track info from a lookup result and shows dialog 2. Title and description
 * always come from the item. Artist, album and year come from the TrackInfo, or are blanked when
 * it is null, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev130378.app230055;

final class Radio16243TrackInfoListener implements TrackInfoCallback {
    final Radio16243 radio;
    final AudioItem item;

    Radio16243TrackInfoListener(Radio16243 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        radio.removeDialog(3);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;
        if (null != track) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Here the dialog is prepared only after the fields and views are set, while the fallback
        // prepares it before setting them.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
