/*
 * Passes ShoutcastInfoTask results back to Radio19118. A resolved lookup shows the stored item's
 * track info with its listener stats. On error, codes other than -3 and -1 are dropped.
 */
package com.mivorio.dev130378.app230055;

final class Radio19118ResolveListener implements ShoutcastInfoTask.ResolveListener {
	
	Radio19118ResolveListener(Radio19118 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	final Radio19118 radio;
	final AudioItem item;
	
	@Override
	public final void onResolved(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String html, int code) {
		// only the codes -3 and -1 keep the returned html
		switch(code) {
			case -3:
			case -1:
				radio.lastBad7Html = html;
				break;
		}
	}
}
