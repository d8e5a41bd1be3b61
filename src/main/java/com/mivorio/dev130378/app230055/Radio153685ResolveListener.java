package com.mivorio.dev130378.app230055;

final class Radio153685ResolveListener implements ShoutcastInfoTask.ResolveListener
{
    final Radio153685 radio;
    final AudioItem audioItem;

    Radio153685ResolveListener(Radio153685 paramRadio153685, AudioItem paramAudioItem)
    {
        this.radio = paramRadio153685;
        this.audioItem = paramAudioItem;
    }

    @Override
    public final void onResolved(ListenerStats paramListenerStats)
    {
        this.radio.showTrackInfo(this.audioItem, paramListenerStats);
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only error codes -1 and -3 keep the returned text in lastBadHtml. Any other code leaves
        // the previous value in place.
        if ((paramInt != -1) && (paramInt != -3))
            return;
        this.radio.lastBadHtml = paramString;
    }
}
