package com.mivorio.dev130378.app230055;

final class TrackInfoEmptyRunnable implements Runnable {

	final Radio72643 radio;
	final AudioItem item;

	TrackInfoEmptyRunnable(Radio72643 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as the listener with no track info, but prepareTrackInfoDialog runs
		// before the fields are set, not after.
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
