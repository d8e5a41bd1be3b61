package com.mivorio.dev130378.app230055;

final class Radio19117$17
implements Runnable {
    final Radio19117 this$0;
    final AudioItem val$item;

    Radio19117$17(Radio19117 radio, AudioItem audioItem) {
        this.this$0 = radio;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the track-info listener, but without info, so artist, album and year are
        // always empty. Here access$5600 runs before the fields are assigned.
        this.this$0.removeDialog(3);
        Radio19117.access$5400(this.this$0);
        Radio19117.access$5600(this.this$0);
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackExtraInfo = "";
        this.this$0.trackDescription = this.val$item.description;
        Radio19117.access$5200(this.this$0);
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
