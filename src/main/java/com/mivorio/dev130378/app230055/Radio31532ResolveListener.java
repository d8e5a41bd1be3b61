package com.mivorio.dev130378.app230055;

/**
 * Shows track info for item once listener stats arrive.
 */
final class Radio31532ResolveListener implements ShoutcastInfoTask.ResolveListener {
    Radio31532ResolveListener(Radio31532 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onResolved(ListenerStats stats) {
        owner.showStreamInfo(item, stats);
    }

    @Override
    public final void onError(String streamUrl, int code) {
        // Only codes -3 and -1 store the stream URL on owner; other errors are dropped.
        if (code == -3 || code == -1) {
            owner.lastBadHtml = streamUrl;
        }
    }

    final Radio31532 owner;
    final AudioItem item;
}
