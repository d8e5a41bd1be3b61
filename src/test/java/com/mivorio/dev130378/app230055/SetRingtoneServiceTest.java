package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import com.mivorio.dev130378.app230055.stubs.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Radio14906/radio_playlist_230055_130378_14906";
    private static final String REMOTE = "http://localhost:8089/files/a.mp3";

    private final List<Intent> results = new ArrayList<>();
    private Application app;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        mediaStore = MediaStoreStandIn.install();
        // Gives the shadow MIME map an mp3 entry, so a lookup by the file's extension yields
        // audio/mpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        // Mounted storage lets the copy into the public folders go ahead; the refusal test
        // switches it to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered as the screens' SetRingtoneReceiver is.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts pile up across requests in arrival order, which is why request reads
                // only the last one.
                results.add(intent);
            }
        }, filter);
    }

    /** The screens' request: the row's item, the playlist's folder and the kind of sound. */
    private Intent request(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // handleIntent runs the service's work synchronously, so the broadcast is queued by the
        // time this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so without idling the list stays
        // empty and the next line throws on index -1.
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    @After
    public void forgetTheCache() {
        // Clears the static registration, so a remote item in another test finds no cache and is
        // reported as not downloaded.
        AudioCacheService.registerCache(AudioService.CACHE_FILE, null);
    }

    /** The sound's MediaStore row, found from the default the type now has. */
    private ContentValues defaultSound(int type) {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        return mediaStore.rows.get(ContentUris.parseId(sound));
    }

    @Test
    public void copiesTheTrackToSharedStorageAndMakesItTheDefaultSound() throws Exception {
        Intent result = request(new AudioItem("morning.mp3", "Morning Tone", "", AudioItem.Type.ASSET),
                RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
        assertEquals(app.getString(R.string.set_ringtone_ringtone_set, "Morning Tone"),
                result.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        ContentValues row = defaultSound(RingtoneManager.TYPE_RINGTONE);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // A ringtone lands in the public Ringtones folder under the asset's own file name.
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES),
                "morning.mp3"), copy);
        // The asset is read from the playlist folder plus the item's name, the same path the
        // request hands the service.
        try (InputStream asset = app.getAssets().open(FOLDER + "/morning.mp3")) {
            assertArrayEquals(readAll(asset), Files.readAllBytes(copy.toPath()));
        }
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));

        // A remote track is copied from its downloaded file in the offline cache.
        File cacheDir = new File(app.getCacheDir(), "audio");
        cacheDir.mkdirs();
        // Three known bytes, so the copy can be compared byte for byte further down.
        Files.write(new File(cacheDir, "a.mp3").toPath(), new byte[] { 1, 2, 3 });
        AudioCacheMap.setDirectory(cacheDir.getPath());
        AudioCacheMap cache = new AudioCacheMap(null);
        // Maps the remote address to the cached file name and marks it cached; both steps are
        // needed for the service to treat it as downloaded.
        cache.setFileName(REMOTE, "a.mp3");
        cache.setCached(REMOTE, true);
        AudioCacheService.registerCache(AudioService.CACHE_FILE, cache);
        result = request(new AudioItem(REMOTE, "A", "", AudioItem.Type.REMOTE), RingtoneManager.TYPE_ALARM);
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
        row = defaultSound(RingtoneManager.TYPE_ALARM);
        copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // An alarm goes to the public Alarms folder; only the folder is checked here, not the file
        // name.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), copy.getParentFile());
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1, keeping only the n bytes each call filled.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void refusesALiveStreamAnUndownloadedTrackAndAMissingStorage() {
        Intent refused = request(new AudioItem("http://localhost:8089/stream", "Live", "",
                AudioItem.Type.STREAM), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, refused.getAction());
        assertEquals(app.getString(R.string.set_ringtone_live_stream, "Live"),
                refused.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));

        // No cache is registered in this test, so the remote track counts as not downloaded.
        refused = request(new AudioItem(REMOTE, "A", "", AudioItem.Type.REMOTE),
                RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(app.getString(R.string.set_ringtone_not_downloaded, "A"),
                refused.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));

        // With storage removed, the storage message wins even though the track is also not
        // downloaded.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        refused = request(new AudioItem(REMOTE, "A", "",
                AudioItem.Type.REMOTE), RingtoneManager.TYPE_ALARM);
        assertEquals(app.getString(R.string.set_ringtone_no_external_storage, "A"),
                refused.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        // The error echoes the requested type back, here TYPE_ALARM rather than the 0 default.
        assertEquals(RingtoneManager.TYPE_ALARM, refused.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        // No refusal changed the default sound or inserted a row.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(mediaStore.rows.isEmpty());
    }
}
