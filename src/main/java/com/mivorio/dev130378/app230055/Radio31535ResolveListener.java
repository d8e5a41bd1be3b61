package com.mivorio.dev130378.app230055;

final class Radio31535ResolveListener implements ShoutcastInfoTask.ResolveListener {
	final Radio31535 radio;
	final AudioItem item;

	Radio31535ResolveListener(Radio31535 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ListenerStats stats) {
		this.radio.showTrackInfo(this.item, stats);
	}

	/**
	 * Only codes -3 and -1 store the stream URL in lastBadHtml. Any other value changes
	 * nothing.
	 */
	@Override
    public final void onError(String streamUrl, int code) {
        if (code == -3 || code == -1)
            this.radio.lastBadHtml = streamUrl;
    }
}
