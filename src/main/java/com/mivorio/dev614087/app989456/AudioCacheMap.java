/*
 * Keeps one cache file's entries in an access-ordered LinkedHashMap: each lookup or setter moves
 * its key to the newest end. The put that takes the map past its capacity drops the oldest entry
 * and deletes that entry's downloaded file from the shared folder. Setters create missing entries
 * and report the new status. write stores the entries in access order after a count, and read
 * takes them back in the same order.
 */
package com.mivorio.dev614087.app989456;

import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entries of one cache file, keyed by track URI. It holds at most capacity entries; the entry
 * used least recently goes first, and its downloaded file is deleted with it. All methods are
 * synchronized, as the helper services and the screens' sync tasks use the map from worker threads.
 */
public class AudioCacheMap {

    /** Told when the map deletes the file of an entry it drops. */
    public interface DeleteListener {
        void onFileDeleted(String key, String filename, boolean success);
    }

    /**
     * With capacity 0, every put evicts the entry just added and deletes its file if one is named,
     * so EMPTY never holds an entry.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Folder of the downloaded files, set by AudioCacheService when it is created. */
    static String directory = "";

    /**
     * Each listener is copied to a local before the null check, so the check and the call see the
     * same value even if another thread changes the field.
     */
    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;
    private final int capacity;
    /**
     * The third argument true orders the map by access, so get and put both count as use; for
     * example, with capacity 2, putting a and b, getting a and then putting c drops b.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if (size() <= capacity) {
                return false;
            }
            String fileName = eldest.getValue().fileName;
            File file = new File(getDirectory(), fileName);
            // An empty fileName means no file was stored, so nothing is deleted or reported; the
            // entry is still dropped.
            if (fileName.length() > 0 && file.exists()) {
                boolean success = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /** Copies the entries of src into this map; src's entry wins where both hold a key. */
    public void mergeFrom(AudioCacheMap src) {
        // The source's entries are copied under its own lock and put under this one, so no thread
        // holds both locks at once; putAll can evict this map's oldest entries past capacity.
        Map<String, CacheItem> copy;
        synchronized (src) {
            copy = new LinkedHashMap<>(src.items);
        }
        synchronized (this) {
            items.putAll(copy);
        }
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Never null: a key the map does not hold gives a blank item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    /** True when the entry is kept with a downloaded file named; whether the file exists is not checked. */
    public synchronized boolean isFileCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.saved && item.fileName.length() > 0;
    }

    /**
     * The path of the entry's file in the cache folder. A key that is no entry is taken as a file
     * name, so a caller holding an item's fileName gets its path too.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // With directory "/d", an entry whose fileName is "x.mp3" gives "/d/x.mp3", and a key
        // "y.mp3" that is no entry gives "/d/y.mp3".
        return getDirectory() + "/" + (item != null && item.fileName.length() > 0 ? item.fileName : key);
    }

    /** Where a download of the entry is written until it is complete (see DownloadUtils). */
    public String getTempPath(String key) {
        return getFilePath(key) + DownloadUtils.TEMP_SUFFIX;
    }

    public String getDirectory() {
        return directory;
    }

    /** A new file name on every call, with the extension of the URI's file. */
    public String createFileName(String key) {
        // MimeTypeMap gives an empty string for a URI with no extension; for example, ".../a.mp3"
        // gives a random UUID plus ".mp3", and ".../live" gives the bare UUID.
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = UUID.randomUUID().toString();
        return extension.length() > 0 ? name + "." + extension : name;
    }

    // Every setter makes the entry if it is missing and tells the status listener.

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = item(key);
        item.status = status;
        changed(key, item);
    }

    public synchronized void setSaved(String key, boolean saved) {
        CacheItem item = item(key);
        item.saved = saved;
        changed(key, item);
    }

    public synchronized void setFileName(String key, String fileName) {
        CacheItem item = item(key);
        item.fileName = fileName;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        CacheItem item = item(key);
        item.progress = progress;
        item.status = status;
        changed(key, item);
    }

    synchronized void write(DataOutputStream out) throws IOException {
        // The format is a count, then for each entry its key, fileName, status name, saved flag
        // and progress; read takes the fields back in this same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.saved);
            out.writeInt(item.progress);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            // valueOf throws IllegalArgumentException for a status name the enum lacks, which
            // aborts the read.
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.saved = in.readBoolean();
            item.progress = in.readInt();
            // Entries go in in file order, which was access order when they were written, so the
            // oldest stays oldest; a count above capacity drops the first entries read and deletes
            // their files.
            items.put(key, item);
        }
    }

    private CacheItem item(String key) {
        // get counts as access, so an existing entry that a setter touches becomes the newest.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        // The listener is called while this map's lock is held.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, item.status);
        }
    }
}
