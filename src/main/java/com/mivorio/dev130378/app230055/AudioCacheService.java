/*
 * Keeps an in-memory map of audio download items for one selected cache file and coordinates the
 * helper services that download items (FileDownloader), write and read map files (AudioCacheSaver,
 * AudioCacheLoader) and record downloads into other files' maps (AudioCacheUpdater). Requests
 * arrive as start intents or as calls to the public methods through the binder. Each helper's
 * outcome returns as a local broadcast to one of four inner receivers, which update the map and
 * re-broadcast app-level events. A static registry links file paths to maps, and the currentFile,
 * savingFile and loadingFile paths decide which incoming results still apply. A counter of active
 * downloads keeps the service in the foreground until it drops to zero, when changes are saved.
 */
package com.mivorio.dev130378.app230055;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, dispatching intent actions in onStartCommand, and as a bound
 * service whose public final methods form the direct API; both act on the same cache field.
 */
public class AudioCacheService extends Service implements CacheStatusListener
{
    /**
     * Process-wide registry from cache file path to its map, created on the first registration
     * with a usable path. Being static, it outlives each service instance; onDestroy only detaches
     * this instance's listeners from its maps. ConcurrentHashMap accepts no null keys or values,
     * which the checks in registerCache and findCache rule out.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Path of the cache file the cache field belongs to; "" until the first selectFile, which then
     * adopts the in-memory map instead of saving it. It is also stamped on each download request,
     * so results can be matched to the map that asked for them.
     */
    private String currentFile = "";
    /**
     * Path handed to the saver whose outcome has not come back yet. startSaver drops a repeat
     * request for this same path, and the saver receiver ignores outcomes for any other path. Null
     * until onCreate sets it to "".
     */
    private String savingFile;
    /**
     * Path of the regular load in progress, set by loadFile and cleared by the loader receiver;
     * merge-and-delete loads never set it. Null until onCreate sets it to "".
     */
    private String loadingFile;
    /**
     * A path to load once the running save reports back; the saver receiver loads it on any
     * outcome, and loadFile clears it when that path is loaded directly.
     */
    private String queuedFile = "";
    /**
     * Wall-clock milliseconds: lastSaveTime takes saveStartTime when a save completes, and
     * lastChangeTime is stamped on each status change or merge. Example: a save starts at 1000, an
     * item changes at 1200, then SAVED arrives; lastSaveTime becomes 1000 and isModified sees 1200
     * > 1000, so the later change is still due for the next save.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Number of downloads holding the foreground notification. It is raised only in download and
     * lowered by releaseDownload and the receivers, each of which clamps it at 0 so extra
     * completions cannot drive it negative.
     */
    private int activeDownloads;
    /**
     * Optional in-process observer, checked for null before each call; it hears of a status change
     * after the STATUS_CHANGE broadcast has been sent.
     */
    private StatusListener listener;
    /**
     * Set in onCreate before any receiver is registered; every event this service sends or
     * receives goes through it, so none of them leave the app process.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so the foreground notification from download and the later PROGRESS
     * updates edit one notification rather than creating new ones.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Keys of downloads this instance is waiting on. Created on the first markPending and set back
     * to null whenever it empties, so null means nothing is pending. An ArraySet keeps one entry
     * per key, so marking a key twice still needs only one removal.
     */
    private Set<String> pendingDownloads;

