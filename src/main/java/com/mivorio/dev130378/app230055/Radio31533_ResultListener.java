/*
 * Receives the result of a ShoutcastInfoTask lookup for one selected radio. On success it passes
 * the stats and the radio to the activity's showTrackInfo. On error codes -3 and -1 it records the
 * url in lastBadHtml; other codes leave the activity unchanged.
 */
package com.mivorio.dev130378.app230055;

final class Radio31533_ResultListener implements ShoutcastInfoTask.ResolveListener {

    Radio31533_ResultListener(Radio31533 activity, AudioItem selectedRadio) {
        this.activity = activity;
        this.selectedRadio = selectedRadio;
    }

    Radio31533 activity;
    AudioItem selectedRadio;

    @Override
    final public void onResolved(ListenerStats result) {
        activity.showTrackInfo(selectedRadio, result);
    }

    @Override
    final public void onError(String url, int error) {
        switch(error) {
            case -3:
            case -1:
                activity.lastBadHtml = url;
                break;
        }
    }

}
