package com.mivorio.dev130378.app230055;

final class Radio111273ResolveListener implements ShoutcastInfoTask.ResolveListener {
    final Radio111273 radio;
    final AudioItem item;

    Radio111273ResolveListener(Radio111273 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override public final void onResolved (ListenerStats listenerStats) {
        radio.showTrackInfo(item, listenerStats);
    }

    @Override  public final void onError  (String streamUrl, int code) {
        switch (code) {
            // Only codes -3 and -1 keep the stream URL in lastBadHtml; all other error codes are
            // ignored and nothing is shown.
            case -3:
            case -1:
                radio.lastBadHtml = streamUrl;
                break;

            default:
                break;
        }
    }
}
