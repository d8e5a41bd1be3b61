/*
 * Runnable that replaces dialog 3 with the track info dialog 2. The dialog is filled only from the
 * item's title and description, and the artist, album, year and Shoutcast fields are left empty.
 */
package com.mivorio.dev130378.app230055;

final class Radio19118TrackInfoFallback implements Runnable {
	
	Radio19118TrackInfoFallback(Radio19118 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio19118 radio;
	final AudioItem item;
	
	@Override
	public final void run() {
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
}
