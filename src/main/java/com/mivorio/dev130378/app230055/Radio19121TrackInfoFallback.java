/*
 * A Runnable that shows track info for one item using only the item's title and description, with
 * artist, album, year and Shoutcast set to empty. It removes dialog 3, resets and prepares the
 * track-info state, fills the fields, refreshes the views, marks the info as showing and opens
 * dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio19121TrackInfoFallback
  implements Runnable
{
  final Radio19121 radio;
  final AudioItem item;

  Radio19121TrackInfoFallback(Radio19121 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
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
}
