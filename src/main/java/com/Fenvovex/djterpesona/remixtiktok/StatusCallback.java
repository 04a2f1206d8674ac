/*
 * Single-method listener, called with an entry's key and its new CacheItem status.
 */
package com.Fenvovex.djterpesona.remixtiktok;

/**
 * Told by an AudioCacheMap each time a status is set on one of its entries.
 */
public interface StatusCallback
{
    void onStatusChanged(String key, CacheItem.Status status);
}
