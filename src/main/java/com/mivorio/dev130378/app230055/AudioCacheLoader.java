package com.mivorio.dev130378.app230055;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Loads a cache file (extra FILENAME, in the app's private files) into a new AudioCacheMap,
 * registers it with AudioCacheService.registerCache under that name, and broadcasts LOADED;
 * FILE_NOT_FOUND when there is no such file, ERROR when it can't be read, CANCELLED when the
 * service was stopped meanwhile. Each broadcast carries FILENAME and MERGE_AND_DELETE as received.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result;
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap cache = AudioCacheMap.load(file);
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    AudioCacheService.registerCache(fileName, cache);
                    result = "LOADED";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                result = "ERROR";
            }
        }

        Intent broadcast = new Intent("com.mivorio.dev130378.app230055.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev130378.app230055.extra.FILENAME", fileName);
        broadcast.putExtra("com.mivorio.dev130378.app230055.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev130378.app230055.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
