/*
 * Fills the track-info fields of the Radio16239 owner from an AudioItem alone, with no fetched
 * metadata, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class ResetTrackInfoTask implements Runnable {
	private final Radio16239 owner;
	private final com.mivorio.dev130378.app230055.AudioItem item;

	ResetTrackInfoTask(Radio16239 withOwner, com.mivorio.dev130378.app230055.AudioItem withItem) {
		owner = withOwner;
		item = withItem;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
        owner.resetTrackInfoState();
        // The dialog is prepared right after the reset, before the item's title and description
        // are assigned.
        owner.prepareTrackInfoDialog();
		owner.trackInfoTitle	= item.title;

		// Only the item's title and description are known here; the other fields are blanked so
		// nothing from an earlier track remains.
		owner.trackInfoArtist		= "";
		owner.trackInfoAlbum		= "";
		owner.trackInfoYear			= "";
		owner.trackInfoShoutcast	= "";
		owner.trackInfoDescription = item.description;

		owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);					
	}

}
