/*
 * Tests the three background info tasks: ShoutcastInfoTask reading a live stream's stats page, and
 * AssetInfoTask and StreamInfoTask reading tags through MediaMetadataRetriever. Every callback
 * appends to the shared results list in the order it fires. finish waits for the background work,
 * then idles the main looper so that the callbacks posted there run. The stats tests serve 7.html
 * from a local HttpServer that is stopped after each test, while the tag tests preload
 * Robolectric's retriever shadow with metadata keyed by data source, so no file is parsed.
 */
package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer server;
    private final List<Object> results = new ArrayList<>();

    /**
     * Records either the parsed stats object or, on error, the code and stream address joined by a
     * space.
     */
    private final ShoutcastInfoTask.ResolveListener statsListener = new ShoutcastInfoTask.ResolveListener() {
        @Override
        public void onResolved(ListenerStats stats) {
            results.add(stats);
        }

        @Override
        public void onError(String streamUrl, int code) {
            results.add(code + " " + streamUrl);
        }
    };

    private final TrackInfoCallback tagsCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    /** A stats server on an ephemeral localhost port whose 7.html is the page given, after gate. */
    private String streamUrl(final String page, final CountDownLatch asked, final CountDownLatch gate)
            throws Exception {
        // Port 0 lets the system pick a free port, read back below when building the stream
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // The task is given a /stream address yet the page is served at /7.html on the same host
        // and port, so the task builds the stats address from the stream's.
        server.createContext("/7.html", exchange -> {
            // asked tells the test that the request has arrived; gate then holds the reply until
            // the test releases it.
            asked.countDown();
            try {
                gate.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    private String streamUrl(String page) throws Exception {
        // A gate of zero lets await return at once, so the page is served without delay.
        return streamUrl(page, new CountDownLatch(1), new CountDownLatch(0));
    }

    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        // The timeout makes a hung task fail with TimeoutException instead of blocking the run.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void liveStreamStatsComeFromItsServersStatsPage() throws Exception {
        // The fields map in order, as the assertions show: 3 current, 1 online, 9 peak, 50 max, 7
        // unique, 128 kbps, and the remainder "Song, Part 2" is the title with its own comma kept.
        String url = streamUrl("<html><body>3,1,9,50,7,128,Song, Part 2</body></html>");
        ShoutcastInfoTask task = new ShoutcastInfoTask(statsListener);
        task.execute(url);
        finish(task);

        assertEquals(1, results.size());
        ListenerStats stats = (ListenerStats) results.get(0);
        assertEquals(3, stats.currentListeners);
        assertEquals(1, stats.online);
        assertEquals(9, stats.peakListeners);
        assertEquals(50, stats.maxListeners);
        assertEquals(7, stats.uniqueListeners);
        assertEquals(128, stats.bitrate);
        assertEquals("Song, Part 2", stats.getSongTitle());
    }

    @Test
    public void pageThatIsNoStatsPageReportsMinusOneThenEmptyStats() throws Exception {
        String url = streamUrl("<html><body>Not Found</body></html>");
        ShoutcastInfoTask task = new ShoutcastInfoTask(statsListener);
        task.execute(url);
        finish(task);

        // A page with no numbers first reports code -1 for the address, then still resolves, with
        // the one shared empty stats instance that assertSame checks.
        assertEquals("-1 " + url, results.get(0));
        assertSame(ListenerStats.empty(), results.get(1));
    }

    @Test
    public void cancelledTaskReportsNothing() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // A real single thread runs the background work, so the test can cancel mid-fetch and then
        // wait for that thread to finish.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch gate = new CountDownLatch(1);
        String url = streamUrl("<html><body>3,1,9,50,7,128,Song</body></html>", asked, gate);
        ShoutcastInfoTask task = new ShoutcastInfoTask(statsListener);
        task.execute(url);
        // Waiting for the request ensures that the cancel below lands while the fetch is blocked
        // on the gate.
        assertTrue(asked.await(10, TimeUnit.SECONDS));

        task.cancel(true);
        // Releases the gate so the server replies after the cancel; the executor is then drained
        // and the looper idled, so any callback would have been recorded.
        gate.countDown();
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(results.isEmpty());
    }

    @Test
    public void assetTagsComeFromItsFileDescriptor() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        // Sixty-four zero bytes; the content is never parsed, since the shadow answers from the
        // metadata added below.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The key is built from the same descriptor, offset and length that the task passes to the
        // retriever, so the shadow's lookup matches.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Asset Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Asset Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        AssetInfoTask task = new AssetInfoTask(tagsCallback);
        task.execute(afd);
        finish(task);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Asset Song", info.title);
        assertEquals("Asset Artist", info.artist);
        assertEquals("Asset Album", info.album);
        assertEquals("1999", info.year);
    }

    @Test
    public void remoteTagsComeFromItsUrl() throws Exception {
        // Only used as a key for the shadow; no request is made to it.
        String url = "http://localhost:8089/files/remote.mp3";
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        StreamInfoTask task = new StreamInfoTask(tagsCallback);
        task.execute(url);
        finish(task);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Remote Artist", info.artist);
        assertEquals("2001", info.year);
        // No album was given, so the task leaves that field null rather than filling it.
        assertNull(info.album);
    }
}
