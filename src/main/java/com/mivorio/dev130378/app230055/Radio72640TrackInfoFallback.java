package com.mivorio.dev130378.app230055;

/**
 * Same result as a null TrackInfo in Radio72640TrackInfoListener: title and description come from the item, the
 * other fields are cleared, and dialog 2 is shown.
 */
final class Radio72640TrackInfoFallback
  implements Runnable
{
  final Radio72640 owner;
  final AudioItem item;
  
  Radio72640TrackInfoFallback(Radio72640 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
