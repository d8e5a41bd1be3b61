package com.mivorio.dev130378.app230055;

/**
 * Once the track info retrieval process is over, the Track Info dialog
 * should be shown.
 *
 */
final class Radio72642_TrackInfoRunnable implements Runnable {

	final Radio72642 owner;
	final AudioItem item;

	Radio72642_TrackInfoRunnable(Radio72642 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.prepareTrackInfoDialog();
		// Only the title and description come from the item. The other fields are cleared so that
		// no values from an earlier track are shown.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
