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
		Radio38710.access$5400(owner);
		Radio38710.access$5600(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio38710.access$5200(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
