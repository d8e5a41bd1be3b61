package com.mivorio.dev130378.app230055;

final class Radio16241$16
implements TrackInfoListener {
    final Radio16241 radio;
    final AudioItem item;

    Radio16241$16(Radio16241 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    /**
     * Title and description always come from the item. When trackInfo is null, artist, album and
     * year are blanked. The shoutcast field is always cleared.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        Radio16241.access$5400(this.radio);
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        Radio16241.access$5200(this.radio);
        // The flag is set before showDialog(2).
        this.radio.showingTrackInfo = true;
        Radio16241.access$5600(this.radio);
        this.radio.showDialog(2);
    }
}
