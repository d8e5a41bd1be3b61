/*
 * Callback that takes a track-info lookup result and fills the activity's fields: title and
 * description from the audio item, artist, album and year from the result, then refreshes the
 * views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio38712TrackInfoListener implements TrackInfoCallback
{

    final Radio38712 activity;
    final AudioItem item;

    Radio38712TrackInfoListener(Radio38712 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        // The display is reset after the fields are set here.
        activity.resetTrackInfoDisplay();
        activity.showDialog(2);
    }
}
