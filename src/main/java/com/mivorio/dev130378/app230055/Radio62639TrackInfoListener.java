/*
 * Fills the owner's track-info fields once info arrives for an audio item, after removing dialog
 * 3, then shows dialog 2. Title and description always come from the item; null info leaves
 * artist, album and year as empty strings.
 */
package com.mivorio.dev130378.app230055;

final class Radio62639TrackInfoListener implements TrackInfoCallback {
    final Radio62639 owner;
    final AudioItem item;

    Radio62639TrackInfoListener(Radio62639 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if(trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.trackInfoShowing = true;
        // The view is refreshed only after the fields are filled and prepared.
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
