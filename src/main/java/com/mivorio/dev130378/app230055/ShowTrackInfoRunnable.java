/*
 * Fills the activity's track-info fields from the track alone, blanking artist, album, year and
 * the shoutcast field, then swaps dialog 3 for dialog 2. prepareTrackInfoDialog runs before the
 * fields are set, and updateTrackInfoViews runs after.
 */
package com.mivorio.dev130378.app230055;

/* Runnables */
final class ShowTrackInfoRunnable implements Runnable {
	final Radio72641 appRef;
	final AudioItem trackRef;

	ShowTrackInfoRunnable(Radio72641 app, final AudioItem track) {
		appRef = app;
		trackRef = track;
	}

	@Override
	public final void run() {
		appRef.removeDialog(3);
		appRef.clearTrackInfo();
		appRef.prepareTrackInfoDialog();
		appRef.trackInfoTitle = trackRef.title;
		appRef.trackInfoArtist = "";
		appRef.trackInfoAlbum = "";
		appRef.trackInfoYear = "";
		appRef.trackInfoShoutcast = "";
		appRef.trackInfoDescription = trackRef.description;
		appRef.updateTrackInfoViews();
		appRef.showingTrackInfo = true;
		appRef.showDialog(2);
	}
}
