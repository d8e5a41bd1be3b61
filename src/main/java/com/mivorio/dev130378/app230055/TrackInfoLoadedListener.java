/*
 * Fills Radio72643's track-info fields for one AudioItem from a lookup result and replaces dialog
 * 3 with dialog 2; a null trackInfo leaves artist, album and year empty.
 */
package com.mivorio.dev130378.app230055;

final class TrackInfoLoadedListener implements TrackInfoCallback {

	final Radio72643 radio;
	final AudioItem item;

	TrackInfoLoadedListener(Radio72643 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		// This result has no Shoutcast text, so that field is blanked here.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

}
