package com.mivorio.dev130378.app230055;

final class Radio31535$17 implements Runnable {
	final Radio31535 radio;
	final AudioItem item;

	Radio31535$17(Radio31535 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		Radio31535.access$5400(this.radio);
		Radio31535.access$5600(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio31535.access$5200(this.radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
