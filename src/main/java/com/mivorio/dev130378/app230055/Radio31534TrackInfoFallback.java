/*
 * Fills the Radio31534 track-info fields with only the item's title and description, blanks
 * artist, album, year and shoutcast, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio31534TrackInfoFallback
	implements Runnable
{
	Radio31534TrackInfoFallback(Radio31534 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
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
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio31534 radio;
	private final AudioItem item;
}
