package com.mivorio.dev130378.app230055;

/**
 * Listener for one item's Shoutcast lookup; results go back to the outer Radio16245.
 */
final class Radio16245ResolveListener implements ShoutcastInfoTask.ResolveListener {

    final Radio16245 this$0;
    final AudioItem val$item;

    Radio16245ResolveListener(Radio16245 r, AudioItem audioitem) {
        this$0 = r;
        val$item = audioitem;
    }

    @Override
    public final void onResolved(ListenerStats liststats) {
        this$0.onTrackInfoLoaded(val$item, liststats);
    }

    @Override
    public final void onError(String s, int i) {
        // only these error codes keep the response text
        if (i != -3 && i != -1) {
            return;
        }
        // Only the latest such response is kept; earlier ones are overwritten.
        this$0.lastBadHtml = s;
    }
}
