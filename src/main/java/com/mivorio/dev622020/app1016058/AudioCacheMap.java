package com.mivorio.dev622020.app1016058;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe LRU map from a source URI to its CacheItem. The least recently used entry is dropped
 * beyond the capacity, and its downloaded file is deleted. Saved as JSON in the app's files
 * directory: {"version":1,"items":[{"key","file","cached","state","progress"},...]} in LRU order.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        /** file is the key (source URI), fileName the path of the deleted file. */
        void onDelete(String file, String fileName, boolean deleted);
    }

    /** Stands for "no map"; compared by reference. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Where downloads go; set from a Context by init. */
    private static volatile String directory;

    public volatile DeleteListener deleteCallback;
    public volatile CacheServiceHandle.StatusListener statusCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                if (item.cached && item.fileName.length() > 0) {
                    boolean deleted = new File(item.fileName).delete();
                    DeleteListener listener = AudioCacheMap.this.deleteCallback;
                    if (listener != null) {
                        listener.onDelete(eldest.getKey(), item.fileName, deleted);
                    }
                }
                return true;
            }
        };
    }

    /**
     * Sets the download directory: "audio_cache" in the app's external music folder, or in its
     * files folder when there is no external storage.
     */
    static void init(Context context) {
        File base = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
        if (base == null) {
            base = context.getFilesDir();
        }
        directory = new File(base, "audio_cache").getPath();
    }

    public String getDirectory() {
        String dir = directory;
        return dir != null ? dir : "";
    }

    /** A new path in the download directory for the key. */
    public String allocatePath(String key) {
        String name = Integer.toHexString(key.hashCode()) + "_" + URLUtil.guessFileName(key, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The path of the key's entry; otherwise the argument taken as a file name: an absolute one
     * unchanged, a relative one inside the download directory.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        if (item != null) {
            return item.fileName;
        }
        if (new File(key).isAbsolute()) {
            return key;
        }
        return new File(getDirectory(), key).getPath();
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    /** True when the key has an entry, whatever its state. */
    public synchronized boolean isDownloaded(String key) {
        return items.containsKey(key);
    }

    /** True when the key's file is downloaded and kept. */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** A copy of the key's entry, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public synchronized void setFlag(String key, boolean cached) {
        CacheItem item = entry(key);
        item.cached = cached;
        changed(key, item);
    }

    public synchronized void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        item.state = state;
        changed(key, item);
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        item.fileName = path;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = entry(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress, CacheItem.CacheState state) {
        CacheItem item = entry(key);
        item.progress = progress;
        item.state = state;
        changed(key, item);
    }

    /** Copies all entries of other into this map; other's entry wins on the same key. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * Writes the map to filename in the files directory through a temporary file. A cancel leaves
     * the old file as it was and returns normally.
     */
    public void save(Context context, String filename, Cancelable cancelable) throws IOException {
        String json;
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
                if (cancelable.isCancelled()) {
                    return;
                }
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("file", item.fileName)
                        .put("cached", item.cached)
                        .put("state", item.state.name())
                        .put("progress", item.progress));
            }
            json = new JSONObject().put("version", 1).put("items", array).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        File file = context.getFileStreamPath(filename);
        // One temporary file per thread: the saver and the updater may write the same name.
        File temp = new File(file.getPath() + "." + Thread.currentThread().getId() + ".tmp");
        boolean renamed = false;
        try {
            Writer writer = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8");
            try {
                writer.write(json);
            } finally {
                writer.close();
            }
            if (cancelable.isCancelled()) {
                return;
            }
            renamed = temp.renameTo(file);
            if (!renamed) {
                throw new IOException("Unable to rename " + temp + " to " + file);
            }
        } finally {
            if (!renamed) {
                temp.delete();
            }
        }
    }

    /**
     * Reads a map saved by save into a new map. Throws FileNotFoundException when there is no
     * such file; a cancel returns the entries read so far.
     */
    public static AudioCacheMap load(Context context, String filename, Cancelable cancelable) throws IOException {
        StringBuilder text = new StringBuilder();
        Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8");
        try {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                text.append(buffer, 0, count);
            }
        } finally {
            reader.close();
        }
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONObject(text.toString()).getJSONArray("items");
            for (int i = 0; i < array.length() && !cancelable.isCancelled(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.fileName = entry.optString("file", "");
                item.cached = entry.optBoolean("cached");
                item.state = stateOf(entry.optString("state"));
                item.progress = entry.optInt("progress");
                map.items.put(entry.getString("key"), item);
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return map;
    }

    private static CacheItem.CacheState stateOf(String name) {
        try {
            return CacheItem.CacheState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.CacheState.NONE;
        }
    }

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    /** Creates the key's entry when absent. */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /** Every change is reported, so the service sees the map as changed and saves it. */
    private void changed(String key, CacheItem item) {
        CacheServiceHandle.StatusListener listener = statusCallback;
        if (listener != null) {
            listener.onStatusChanged(key, item.state);
        }
    }
}
