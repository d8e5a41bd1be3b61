/*
 * Shows track info using only the audio item's own title and description, with artist, album, year
 * and Shoutcast info cleared to empty strings. It removes dialog 3, fills the fields and views,
 * marks track info as showing, and then opens dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio19122TrackInfoFallback implements Runnable {
  final Radio19122 radio;
  final AudioItem audioItem;

  Radio19122TrackInfoFallback(Radio19122 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.prepareTrackInfoDialog();
    this.radio.trackInfoTitle = this.audioItem.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.shoutcastInfo = "";
    this.radio.trackDescription = this.audioItem.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
