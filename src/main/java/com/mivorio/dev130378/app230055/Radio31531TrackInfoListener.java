/*
 * Callback that removes dialog 3 and fills the radio's track info with the item's title and
 * description. Artist, album and year come from the result, or are blank when it is null. It then
 * refreshes the views, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio31531TrackInfoListener implements TrackInfoCallback {
  Radio31531TrackInfoListener(final Radio31531 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }

  private final Radio31531 radio;
  private final AudioItem item;
}
