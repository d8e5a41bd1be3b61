package com.mivorio.dev130378.app230055;

/**
 * Told by an {@link AudioCacheMap} each time one of its items changes, with the item's key (its
 * track URI) and its state after the change.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
}
