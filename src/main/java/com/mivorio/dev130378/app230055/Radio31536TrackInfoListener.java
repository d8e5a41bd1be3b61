/*
 * Callback that takes the track-info lookup result for one item, closes dialog 3, fills the
 * Radio31536 track-info fields and opens dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio31536TrackInfoListener implements TrackInfoCallback
{
	final Radio31536 radio;
	final AudioItem item;

	Radio31536TrackInfoListener(Radio31536 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackresult)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier item are not
		// shown.
		if(trackresult != null)
		{
			radio.trackInfoArtist = trackresult.artist;
			radio.trackInfoAlbum = trackresult.album;
			radio.trackInfoYear = trackresult.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// Blanked on both branches, and the description comes from the item rather than from the
		// result.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		// The flag is set before the dialog is prepared and shown.
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
