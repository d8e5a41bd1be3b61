/*
 * Takes a track-info result for an item, removes dialog 3 and shows dialog 2. The title and
 * description come from the item, and artist, album and year come from the result, or stay blank
 * when the result is null; shoutcast is always blank.
 */
package com.mivorio.dev130378.app230055;

final class TrackInfoResultListener implements TrackInfoCallback
{

	final Radio38710 owner;
	final AudioItem item;

	TrackInfoResultListener(Radio38710 radio38710, AudioItem item)
	{
		owner = radio38710;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
