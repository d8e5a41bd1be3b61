package com.mivorio.dev130378.app230055;

final class Radio19117TrackInfoFallback
implements Runnable {
    final Radio19117 this$0;
    final AudioItem val$item;

    Radio19117TrackInfoFallback(Radio19117 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the track-info listener, but without info, so artist, album and year are
        // always empty. Here prepareTrackInfoDialog runs before the fields are assigned.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
