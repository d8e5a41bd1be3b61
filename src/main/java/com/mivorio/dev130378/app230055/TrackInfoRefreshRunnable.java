/*
 * Shows dialog 2 for an item using only its title and description: dialog 3 is removed, and
 * artist, album, year and shoutcast are blanked before the views are updated.
 */
package com.mivorio.dev130378.app230055;

final class TrackInfoRefreshRunnable implements Runnable
{

	final Radio38710 owner;
	final AudioItem item;

	TrackInfoRefreshRunnable(Radio38710 radio38710, AudioItem item)
	{
		owner = radio38710;
		this.item = item;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here prepareTrackInfoDialog runs before the fields are filled, whereas
		// TrackInfoResultListener calls it after them.
		owner.prepareTrackInfoDialog();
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
