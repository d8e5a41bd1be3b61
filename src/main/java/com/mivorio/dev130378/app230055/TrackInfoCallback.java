package com.mivorio.dev130378.app230055;

/**
 * Receives the tags that AssetInfoTask and StreamInfoTask read. A null info means the file could
 * not be read.
 */
interface TrackInfoCallback {

    void onTrackInfo(TrackInfo info);
}
