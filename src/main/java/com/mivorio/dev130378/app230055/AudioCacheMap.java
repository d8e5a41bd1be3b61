package com.mivorio.dev130378.app230055;

import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The offline cache's index: a {@link CacheItem} for each track, keyed by the track's URI. Its
 * items' files all live in one cache directory. Each change to an item is told to the
 * {@link #statusListener}; a file that a merge leaves unused is deleted and the outcome told to the
 * {@link #cacheListener}. AudioCacheSaver and AudioCacheLoader keep it in the cache files as JSON.
 * Screens read it from their cache pass while the service changes it, so access is synchronized.
 */
public class AudioCacheMap {

    public interface CacheListener {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    private static volatile String directory;

    CacheListener cacheListener;
    StatusListener statusListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(CacheListener cacheListener) {
        this.cacheListener = cacheListener;
    }

    /** Sets the directory that holds the cached files of every map. */
    static void setDirectory(String path) {
        directory = path;
    }

    public String getDirectory() {
        return directory;
    }

    /** A copy of the item kept for key, or a blank one when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** True when the map holds an item for key. */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /** True when key's item is flagged as having its file in the cache. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flagged;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** The full path of key's file, or "" when it has none. */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item == null || item.fileName == null || item.fileName.length() == 0)
            return "";
        return new File(directory, item.fileName).getPath();
    }

    /** A file name for key's download, the same each time for the same key. */
    public String createFileName(String key) {
        return Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
    }

    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.state != state;
            item.state = state;
        }
        if (changed)
            changed(key);
    }

    public void setCached(String key, boolean flag) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.flagged != flag;
            item.flagged = flag;
        }
        if (changed)
            changed(key);
    }

    public void setProgress(String key, int progress) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.progress != progress;
            item.progress = progress;
        }
        if (changed)
            changed(key);
    }

    public void setFileName(String key, String fileName) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = !fileName.equals(item.fileName);
            item.fileName = fileName;
        }
        if (changed)
            changed(key);
    }

    /**
     * Puts other's items into this map; where both hold a key, other's item wins, keeping this
     * map's file when other's has none. A file of this map that the winning item no longer names
     * is deleted.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        synchronized (other) {
            incoming = new LinkedHashMap<String, CacheItem>(other.items);
        }
        final List<String[]> unused = new ArrayList<String[]>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue().copy();
                if (mine != null && mine.fileName.length() > 0) {
                    if (item.fileName.length() == 0) {
                        item.fileName = mine.fileName;
                        item.flagged = mine.flagged;
                    } else if (!item.fileName.equals(mine.fileName)) {
                        unused.add(new String[] { entry.getKey(), new File(directory, mine.fileName).getPath() });
                    }
                }
                items.put(entry.getKey(), item);
            }
        }
        for (final String[] file : unused) {
            if (new File(file[1]).exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean deleted) {
                        if (cacheListener != null)
                            cacheListener.onFileDeleted(file[0], file[1], deleted);
                    }
                }).execute(file[1]);
            }
        }
    }

    /** Writes the map to file as JSON, through a temporary file beside it. */
    void save(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                JSONObject value = new JSONObject();
                value.put("state", item.state.name());
                value.put("flagged", item.flagged);
                value.put("fileName", item.fileName);
                value.put("progress", item.progress);
                json.put(entry.getKey(), value);
            }
        }
        File temp = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
        Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
        try {
            out.write(json.toString());
        } finally {
            out.close();
        }
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }

    /** Reads a map that {@link #save} wrote. */
    static AudioCacheMap load(File file) throws IOException, JSONException {
        byte[] bytes = new byte[(int) file.length()];
        DataInputStream in = new DataInputStream(new FileInputStream(file));
        try {
            in.readFully(bytes);
        } finally {
            in.close();
        }
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject value = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(value.getString("state"));
            item.flagged = value.getBoolean("flagged");
            item.fileName = value.getString("fileName");
            item.progress = value.getInt("progress");
            map.items.put(key, item);
        }
        return map;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, getState(key));
    }
}
