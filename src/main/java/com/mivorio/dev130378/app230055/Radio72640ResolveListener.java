package com.mivorio.dev130378.app230055;

final class Radio72640ResolveListener
  implements ShoutcastInfoTask.ResolveListener
{
  final Radio72640 owner;
  final AudioItem item;
  
  Radio72640ResolveListener(Radio72640 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onResolved(ListenerStats streamInfo)
  {
    owner.showTrackInfo(this.item, streamInfo);
  }
  
  @Override
  public final void onError(String streamUrl, int code)
  {
    // Only codes -3 and -1 store the stream URL in lastBadHtml. Any other code is ignored.
    if ((code != -3) && (code != -1)) {
      return;
    }
    owner.lastBadHtml = streamUrl;
  }
}
