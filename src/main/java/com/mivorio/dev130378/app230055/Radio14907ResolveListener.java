package com.mivorio.dev130378.app230055;

/**
 * Receives the outcome of a metadata fetch for one audio item.
 */
final class Radio14907ResolveListener implements ShoutcastInfoTask.ResolveListener {
    Radio14907ResolveListener(Radio14907 radio, AudioItem audioitem) {
        this.radio = radio;
        item = audioitem;
    
    }

    @Override
    public final void onResolved(ListenerStats streaminfo) {
        // Passes the item back with the metadata so the result can be matched to it.
        radio.showTrackInfo(item, streaminfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only codes -1 and -3 keep the text in lastBadHtml. All other codes are ignored.
        switch(i) {
        case -4: 
        case -2: 
        default:
            break;

        case -1: 
        case -3: 
            radio.lastBadHtml = s;
            break;
        }
    }

    final Radio14907 radio;
    final com.mivorio.dev130378.app230055.AudioItem item;
}
