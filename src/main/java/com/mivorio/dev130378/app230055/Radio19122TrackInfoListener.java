/*
 * Fills the radio screen's track-info fields from a lookup result and shows dialog 2 after
 * removing dialog 3. The title and description always come from the audio item, and Shoutcast info
 * is cleared.
 */
package com.mivorio.dev130378.app230055;

final class Radio19122TrackInfoListener implements TrackInfoCallback {
  final Radio19122 radio;
  final AudioItem audioItem;

  Radio19122TrackInfoListener(Radio19122 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    this.radio.clearTrackInfo();
    this.radio.trackInfoTitle = this.audioItem.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings
    // instead of being left at earlier values.
    if (trackInfo != null) {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    } else {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.shoutcastInfo = "";
    this.radio.trackDescription = this.audioItem.description;
    this.radio.updateTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.prepareTrackInfoDialog();
    this.radio.showDialog(2);
  }
}
