package com.mivorio.dev130378.app230055;

/**
 * Stand-in until the playback service lands (issue 6): only what the playlist managers call.
 * The playback helper's AudioService replaces this file.
 */
public class AudioService {
    static Playlist loadedPlaylist;
    static Playlist expandedPlaylist;

    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    public static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
