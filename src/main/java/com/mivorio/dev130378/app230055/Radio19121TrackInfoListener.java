package com.mivorio.dev130378.app230055;

final class Radio19121TrackInfoListener
  implements TrackInfoCallback
{
  final Radio19121 localRadio19121;
  final AudioItem localAudioItem;

  Radio19121TrackInfoListener(Radio19121 paramRadio19121, AudioItem paramAudioItem)
  {
    localRadio19121 = paramRadio19121;
    localAudioItem = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    localRadio19121.removeDialog(3);
    // Old state is cleared first so nothing from a previous track survives.
    localRadio19121.clearTrackInfo();
    // Title and description always come from the audio item, not the looked-up info.
    localRadio19121.trackInfoTitle = localAudioItem.title;
    // With no track info, artist, album and year become empty strings rather than keeping older
    // values.
    if (paramTrackInfo != null)
    {
      localRadio19121.trackInfoArtist = paramTrackInfo.artist;
      localRadio19121.trackInfoAlbum = paramTrackInfo.album;
      localRadio19121.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      localRadio19121.trackInfoArtist = "";
      localRadio19121.trackInfoAlbum = "";
      localRadio19121.trackInfoYear = "";
    }
    localRadio19121.trackInfoShoutcast = "";
    localRadio19121.trackInfoDescription = localAudioItem.description;
    localRadio19121.updateTrackInfoViews();
    // Set before the dialog opens.
    localRadio19121.showingTrackInfo = true;
    localRadio19121.prepareTrackInfoDialog();
    localRadio19121.showDialog(2);
  }
}
