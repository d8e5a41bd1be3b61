/*
 * Passes the result of resolving a stream for one audio item back to its Radio31537 screen,
 * showing the stats on success.
 */
package com.mivorio.dev130378.app230055;

final class Radio31537ResolveListener
    implements ShoutcastInfoTask.ResolveListener
{

    @Override
    public final void onResolved(ListenerStats liststats)
    {
        radio.showTrackInfo(item, liststats);
    }

    @Override
    public final void onError(String streamUrl, int code)
    {
        // Only codes -3 and -1 record the stream URL as the last bad one; any other code is
        // ignored.
        if (code == -3 || code == -1)
        {
            radio.lastBadUrl = streamUrl;
            return;
        }
    }

    final Radio31537 radio;
    final AudioItem item;

    Radio31537ResolveListener(Radio31537 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
