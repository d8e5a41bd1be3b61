package com.mivorio.dev130378.app230055;

final class Radio19117TrackInfoFallback
implements Runnable {
    final Radio19117 radio;
    final AudioItem item;

    Radio19117TrackInfoFallback(Radio19117 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the track-info listener, but without info, so artist, album and year are
        // always empty. Here prepareTrackInfoDialog runs before the fields are assigned.
        this.radio.removeDialog(3);
        this.radio.clearTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
