/*
 * Fills Radio31535's track-info fields for one AudioItem from a TrackInfo result and opens the
 * info dialog; title and description always come from the item.
 */
package com.mivorio.dev130378.app230055;

final class Radio31535TrackInfoListener implements TrackInfoCallback {
	final Radio31535 radio;
	final AudioItem item;

	Radio31535TrackInfoListener(Radio31535 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.radio.removeDialog(3);
		this.radio.clearTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than null.
		if (result != null) {
			this.radio.trackInfoArtist = result.artist;
			this.radio.trackInfoAlbum = result.album;
			this.radio.trackInfoYear = result.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
