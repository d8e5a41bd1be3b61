package com.mivorio.dev130378.app230055;

/**
 * Shows only the item's own title and description, with empty track details.
 */
final class Radio16245TrackInfoFallback implements Runnable {

    final Radio16245 this$0;
    final AudioItem val$item;

    Radio16245TrackInfoFallback(Radio16245 r, AudioItem audioitem) {
        this$0 = r;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Here the view is refreshed before the fields are filled, and not again afterwards.
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
