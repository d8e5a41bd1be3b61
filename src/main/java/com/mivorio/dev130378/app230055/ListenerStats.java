package com.mivorio.dev130378.app230055;

/**
 * A live stream's listener stats, as its Shoutcast server's stats page (7.html) gives them.
 * empty() is the one instance that stands for "no stats"; screens compare it by reference.
 */
final class ListenerStats {

    private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** The stream status: non-zero while the source is on the air. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ListenerStats(int currentListeners, int online, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ListenerStats empty() {
        return EMPTY;
    }

    /** The song on the air, "" when none. */
    String getSongTitle() {
        return songTitle;
    }
}
