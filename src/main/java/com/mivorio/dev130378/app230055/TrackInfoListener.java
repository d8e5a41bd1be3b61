/*
 * Receives fetched track info and fills the owner's fields: title and description from the item,
 * artist, album and year from the info. It then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class TrackInfoListener implements com.mivorio.dev130378.app230055.TrackInfoCallback {
	final private Radio16239 owner;
	final private com.mivorio.dev130378.app230055.AudioItem item;

	TrackInfoListener(Radio16239 anActivity, com.mivorio.dev130378.app230055.AudioItem anItem) {
		owner = anActivity;
		item = anItem;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle	= item.title;
		// A null info still shows the dialog, with artist, album and year left empty.
		if (info != null) {
            
            owner.trackInfoArtist		= info.artist;
            owner.trackInfoAlbum		= info.album;
            owner.trackInfoYear		= info.year;
        } else {
            owner.trackInfoArtist		= "";
            owner.trackInfoAlbum		= "";
            owner.trackInfoYear		= "";
        }
		owner.trackInfoShoutcast	= "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);					
	}
}
