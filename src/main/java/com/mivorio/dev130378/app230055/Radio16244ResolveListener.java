/*
 * Receives the result of a ShoutcastInfoTask for one AudioItem. On success, Radio16244 shows that
 * item's track info with the listener stats.
 */
package com.mivorio.dev130378.app230055;

final class Radio16244ResolveListener implements ShoutcastInfoTask.ResolveListener {
    final Radio16244 radio;
    final AudioItem item;

    Radio16244ResolveListener(Radio16244 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 store the HTML in lastBadHtml. Code -1 falls out of the switch to
        // the assignment below, and every other code is ignored.
        switch (code) {
            default:
                return;
            case -3:
                this.radio.lastBadHtml = html;
                return;
            case -1:
        }
        this.radio.lastBadHtml = html;
    }
}
