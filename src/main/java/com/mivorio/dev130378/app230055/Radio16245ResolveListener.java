/*
 * Adapts ShoutcastInfoTask resolve callbacks to one Radio16245 and AudioItem: a resolved result
 * goes with the item to onTrackInfoLoaded, while an error only records its response text.
 */
package com.mivorio.dev130378.app230055;

final class Radio16245ResolveListener implements ShoutcastInfoTask.ResolveListener {

    final Radio16245 radio;
    final AudioItem item;

    Radio16245ResolveListener(Radio16245 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ListenerStats stats) {
        radio.onTrackInfoLoaded(item, stats);
    }

    @Override
    public final void onError(String html, int code) {
        // only these error codes keep the response text
        if (code != -3 && code != -1) {
            return;
        }
        // Each kept error overwrites the previous text; other codes leave lastBadHtml as it was.
        radio.lastBadHtml = html;
    }
}
