package com.mivorio.dev130378.app230055;

/**
 * One entry of an {@link AudioCacheMap}, kept under its track URI: the track's cache and playback
 * state, whether a downloaded file is held for it (flagged), that file's name inside the cache
 * directory, and the playback progress stored for it.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    public boolean flagged;
    public String fileName = "";
    public int progress;

    /** A blank item, for a track the cache holds nothing about. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.flagged = flagged;
        item.fileName = fileName;
        item.progress = progress;
        return item;
    }
}
