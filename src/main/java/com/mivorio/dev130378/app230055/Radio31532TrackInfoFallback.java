/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, keeping its title
 * and description and blanking artist, album, year and Shoutcast, then removes dialog 3 and shows
 * dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio31532TrackInfoFallback implements Runnable {
    Radio31532TrackInfoFallback(Radio31532 radio31532, AudioItem audioItem) {
        owner = radio31532;
        item = audioItem; 
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
         owner.clearTrackInfo();
         owner.prepareTrackInfoDialog();
         owner.trackInfoTitle = item.title;
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
         owner.trackInfoShoutcast = "";
         owner.trackInfoDescription = item.description;
         owner.refreshTrackInfoViews();
         owner.showingTrackInfo = true;
         owner.showDialog(2);
    }
    
    final Radio31532 owner;
    final AudioItem item;
}
