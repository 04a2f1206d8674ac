package com.Fenvovex.djterpesona.remixtiktok;

/**
 * Implemented by AudioCacheService. No caller reaches the service through this type, so it
 * declares no members.
 */
public interface CacheObserver
{
}
