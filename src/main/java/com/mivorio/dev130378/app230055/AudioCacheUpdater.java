package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has selected.
 * Its SET_DOWNLOADED intent names the cache file (extra AUDIO_CACHE_FILENAME), the track (KEY) and
 * the downloaded file (PATH). The map registered under that name, or else the one in that file
 * (a new one when there is no file), gets the track flagged and DOWNLOADED with that file, and is
 * saved to the file. Then it broadcasts SAVED, or ERROR, or CANCELLED when the service was stopped
 * first, each with the intent's extras (the downloader's, with AUTOPLAY and AUTOPLAY_INTENT).
 * Started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification,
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
        String fileName = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.PATH");
        String result;
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                File file = getFileStreamPath(fileName);
                AudioCacheMap cache = AudioCacheService.findCache(fileName);
                if (cache == null)
                    cache = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
                cache.setCached(key, true);
                cache.setFileName(key, new File(path).getName());
                cache.setState(key, CacheItem.CacheState.DOWNLOADED);
                cache.save(file);
                result = "SAVED";
            } catch (Exception ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.mivorio.dev130378.app230055.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
