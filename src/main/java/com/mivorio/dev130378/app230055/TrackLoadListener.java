/*
 * Passes a resolved track to the owner's showTrackInfo together with its item, and records the
 * stream URL on some errors.
 */
package com.mivorio.dev130378.app230055;

final class TrackLoadListener implements ShoutcastInfoTask.ResolveListener {
	final private Radio16239 owner;
	final private com.mivorio.dev130378.app230055.AudioItem item;

	TrackLoadListener(Radio16239 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public void onError(String streamUrl, int status) {
		// Only statuses -3 and -1 store the URL in lastBadHtml; any other status is ignored.
		switch(status) {
		case -3:
		case -1:
        	owner.lastBadHtml = streamUrl;
		}
	}

	@Override
	public void onResolved(ListenerStats track) {
		owner.showTrackInfo(item, track);
	}
}
