package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a playlist track the default ringtone, notification sound or alarm sound, one request at a
 * time off the main thread. The track (an asset, or a remote track's file in the offline cache) is
 * copied to the shared storage folder for that kind of sound, registered in the MediaStore and set
 * with RingtoneManager. The outcome goes out as a local RINGTONE_SET or ERROR broadcast with the
 * type and a message to show.
 */
public class SetRingtoneService extends IntentService {

    static final String PREFIX = "com.mivorio.dev130378.app230055.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_MESSAGE = PREFIX + "MESSAGE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;

        if (item.type.isLiveStream()) {
            broadcast(BROADCAST_ERROR, type, getString(R.string.set_ringtone_live_stream, title));
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            broadcast(BROADCAST_ERROR, type, getString(R.string.set_ringtone_no_external_storage, title));
            return;
        }

        File dir = Environment.getExternalStoragePublicDirectory(
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                        : Environment.DIRECTORY_RINGTONES);
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        try {
            copyTrack(item, folder, file);
        } catch (FileNotFoundException e) {
            broadcast(BROADCAST_ERROR, type, getString(item.isAsset() ? R.string.set_ringtone_failed
                    : R.string.set_ringtone_not_downloaded, title, e.getMessage()));
            return;
        } catch (IOException e) {
            broadcast(BROADCAST_ERROR, type, getString(R.string.set_ringtone_failed, title, e.getMessage()));
            return;
        }

        // A copy registered before (the same path) is replaced, so the MediaStore holds one row.
        String path = file.getAbsolutePath();
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });

        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri sound = getContentResolver().insert(table, values);

        // RingtoneManager leaves the setting as it was when it finds no audio type for the uri.
        if (sound != null) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
        }
        if (sound == null || !sound.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type))) {
            broadcast(BROADCAST_ERROR, type, getString(R.string.set_ringtone_failed, title,
                    getString(R.string.set_ringtone_not_registered)));
            return;
        }
        broadcast(BROADCAST_RINGTONE_SET, type, getString(
                type == RingtoneManager.TYPE_NOTIFICATION ? R.string.set_ringtone_notification_set
                        : type == RingtoneManager.TYPE_ALARM ? R.string.set_ringtone_alarm_set
                        : R.string.set_ringtone_ringtone_set, title));
    }

    /**
     * An asset is read from the playlist's folder in the assets; any other track from its file in
     * the offline cache (FileNotFoundException when it is not there).
     */
    private void copyTrack(AudioItem item, String folder, File to) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else {
            File cached = AudioService.cachedFile(item.uri);
            if (cached == null) {
                throw new FileNotFoundException(item.uri);
            }
            in = new FileInputStream(cached);
        }
        try {
            to.getParentFile().mkdirs();
            OutputStream out;
            try {
                out = new FileOutputStream(to);
            } catch (FileNotFoundException e) {
                throw new IOException(e.getMessage(), e);
            }
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void broadcast(String action, int type, String message) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_RINGTONE_TYPE, type);
        intent.putExtra(EXTRA_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