    /**
     * Given to each map that becomes the current one; a failed file delete reported by the map
     * becomes an ERROR broadcast carrying the localized message with the path.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener()
    {
        @Override
        public final void onFileDeleted(String key, String filePath, boolean success)
        {
            if (success)
                AudioCacheService.this.broadcastDeleted(key, filePath);
            else
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file,filePath));
        }
    };
    /**
     * Set as each current map's statusListener. Stamping lastChangeTime here is what lets
     * isModified, and so saveIfChanged, see item changes. The STATUS_CHANGE broadcast carries the
     * state's enum name, not its ordinal.
     */
    private StatusListener cacheStatusListener = new StatusListener()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState status)
        {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev130378.app230055.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev130378.app230055.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev130378.app230055.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);

            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(key, status);
        }
    };
    /**
     * Created with the instance but without a statusListener; onCreate attaches one, and
     * selectCache, the loader receiver and onDestroy may later replace or null this field.
     */
    AudioCacheMap cache = new AudioCacheMap(AudioCacheService.this.cacheListener);


    /**
     * Stores _cache under filePath, or removes that entry when _cache is null; a null or empty
     * path does nothing.
     */
    public static void registerCache(String filePath, AudioCacheMap _cache)
    {
        if (filePath!=null && filePath.length()>0)
        {
            if (cacheMaps==null)
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();

            if (cacheMaps!=null)
            {
                if (_cache!=null)
                    cacheMaps.put(filePath,_cache);
                else
                    cacheMaps.remove(filePath);
            }
        }
    }

    /**
     * Returns null for a null or empty path, before anything has been registered, or when the path
     * has no entry.
     */
    public static AudioCacheMap findCache(String filePath)
    {
        if (filePath!=null && filePath.length()>0 && cacheMaps!=null)
        {
            return cacheMaps.get(filePath);
        }

        return null;
    }

    /**
     * Flags a path in the private "AudioCacheService" preferences under "notfound_" plus the path;
     * mergeAndDelete reads the flag and skips any flagged path. apply makes the flag visible in
     * memory at once and writes it to disk in the background.
     */
    private static void markNotFound(Context ctx, String filePath)
    {
        if (filePath!=null && filePath.length()>0)
        {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs!=null)
            {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit!=null)
                {
                    edit.putBoolean("notfound_" + filePath, true);
                    edit.apply();
                }
            }
        }
    }

    private boolean isModified()
    {
        // True once any status change has been stamped after the start of the last completed save.
        // Both start at 0, so a fresh instance is unmodified until its first change.
        return (AudioCacheService.this.lastChangeTime > AudioCacheService.this.lastSaveTime);
    }
    /**
     * Saves the current map under currentFile only when a change is newer than the last completed
     * save; with an empty currentFile startSaver does nothing.
     */
    private void saveIfChanged()
    {
        if (isModified()) {
            AudioCacheService.this.startSaver(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
        }
    }

    /**
     * The saver intent carries only the path, so the map is registered under that path first and
     * findCache can return it by name. A repeat request for the path already being saved is
     * dropped; a request for another path replaces savingFile, after which the earlier save's
     * outcome no longer matches and the saver receiver ignores it.
     */
    private void startSaver(String filePath, AudioCacheMap _cache)
    {
        if (filePath != null && filePath.length() > 0 && _cache != null) {
            if (!filePath.equals(AudioCacheService.this.savingFile)) {
                Intent intent = new Intent(this, com.mivorio.dev130378.app230055.AudioCacheSaver.class);
                registerCache(filePath, _cache);
                intent.putExtra("com.mivorio.dev130378.app230055.extra.FILENAME", filePath);

                AudioCacheService.this.savingFile = filePath;
                // Taken before the saver starts, so any change stamped while it runs is later than
                // this value and still counts as unsaved after SAVED.
                AudioCacheService.this.saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this,intent);
            }
        }
    }

    /**
     * Makes filePath the current file. An unregistered path gets a fresh empty map (with useCurrent,
     * the current map), registered at once and filled later by the loader's LOADED broadcast. A
     * registered map is reused with this service's listeners attached. With useCurrent, merge is
     * called on it with the previous map.
     */
    private void selectCache(String filePath, boolean useCurrent)
    {
        AudioCacheMap _cache = findCache(filePath);
        if (_cache == null)
        {
            // Without useCurrent, or with no current map, a fresh map is made. With useCurrent the
            // existing object is kept and also registered under the new path, so any other
            // registry entry holding it now shares the same object.
            if (!useCurrent || AudioCacheService.this.cache == null)
                AudioCacheService.this.cache = new AudioCacheMap(cacheListener);
            AudioCacheService.this.cache.statusListener = AudioCacheService.this.cacheStatusListener;

            registerCache(filePath, AudioCacheService.this.cache);
            // Starts the loader for the path. When selectCache is reached from the LOADED handler,
            // loadingFile still equals this path, so this call does nothing and no second load
            // begins.
            loadFile(filePath);
        }
        else
        {
            _cache.cacheListener = AudioCacheService.this.cacheListener;
            _cache.statusListener = AudioCacheService.this.cacheStatusListener;
            // Merging is skipped when the registered map is already the current object, as when
            // the path was first registered from the current map.
            if (useCurrent && AudioCacheService.this.cache != null && _cache != AudioCacheService.this.cache)
                _cache.merge(AudioCacheService.this.cache);

            AudioCacheService.this.cache = _cache;
        }

        // Set after loadFile has been started; the LOADED handler compares its path with this
        // field, so a result for a path selected away in the meantime is dropped.
        AudioCacheService.this.currentFile = filePath;
    }

    /**
     * False for a null key and whenever the set is null, that is, when nothing is pending.
     */
    final boolean isPending(String key)
    {
        return (AudioCacheService.this.pendingDownloads != null && key!=null && AudioCacheService.this.pendingDownloads.contains(key));
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. Ongoing and
     * alert-once, so repeated progress updates make no new sound and the user cannot swipe the
     * notification away.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (AudioCacheService.this.notificationBuilder==null)
        {
            AudioCacheService.this.notificationBuilder =
                new NotificationCompat.Builder(AudioCacheService.this.getApplicationContext(), "audio_cache" )
                    .setContentTitle( getString(R.string.status_downloading) )
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return AudioCacheService.this.notificationBuilder;
    }

    /**
     * Saves the current map object under filePath, whatever path it was loaded from.
     */
    private void saveCache(String filePath)
    {
        startSaver(filePath, AudioCacheService.this.cache);
    }

    /**
     * Error with an empty FILE extra and no message, used where the failing path or key is not
     * passed on.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app230055.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev130378.app230055.extra.FILE", "");
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * ERROR and STATUS_CHANGE name the item in the FILE extra, while CANCELLED, LOADED and SAVED
     * use FILENAME and the download events use FROM_URI; listeners must read the matching extra.
     */
    final void broadcastErrorMessage(String key, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app230055.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev130378.app230055.extra.FILE", key);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for both loader and saver cancellations, so the FILENAME extra may name either kind of
     * file.
     */
    final void broadcastCancelled(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app230055.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev130378.app230055.extra.FILENAME", key);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a regular load or a merge-and-delete is applied; for a merge the path is the
     * absorbed file, not currentFile.
     */
    final void broadcastLoaded(String key)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app230055.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev130378.app230055.extra.FILENAME", key);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Despite the parameter names, callers pass the item key and its local file path; both
     * downloader completions and updater results send this.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app230055.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app230055.extra.TO_PATH", toPath);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Called with the item key and the deleted file's path, from deleteItem's callback and from
     * the map's cacheListener.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev130378.app230055.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev130378.app230055.extra.TO_PATH", toPath);
        AudioCacheService.this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Adds the key without touching activeDownloads; download raises the counter itself, while the
     * DOWNLOADING branch only marks.
     */
    private void markPending(String key)
    {
        if (AudioCacheService.this.pendingDownloads==null)
            AudioCacheService.this.pendingDownloads = new ArraySet<String>();

        AudioCacheService.this.pendingDownloads.add(key);
    }

    /**
     * Undoes the increment made in download when it ends without starting a download. Unlike the
     * receivers' completion branches it does not call saveIfChanged; stopForeground(true) also
     * removes the notification.
     */
    private void releaseDownload()
    {
        AudioCacheService.this.activeDownloads--;
        if (AudioCacheService.this.activeDownloads <= 0)
        {
            AudioCacheService.this.activeDownloads = 0;
            AudioCacheService.this.stopForeground(true);
        }
    }

    // Public API

    public final void setItemStatus(String key, CacheItem.CacheState status)
    {
        if (AudioCacheService.this.cache!=null)
            AudioCacheService.this.cache.setState(key, status);
    }

    public final void setItemFlag(String key, boolean flag)
    {
        if (AudioCacheService.this.cache != null)
            AudioCacheService.this.cache.setCached(key, flag);
    }

    public final void setItemProgress(String key, int progress)
    {
        if (AudioCacheService.this.cache!=null)
            AudioCacheService.this.cache.setProgress(key, progress);
    }

    /**
     * Needs a non-empty key, a current map, a network connection and the key marked as cached;
     * otherwise returns false. True means deletion was handled or started, not finished: an
     * existing file is deleted in the background and the result comes back as DELETED or ERROR,
     * while a missing file is unmarked at once without any broadcast. With an empty file path
     * nothing changes, yet true is returned.
     */
    public final boolean deleteItem(final String key)
    {
        boolean ret = false;

        if (AudioCacheService.this.cache!=null && key!=null && key.length()>0)
        {
            if (NetworkState.isOnline())
            {
                if (AudioCacheService.this.cache.isCached(key))
                {
                    final String filePath = AudioCacheService.this.cache.getFilePath(key);
                    if (filePath!=null && filePath.length()>0)
                    {
                        File file = new File(filePath);
                        if (file.exists())
                        {
                            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean deleted)
                                {
                                    if (deleted)
                                    {
                                        // The callback can run after onDestroy has set cache to
                                        // null, hence the check; the DELETED broadcast is still
                                        // sent.
                                        if (AudioCacheService.this.cache != null)
                                        {
                                            AudioCacheService.this.cache.setCached(key, false);
                                            AudioCacheService.this.cache.setState(key, CacheItem.CacheState.READY);
                                        }

                                        AudioCacheService.this.broadcastDeleted(key, filePath);
                                    }
                                    else
                                        AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file,filePath));
                                }
                            }).execute(filePath);
                        }
                        else
                        {
                            AudioCacheService.this.cache.setCached(key, false);
                            AudioCacheService.this.cache.setState(key, CacheItem.CacheState.READY);
                        }
                    }

                    ret = true;
                }
            }
        }

        return ret;
    }


    // Public API

    public final CacheItem getItem(String key)
    {
        if (AudioCacheService.this.cache != null)
            return AudioCacheService.this.cache.getItem(key);

        return CacheItem.empty();
    }

    public final boolean isDownloaded(String key)
    {
        if (AudioCacheService.this.cache != null)
            return AudioCacheService.this.cache.isDownloaded(key);

        return false;
    }

    public final boolean isCached(String key)
    {
        if (AudioCacheService.this.cache != null)
            return AudioCacheService.this.cache.isCached(key);

        return false;
    }

    /**
     * Joins the map's directory with fileName whether or not such a file exists; "" when no map is
     * held.
     */
    public final String getFilePath(String fileName)
    {
        if (AudioCacheService.this.cache != null)
            return new File(AudioCacheService.this.cache.getDirectory(), fileName).getPath();

        return "";
    }

    /**
     * Acts only on items QUEUED or DOWNLOADING in the current map. The cancel request names the
     * key, the time and currentFile; a CANCELLED broadcast that follows is handled by
     * FileDownloaderReceiver, which marks the item CANCELLED and releases its counter slot.
     */
    public final void cancelDownload(String key)
    {
        if (AudioCacheService.this.cache!=null && key!=null && key.length()>0)
        {
            CacheItem.CacheState state = AudioCacheService.this.cache.getState(key);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
            {
                Intent intent = new Intent("com.mivorio.dev130378.app230055.FileDownloader.action.CANCEL", null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev130378.app230055.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev130378.app230055.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFile);

                AudioCacheService.this.startService(intent);
            }
        }
    }

    /**
     * Returns true when the key is already pending (without touching the counter), already cached
     * with its file present (ALREADY_IN_CACHE is sent), or handed to FileDownloader; false for an
     * empty key, no map, or no network. forced skips the cached check, so a cached key is
     * downloaded again under a newly created file name. Only the hand-off case leaves the counter
     * raised until a receiver releases it.
     */
    public final boolean download(String key, boolean forced, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isPending(key))
            return true;

        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        // The counter is raised and the service put in the foreground before the key, cache and
        // network are checked. The receivers lower it once per finished, cancelled or failed
        // download and stop the foreground state at zero. When no download is started, it is
        // lowered again here before returning.
        AudioCacheService.this.activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if (AudioCacheService.this.cache!=null && key!=null && key.length()>0)
        {
            // An item flagged cached whose file is gone falls through and is downloaded again.
            if (!forced && AudioCacheService.this.cache.isCached(key))
            {
                String filePath = AudioCacheService.this.cache.getFilePath(key);
                File file = new File( filePath );
                if (file.exists())
                {
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheState.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev130378.app230055.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", key);
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.TO_PATH", filePath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(intent);

                    releaseDownload();
                    return true;
                }
            }

            if (NetworkState.isOnline())
            {
                // QUEUED is set before the request is sent, which is one of the states
                // cancelDownload accepts. The directory is created if missing, and the new file
                // name is recorded before getFilePath is read for TO_PATH.
                AudioCacheService.this.cache.setState(key, CacheItem.CacheState.QUEUED);

                new File(AudioCacheService.this.cache.getDirectory()).mkdirs();
                String fileName = AudioCacheService.this.cache.createFileName(key);
                AudioCacheService.this.cache.setFileName(key, fileName);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", key);
                intent.putExtra("com.mivorio.dev130378.app230055.extra.TO_PATH", AudioCacheService.this.cache.getFilePath(key));
                intent.putExtra("com.mivorio.dev130378.app230055.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", autoplay);
                // Tags the request with the file current now; FileDownloaderReceiver compares it
                // with currentFile, so results arriving after another file is selected are routed
                // to AudioCacheUpdater instead of this map.
                intent.putExtra("com.mivorio.dev130378.app230055.extra.AUDIO_CACHE_FILENAME", AudioCacheService.this.currentFile);
                intent.putExtra("com.mivorio.dev130378.app230055.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent!=null)
                    intent.putExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT", autoplayIntent);

                // OVERWRITE is always false here, even for a forced download, and responses of
                // type text/html are listed as unacceptable.
                intent.putExtra("com.mivorio.dev130378.app230055.extra.OVERWRITE", false);
                ArrayList<String> exclusions = new ArrayList<String>();
                exclusions.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev130378.app230055.extra.UNACCEPTABLE_MIME_TYPES", exclusions);

                AudioCacheService.this.startService(intent);
                // Marked after the request is sent; until a completion branch removes the key,
                // further download calls for it return true at once.
                markPending(key);

                return true;
            }
        }

        releaseDownload();
        return false;
    }

    public final boolean downloadFile(String key)
    {
        // Plain download: not forced, no autoplay, no autoplay intent.
        return download(key,false,false,null);
    }

    // System calls

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance, through which callers reach
        // the public methods.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Order matters: broadcastManager is set first because every later registration uses it, the
     * map directory is fixed under the app's files dir, and the notification channel exists before
     * any startForeground call.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        AudioCacheService.this.broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        AudioCacheMap.setDirectory(new File(getFilesDir(), "audio_cache").getPath());

        AudioCacheService.this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel id matches the builder's; low importance, with lights, vibration and badge off,
        // and hidden from the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String CHANNEL_ID = "audio_cache";

            String CHANNEL_NAME = getString( R.string.audio_manager_notification_channel );

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            AudioCacheService.this.notificationManager.createNotificationChannel(channel);

        }

        // EMPTY_CACHE is a static map shared across the process, so it is replaced by a new map
        // before this service's listener is attached.
        if (AudioCacheService.this.cache==null || AudioCacheService.this.cache==AudioCacheMap.EMPTY_CACHE)
            AudioCacheService.this.cache = new AudioCacheMap( AudioCacheService.this.cacheListener );

        AudioCacheService.this.cache.statusListener = AudioCacheService.this.cacheStatusListener;

        if (AudioCacheService.this.downloaderReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app230055.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            AudioCacheService.this.downloaderReceiver = new FileDownloaderReceiver();
            if (AudioCacheService.this.downloaderReceiver!=null)
                AudioCacheService.this.broadcastManager.registerReceiver(AudioCacheService.this.downloaderReceiver, filter);
        }

        if (AudioCacheService.this.saverReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app230055.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            AudioCacheService.this.saverReceiver = new AudioCacheSaverReceiver();
            if (AudioCacheService.this.saverReceiver!=null)
            {
                AudioCacheService.this.broadcastManager.registerReceiver(AudioCacheService.this.saverReceiver, filter);
                // savingFile and loadingFile start as "" only once their receiver is in place.
                AudioCacheService.this.savingFile = "";
            }
        }

        if (AudioCacheService.this.loaderReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev130378.app230055.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev130378.app230055.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app230055.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            AudioCacheService.this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (AudioCacheService.this.loaderReceiver!=null)
            {
                AudioCacheService.this.broadcastManager.registerReceiver(AudioCacheService.this.loaderReceiver, filter);
                AudioCacheService.this.loadingFile = "";
            }
        }

        if (AudioCacheService.this.updaterReceiver==null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev130378.app230055.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev130378.app230055.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev130378.app230055.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            AudioCacheService.this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (AudioCacheService.this.updaterReceiver!=null)
                AudioCacheService.this.broadcastManager.registerReceiver(AudioCacheService.this.updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first, so worker outcomes that arrive afterwards are not handled.
     * savingFile is reset before saveIfChanged, so a final save of currentFile is still started
     * even if one was in flight, though its outcome is not observed.
     */
    @Override
    public void onDestroy()
    {
        if (AudioCacheService.this.downloaderReceiver!=null)
        {
            AudioCacheService.this.broadcastManager.unregisterReceiver(AudioCacheService.this.downloaderReceiver);
            AudioCacheService.this.downloaderReceiver = null;
        }

        if (AudioCacheService.this.saverReceiver!=null)
        {
            AudioCacheService.this.broadcastManager.unregisterReceiver(AudioCacheService.this.saverReceiver);
            AudioCacheService.this.saverReceiver = null;
            AudioCacheService.this.savingFile = "";
        }

        if (AudioCacheService.this.loaderReceiver!=null)
        {
            AudioCacheService.this.broadcastManager.unregisterReceiver(AudioCacheService.this.loaderReceiver);
            AudioCacheService.this.loaderReceiver = null;
            AudioCacheService.this.loadingFile = "";
        }

        if (AudioCacheService.this.updaterReceiver!=null)
        {
            AudioCacheService.this.broadcastManager.unregisterReceiver(AudioCacheService.this.updaterReceiver);
            AudioCacheService.this.updaterReceiver = null;
        }

        saveIfChanged();

        // Maps stay in the static registry after the service is gone. The listeners of every
        // registered map and of the current map are detached so none calls back into this
        // destroyed instance.
        if (cacheMaps!=null)
        {
            for (AudioCacheMap m : cacheMaps.values())
            {
                if (m.statusListener == AudioCacheService.this.cacheStatusListener)
                    m.statusListener = null;
                if (m.cacheListener == AudioCacheService.this.cacheListener)
                    m.cacheListener = null;
            }
        }
        if (AudioCacheService.this.cache!=null)
        {
            AudioCacheService.this.cache.statusListener = null;
            AudioCacheService.this.cache.cacheListener = null;
        }
        // With the field cleared, the public methods fall back to their no-map results.
        AudioCacheService.this.cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * With START_NOT_STICKY, a killed service is restarted only for pending start intents. START
     * and SET_ITEM only bring the service up; every other action maps to one method.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        int ret = START_NOT_STICKY;
        String action = intent.getAction();

        if (action.equals("com.mivorio.dev130378.app230055.AudioCache.action.START"))
        {

        }
        else if (action.equals("com.mivorio.dev130378.app230055.AudioCache.action.SAVE_CACHE"))
        {
            String filePath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FILENAME");
            // An empty or missing FILENAME falls back to currentFile; when both are empty,
            // saveCache and loadFile ignore the request.
            if ((filePath==null||filePath.length()==0) && AudioCacheService.this.currentFile!=null && AudioCacheService.this.currentFile.length()>0)
                filePath = AudioCacheService.this.currentFile;

            // With ONLY_IF_CHANGED the save runs only while isModified holds. Example:
            // lastChangeTime 500 and lastSaveTime 800 skip the save; without the extra it runs
            // regardless.
            if (!intent.getBooleanExtra("com.mivorio.dev130378.app230055.extra.ONLY_IF_CHANGED", false) || isModified())
                saveCache(filePath);
        }
        else if (action.equals("com.mivorio.dev130378.app230055.AudioCache.action.LOAD_CACHE"))
        {
            String filePath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FILENAME");
            if ((filePath==null||filePath.length()==0) && AudioCacheService.this.currentFile!=null && AudioCacheService.this.currentFile.length()>0)
                filePath = AudioCacheService.this.currentFile;

            loadFile(filePath);
        }
        else if (action.equals("com.mivorio.dev130378.app230055.AudioCache.action.SET_ITEM"))
        {

        }
        else if (action.equals("com.mivorio.dev130378.app230055.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FROM_URI");
            // autoplayIntent may be null; download adds it to the request only when present.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT");
            boolean forced = intent.getBooleanExtra("com.mivorio.dev130378.app230055.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
            download(key,forced,autoPlay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev130378.app230055.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FROM_URI");
            deleteItem(key);
        }

        return ret;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    /**
     * Handles loader outcomes for regular loads, matched by path against loadingFile or
     * currentFile, and for merge-and-delete loads, marked by MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A merge LOADED for the current file is not applied, and a regular LOADED for a path
            // no longer current is dropped without clearing loadingFile.
            if ("com.mivorio.dev130378.app230055.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filePath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FILENAME");
                boolean deleteAfter = false;
                if (filePath!=null && filePath.length()>0)
                {
                    boolean doneProcessing = false;

                    deleteAfter = intent.getBooleanExtra("com.mivorio.dev130378.app230055.extra.MERGE_AND_DELETE", false);
                    // Merge the loaded cache into the current one, then delete its file
                    if (deleteAfter && filePath!=null && filePath.length()>0 && !filePath.equals(AudioCacheService.this.currentFile))
                    {
                        AudioCacheMap _cache = findCache(filePath);
                        if (_cache!=null)
                        {
                            if (_cache!=null)
                            {
                                _cache.cacheListener = AudioCacheService.this.cacheListener;
                                _cache.statusListener = AudioCacheService.this.cacheStatusListener;
                                // merge is called on the loaded map with the current one, and the
                                // loaded map then replaces it as the current map, registered under
                                // currentFile.
                                if (_cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                    _cache.merge(AudioCacheService.this.cache);

                                AudioCacheService.this.cache = _cache;

                                registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; the delete's result is not used.
                            File file = AudioCacheService.this.getFileStreamPath(filePath);
                            final String absPath = file.getAbsolutePath();

                            if (file.exists())
                            {
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean deleted)
                                        {
                                            // Nothing do here
                                        }
                                    }).execute(absPath);
                            }

                            // Flagging the path and dropping its registry entry keep
                            // mergeAndDelete from loading it again and findCache from returning
                            // the absorbed map.
                            markNotFound(AudioCacheService.this,filePath);
                            if (filePath!=null && filePath.length()>0 && cacheMaps!=null)
                                cacheMaps.remove(filePath);

                            doneProcessing = true;
                        }
                    }

                    // Stamping lastChangeTime makes the merged or loaded map count as unsaved, so
                    // the next saveIfChanged writes it out. When the merge branch finds no loaded
                    // map, nothing is done at all.
                    if (doneProcessing)
                    {
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filePath);
                    }
                    else if (!deleteAfter)
                    {
                        if (filePath.equals(AudioCacheService.this.currentFile))
                        {
                            // With the loaded path as currentFile, selectCache reuses a registered
                            // map and calls merge on it with the in-memory one when they differ;
                            // loadingFile still equals the path here, so its loadFile call is
                            // skipped.
                            AudioCacheService.this.selectCache(filePath, true);
                            if (filePath.equals(AudioCacheService.this.queuedFile))
                                AudioCacheService.this.queuedFile = "";

                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(filePath);
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app230055.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filePath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FILENAME");
                if (filePath!=null && filePath.equals(AudioCacheService.this.loadingFile))
                {
                    AudioCacheService.this.broadcastCancelled(filePath);
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("com.mivorio.dev130378.app230055.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filePath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FILENAME");

                boolean deleteAfter = intent.getBooleanExtra("com.mivorio.dev130378.app230055.extra.MERGE_AND_DELETE", false);
                if (deleteAfter)
                {
                    markNotFound(AudioCacheService.this, filePath);
                }
                else
                {
                    if (filePath!=null && filePath.equals(AudioCacheService.this.loadingFile))
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev130378.app230055.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filePath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FILENAME");
                boolean deleteAfter = intent.getBooleanExtra("com.mivorio.dev130378.app230055.extra.MERGE_AND_DELETE", false);
                if (!deleteAfter)
                {
                    if (filePath != null && filePath.equals(AudioCacheService.this.loadingFile))
                    {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }
        }
    }
    /**
     * All three outcomes clear savingFile and start a queued load; only SAVED advances
     * lastSaveTime, so a cancelled or failed save leaves the changes counted as unsaved.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filePath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FILENAME");
                if (filePath!=null && filePath.equals(AudioCacheService.this.savingFile))
                {
                    // Completing a save makes isModified false unless a status change came after
                    // the save started.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;

                    Intent _intent = new Intent();
                    _intent.setAction("com.mivorio.dev130378.app230055.AudioCache.broadcast.SAVED");
                    _intent.addCategory("android.intent.category.DEFAULT");
                    _intent.putExtra("com.mivorio.dev130378.app230055.extra.FILENAME", filePath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(_intent);

                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile!=null && AudioCacheService.this.queuedFile.length()>0)
                    {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev130378.app230055.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filePath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FILENAME");
                if (filePath!=null && filePath.equals(AudioCacheService.this.savingFile))
                {
                    AudioCacheService.this.broadcastCancelled(filePath);

                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile!=null && AudioCacheService.this.queuedFile.length()>0)
                    {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev130378.app230055.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filePath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FILENAME");
                if (filePath!=null && filePath.equals(AudioCacheService.this.savingFile))
                {
                    AudioCacheService.this.broadcastError();

                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile!=null && AudioCacheService.this.queuedFile.length()>0)
                    {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results of AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache file. Each branch releases a counter slot only for keys still
     * pending, so a download already released by FileDownloaderReceiver is not released twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev130378.app230055.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.KEY");
                if (key!=null && key.length()>0)
                {
                    String filePath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                    if (autoplay)
                    {
                        PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT");
                        if (autoplay_intent != null)
                        {
                            // A cancelled PendingIntent is ignored; the download is still reported
                            // and released.
                            try
                            {
                                autoplay_intent.send();
                            }
                            catch (PendingIntent.CanceledException ce)
                            {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast whether or not the key is pending; only a pending
                    // key also gives back its counter slot, and the last slot saves changes and
                    // leaves the foreground.
                    if (isPending(key))
                    {
                        if (AudioCacheService.this.pendingDownloads != null)
                        {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty() )
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, filePath);

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0)
                        {
                            AudioCacheService.this.activeDownloads = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                    else
                    {
                        AudioCacheService.this.broadcastDownloaded(key, filePath);
                    }
                }
            }
            else if ("com.mivorio.dev130378.app230055.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancellation results only release a pending key; no event is broadcast for them.
                String key = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.KEY");
                if (key!=null && key.length()>0 && isPending(key) )
                {
                    if (AudioCacheService.this.pendingDownloads != null)
                    {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty() )
                            AudioCacheService.this.pendingDownloads = null;
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;

                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
            else if ("com.mivorio.dev130378.app230055.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Error results, like cancellations, only release a pending key and broadcast
                // nothing.
                String key = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.KEY");
                if (key!=null && key.length()>0 && isPending(key) )
                {
                    if (AudioCacheService.this.pendingDownloads != null)
                    {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty() )
                            AudioCacheService.this.pendingDownloads = null;
                    }

                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0)
                    {
                        AudioCacheService.this.activeDownloads = 0;

                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Filters downloader broadcasts by their AUDIO_CACHE_FILENAME tag: events for the current
     * file, or for keys the current map reports as downloaded, update this map, and a DOWNLOADED
     * event tagged with another file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            String filePath = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.AUDIO_CACHE_FILENAME");
            // Example: a download requested while currentFile was "a" carries "a"; after
            // selectFile("b") its events have isCurrent false and reach this map only through the
            // isDownloaded check.
            boolean isCurrent = (filePath!=null && filePath.equals(AudioCacheService.this.currentFile));
            if ("com.mivorio.dev130378.app230055.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FROM_URI");
                if (key!=null && key.length()>0 && (isCurrent || AudioCacheService.this.cache.isDownloaded(key)) )
                {
                    String path = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.TO_PATH");
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // Marking here makes the later completion branch treat the key as this
                    // instance's download.
                    markPending(key);

                    Intent _intent = new Intent();
                    _intent.setAction("com.mivorio.dev130378.app230055.AudioCache.broadcast.DOWNLOADING");
                    _intent.addCategory("android.intent.category.DEFAULT");
                    _intent.putExtra("com.mivorio.dev130378.app230055.extra.FROM_URI", key);
                    _intent.putExtra("com.mivorio.dev130378.app230055.extra.TO_PATH", path);
                    AudioCacheService.this.broadcastManager.sendBroadcast(_intent);
                }
            }

            if ("com.mivorio.dev130378.app230055.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FROM_URI");
                if (key!=null && key.length()>0)
                {
                    if (isCurrent || AudioCacheService.this.cache.isDownloaded(key) )
                    {
                        String path = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.TO_PATH");
                        AudioCacheService.this.cache.setCached(key, true);
                        AudioCacheService.this.cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent autoplay_intent = intent.getParcelableExtra("com.mivorio.dev130378.app230055.extra.AUTOPLAY_INTENT");
                            if (autoplay_intent != null)
                            {
                                try
                                {
                                    autoplay_intent.send();
                                }
                                catch (PendingIntent.CanceledException ce)
                                {
                                }
                            }
                        }

                        // forSelf is computed before the key leaves the set, after which isPending
                        // would be false. Only forSelf results release a counter slot, and the
                        // last one saves pending changes before leaving the foreground.
                        boolean forSelf = isCurrent || isPending(key);
                        if (AudioCacheService.this.pendingDownloads!=null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty() )
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        if (forSelf)
                        {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads<=0)
                            {
                                AudioCacheService.this.activeDownloads = 0;

                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there
                    if (!isCurrent)
                    {
                        String path = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.TO_PATH");
                        if (filePath!=null&&filePath.length()>0 && key!=null&&key.length()>0 && path!=null&&path.length()>0)
                        {
                            Intent _intent = new Intent("com.mivorio.dev130378.app230055.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                _intent.putExtras(intent.getExtras());
                            _intent.putExtra("com.mivorio.dev130378.app230055.extra.AUDIO_CACHE_FILENAME",filePath);
                            _intent.putExtra("com.mivorio.dev130378.app230055.extra.KEY", key);
                            _intent.putExtra("com.mivorio.dev130378.app230055.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this,_intent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app230055.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FROM_URI");
                if (key!=null && key.length()>0 && ( isCurrent || AudioCacheService.this.cache.isDownloaded(key) ))
                {
                    // Missing byte counts default to 0. The label is the last segment of TO_PATH,
                    // split on '/' or else '\\'; for example "dir/song.mp3" becomes "song.mp3",
                    // and a name without a separator stays whole.
                    long progress = intent.getLongExtra("com.mivorio.dev130378.app230055.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.mivorio.dev130378.app230055.extra.TOTAL_BYTES", 0);
                    String label = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.TO_PATH");

                    int sep_idx = -1;
                    if (label!=null)
                    {
                        sep_idx = label.lastIndexOf('/');
                        if (sep_idx < 0)
                            sep_idx = label.lastIndexOf('\\');
                        if (sep_idx >= 0)
                            label = label.substring(sep_idx + 1);
                    }
                    else
                    {
                        label = "";
                    }

                    // Posted under the same id as the startForeground notification, so it replaces
                    // that notification's text and bar; the long byte counts are cast to int for
                    // setProgress.
                    Notification notification = getNotificationBuilder()
                        .setContentText(label)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification,notification);
                }
            }
            else if ("com.mivorio.dev130378.app230055.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FROM_URI");
                if (key!=null && key.length()>0 && ( isCurrent || AudioCacheService.this.cache.isDownloaded(key)) )
                {
                    // CANCELLED is set for any matching event, but the counter is released only
                    // when the download is tagged with the current file or still pending.
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheState.CANCELLED);

                    if (isCurrent || isPending(key))
                    {
                        if (AudioCacheService.this.pendingDownloads!=null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty() )
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads<=0)
                        {
                            AudioCacheService.this.activeDownloads = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev130378.app230055.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.FROM_URI");
                if (key!=null && key.length()>0 && ( isCurrent || AudioCacheService.this.cache.isDownloaded(key)) )
                {
                    AudioCacheService.this.cache.setState(key, CacheItem.CacheState.ERROR);

                    // A non-empty downloader message is passed on with the key; otherwise a
                    // generic error with an empty FILE extra is sent.
                    String error = intent.getStringExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE");
                    if(error!=null && error.length()>0)
                    {
                        Intent _intent = new Intent();
                        _intent.setAction("com.mivorio.dev130378.app230055.AudioCache.broadcast.ERROR");
                        _intent.addCategory("android.intent.category.DEFAULT");
                        _intent.putExtra("com.mivorio.dev130378.app230055.extra.ERROR_MESSAGE", error);
                        _intent.putExtra("com.mivorio.dev130378.app230055.extra.FILE", key);
                        AudioCacheService.this.broadcastManager.sendBroadcast(_intent);
                    }
                    else
                    {
                        AudioCacheService.this.broadcastError();
                    }

                    // As with cancellation, the error is reported for any matching event, but only
                    // a current-file or pending download releases a counter slot.
                    if (isCurrent || isPending(key))
                    {
                        if (AudioCacheService.this.pendingDownloads!=null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty() )
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads<=0)
                        {
                            AudioCacheService.this.activeDownloads = 0;

                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * A repeat request for the path already loading is dropped; a different path replaces
     * loadingFile, so the CANCELLED, FILE_NOT_FOUND and ERROR outcomes of the earlier load are
     * then ignored. Clearing queuedFile keeps the saver receiver from loading the same path again.
     */
    final void loadFile(String filePath)
    {
        if (filePath!=null && filePath.length()>0)
        {
            if (!filePath.equals(AudioCacheService.this.loadingFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev130378.app230055.extra.FILENAME", filePath);

                AudioCacheService.this.loadingFile = filePath;
                AudioCacheService.this.startService(intent);

                if (filePath.equals(AudioCacheService.this.queuedFile))
                    AudioCacheService.this.queuedFile = "";
            }
        }
    }

    /**
     * Asks the loader to read another cache file so the LOADED handler can merge it into the
     * current map and delete the file. Skipped for the current file and for paths flagged by
     * markNotFound; loadingFile is not touched, so a regular load in progress is unaffected.
     */
    public final void mergeAndDelete(String filePath)
    {
        if (filePath.length()>0)
        {
            boolean notFound = false;

            if (filePath.length()>0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs!=null)
                    notFound = prefs.getBoolean("notfound_" + filePath,false);
            }

            if (!notFound && !filePath.equals(AudioCacheService.this.currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev130378.app230055.extra.FILENAME", filePath);
                intent.putExtra("com.mivorio.dev130378.app230055.extra.MERGE_AND_DELETE",true);

                AudioCacheService.this.startService(intent);
            }
        }
    }

    /**
     * Selecting the current path does nothing. The first selection adopts the in-memory map under
     * the new path; later ones register and save the current map under its old path, then switch
     * to the new path's registered map or to a fresh one that gets loaded. Example: with
     * currentFile "a", selecting "b" saves "a" and looks "b" up in the registry. When no map is
     * held, no save is made.
     */
    public final void selectFile(String filePath)
    {
        if (filePath.length()>0)
        {
            if (AudioCacheService.this.cache!=null)
            {
                if (filePath.equals(AudioCacheService.this.currentFile))
                    return;

                if (AudioCacheService.this.currentFile==null || AudioCacheService.this.currentFile.length()<=0)
                {
                    selectCache(filePath, true);
                    return;
                }

                registerCache(AudioCacheService.this.currentFile, AudioCacheService.this.cache);
                saveCache(AudioCacheService.this.currentFile);
            }

            selectCache(filePath, false);
        }
    }
}
