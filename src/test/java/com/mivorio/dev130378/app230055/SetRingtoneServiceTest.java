package com.mivorio.dev130378.app230055;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final List<Intent> results = new ArrayList<>();
    private Application app;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        mediaStore = MediaStoreStandIn.install();
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered as the screens' SetRingtoneReceiver is.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    /** The screens' request: the row's item, the playlist's folder and the kind of sound. */
    private Intent request(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Radio1/tracks");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return results.get(results.size() - 1);
    }

    @Test
    public void refusesALiveStreamAndAMissingStorage() {
        Intent refused = request(new AudioItem("http://localhost:8089/stream", "Live", "",
                AudioItem.Type.STREAM), RingtoneManager.TYPE_RINGTONE);
        assertEquals(SetRingtoneService.BROADCAST_ERROR, refused.getAction());
        assertEquals(app.getString(R.string.set_ringtone_live_stream, "Live"),
                refused.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        refused = request(new AudioItem("http://localhost:8089/files/a.mp3", "A", "",
                AudioItem.Type.REMOTE), RingtoneManager.TYPE_ALARM);
        assertEquals(app.getString(R.string.set_ringtone_no_external_storage, "A"),
                refused.getStringExtra(SetRingtoneService.EXTRA_MESSAGE));
        assertEquals(RingtoneManager.TYPE_ALARM, refused.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(mediaStore.rows.isEmpty());
    }
}
