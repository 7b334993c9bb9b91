/*
 * The calls that code holding the bound AudioCacheService may make, each keyed by the source URI
 * string. Callers reach them through the object that ServiceBinder hands over, as the test does by
 * using host.service as an AudioCacheController.
 */
package com.veldafen.penkolan.insurance;

import android.app.PendingIntent;

import com.veldafen.penkolan.insurance.CacheItem.Status;

/**
 * What a bound caller may ask of AudioCacheService.
 */
public interface AudioCacheController {
    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean queueDownload(String fromUri);

    boolean delete(String fromUri);

    CacheItem getItem(String fromUri);

    boolean hasEntry(String fromUri);

    boolean isCached(String fromUri);

    String getFilePath(String fromUri);

    void setProgress(String fromUri, int progress);

    /**
     * In the test, setting this flag to true is what makes isCached answer true, even while the
     * item's status is ERROR.
     */
    void setItemFlag(String fromUri, boolean flag);

    void setItemStatus(String fromUri, Status status);
}
