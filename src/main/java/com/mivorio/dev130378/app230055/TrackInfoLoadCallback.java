/*
 * Handles a track-info lookup result by filling the activity's track-info fields and showing
 * dialog 2 in place of dialog 3. Title and description always come from the track. Artist, album
 * and year come from the result, or are blank when it is null.
 */
package com.mivorio.dev130378.app230055;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Radio72641 appRef;
	final AudioItem trackRef;

	TrackInfoLoadCallback(Radio72641 app, final AudioItem track) {
		appRef = app;
		trackRef = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		appRef.removeDialog(3);
		appRef.clearTrackInfo();
		appRef.trackInfoTitle = trackRef.title;
		if (info != null) {
			appRef.trackInfoArtist = info.artist;
			appRef.trackInfoAlbum = info.album;
			appRef.trackInfoYear = info.year;
		} else {
			appRef.trackInfoArtist = "";
			appRef.trackInfoAlbum = "";
			appRef.trackInfoYear = "";
		}
		appRef.trackInfoShoutcast = "";
		appRef.trackInfoDescription = trackRef.description;
		appRef.updateTrackInfoViews();
		appRef.showingTrackInfo = true;
		appRef.prepareTrackInfoDialog();
		appRef.showDialog(2);
	}
}
