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
	 * Works like the ready listener with null info, except that access$5600 runs before the fields
	 * are set.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		radio.removeDialog(3);
		
		Radio38711.access$5400(radio);
		Radio38711.access$5600(radio);
		
		// Initialize fields to display from the track's info.
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		
		Radio38711.access$5200(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
};
