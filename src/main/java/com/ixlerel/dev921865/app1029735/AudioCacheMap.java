/*
 * Holds the cache's items in an access-ordered LinkedHashMap, so reads and writes both count as
 * use when choosing what to evict. Setters create missing entries through entry(), which means any
 * setter can push the map over its limit and delete the least used item's file. Paths are made
 * unique per uri by newFilePath, and getFilePath resolves keys, absolute paths and bare file
 * names. load and save use a versioned binary format; mergeFrom copies another map in while
 * holding only one lock at a time.
 */
package com.ixlerel.dev921865.app1029735;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by track uri, with the least recently used one dropped, file and all, once there
 * are more than the given number. Its files are in one folder on external storage; the map itself
 * is saved in a private file. The screens' tasks and the saver use it off the main thread.
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * A shared map with the default size and no listeners.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();
    /**
     * Written as the first int of each saved file; load rejects any file with a different number.
     */
    private static final int VERSION = 1;

    /**
     * Called inside the synchronized setStatus, while this map's lock is held.
     */
    AudioCacheController.CacheStatusListener statusListener;
    FileDeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int maxEntries, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument makes the order access order, so get and put move an entry to the end
        // and the eldest entry is the least recently used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // For example, with maxEntries 3, the put that adds a fourth key removes the
                // eldest entry here.
                if (size() <= maxEntries) {
                    return false;
                }
                String path = eldest.getValue().filePath;
                // Nothing is deleted for an empty path or a missing file, and the listener is told
                // only when a deletion was attempted.
                if (path.length() > 0 && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
                    }
                }
                // The entry is dropped even when deleting the file failed.
                return true;
            }
        };
    }

    /** The entry of the key, made when there is none; null for no key. */
    private CacheItem entry(String key) {
        // Null and empty keys are never stored, so the setters ignore them.
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // This put can evict another entry, file and all, through removeEldestEntry.
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = entry(key);
        // With a null status nothing changes and no one is told, though the entry is still
        // created.
        if (item != null && status != null) {
            item.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    /**
     * Two separately locked calls, so another thread can see the new size before the new status.
     */
    public void setSizeAndStatus(String key, int size, CacheItem.CacheState status) {
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Sets the downloaded flag that isCached and mergeFrom read.
     */
    public synchronized void setPinned(String key, boolean downloaded) {
        CacheItem item = entry(key);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    public synchronized void setSize(String key, int size) {
        CacheItem item = entry(key);
        if (item != null) {
            item.size = size;
        }
    }

    public synchronized void setPath(String key, String path) {
        CacheItem item = entry(key);
        if (item != null) {
            // A null path is stored as an empty one, so filePath is never null for items set here.
            item.filePath = path == null ? "" : path;
        }
    }

    public synchronized boolean hasItem(String key) {
        // containsKey does not count as use, so this does not change eviction order.
        return key != null && items.containsKey(key);
    }

    /** Whether the key's file has been downloaded. */
    public synchronized boolean isCached(String key) {
        // items.get counts as use, so checking an item moves it away from eviction.
        CacheItem item = key == null ? null : items.get(key);
        return item != null && item.downloaded;
    }

    /** A copy of the key's item, so later changes to the map do not show in it. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        // An unknown key gives CacheItem.empty(), not null.
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).status;
    }

    /**
     * The file of a key; given a stored path instead, the same path, and given a file name, that
     * name in the cache folder. "" when there is none.
     */
    public synchronized String getFilePath(String keyOrPath) {
        if (keyOrPath == null) {
            return "";
        }
        // A key is looked up first. For example, "song.mp3" that is not a key resolves to the
        // cache folder plus "/song.mp3", "/sdcard/a.mp3" comes back as is, and "a/b.mp3" gives "".
        CacheItem item = items.get(keyOrPath);
        if (item != null) {
            return item.filePath;
        }
        if (keyOrPath.startsWith("/")) {
            return keyOrPath;
        }
        return keyOrPath.length() > 0 && keyOrPath.indexOf('/') < 0 ? new File(getDirectory(), keyOrPath).getPath() : "";
    }

    public String getFileName(String key) {
        String path = getFilePath(key);
        // lastIndexOf gives -1 when there is no slash, so a bare name is returned whole and an
        // empty path stays empty.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The cache folder: the app's folder on external storage. */
    public String getDirectory() {
        // Built from the package name, so the folder is the same however the map was made.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio_cache").getPath();
    }

    /** A path in the cache folder, named after the uri, that no other item uses. */
    public synchronized String newFilePath(String uri) {
        // For example, if "song.mp3" is used by another uri, the loop tries "song_1.mp3", then
        // "song_2.mp3", and so on. A name whose only dot is at the start keeps the whole name as
        // its base.
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getPath();
        for (int n = 1; isPathTaken(path, uri); n++) {
            path = new File(getDirectory(), base + "_" + n + extension).getPath();
        }
        return path;
    }

    private boolean isPathTaken(String path, String uri) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // A path held by the same uri does not count, so re-downloading an item can reuse its
            // own file name.
            if (!entry.getKey().equals(uri) && path.equals(entry.getValue().filePath)) {
                return true;
            }
        }
        return false;
    }

    /** Takes in the other map's items; a downloaded item is not replaced by one that is not. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> incoming;
        synchronized (other) {
            // The other map is copied under its own lock, which is released before this map's lock
            // is taken, so the two locks are never held at once.
            incoming = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : incoming.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                // For example, an incoming item that is not downloaded does not replace a mine
                // that is, but it does fill a missing key or replace another item that is not
                // downloaded.
                if (mine == null || !mine.downloaded || entry.getValue().downloaded) {
                    // A copy is stored so the two maps never share item objects; the put can also
                    // evict entries beyond the limit.
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    /** Throws FileNotFoundException when the file does not exist. */
    public synchronized void load(Context context, String filename, CancelableTask task) throws IOException {
        // openFileInput reads the app's private file and throws FileNotFoundException when the
        // file is absent, which the loader reports apart from other failures.
        try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
            if (in.readInt() != VERSION) {
                throw new IOException("unknown cache file version in " + filename);
            }
            // Records are read in the order save writes them: key, path, status name, downloaded
            // flag, size. A cancelled load returns with the items read so far.
            for (int count = in.readInt(); count > 0 && !task.isCancelled(); count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.filePath = in.readUTF();
                // An unknown status name throws IllegalArgumentException, which is rethrown as an
                // IOException below.
                item.status = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.size = in.readInt();
                // Nothing is in flight after a restart.
                if (item.status == CacheItem.CacheState.QUEUED || item.status == CacheItem.CacheState.DOWNLOADING) {
                    item.status = CacheItem.CacheState.READY;
                }
                // Loaded entries go through the same eviction, so a file with more items than the
                // limit keeps only the last ones read.
                items.put(key, item);
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /** Writes a new file and then puts it in the old one's place; a cancelled save leaves the old. */
    public synchronized void save(Context context, String filename, CancelableTask task) throws IOException {
        // Writes go to filename + ".tmp", so a failure while writing leaves the previous file
        // untouched.
        String temporary = filename + ".tmp";
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(temporary, Context.MODE_PRIVATE))) {
            out.writeInt(VERSION);
            // The count is written before the loop. A cancelled save can write fewer records than
            // it declares, but that file is deleted below.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                if (task.isCancelled()) {
                    break;
                }
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.filePath);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.size);
            }
        }
        File written = context.getFileStreamPath(temporary);
        if (task.isCancelled()) {
            written.delete();
        } else if (!written.renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("unable to replace " + filename);
        }
    }
}
