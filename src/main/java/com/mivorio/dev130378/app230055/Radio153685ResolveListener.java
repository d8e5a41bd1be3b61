package com.mivorio.dev130378.app230055;

final class Radio153685ResolveListener implements ShoutcastInfoTask.ResolveListener
{
    final Radio153685 radio;
    final AudioItem audioItem;

    Radio153685ResolveListener(Radio153685 radio, AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResolved(ListenerStats stats)
    {
        this.radio.showTrackInfo(this.audioItem, stats);
    }

    @Override
    public final void onError(String streamUrl, int code)
    {
        // Only error codes -1 and -3 keep the stream URL in lastBadHtml. Any other code leaves
        // the previous value in place.
        if ((code != -1) && (code != -3))
            return;
        this.radio.lastBadHtml = streamUrl;
    }
}
