/*
 * AudioCacheMap.setStatus calls it after storing each status, even when the value did not change.
 */
package com.veldafen.penkolan.insurance;

import com.veldafen.penkolan.insurance.CacheItem.Status;

/**
 * Told of each status change of a cache item, keyed by its URI.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, Status status);
}
