package com.mivorio.dev130378.app230055;

final class Radio16241TrackInfoFallback
implements Runnable {
    final Radio16241 radio;
    final AudioItem item;

    Radio16241TrackInfoFallback(Radio16241 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * This is the same display as the lookup listener but with no result, so only the item's title
     * and description are shown. prepareTrackInfoDialog runs before the fields are set.
     */
    @Override
    public final void run() {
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
