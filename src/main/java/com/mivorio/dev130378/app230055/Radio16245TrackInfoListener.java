package com.mivorio.dev130378.app230055;

/**
 * Fills the track info fields for one item, closes dialog 3 and shows dialog 2.
 */
final class Radio16245TrackInfoListener implements TrackInfoCallback {

    final Radio16245 this$0;
    final AudioItem val$item;

    Radio16245TrackInfoListener(Radio16245 r, AudioItem audioitem) {
        this$0 = r;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        // The reset runs before the title is set, so it cannot clear the title.
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // The view is prepared before showingTrackInfo is set and refreshed afterwards.
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
