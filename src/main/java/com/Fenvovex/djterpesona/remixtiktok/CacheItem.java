/*
 * Holds the mutable fields of one cache entry; AudioCacheMap creates the entries, changes them and
 * saves them.
 */
package com.Fenvovex.djterpesona.remixtiktok;

/**
 * One entry of an AudioCacheMap. The key is the uri the file is downloaded from, and filePath the
 * local file, empty until a path is assigned. AudioCacheMap changes the fields while it holds its
 * own lock.
 */
public class CacheItem
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    /**
     * An empty path also stops AudioCacheMap from deleting any file when this entry is dropped.
     */
    public String filePath = "";
    public Status status = Status.READY;
    /**
     * Stored as given by setProgress; no range is enforced.
     */
    public int progress;
    public boolean cached;
    /**
     * Position given by setStatusAt, -1 until then.
     */
    public int position = -1;

    CacheItem(String key)
    {
        this.key = key;
    }

    /**
     * A new item with an empty key, returned where no entry exists.
     */
    public static CacheItem empty()
    {
        // A new instance on every call, so a caller that changes it affects no other caller.
        return new CacheItem("");
    }
}
