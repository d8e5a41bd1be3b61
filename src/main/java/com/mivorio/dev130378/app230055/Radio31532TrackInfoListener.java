/*
 * Callback that fills the owner's track-info fields when a TrackInfo result arrives. Title and
 * description always come from the AudioItem; artist, album and year come from the result, or are
 * blank when it is null; Shoutcast is cleared. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio31532TrackInfoListener implements TrackInfoCallback {
    Radio31532TrackInfoListener(Radio31532 radio31532, AudioItem audioItem) {
        owner = radio31532;
        item = audioItem; 
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = (trackinfo).artist;
            owner.trackInfoAlbum = (trackinfo).album;
            owner.trackInfoYear = (trackinfo).year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
    
    final Radio31532 owner;
    final AudioItem item;
}
