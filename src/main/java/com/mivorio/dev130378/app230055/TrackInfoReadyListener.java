package com.mivorio.dev130378.app230055;

/**
 * Listener to get a callback when track info is ready
 *
 */
final class TrackInfoReadyListener implements TrackInfoCallback {
	final Radio38711 radio;
	final AudioItem item;
	
	TrackInfoReadyListener(Radio38711 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Title and description always come from the item. A null trackInfo blanks artist, album and
	 * year. Dialog 2 is shown only after every field and showingTrackInfo are set.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		
		// Set the fields to display from the track's info.
		radio.trackTitle = item.title;
		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		}
		else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
			
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
