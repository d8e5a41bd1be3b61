/*
 * A track-info callback for one item that removes dialog 3, resets the track-info fields and fills
 * them from the item plus any TrackInfo result. It then refreshes the views, marks the info as
 * showing, prepares the dialog and opens dialog 2. Unlike the fallback Runnable, it prepares the
 * dialog after the fields are set.
 */
package com.mivorio.dev130378.app230055;

final class Radio19121TrackInfoListener
  implements TrackInfoCallback
{
  final Radio19121 radio;
  final AudioItem item;

  Radio19121TrackInfoListener(Radio19121 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    radio.removeDialog(3);
    radio.clearTrackInfo();
    radio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with empty artist, album and year.
    if (trackInfo != null)
    {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    }
    else
    {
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
}
