/*
 * Replaces dialog 3 with dialog 2 on a Radio72639 screen, filling the track info fields from one
 * AudioItem alone.
 */
package com.mivorio.dev130378.app230055;

final class Radio72639TrackInfoFallback
	implements Runnable
{

	@Override
	public final void run()
	{
		// Shows the item's own title and description with every looked-up field left empty.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Runs only after every field has been assigned following resetTrackInfo, so the views get
		// these values, with empty strings rather than nulls.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	final Radio72639 radio;
	final AudioItem item;

	Radio72639TrackInfoFallback(Radio72639 radio, AudioItem item)
	{
		super();
		this.radio = radio;
		this.item = item;
	}
}
