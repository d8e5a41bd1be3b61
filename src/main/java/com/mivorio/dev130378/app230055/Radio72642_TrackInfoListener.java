package com.mivorio.dev130378.app230055;

/**
 * Listener for track info retrieval. Once this object is notified with the
 * track info (or with a null object, to signal failure), then it must
 * make sure the track info dialog is shown to the user.
 *
 */
final class Radio72642_TrackInfoListener implements TrackInfoCallback {
    final Radio72642 owner;
    final AudioItem item;

    Radio72642_TrackInfoListener(Radio72642 radio, AudioItem audioItem)
    {
      owner = radio;
      item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
      // Dialog 3 is removed before dialog 2 is shown.
      owner.removeDialog(3);
      owner.clearTrackInfo();
      owner.trackInfoTitle = item.title;
      // A null result still shows the dialog, with the artist, album and year left blank.
      if (trackInfo != null) {
        owner.trackInfoArtist = trackInfo.artist;
        owner.trackInfoAlbum = trackInfo.album;
        owner.trackInfoYear = trackInfo.year;
      } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.updateTrackInfoViews();
      owner.showingTrackInfo = true;
      owner.prepareTrackInfoDialog();
      // All the trackInfo fields and showingTrackInfo are set first, so that the dialog reads the
      // values filled in above.
      owner.showDialog(2);
    }
  }
