package com.mivorio.dev130378.app230055;

/**
 * What {@link AudioCacheService} is to the screens bound to it: they keep a reference of this type
 * while connected and drop it when the connection goes. Nothing is called through it, so it
 * declares nothing.
 */
public interface CacheStatusListener {
}
