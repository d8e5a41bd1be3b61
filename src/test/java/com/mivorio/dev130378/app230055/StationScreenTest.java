package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MenuItem;

import com.mivorio.dev130378.app230055.stubs.StationServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What every station screen does through its own code, started as the launcher starts it: its
 * rows and playback with the control bar, the service's broadcasts it follows, its options menu
 * (with Refresh where its list is expandable), its rows' context menu (share, track info for each
 * kind of track), the track info's error paths and its cache pass. A subclass names the screen
 * and what sets it apart (the manager that expands an expandable list, how its track info is
 * titled, what it shares, what it remembers of a failed stream), and keeps the tests of the
 * branches its own screen takes that these don't cover.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StationScreenTest<A extends MivorioActivity> {

    /** The context menu's groups of share and track info (1 to 3: ringtone, notification and alarm sound). */
    static final int SHARE = 4, TRACK_INFO = 6;

    /** Where the kinds of track sit: an asset first, remote files in between, the live stream last. */
    static final int ASSET = 0, LIVE = 4;

    /** A list built from its arrays. */
    static final String[] BUILT = { "Morning Tone", "Evening Tone", "News Bulletin", "Interview", "Live Radio" };
    static final String[] BUILT_URIS = { null, null, ScreenHarness.FILES + "news.mp3",
            ScreenHarness.FILES + "interview.mp3", ScreenHarness.STREAM };
    static final String[] BUILT_DESCRIPTIONS = { "A tone from the station's own library", "A lower tone for the evening",
            "The latest news, from the web", "A conversation, from the web", "The station live" };

    /** An expandable list once its manager has expanded its podcast into the episodes. */
    static final String[] EXPANDED = { "Morning Tone", "Episode 1: First Tone", "Episode 2: Second Tone",
            "Episode 3: Third Tone", "Live Radio" };
    static final String[] EXPANDED_URIS = { null, ScreenHarness.FILES + "episode1.mp3",
            ScreenHarness.FILES + "episode2.mp3", ScreenHarness.FILES + "episode3.mp3", ScreenHarness.STREAM };
    static final String[] EXPANDED_DESCRIPTIONS = { "A tone from the station's own library",
            "The first tone of the podcast.", "A higher tone.", "The highest tone yet.", "The station live" };

    static final String NO_TITLE = "This track has no title";
    /** The stand-in's stats page, as the track info shows it. */
    static final String STATS = "Stream is online\nListeners: 0 of 0\nPeak listeners: 0\nMax listeners: 32\nBitrate: 32 kbps";

    static StationServer server;

    private ScreenHarness<A> opened;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ScreenHarness.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeScreen() {
        if (opened != null) {
            opened.close();
        }
    }

    // What a screen's test class names.

    abstract Class<A> screen();

    /** The manager that expands an expandable list, or null for a list built from its arrays. */
    Class<? extends Service> manager() {
        return null;
    }

    /** How a screen titles its track info dialog. */
    enum InfoTitle {
        /** By the row's title. */
        ROW,
        /** By the file's title tag, or the row's title when the file has none. */
        TAG_OR_ROW,
        /** By the file's title tag, or "This track has no title". */
        TAG
    }

    InfoTitle infoTitle() {
        return InfoTitle.ROW;
    }

    /** What the track info shows for a file with no album tag: nothing ("-"), or a placeholder. */
    String missingAlbum() {
        return "-";
    }

    /** The track info of a remote file tagged with an artist and a year, but no title or album. */
    String untitledRemoteInfo(int row) {
        return infoTitle(row, null) + " | The Newsroom | " + missingAlbum() + " | 2024 | - | " + description(row);
    }

    /** What sharing the row playing says: its title and, for a remote file, its address. */
    String shared(int row) {
        return "Listening to " + rows()[row] + " " + uri(row);
    }

    /** What sharing a row from its context menu says: a podcast's episode adds its author, podcast and year. */
    String rowShared(int row) {
        return manager() == null ? shared(row)
                : "Listening to " + rows()[row] + " (Mivorio Podcast, The Mivorio Podcast, 2023) " + uri(row);
    }

    /** A look at the live row's info whose stats fail: the stream's own info. */
    void lookWithStatsFailing(ScreenHarness<A> h) {
        assertEquals(liveOwnInfo(), h.trackInfo(LIVE));
    }

    /** Whether a stream whose stats page was out of reach is not asked again. */
    boolean remembersUnreachableStats() {
        return false;
    }

    /** Whether a stream whose server answered with no stats page is not asked again. */
    boolean remembersPageWithoutStats() {
        return true;
    }

    /** Whether the cache pass at the screen's start sees its rows (not so where its manager brings them later). */
    boolean cachePassAtStart() {
        return true;
    }

    /** Runs before the screen starts. */
    void beforeLaunch(ScreenHarness<A> h) {
    }

    // What follows from it.

    String title() {
        return screen().getSimpleName().replace("Radio", "Radio ");
    }

    String[] rows() {
        return manager() != null ? EXPANDED : BUILT;
    }

    String uri(int row) {
        return (manager() != null ? EXPANDED_URIS : BUILT_URIS)[row];
    }

    String description(int row) {
        return (manager() != null ? EXPANDED_DESCRIPTIONS : BUILT_DESCRIPTIONS)[row];
    }

    /** The row of a remote file; the row after it is remote too. */
    int remoteRow() {
        return manager() != null ? 1 : 2;
    }

    /** The track info dialog's title for a row whose file has the given title tag (or null). */
    String infoTitle(int row, String tag) {
        if (infoTitle() == InfoTitle.ROW) {
            return rows()[row];
        }
        return tag != null ? tag : infoTitle() == InfoTitle.TAG ? NO_TITLE : rows()[row];
    }

    /** The live row's info without its stats: the stream's own title and description. */
    String liveOwnInfo() {
        return rows()[LIVE] + " | - | - | - | - | " + description(LIVE);
    }

    String expandAction() {
        return screen().getName() + ".PlaylistManager.action.EXPAND";
    }

    ScreenHarness<A> harness() {
        opened = new ScreenHarness<>(screen());
        return opened;
    }

    ScreenHarness<A> open() {
        return open(harness());
    }

    /** Starts the screen from its launcher entry, its list expanded by its manager where it is expandable. */
    ScreenHarness<A> open(ScreenHarness<A> h) {
        beforeLaunch(h);
        h.launch();
        if (manager() != null) {
            ScreenHarness.await(() -> {
                h.runStartedServices();
                return h.rowCount() == rows().length;
            });
        }
        return h;
    }

    SharedPreferences modes(ScreenHarness<A> h) {
        return h.screen.getSharedPreferences("com.mivorio.dev130378.app230055.AudioActivity", 0);
    }

    @Test
    public void launcherEntryShowsItsRowsAndPlaysATappedRowWithTheControlsFollowing() {
        ScreenHarness<A> h = open();
        assertEquals(title(), String.valueOf(h.screen.getTitle()));
        assertEquals(title(), String.valueOf(h.screen.getSupportActionBar().getTitle()));
        assertTrue(h.shown(R.id.music_controls));
        h.assertShown(R.id.play, true);
        h.assertShown(R.id.pause, false);
        h.assertRows(rows());
        if (manager() != null) {
            // No list saved yet: the screen had its manager expand the podcast.
            assertTrue(h.delivered.stream().anyMatch(sent -> expandAction().equals(sent.getAction())));
        }

        int row = remoteRow();
        h.tapRow(row);
        Intent play = h.deliver();
        assertEquals(AudioService.ACTION_PLAY, play.getAction());
        assertEquals(row, play.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        ScreenHarness.await(h.audio::isPlaying);
        assertEquals(screen().getName(), h.audio.getPlaylist().id);
        assertEquals(rows()[row], h.audio.getCurrentItem().title);
        assertEquals(uri(row), h.audio.getCurrentItem().uri);
        assertEquals(rows()[row], h.text(R.id.track_title));
        h.assertShown(R.id.pause, true);
        h.assertShown(R.id.play, false);

        h.click(R.id.pause);
        assertEquals(AudioService.ACTION_PAUSE, h.deliver().getAction());
        assertTrue(h.audio.isPaused());
        h.assertShown(R.id.play, true);
        h.assertShown(R.id.pause, false);

        h.click(R.id.next);
        assertEquals(AudioService.ACTION_NEXT, h.deliver().getAction());
        ScreenHarness.await(h.audio::isPlaying);
        assertEquals(row + 1, h.audio.getPlaylist().getCurrentIndex());
        assertEquals(rows()[row + 1], h.text(R.id.track_title));

        h.click(R.id.prev);
        assertEquals(AudioService.ACTION_PREVIOUS, h.deliver().getAction());
        ScreenHarness.await(h.audio::isPlaying);
        assertEquals(row, h.audio.getPlaylist().getCurrentIndex());
        assertEquals(rows()[row], h.audio.getCurrentItem().title);

        h.click(R.id.stop);
        assertEquals(AudioService.ACTION_STOP, h.deliver().getAction());
        assertTrue(h.audio.isStopped());
        assertEquals("", h.text(R.id.track_title));
        assertEquals("0:00", h.text(R.id.time_current));
        h.assertShown(R.id.play, true);
    }

    @Test
    public void followsTheServiceBroadcastsOfItsOwnListOnly() {
        ScreenHarness<A> h = open();
        h.play(remoteRow());
        h.broadcast(new Intent(AudioService.BROADCAST_POSITION_CHANGED).putExtra(AudioService.EXTRA_SEEK_POSITION, 61000));
        assertEquals("1:01", h.text(R.id.time_current));
        h.broadcast(new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, "Now"));
        assertEquals("Now", h.text(R.id.track_title));
        h.broadcast(new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Cannot play"));
        assertEquals("Cannot play", h.text(R.id.track_title));
        h.broadcast(new Intent(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(AudioService.EXTRA_NOW_PLAYING_TEXT, ""));
        assertEquals("No track", h.text(R.id.track_title));

        Playlist.PlaylistBuilder other = new Playlist.PlaylistBuilder("another screen", "Other");
        h.audio.setPlaylist(other.addTracks(new String[] { "a.mp3" }, new String[] { "A" }, new String[] { "" },
                new String[] { "asset" }).build());
        h.broadcast(new Intent(AudioService.BROADCAST_ERROR).putExtra(AudioService.EXTRA_ERROR_MESSAGE, "Not mine"));
        assertEquals("No track", h.text(R.id.track_title));
    }

    @Test
    public void optionsMenuSetsTheModesSharesStopsAndRefreshesAnExpandableList() {
        ScreenHarness<A> h = open();
        assertEquals(manager() != null, h.menu().findItem(R.id.refresh) != null);
        h.pickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        h.pickMenuItem(R.id.share);
        assertEquals("Listening to " + AppUtils.getAppName(h.app, 0), h.sharedText());

        h.play(remoteRow());
        h.pickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes(h).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.audio.getShuffleMode());
        h.pickMenuItem(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes(h).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audio.getShuffleMode());
        assertTrue(h.pickMenuItem(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", modes(h).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.audio.getPlaylist().repeatMode);
        h.pickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes(h).getString("REPEAT_MODE", null));
        h.pickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", modes(h).getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, h.audio.getPlaylist().repeatMode);

        // The control bar's indicators: shuffle turns on and off again, repeat goes from the
        // current track to all tracks and off again.
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes(h).getString("PLAYLIST_MODE", null));
        h.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, h.audio.getShuffleMode());
        h.click(R.id.indicator_shuffle);
        h.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals("ONE_TRACK", modes(h).getString("REPEAT_MODE", null));
        h.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        h.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, h.audio.getPlaylist().repeatMode);
        h.click(R.id.indicator_repeat);

        h.pickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        h.pickMenuItem(R.id.share);
        assertEquals(shared(remoteRow()), h.sharedText());
        h.pickMenuItem(R.id.stop);
        assertEquals(AudioService.ACTION_STOP, h.deliver().getAction());
        assertTrue(h.audio.isStopped());

        if (manager() != null) {
            MenuItem refresh = h.menu().findItem(R.id.refresh);
            h.pickMenuItem(R.id.refresh);
            assertTrue(refresh.isActionViewExpanded());
            int before = h.delivered.size();
            h.runStartedServices();
            Intent expand = h.delivered.get(before);
            assertEquals(manager().getName(), expand.getComponent().getClassName());
            assertEquals(expandAction(), expand.getAction());
            ScreenHarness.await(() -> !refresh.isActionViewExpanded());
            h.assertRows(rows());
        }
    }

    @Test
    public void rowsContextMenuSharesAndGivesTrackInfoForEachKindOfTrack() {
        ScreenHarness<A> h = open();
        // The screen leaves the ringtone, notification and alarm sounds off.
        for (int row : new int[] { ASSET, remoteRow(), LIVE }) {
            assertEquals(Arrays.asList(TRACK_INFO + ":Track info", SHARE + ":Share"), h.contextEntries(row));
        }
        h.pickContextItem(remoteRow(), SHARE);
        assertEquals(rowShared(remoteRow()), h.sharedText());
        h.pickContextItem(LIVE, SHARE);
        assertEquals("Listening to Live Radio " + ScreenHarness.STREAM, h.sharedText());

        // Robolectric's MediaMetadataRetriever answers what a test gives it for a source; an asset has no tags there.
        int remote = remoteRow();
        ShadowMediaMetadataRetriever.addMetadata(uri(remote), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Newsroom");
        ShadowMediaMetadataRetriever.addMetadata(uri(remote), MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        assertEquals(untitledRemoteInfo(remote), h.trackInfo(remote));
        remote++;
        ShadowMediaMetadataRetriever.addMetadata(uri(remote), MediaMetadataRetriever.METADATA_KEY_TITLE, "Headlines");
        ShadowMediaMetadataRetriever.addMetadata(uri(remote), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(uri(remote), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(uri(remote), MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        assertEquals(infoTitle(remote, "Headlines") + " | Mivorio | Tones | 2001 | - | " + description(remote),
                h.trackInfo(remote));
        assertEquals(infoTitle(ASSET, null) + " | - | " + missingAlbum() + " | - | - | " + description(ASSET),
                h.trackInfo(ASSET));
        // The live stream: the stand-in's song title after the row's, and its stats.
        assertEquals("Live Radio\n\nMivorio Stand-in - Test Tone | - | - | - | " + STATS + " | " + description(LIVE),
                h.trackInfo(LIVE));
    }

    /** With its stats page out of reach, the live row shows its own info; once back, its stats (unless remembered). */
    @Test
    public void liveStatsOutOfReachShowTheStreamsOwnInfo() throws Exception {
        ScreenHarness<A> h = open();
        server.stop();
        try {
            lookWithStatsFailing(h);
        } finally {
            startServer();
        }
        String again = h.trackInfo(LIVE);
        if (remembersUnreachableStats()) {
            assertEquals(liveOwnInfo(), again);
        } else {
            assertTrue(again, again.contains(STATS));
        }
    }

    /** A stream whose server answers with no stats page shows its own info, and is not asked again where remembered. */
    @Test
    public void aStatsPageWithoutStatsShowsTheStreamsOwnInfo() throws Exception {
        ScreenHarness<A> h = open();
        AtomicInteger asked = new AtomicInteger();
        HttpServer notStats = HttpServer.create();
        server.stop();
        try {
            ScreenHarness.whenPortIsFree(() -> notStats.bind(new InetSocketAddress("localhost", StationServer.DEFAULT_PORT), 0));
            notStats.createContext("/7.html", exchange -> {
                asked.incrementAndGet();
                byte[] body = "<html><body>Not Found</body></html>".getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            notStats.start();
            lookWithStatsFailing(h);
            assertEquals(1, asked.get());
            if (remembersPageWithoutStats()) {
                assertEquals(liveOwnInfo(), h.trackInfo(LIVE));
                assertEquals(1, asked.get());
            } else {
                lookWithStatsFailing(h);
                assertEquals(2, asked.get());
            }
        } finally {
            notStats.stop(0);
            startServer();
        }
    }

    /**
     * The cache pass, run when the screen binds the cache service (at its start and when it comes
     * back to it): a row left playing by an earlier session is stopped, a download whose file is
     * gone goes back to none, a file marked as held that is gone loses its mark.
     */
    @Test
    public void cachePassBringsTheRowsCacheStatesInLineWithTheFiles() {
        ScreenHarness<A> h = harness();
        h.cache.setItemStatus(ScreenHarness.STREAM, CacheItem.CacheState.PLAYING);
        open(h);
        if (cachePassAtStart()) {
            ScreenHarness.await(() -> h.cache.getItem(ScreenHarness.STREAM).state == CacheItem.CacheState.STOPPED);
        }

        String downloaded = uri(remoteRow()), flagged = uri(remoteRow() + 1);
        h.cache.setItemStatus(ScreenHarness.STREAM, CacheItem.CacheState.PLAYING);
        h.cache.setItemStatus(downloaded, CacheItem.CacheState.DOWNLOADED);
        h.cache.setItemFlag(flagged, true);
        h.cache.setItemFlag("morning.mp3", true);
        h.comeBack();
        ScreenHarness.await(() -> h.cache.getItem(downloaded).state == CacheItem.CacheState.NONE);
        ScreenHarness.await(() -> h.cache.getItem(ScreenHarness.STREAM).state == CacheItem.CacheState.STOPPED);
        assertFalse(h.cache.isCached(flagged));
        assertFalse(h.cache.getItem("morning.mp3").flagged);

        // A downloaded, held file that is there stays so, also on a mobile network.
        ConnectivityManager connectivity = (ConnectivityManager) h.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        h.cache.setItemStatus(ScreenHarness.STREAM, CacheItem.CacheState.PLAYING);
        h.cache.setItemStatus(downloaded, CacheItem.CacheState.DOWNLOADED);
        h.cache.setItemFlag(downloaded, true);
        h.cache.cache.setFileName(downloaded, "kept.mp3");
        try {
            new File(h.cache.getFilePath("kept.mp3")).getParentFile().mkdirs();
            new File(h.cache.getFilePath("kept.mp3")).createNewFile();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        h.comeBack();
        ScreenHarness.await(() -> h.cache.getItem(ScreenHarness.STREAM).state == CacheItem.CacheState.STOPPED);
        assertEquals(CacheItem.CacheState.DOWNLOADED, h.cache.getItem(downloaded).state);
        assertTrue(h.cache.isCached(downloaded));
    }
}
