/*
 * Receives the result of a Shoutcast info lookup for one audio item. On success it hands the stats
 * to the radio screen; on errors -3 and -1 it keeps the response HTML in the radio's lastBadHtml
 * field.
 */
package com.mivorio.dev130378.app230055;

final class Radio19122ResolveListener implements ShoutcastInfoTask.ResolveListener {
  final Radio19122 radio;
  final AudioItem audioItem;

  Radio19122ResolveListener(Radio19122 radio, AudioItem audioItem) {
    this.radio = radio;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onResolved(ListenerStats stats) {
    this.radio.showTrackInfo(this.audioItem, stats);
  }
  
  @Override
  public final void onError(String html, int code) {
    // Only these error codes keep the received response
    switch (code) {
      default: 
        return;
      case -3: 
      case -1: 
        this.radio.lastBadHtml = html;
        return;
    }
  }
}
