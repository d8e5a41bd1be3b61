/*
 * Robolectric tests of the offline cache driven by intents, with a StationServer serving stubs/www
 * on a free port for the whole class. Robolectric does not run the services the app starts, so
 * each test creates AudioCacheService, and runStartedService then builds and starts whatever
 * service the app asked for next, as the system would. Downloads and file work finish off the main
 * thread, so awaitBroadcasts sleeps and idles the main looper until the recorder has seen the
 * expected AudioCache or FileDownloader broadcasts. tearDown unregisters the recorder and destroys
 * every controller the test started.
 */
package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev130378.app230055.stubs.StationServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The offline cache as the app drives it: intents to AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {

    /**
     * Prefix of the extra keys, such as FROM_URI and TO_PATH, that the tests put in intents and
     * read from broadcasts.
     */
    private static final String EXTRA = "com.mivorio.dev130378.app230055.extra.";
    private static StationServer server;
    /**
     * Bytes of the file the server serves as /files/news.mp3, compared with what a download
     * writes.
     */
    private static byte[] track;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Holds one notification per PROGRESS broadcast, taken as it arrives, so the last entry
     * belongs to the last progress value.
     */
    private final List<Notification> notifications = new ArrayList<Notification>();
    /**
     * Every controller a test creates, all destroyed in tearDown.
     */
    private final List<ServiceController<? extends Service>> started = new ArrayList<ServiceController<? extends Service>>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            // Snapshots the download notification at the moment each PROGRESS broadcast is
            // received.
            if (intent.getAction().endsWith("PROGRESS"))
                notifications.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
        }
    };

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StationServer();
        // Port 0 lets the server take any free port; url() asks it for the real one.
        server.start(0, new File("stubs/www"));
        track = Files.readAllBytes(new File("stubs/www/files/news.mp3").toPath());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> controller : started) controller.destroy();
    }

    /** Creates AudioCacheService, then records the broadcasts after it has handled them. */
    private ServiceController<AudioCacheService> createCacheService() {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        started.add(controller);
        IntentFilter filter = new IntentFilter();
        // Full action names are this prefix plus each suffix. awaitBroadcasts matches only the
        // ending, so the filter must list every action a test waits for.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR", "DELETED", "SAVED", "LOADED"})
            filter.addAction("com.mivorio.dev130378.app230055.AudioCache.broadcast." + action);
        filter.addAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.CANCELLED");
        filter.addAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        return controller;
    }

    private AudioCacheService startCacheService(Intent intent) {
        // startId 1 marks the first start command the service sees.
        return createCacheService().withIntent(intent).startCommand(0, 1).get();
    }

    /** Starts the next service that the app asked to start, as the system would. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> runStartedService() throws Exception {
        // Each call takes the next intent from Robolectric's queue of started services, so calls
        // must come in the order the app started them; a null here means the app started nothing.
        Intent intent = shadowOf(app).getNextStartedService();
        assertNotNull(intent);
        // The service class comes from the intent's component, and the same intent both builds and
        // starts it, so the service receives the app's extras.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        started.add(controller);
        return controller;
    }

    private Intent awaitBroadcast(String action) throws Exception {
        return awaitBroadcasts(action, 1).get(0);
    }

    /** Lets the main looper run until count broadcasts ending in action have come. */
    private List<Intent> awaitBroadcasts(String action, int count) throws Exception {
        // Waits up to 20 s. Each pass sleeps 10 ms for background work, idles the main looper so
        // posted broadcasts are delivered, and recounts matches over all broadcasts recorded so
        // far, including ones from before the call.
        long deadline = System.currentTimeMillis() + 20000;
        List<Intent> found = new ArrayList<Intent>();
        while (found.size() < count && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            found.clear();
            for (Intent intent : broadcasts)
                if (intent.getAction().endsWith(action)) found.add(intent);
        }
        // The message lists every recorded broadcast, so a failure shows what did arrive.
        if (found.size() < count) throw new AssertionError(count + " x " + action + " expected in " + broadcasts);
        return found;
    }

    /** Saves a cache file holding uri as a downloaded, flagged track, then forgets it as a new process would. */
    private void saveCacheFile(String fileName, String uri) throws Exception {
        ServiceController<AudioCacheService> controller = createCacheService();
        AudioCacheService service = controller.get();
        // Selecting a file that does not exist yet starts a loader that ends in AudioCache ERROR.
        // Waiting for it means loading is over before the items are set.
        service.selectFile(fileName);
        runStartedService();
        awaitBroadcast("AudioCache.broadcast.ERROR");
        service.setItemFlag(uri, true);
        service.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);
        // The flag, the DOWNLOADED state and progress 42 are the values the load test later
        // expects back.
        service.setItemProgress(uri, 42);
        // startId 2 delivers SAVE_CACHE to the same service, which starts another service to write
        // the file; the SAVED broadcast carries the file name.
        controller.withIntent(new Intent("com.mivorio.dev130378.app230055.AudioCache.action.SAVE_CACHE")).startCommand(0, 2);
        runStartedService();
        assertEquals(fileName, awaitBroadcast("AudioCache.broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        controller.destroy();
        started.remove(controller);
        // Destroying the controller and registering null under fileName are how the saved cache is
        // forgotten, so the loading tests see it come back from disk.
        AudioCacheService.registerCache(fileName, null);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Clearing the list keeps the saving run's broadcasts out of the caller's waits; the next
        // createCacheService registers the recorder again.
        broadcasts.clear();
    }

    private static Intent cacheIntent(String action, String uri) {
        // An explicit intent for AudioCacheService whose action is the AudioCache action prefix
        // plus the given verb, carrying the track URI as FROM_URI.
        Intent intent = new Intent("com.mivorio.dev130378.app230055.AudioCache.action." + action, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        return intent;
    }

    @Test
    public void downloadIntentFetchesTheTrackIntoTheCacheWithProgress() throws Exception {
        String uri = url("/files/news.mp3");
        AudioCacheService service = startCacheService(cacheIntent("DOWNLOAD", uri));
        // DOWNLOAD makes the cache service start a downloader, which runs here.
        runStartedService();

        Intent downloaded = awaitBroadcast("AudioCache.broadcast.DOWNLOADED");
        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        // TO_PATH names the written file, which must hold exactly the served bytes.
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        assertEquals(uri, downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // The item's file name resolves through getFilePath to that same path.
        assertEquals(path, service.getFilePath(service.getItem(uri).fileName));

        List<Long> progress = new ArrayList<Long>();
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith("PROGRESS")) progress.add(intent.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        // The last PROGRESS broadcast reports every byte, track.length.
        assertEquals(Long.valueOf(track.length), progress.get(progress.size() - 1));
        Notification shown = notifications.get(notifications.size() - 1);
        assertEquals(track.length, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(track.length, shown.extras.getInt(Notification.EXTRA_PROGRESS));
        // The last notification seen shows full progress, with maximum and value both
        // track.length, and the file's name as its text.
        assertEquals(new File(path).getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Asked again, the track is already there: nothing is fetched and the notification goes.
        assertTrue(service.downloadFile(uri));
        assertNull(shadowOf(app).getNextStartedService());
        // A second request for a cached track returns true and also ends the service's foreground
        // state.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** A cancel with no extras, the way to stop whatever runs, and a download with none are answered, not thrown. */
    @Test
    public void downloaderRequestsWithoutExtrasAreAnswered() throws Exception {
        createCacheService();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        started.add(downloader);
        // A CANCEL without FROM_URI is answered by a CANCELLED broadcast.
        downloader.withIntent(new Intent("com.mivorio.dev130378.app230055.FileDownloader.action.CANCEL")).startCommand(0, 1);
        awaitBroadcast("FileDownloader.broadcast.CANCELLED");
        downloader.withIntent(new Intent(app, FileDownloader.class)).startCommand(0, 2);
        // startId 2 sends an intent with neither an action nor a URI; it is answered with a
        // FileDownloader ERROR whose FROM_URI is null.
        assertNull(awaitBroadcast("FileDownloader.broadcast.ERROR").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        // A stand-in whose stream runs fast, so the download loop reaches its next progress check
        // (every 2 MB) soon after the cancel.
        File stream = File.createTempFile("stream", ".mp3");
        stream.deleteOnExit();
        // 512 KiB of zero bytes to serve as the stream body.
        Files.write(stream.toPath(), new byte[512 * 1024]);
        System.setProperty("stubs.stream", stream.getPath());
        System.setProperty("stubs.bitrate", "40000");
        StationServer fast = new StationServer();
        fast.start(0, new File("stubs/www"));
        // The properties are set only while this server starts and are cleared right after, so
        // later servers, such as the class's shared one, do not pick them up.
        System.clearProperty("stubs.stream");
        System.clearProperty("stubs.bitrate");
        String uri = "http://localhost:" + fast.getPort() + "/stream";
        AudioCacheService service = startCacheService(cacheIntent("DOWNLOAD", uri));
        ServiceController<? extends Service> downloader = runStartedService();
        // Waits until the download is under way, so the cancel meets a running loop.
        awaitBroadcast("AudioCache.broadcast.DOWNLOADING");

        service.cancelDownload(uri);
        // cancelDownload asks for FileDownloader again. The request goes to the downloader already
        // running, as startId 2, the way the system handles a started service.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // One CANCELLED as the request comes, one when the download loop has stopped.
        awaitBroadcasts("FileDownloader.broadcast.CANCELLED", 2);
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        // The item keeps its file name, but neither the file nor its .part file may remain after a
        // cancel.
        File file = new File(service.getFilePath(service.getItem(uri).fileName));
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".part").exists());
        fast.stop();
    }

    @Test
    public void deleteIntentDeletesTheCachedFile() throws Exception {
        String uri = url("/files/news.mp3");
        ServiceController<AudioCacheService> controller = createCacheService();
        AudioCacheService service = controller.get();
        // Lays the file down where the cache would put a download of uri and records its name, so
        // the cache holds a downloaded, flagged item without fetching anything.
        String fileName = service.cache.createFileName(uri);
        File file = new File(service.getFilePath(fileName));
        // Files.write does not create directories, so the cache directory is made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), track);
        service.cache.setFileName(uri, fileName);
        service.setItemFlag(uri, true);
        service.setItemStatus(uri, CacheItem.CacheState.DOWNLOADED);

        // DELETE is sent to the same service as its first start command.
        controller.withIntent(cacheIntent("DELETE", uri)).startCommand(0, 1);
        Intent deleted = awaitBroadcast("AudioCache.broadcast.DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        // DELETED names the removed path. The item stays known but returns to READY and is no
        // longer cached.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void savedCacheIsLoadedWhenItsFileIsSelectedAgain() throws Exception {
        String uri = url("/files/news.mp3");
        saveCacheFile("saved_cache.dat", uri);

        AudioCacheService service = createCacheService().get();
        // A fresh service selecting the saved name loads it, and the flag, the state and progress
        // 42 come back.
        service.selectFile("saved_cache.dat");
        runStartedService();
        awaitBroadcast("AudioCache.broadcast.LOADED");
        CacheItem item = service.getItem(uri);
        assertTrue(item.flagged);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertEquals(42, item.progress);
    }

    @Test
    public void mergeAndDeleteTakesAnotherCacheFileInOnce() throws Exception {
        String uri = url("/files/news.mp3");
        saveCacheFile("station_cache.dat", uri);

        AudioCacheService service = createCacheService().get();
        // A current cache is selected and its loader run before the merge.
        service.selectFile("audio_cache.dat");
        runStartedService();
        // mergeAndDelete starts one more service, which takes station_cache.dat in and broadcasts
        // LOADED.
        service.mergeAndDelete("station_cache.dat");
        runStartedService();
        awaitBroadcast("AudioCache.broadcast.LOADED");
        assertTrue(service.getItem(uri).flagged);
        File merged = app.getFileStreamPath("station_cache.dat");
        // The file is deleted off the main thread, so this polls up to 500 times at 10 ms each,
        // about 5 s, idling the looper each time.
        for (int i = 0; i < 500 && merged.exists(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(merged.exists());
        // With the file gone, a second mergeAndDelete starts no service.
        service.mergeAndDelete("station_cache.dat");
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void unreachableServerEndsInTheErrorBroadcast() throws Exception {
        int port;
        // Binding port 0 yields a free port, and closing the socket at once leaves nothing
        // listening there, so the download cannot connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String uri = "http://localhost:" + port + "/files/track.mp3";
        AudioCacheService service = startCacheService(cacheIntent("DOWNLOAD", uri));
        runStartedService();

        Intent error = awaitBroadcast("AudioCache.broadcast.ERROR");
        // The AudioCache ERROR names the failed URI under FILE rather than FROM_URI, and it
        // carries a message.
        assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
        assertNotNull(error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        // The item's state becomes ERROR.
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
    }
}
