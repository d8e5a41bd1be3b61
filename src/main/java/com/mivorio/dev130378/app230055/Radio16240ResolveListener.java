package com.mivorio.dev130378.app230055;

final class Radio16240ResolveListener implements ShoutcastInfoTask.ResolveListener {
    final Radio16240 radio;
    final AudioItem item;

    Radio16240ResolveListener(Radio16240 r, AudioItem audioItem) {
        radio = r;
        item = audioItem;
    }

    @Override
    public final void onResolved(ListenerStats stats) {
        radio.scheduleTrackInfo(item, stats);
    }

    @Override
    public final void onError(String html, int kind) {
        // Only kinds -3 and -1 keep the HTML. Every other error kind is ignored.
        if (kind == -3 || kind == -1)
            radio.lastBadHtml = html;
    }
}
