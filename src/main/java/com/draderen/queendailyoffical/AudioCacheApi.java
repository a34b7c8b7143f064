/*
 * Gives a client a choice of cache file, lookups of cache items by key, cancelling by source URI
 * and registration of a status listener.
 */
package com.draderen.queendailyoffical;

/**
 * What a bound client calls on AudioCacheService.
 */
public interface AudioCacheApi {

    interface StatusListener {
        void onStatusChanged(String itemKey, CacheItem.Status newStatus);
    }

    void selectFile(String filename);

    void setStatusListener(StatusListener listener);

    boolean hasItem(String itemKey);

    CacheItem getCacheItem(String itemKey);

    void cancelDownload(String fromUri);
}
