package com.mivorio.dev130378.app230055;

final class Radio31536$16 implements TrackInfoListener
{
	final Radio31536 radio;
	final AudioItem item;

	Radio31536$16(Radio31536 activity, AudioItem audioItem)
	{
		radio = activity;
		item = audioItem;
	}
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackresult)
	{
		radio.removeDialog(3);
		Radio31536.access$5400(radio);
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
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio31536.access$5200(radio);
		radio.showingTrackInfo = true;
		Radio31536.access$5600(radio);
		radio.showDialog(2);
	}
}
