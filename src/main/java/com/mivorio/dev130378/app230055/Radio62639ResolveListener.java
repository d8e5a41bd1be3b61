/*
 * Relays a ShoutcastInfoTask result for one AudioItem to its Radio62639 screen; on failure the
 * task calls onError and then onResolved with empty stats, so showTrackInfo still runs.
 */
package com.mivorio.dev130378.app230055;

final class Radio62639ResolveListener implements ShoutcastInfoTask.ResolveListener {
    final Radio62639 owner;
    final AudioItem item;

    Radio62639ResolveListener(Radio62639 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onResolved(ListenerStats listenerStats) {
        owner.showTrackInfo(item, listenerStats);
    }

    @Override
    public final void onError(String streamUrl, int result) {
        // -3 means the stream URL is malformed and -1 that its 7.html page holds no stats; a retry
        // would give the same result.
        switch(result) {
        // Only results -3 and -1 keep the stream URL on owner.lastBadHtml; other codes are
        // ignored.
        case -3: 
        case -1: 
            owner.lastBadHtml = streamUrl;
            break;
        }
    }
}
