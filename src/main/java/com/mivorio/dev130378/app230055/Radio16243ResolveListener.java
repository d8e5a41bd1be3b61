/*
 * Receives the result of a Shoutcast info lookup for one audio item. On success it shows that
 * item's track info with the listener stats. For error statuses -1 and -3 it keeps the returned
 * HTML on the activity, and it ignores any other status.
 */
package com.mivorio.dev130378.app230055;

final class Radio16243ResolveListener implements com.mivorio.dev130378.app230055.ShoutcastInfoTask.ResolveListener {
    final Radio16243 radio;
    final AudioItem item;

    Radio16243ResolveListener(Radio16243 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int status) {
        switch (status) {
            case -1:
            case -3:
                radio.lastBadHtml = html;
                break;
        }
    }
}
