package com.draderen.queendailyoffical;

/**
 * What an AudioCacheMap keeps for one item: the name of its file in the cache directory, whether
 * that file is downloaded, the item's status and its download progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Starts with an empty file name, not downloaded, READY and at zero progress.
     */
    public String fileName = "";
    public boolean cached;
    public Status status = Status.READY;
    public int progress;

    /**
     * A new instance on each call, so callers can change it without affecting another item.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
