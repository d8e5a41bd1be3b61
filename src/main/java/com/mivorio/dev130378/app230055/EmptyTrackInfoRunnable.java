package com.mivorio.dev130378.app230055;

/**
 * Shows the track info dialog without any fetched track details.
 *
 */
final class EmptyTrackInfoRunnable implements Runnable {
	
	final Radio38711 radio;
	final AudioItem item;
	EmptyTrackInfoRunnable(Radio38711 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Works like the ready listener with null info, except that prepareTrackInfoDialog runs before the fields
	 * are set.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		radio.removeDialog(3);
		
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		
		// Initialize fields to display from the track's info.
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
};
