/*
 * Fills the radio's track-info fields once a track-info lookup returns, taking the title and
 * description from the audio item and the rest from the result, then refreshes the views, removes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio72639TrackInfoListener
	implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} 
		else 
		{
			// A null result still shows the dialog, with artist, album and year left blank.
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

	final Radio72639 radio;
	final AudioItem item;

	Radio72639TrackInfoListener(Radio72639 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
}
