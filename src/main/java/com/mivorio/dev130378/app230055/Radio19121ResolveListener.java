package com.mivorio.dev130378.app230055;

/**
 * Resolve listener for one audio item. Errors are kept only for selected codes, and on success the
 * stats are passed on with the item captured here.
 */
final class Radio19121ResolveListener
  implements ShoutcastInfoTask.ResolveListener
{
  final Radio19121 localRadio19121;
  final AudioItem localAudioItem;

  Radio19121ResolveListener(Radio19121 paramRadio19121, AudioItem paramAudioItem)
  {
    localRadio19121 = paramRadio19121;
    localAudioItem = paramAudioItem;
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep the message
    switch (paramInt)
    {
    default:
      return;
    case -3:
    // Both cases fall out of the switch to the assignment below. Any other code returns first.
    case -1:
    }
    localRadio19121.lastBadHtml = paramString;
  }

  @Override
  public final void onResolved(ListenerStats paramListenerStats)
  {
    localRadio19121.showTrackInfo(localAudioItem, paramListenerStats);
  }
}
