package com.mivorio.dev130378.app230055;

/**
 * Resolve listener for one item. Stats are passed on to the radio, and some errors keep the
 * stream URL.
 */
final class Radio31531ResolveListener implements ShoutcastInfoTask.ResolveListener {
  Radio31531ResolveListener(final Radio31531 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(ListenerStats stats) {
	radio.showTrackInfo(item, stats);
  }

  @Override
  public final void onError(String streamUrl, int code) {
    // Only codes -1 and -3 store the stream URL in lastBadHtml. All other codes are ignored.
    switch (code) { 
      default: 
        break;
      case -1:
      case -3:
        radio.lastBadHtml = streamUrl;
        break;
    }
  }

  private final Radio31531 radio;
  private final AudioItem item;
}
