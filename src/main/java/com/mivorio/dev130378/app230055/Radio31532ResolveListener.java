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
    public final void onResolved(ListenerStats listenerstats) {
        owner.showStreamInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -3 and -1 store the message on owner; other errors are dropped.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }

    final Radio31532 owner;
    final AudioItem item;
}
