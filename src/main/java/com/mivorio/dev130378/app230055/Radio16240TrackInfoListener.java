/*
 * Takes a track info lookup result and shows it in dialog 2 after closing dialog 3. Title and
 * description come from the item. Artist, album and year come from the result, or become empty
 * strings when the result is null, and the Shoutcast field is always blank.
 */
package com.mivorio.dev130378.app230055;

final class Radio16240TrackInfoListener implements TrackInfoCallback {
    final Radio16240 radio;
    final AudioItem item;

    Radio16240TrackInfoListener(Radio16240 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        radio.removeDialog(3);
        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        if (result != null) {
            radio.trackInfoArtist = result.artist;
            radio.trackInfoAlbum = result.album;
            radio.trackInfoYear = result.year;
        } else {
            radio.trackInfoAlbum = radio.trackInfoArtist = radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after the fields and views above have been updated.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }
}
