/*
 * Routes the result of a Shoutcast lookup for one audio item: stats go to showTrackInfo with that
 * item, and some errors leave their message in lastBadHtml.
 */
package com.mivorio.dev130378.app230055;

final class Radio19117ResolveListener implements ShoutcastInfoTask.ResolveListener {
    final Radio19117 radio;
    final AudioItem item;

    Radio19117ResolveListener(Radio19117 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ListenerStats listenerStats) {
        this.radio.showTrackInfo(this.item, listenerStats);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 store the message. Every other error code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        // Each matching error overwrites the previous value.
        this.radio.lastBadHtml = message;
    }
}
