package com.mivorio.dev130378.app230055;

final class Radio72642_ResultListener implements ShoutcastInfoTask.ResolveListener {

    final Radio72642 owner;
    final AudioItem item;

    Radio72642_ResultListener(Radio72642 paramRadio72642, AudioItem paramAudioItem) {
        owner = paramRadio72642;
        item = paramAudioItem;
    }

    @Override
    public void onResolved(ListenerStats info) {
        // The result is handed to showTrackInfo together with the item this listener was created
        // for.
        owner.showTrackInfo(item, info);
    }

    @Override
    public void onError(String error, int status) {
        // Only statuses -3 and -1 keep the error text in lastBadHtml. Every other status is
        // ignored.
        switch (status) {
        case -3:
        case -1:
            owner.lastBadHtml = error;
            break;
        case -2:
        default:
            break;
        }
    }
}
