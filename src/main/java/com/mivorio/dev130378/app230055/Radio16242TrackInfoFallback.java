/*
 * Runnable that closes dialog 3, clears the owner's track info and saves that state, then fills
 * the fields from the item's title and description only, with blank artist, album, year and
 * shoutcast, and opens dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio16242TrackInfoFallback 
	implements Runnable
{
	final AudioItem item;
	final Radio16242 owner;

	Radio16242TrackInfoFallback(Radio16242 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();

		owner.saveTrackInfoState();

		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
