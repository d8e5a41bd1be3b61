/*
 * A resolve listener bound to one Radio19121 and one AudioItem. When resolution succeeds, it
 * passes the item and the listener stats to showTrackInfo. On error, it keeps the returned HTML in
 * lastBadHtml only for codes -3 and -1, and ignores every other code.
 */
package com.mivorio.dev130378.app230055;

final class Radio19121ResolveListener
  implements ShoutcastInfoTask.ResolveListener
{
  final Radio19121 radio;
  final AudioItem item;

  Radio19121ResolveListener(Radio19121 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 keep the message
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    radio.lastBadHtml = html;
  }

  @Override
  public final void onResolved(ListenerStats stats)
  {
    radio.showTrackInfo(item, stats);
  }
}
