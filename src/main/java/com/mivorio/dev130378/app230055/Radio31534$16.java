package com.mivorio.dev130378.app230055;

final class Radio31534$16
	implements TrackInfoListener
{

	Radio31534$16(Radio31534 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		radio.removeDialog(3);
		Radio31534.access$5400(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens dialog 2, with artist, album and year blanked so values from
		// an earlier item do not show.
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
		// The Shoutcast field is always cleared for an item's own track info.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio31534.access$5200(radio);
		radio.showingTrackInfo = true;
		Radio31534.access$5600(radio);
		radio.showDialog(2);
	}

	final Radio31534 radio;
	private final AudioItem item;
}
