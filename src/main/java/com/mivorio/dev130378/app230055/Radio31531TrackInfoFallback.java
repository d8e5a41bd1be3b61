/*
 * Runnable that fills the radio's track info from the item alone: it keeps title and description
 * and blanks artist, album, year and Shoutcast. It then refreshes the views, marks track info as
 * showing and opens dialog 2 after removing dialog 3.
 */
package com.mivorio.dev130378.app230055;

final class Radio31531TrackInfoFallback implements Runnable {
  Radio31531TrackInfoFallback(final Radio31531 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.prepareTrackInfoDialog();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }

  private final Radio31531 radio;
  private final AudioItem item;
}
