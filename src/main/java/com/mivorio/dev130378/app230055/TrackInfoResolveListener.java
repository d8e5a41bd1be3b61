package com.mivorio.dev130378.app230055;

/**
 * Listener to get a callback when track info has been resolved
 *
 */
final class TrackInfoResolveListener implements ShoutcastInfoTask.ResolveListener {
	final Radio38711 radio;
	final AudioItem item;
	
	TrackInfoResolveListener(Radio38711 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	/**
	 * Passes the item and its resolved stats back to the radio.
	 */
	@Override
	public final void onResolved(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}
	
	/**
	 * Other error codes leave the previous lastBadHtml unchanged.
	 */
	@Override
	public final void onError(String streamUrl, int error) {
		// Only these error codes keep the stream URL.
		if (error != -3 && error != -1) {
			return;
		}
		radio.lastBadHtml = streamUrl;
	}
}
