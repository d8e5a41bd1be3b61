package com.mivorio.dev130378.app230055;

final class Radio31535ResolveListener implements ShoutcastInfoTask.ResolveListener {
	final Radio31535 radio;
	final AudioItem item;

	Radio31535ResolveListener(Radio31535 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResolved(ListenerStats s) {
		this.radio.showTrackInfo(this.item, s);
	}

	/**
	 * Only bitrate values -3 and -1 store the path in lastBadHtml. Any other value changes
	 * nothing.
	 */
	@Override
    public final void onError(String path, int bitrate) {
        if (bitrate == -3 || bitrate == -1)
            this.radio.lastBadHtml = path;
    }
}
