package com.mivorio.dev130378.app230055;

final class Radio72642_ResultListener implements ShoutcastInfoTask.ResolveListener {

    final Radio72642 owner;
    final AudioItem item;

    Radio72642_ResultListener(Radio72642 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public void onResolved(ListenerStats info) {
        // The result is handed to showTrackInfo together with the item this listener was created
        // for.
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onError(String streamUrl, int status) {
        // Only statuses -3 and -1 keep the stream URL in lastBadHtml. Every other status is
        // ignored.
        switch (status) {
        case -3:
        case -1:
            owner.lastBadHtml = streamUrl;
            break;
        case -2:
        default:
            break;
        }
    }
}
