/*
 * Runnable that shows dialog 2 for an item using only its title and description, with artist,
 * album, year and Shoutcast blank.
 */
package com.mivorio.dev130378.app230055;

final class Radio31536TrackInfoFallback implements Runnable
{
	final Radio31536 radio;
	final AudioItem item;

	Radio31536TrackInfoFallback(Radio31536 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Views are refreshed only after every field above is assigned.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
