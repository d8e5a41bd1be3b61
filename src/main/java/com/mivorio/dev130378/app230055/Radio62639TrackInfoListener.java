package com.mivorio.dev130378.app230055;

final class Radio62639TrackInfoListener implements TrackInfoCallback {
    final Radio62639 owner;
    final AudioItem item;

    Radio62639TrackInfoListener(Radio62639 radio, AudioItem audioitem) {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked rather than keeping earlier
        // values.
        if(trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfo();
        owner.trackInfoShowing = true;
        owner.refreshTrackInfoView();
        owner.showDialog(2);
    }
}
