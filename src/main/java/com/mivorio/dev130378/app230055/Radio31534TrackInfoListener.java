/*
 * Fills the Radio31534 track-info fields from the received TrackInfo plus the item's title and
 * description, blanks the shoutcast field, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio31534TrackInfoListener
	implements TrackInfoCallback
{

	Radio31534TrackInfoListener(Radio31534 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null TrackInfo still shows the dialog, with empty artist, album and year.
		if (trackinfo != null)
		{
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else
		{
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

	final Radio31534 radio;
	private final AudioItem item;
}
