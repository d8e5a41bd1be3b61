/*
 * Passes a ShoutcastInfoTask result for one item to the radio activity. On success it shows the
 * track info with listener stats; for error codes -3 and -1 it keeps the returned HTML in
 * lastBadHtml.
 */
package com.mivorio.dev130378.app230055;

final class Radio19120ResolveListener implements ShoutcastInfoTask.ResolveListener {

    private final Radio19120 radio;
    private final AudioItem item;

    Radio19120ResolveListener(Radio19120 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(final ListenerStats listenerStats) {
        radio.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }

}
