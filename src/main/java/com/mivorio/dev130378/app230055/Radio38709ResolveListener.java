/*
 * Listener for one AudioItem: a resolved result goes to Radio38709.showTrackInfo with that item,
 * and some errors store the failing stream URL.
 */
package com.mivorio.dev130378.app230055;

final class Radio38709ResolveListener implements ShoutcastInfoTask.ResolveListener {
    final Radio38709 outer;
    final AudioItem item;
    Radio38709ResolveListener(Radio38709 radio, AudioItem audioitem) {
        outer = radio;
        item = audioitem;
    }
	
    @Override
    public final void onResolved(ListenerStats stats) {
		outer.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String streamUrl, int code) {
		// Only the stream URLs reported with -3 or -1 are remembered.
		if (code != -3 && code != -1) {
			return;
		}
		// Each such error overwrites the field, so only the latest URL is kept.
		outer.lastBadHtml = streamUrl;
	}
}
