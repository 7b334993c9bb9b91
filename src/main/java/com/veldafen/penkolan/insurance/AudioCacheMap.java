/*
 * Keeps the per-URI CacheItem records of one cache file in a concurrent map and serializes them
 * with DataOutputStream and DataInputStream. Lookups never create entries and fall back to a
 * detached default item, while every setter goes through item() and so creates one. setStatus
 * notifies statusListener. setPath hands a displaced file to FileDeleteTask, whose result reaches
 * deleteCallback on the main thread. readFrom must read exactly the field order that writeTo
 * emits.
 */
package com.veldafen.penkolan.insurance;

import android.net.Uri;

import com.veldafen.penkolan.insurance.CacheItem.Status;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheItems of one cache file, keyed by URI. Every setter creates the URI's entry when it has
 * none. The loader, the saver and the updater read and write the cache file through readFrom and
 * writeTo.
 */
public class AudioCacheMap {
    /**
     * Told whether a file that setPath replaced was deleted.
     */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String file, boolean deleted);
    }

    /**
     * A single static instance with no delete callback. Its setters still create entries, so
     * anything set on it is seen by every holder of EMPTY_CACHE.
     */
    static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(null);

    /**
     * Both listener fields are copied into a local before use, so another thread clearing one
     * between the null check and the call cannot cause a NullPointerException.
     */
    StatusListener statusListener;
    DeleteCallback deleteCallback;
    /**
     * Concurrent so that worker-thread readers such as writeTo and isPathUsed can iterate while
     * the service mutates it. Like any ConcurrentHashMap, it throws NullPointerException on a null
     * URI key.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem item(String fromUri) {
        // computeIfAbsent makes creation atomic, so two threads setting different fields on a new
        // URI update the same CacheItem.
        return items.computeIfAbsent(fromUri, uri -> new CacheItem());
    }

    public CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // The fallback is a new item that is never stored, so writes to it are lost. It reports
        // the CacheItem defaults: not downloaded, READY, progress 0.
        return (item != null) ? item : CacheItem.empty();
    }

    public boolean hasEntry(String fromUri) {
        return items.containsKey(fromUri);
    }

    public boolean isDownloaded(String fromUri) {
        return getItem(fromUri).downloaded;
    }

    public String getFilePath(String fromUri) {
        return getItem(fromUri).path;
    }

    public void setStatus(String fromUri, Status status) {
        item(fromUri).status = status;
        StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(fromUri, status);
    }

    public void setFlag(String fromUri, boolean downloaded) {
        item(fromUri).downloaded = downloaded;
    }

    public void setProgress(String fromUri, int progress) {
        item(fromUri).progress = progress;
    }

    /**
     * A replaced path whose file still exists has that file deleted, and the outcome goes to
     * deleteCallback.
     */
    public void setPath(String fromUri, String path) {
        CacheItem item = item(fromUri);
        String oldPath = item.path;
        item.path = path;
        // Deletion needs a non-empty old path that differs from the new one and still names a
        // file. For example, replacing .../one.mp3 with .../one-1.mp3 deletes one.mp3, while
        // setting the same path again deletes nothing.
        if (!oldPath.isEmpty() && !oldPath.equals(path) && new File(oldPath).exists()) {
            // The item already holds the new path when the delete starts, and the lambda reads
            // deleteCallback only when the task finishes, so a callback set meanwhile is the one
            // told.
            new FileDeleteTask((deleted) -> {
                DeleteCallback callback = deleteCallback;
                if (callback != null)
                    callback.onDeleted(fromUri, oldPath, deleted);
            }).execute(oldPath);
        }
    }

    /**
     * The cache directory. On a device java.io.tmpdir is the app's cache directory, so it needs no
     * Context.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A path in the cache directory named after the URI's last segment, that holds no file and is
     * no item's path yet. A taken name gets "-1", "-2"... before its extension.
     */
    public String getTempPath(String fromUri) {
        // A URI without path segments, such as a bare host, falls back to the base name audio.
        String name = Uri.parse(fromUri).getLastPathSegment();
        if ((name == null) || name.isEmpty())
            name = "audio";
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character splits off an extension: one.mp3 gives one and
        // .mp3, while .hidden or a dotless name keeps the whole name as base with no extension.
        String base = (dot > 0) ? name.substring(0, dot) : name, extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Both the disk and the map are checked, so a name already given to an item whose file is
        // not yet written is skipped too. With one.mp3 taken, the candidates run one-1.mp3, then
        // one-2.mp3, until one is free.
        for (int n = 1; file.exists() || isPathUsed(file.getPath()); n++)
            file = new File(getDirectory(), base + "-" + n + extension);
        return file.getPath();
    }

    /**
     * A linear scan over all items, repeated for each candidate name.
     */
    private boolean isPathUsed(String path) {
        for (CacheItem item : items.values())
            if (path.equals(item.path))
                return true;
        return false;
    }

    /**
     * Absorbs the entries of other, which are the newer ones.
     */
    public void transferFrom(AudioCacheMap other) {
        // putAll replaces same-URI entries with the other map's CacheItem objects themselves, so
        // both maps hold those same items afterwards.
        items.putAll(other.items);
    }

    /**
     * The cache file: the number of items, then each URI with its path, flag, status and progress.
     */
    public void writeTo(OutputStream stream) throws IOException {
        // Copying first makes the count written by writeInt match the entries that follow, even if
        // the live map changes during the write.
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        DataOutputStream out = new DataOutputStream(stream);
        // writeUTF throws UTFDataFormatException when a string's encoded form exceeds 65535 bytes,
        // which ends the save with an IOException.
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            // Statuses are stored by enum name, so renaming or removing a Status constant makes
            // existing files fail in readFrom.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
        // Only flushes: the caller opened the stream and closes it.
        out.flush();
    }

    /**
     * Reads what writeTo wrote into a new map with no callbacks. An unknown status throws
     * IllegalArgumentException.
     */
    public static AudioCacheMap readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        // A count of zero or below yields an empty map. A file that ends early throws
        // EOFException, an IOException, from the next read.
        for (int count = in.readInt(); count > 0; count--) {
            String fromUri = in.readUTF();
            CacheItem item = new CacheItem();
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            // Status.valueOf throws IllegalArgumentException for an unknown name, which the loader
            // and updater both catch.
            item.status = Status.valueOf(in.readUTF());
            item.progress = in.readInt();
            map.items.put(fromUri, item);
        }
        return map;
    }
}
