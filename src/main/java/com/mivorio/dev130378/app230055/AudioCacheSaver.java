package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Saves the AudioCacheMap registered (AudioCacheService.registerCache) under a cache file name
 * (extra FILENAME) to that file in the app's private files, and broadcasts SAVED; ERROR when no
 * map is registered under the name or the file can't be written, CANCELLED when the service was
 * stopped first. AudioCacheService starts it as a foreground service, so it shows a notification
 * while it runs.
 */
public class AudioCacheSaver extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_saver_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_saving_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        String result;
        if (cache == null) {
            result = "ERROR";
        } else if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                cache.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (Exception ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.mivorio.dev130378.app230055.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app230055.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
