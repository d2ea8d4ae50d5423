/*
 * Keeps one CacheItem per source URI in insertion order and serialises the entries to and from a
 * versioned binary stream. Every setter creates a missing entry through entry, so writing to any
 * key makes it exist, while readers hand out copies so callers never touch the live items. merge
 * folds another map in and deletes, on a FileDeleter, the files it replaced. setStatus reports
 * only real changes to the status listener.
 */
package com.dalvitix.americangospelmusic;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by source URI. The saver and updater read a map on their worker threads while
 * AudioCacheService changes it on the main thread, so every access holds the map's lock; the
 * listeners are called outside it.
 */
public class AudioCacheMap {
    /**
     * A single shared instance, built without a delete listener.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Written first by write and checked first by read; a stream that starts with any other value
     * is refused with an IOException.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Called with the entry key on every status change.
     */
    CacheController.StatusListener statusListener;
    DeleteListener deleteListener;
    /**
     * LinkedHashMap keeps insertion order, so write stores the entries, and read restores them, in
     * the order they were first added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    interface DeleteListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Folds other's entries into this map; other's entry wins for a key both hold. When both
     * entries are downloaded to different files, the file of the replaced entry is deleted and the
     * result reported to the delete listener.
     */
    void merge(AudioCacheMap other) {
        List<CacheItem> dropped = new ArrayList<>();
        // Iterates a copy of other taken under other's lock, and only then takes this map's lock
        // for each entry, so the two locks are never held together.
        for (CacheItem item : other.snapshot()) {
            synchronized (this) {
                CacheItem mine = items.put(item.key, item);
                // Only a replaced entry whose file was complete, and whose file differs from the
                // newcomer's, loses its file; when both are downloaded to a.mp3, a.mp3 is kept.
                if (mine != null && mine.downloaded && item.downloaded &&
                        !mine.localFileName.equals(item.localFileName)) {
                    dropped.add(mine);
                }
            }
        }
        for (final CacheItem item : dropped) {
            new FileDeleter(new FileDeleter.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    // Reads the listener when the deletion finishes rather than when it starts, so
                    // a listener set in between is the one told.
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(item.key, item.localFileName, success);
                    }
                }
            }).execute(item.localFileName);
        }
    }

    /**
     * A copy of the entry, or CacheItem.empty() for an unknown key.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Returns a copy, so callers can read it without the lock and cannot change the map
        // through it.
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * True only once the entry's file is complete; a queued, cancelled or failed download has a
     * path but is not stored.
     */
    synchronized boolean isStored(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized CacheItem.Status getState(String key) {
        CacheItem item = items.get(key);
        // An unknown key reads as READY.
        return item != null ? item.state : CacheItem.Status.READY;
    }

    /**
     * "" when the key has no entry or no path.
     */
    synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.localFileName : "";
    }

    synchronized void setPath(String key, String path) {
        // Creates the entry if it is missing; a null path is stored as "", so the field is never
        // null when write passes it to writeUTF.
        entry(key).localFileName = path != null ? path : "";
    }

    /**
     * A path in getDirectory() that is the same for the same key and differs between keys: a hash
     * of the URI followed by its last path segment.
     */
    String createPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // Keeps the last 100 characters, so the extension at the end survives.
        if (name.length() > 100) {
            name = name.substring(name.length() - 100);
        }
        // The hex hashCode of the whole key tells apart URIs that share a last segment, such as
        // a/1.mp3 and b/1.mp3.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    /**
     * The app's own folder on shared storage, where downloads are kept.
     */
    String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.dalvitix.americangospelmusic/cache/audio").getPath();
    }

    void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = entry(key);
            // Compared under the lock, so setting the same status twice notifies the listener only
            // once.
            changed = item.state != status;
            item.state = status;
        }
        CacheController.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    /**
     * Writes every entry: key, path, downloaded flag, status and progress.
     */
    void write(DataOutputStream out) throws IOException {
        List<CacheItem> list = snapshot();
        // The version and count come first; read checks the version and then loops count times.
        out.writeInt(FILE_VERSION);
        out.writeInt(list.size());
        for (CacheItem item : list) {
            out.writeUTF(item.key);
            out.writeUTF(item.localFileName);
            out.writeBoolean(item.downloaded);
            // The status is stored by enum name, so reordering the Status constants keeps old
            // files readable, while a renamed constant reads back as READY.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /**
     * Reads what write wrote into a new map without listeners. An unknown status name reads as
     * READY.
     */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown cache file format.");
        }
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or less reads no entries.
        for (int n = in.readInt(); n > 0; n--) {
            CacheItem item = new CacheItem(in.readUTF());
            item.localFileName = in.readUTF();
            item.downloaded = in.readBoolean();
            try {
                item.state = CacheItem.Status.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                item.state = CacheItem.Status.READY;
            }
            item.progress = in.readInt();
            // If a key appears more than once in the stream, the last entry read is kept.
            map.items.put(item.key, item);
        }
        return map;
    }

    /**
     * Copies each entry under the lock, so write and merge can work on the list without holding
     * it.
     */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<>();
        for (CacheItem item : items.values()) {
            list.add(new CacheItem(item));
        }
        return list;
    }

    /**
     * Callers must hold the lock; a missing key gets a new entry added, and later writes store it.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }
}
