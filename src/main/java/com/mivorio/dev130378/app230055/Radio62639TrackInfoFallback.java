package com.mivorio.dev130378.app230055;

final class Radio62639TrackInfoFallback implements Runnable {
    final Radio62639 owner;
    final AudioItem item;

    Radio62639TrackInfoFallback(Radio62639 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Same sequence as Radio62639TrackInfoListener with no track info, but here the view is refreshed before
        // the fields are filled.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.refreshTrackInfoView();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }
}
