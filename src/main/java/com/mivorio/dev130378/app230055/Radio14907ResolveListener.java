/*
 * Carries the outcome of a ShoutcastInfoTask lookup back to one Radio14907 for a fixed audio item:
 * it forwards listener stats for display and records some failing stream URLs.
 */
package com.mivorio.dev130378.app230055;

final class Radio14907ResolveListener implements ShoutcastInfoTask.ResolveListener {
    Radio14907ResolveListener(Radio14907 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    
    }

    @Override
    public final void onResolved(ListenerStats stats) {
        radio.showTrackInfo(item, stats);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -1 and -3 keep the stream URL in lastBadHtml. All other codes are ignored.
        switch(code) {
        case -4: 
        case -2: 
        default:
            break;

        case -1: 
        case -3: 
            radio.lastBadHtml = streamUrl;
            break;
        }
    }

    /**
     * Both references are fixed at construction, so each listener serves one item.
     */
    final Radio14907 radio;
    final AudioItem item;
}
