/*
 * Runnable that fills the activity's track-info fields from the audio item alone, with artist,
 * album, year and Shoutcast left empty, then refreshes the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio38712TrackInfoFallback
    implements Runnable
{

    final Radio38712 activity;
    final AudioItem item;

    Radio38712TrackInfoFallback(Radio38712 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // The display is reset before the fields are set here.
        activity.resetTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
