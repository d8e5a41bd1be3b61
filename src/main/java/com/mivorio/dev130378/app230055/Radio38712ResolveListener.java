/*
 * Routes one item's Shoutcast lookup back to Radio38712: stats go to showTrackInfo with the stored
 * item, and some errors store the stream URL.
 */
package com.mivorio.dev130378.app230055;

final class Radio38712ResolveListener implements ShoutcastInfoTask.ResolveListener
{

    final Radio38712 activity;
    final AudioItem item;

    Radio38712ResolveListener(Radio38712 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    @Override
    public final void onResolved(ListenerStats listenerstats)
    {
        activity.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String streamUrl, int code)
    {
        // Only failure codes -3 and -1 keep the stream URL in lastBadHtml. Every other code is
        // ignored.
        switch (code)
        {
        default:
            // Returning here leaves lastBadHtml holding the URL from the most recent -3 or -1
            // failure.
            return;

        case -3: 
        case -1: 
            activity.lastBadHtml = streamUrl;
            break;
        }
    }
}
