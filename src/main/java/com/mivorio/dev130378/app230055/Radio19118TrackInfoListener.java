/*
 * Callback that closes dialog 3 and opens the track info dialog 2 for an item. Title and
 * description come from the item, and artist, album and year come from the received TrackInfo. A
 * null TrackInfo leaves those three empty, and the Shoutcast field is always cleared. Unlike the
 * fallback runnable, this one prepares the dialog after updating the views rather than before.
 */
package com.mivorio.dev130378.app230055;

final class Radio19118TrackInfoListener implements TrackInfoCallback {
	
	Radio19118TrackInfoListener(Radio19118 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio19118 radio;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 opens.
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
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
}
