/*
 * Callback that closes dialog 3, fills Radio38709's track-info fields for one AudioItem from a
 * TrackInfo result and opens dialog 2.
 */
package com.mivorio.dev130378.app230055;

final class Radio38709TrackInfoListener
    implements TrackInfoCallback {

    final Radio38709 outer;
    final AudioItem item;

    Radio38709TrackInfoListener(Radio38709 radio, AudioItem audioitem) {
    	outer = radio;
    	item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
			outer.removeDialog(3);
			outer.clearTrackInfo();
			
			outer.trackInfoTitle = item.title;
			// A null result still opens the dialog, with the item's title and description and
			// empty artist, album and year.
			if (trackinfo != null) {
				outer.trackInfoArtist = trackinfo.artist;
				outer.trackInfoAlbum = trackinfo.album;
				outer.trackInfoYear = trackinfo.year;
			} else {
				outer.trackInfoArtist = "";
				outer.trackInfoAlbum = "";
				outer.trackInfoYear = "";
			}
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
			
			outer.updateTrackInfoViews();
			outer.showingTrackInfo = true;
			
			// The dialog is prepared here after the fields and views are updated, the reverse of
			// Radio38709TrackInfoFallback.
			outer.prepareTrackInfoDialog();
			outer.showDialog(2);
	}

}
