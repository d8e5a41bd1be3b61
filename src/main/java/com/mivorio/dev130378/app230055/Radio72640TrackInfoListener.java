/*
 * Fills the owner's track-info fields for one item when track info arrives, removes dialog 3 and
 * shows dialog 2. Title and description always come from the item. Artist, album and year come
 * from the TrackInfo, or are blank when it is null, and the Shoutcast field is always cleared.
 */
package com.mivorio.dev130378.app230055;

final class Radio72640TrackInfoListener
  implements TrackInfoCallback
{
  final Radio72640 owner;
  final AudioItem item;
  
  Radio72640TrackInfoListener(Radio72640 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.clearTrackInfo();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
