/*
 * Carries one audio item through a Shoutcast lookup: success passes the item and listener stats to
 * showTrackInfo, while some errors record the returned text in lastBadHtml.
 */
package com.mivorio.dev130378.app230055;

final class Radio16241ResolveListener
implements ShoutcastInfoTask.ResolveListener {
    final Radio16241 radio;
    final AudioItem item;

    Radio16241ResolveListener(Radio16241 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(ListenerStats shoutcastInfo) {
        // The item captured at construction goes with the stats, so the result is shown for the
        // item the lookup began with.
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }

    /**
     * Only codes -3 and -1 fall through to store the text. Every other code is ignored.
     */
    @Override
    public final void onError(String badResult, int code) {
        switch (code) {
            default: {
                return;
            }
            case -3: 
            case -1: 
        }
        // Each matching error overwrites the field, so only the most recent text is kept.
        this.radio.lastBadHtml = badResult;
    }
}
