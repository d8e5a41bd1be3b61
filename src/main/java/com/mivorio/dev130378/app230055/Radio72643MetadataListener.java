package com.mivorio.dev130378.app230055;

final class Radio72643MetadataListener implements ShoutcastInfoTask.ResolveListener {

	final Radio72643 radio;
	final AudioItem item;

	Radio72643MetadataListener(Radio72643 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ListenerStats streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String streamUrl, int error) {
		// Only errors -3 and -1 keep the stream URL on the radio; all other codes are dropped.
		switch (error) {
			case -3:
			case -1:
				radio.lastBadHtml = streamUrl;
				break;
			default:
				break;
		}
	}

}
