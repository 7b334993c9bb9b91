/*
 * A mutable record with public fields and no synchronization. A fresh item has an empty path, is
 * not downloaded, has status READY and progress 0.
 */
package com.veldafen.penkolan.insurance;

/**
 * One URI's entry in an AudioCacheMap: where its file is, whether it is downloaded, its status and
 * its progress.
 */
public class CacheItem {
    public enum Status {READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR}

    public String path = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    /**
     * A new item that belongs to no map.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
