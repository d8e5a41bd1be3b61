/*
 * Runnable that opens dialog 2 for one AudioItem with only its title and description, leaving the
 * artist, album, year and shoutcast fields empty.
 */
package com.mivorio.dev130378.app230055;

final class Radio38709TrackInfoFallback
    implements Runnable {

    final Radio38709 outer;
    final AudioItem item;

    Radio38709TrackInfoFallback(Radio38709 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();

		// The dialog is prepared here before the fields are filled, whereas
		// Radio38709TrackInfoListener prepares it after updating the views.
		outer.prepareTrackInfoDialog();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);
	}
}
