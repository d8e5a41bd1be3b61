package com.mivorio.dev130378.app230055;

final class Radio16240ResolveListener implements ShoutcastInfoTask.ResolveListener {
    final Radio16240 radio;
    final AudioItem item;

    Radio16240ResolveListener(Radio16240 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResolved(ListenerStats stats) {
        radio.scheduleTrackInfo(item, stats);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -3 and -1 keep the stream URL. Every other error code is ignored.
        if (code == -3 || code == -1)
            radio.lastBadHtml = streamUrl;
    }
}
