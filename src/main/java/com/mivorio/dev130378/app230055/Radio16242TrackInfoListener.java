/*
 * Callback that closes dialog 3 and refills the owner's track info from the item's title and
 * description plus the artist, album and year of the received info, using blanks when info is
 * null. It then refreshes the views, saves the state and opens dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio16242TrackInfoListener
	implements TrackInfoCallback
{
	final AudioItem item;
	final Radio16242 owner;

	Radio16242TrackInfoListener(Radio16242 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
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

		owner.saveTrackInfoState();

		owner.showDialog(2);
	}
}
