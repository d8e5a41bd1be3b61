package com.mivorio.dev130378.app230055;

/**
 * How the listener's podcast player gets its tracks, as PodcastPreferences reads it from the
 * settings. Streaming plays each track from its address.
 */
public enum PlayerType {
    STREAM
}
