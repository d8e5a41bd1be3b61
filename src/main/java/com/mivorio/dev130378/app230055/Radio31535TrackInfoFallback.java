/*
 * Runnable that opens dialog 2 for one item when there is no looked-up info, filling title and
 * description from the item and blanking every other field.
 */
package com.mivorio.dev130378.app230055;

final class Radio31535TrackInfoFallback implements Runnable {
	final Radio31535 radio;
	final AudioItem item;

	Radio31535TrackInfoFallback(Radio31535 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		// Runs before the fields are set here, while the listener path runs it just before
		// showDialog(2).
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
