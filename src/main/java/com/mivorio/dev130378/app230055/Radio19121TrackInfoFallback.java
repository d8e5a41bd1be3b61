package com.mivorio.dev130378.app230055;

/**
 * Fallback that shows the dialog with only the item's title and description. Artist, album, year
 * and Shoutcast text are blanked so nothing from a previous track shows.
 */
final class Radio19121TrackInfoFallback
  implements Runnable
{
  final Radio19121 localRadio19121;
  final AudioItem localAudioItem;

  Radio19121TrackInfoFallback(Radio19121 paramRadio19121, AudioItem paramAudioItem)
  {
    localRadio19121 = paramRadio19121;
    localAudioItem = paramAudioItem;
  }

  @Override
  public final void run()
  {
    localRadio19121.removeDialog(3);
    localRadio19121.clearTrackInfo();
    localRadio19121.prepareTrackInfoDialog();
    localRadio19121.trackInfoTitle = localAudioItem.title;
    localRadio19121.trackInfoArtist = "";
    localRadio19121.trackInfoAlbum = "";
    localRadio19121.trackInfoYear = "";
    localRadio19121.trackInfoShoutcast = "";
    localRadio19121.trackInfoDescription = localAudioItem.description;
    localRadio19121.updateTrackInfoViews();
    localRadio19121.showingTrackInfo = true;
    localRadio19121.showDialog(2);
  }
}
