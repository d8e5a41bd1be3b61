package com.mivorio.dev130378.app230055;

final class Radio62639ResolveListener implements ShoutcastInfoTask.ResolveListener {
    final Radio62639 owner;
    final AudioItem item;

    Radio62639ResolveListener(Radio62639 radio, AudioItem audioitem) {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onResolved(ListenerStats listenerstats) {
        owner.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String errorHtml, int result) {
        switch(result) {
        // Only results -3 and -1 keep the error HTML on owner.lastBadHtml; other codes are
        // ignored.
        case -3: 
        case -1: 
            owner.lastBadHtml = errorHtml;
            break;
        }
    }
}
