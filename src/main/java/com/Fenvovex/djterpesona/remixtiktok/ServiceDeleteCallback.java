package com.Fenvovex.djterpesona.remixtiktok;

/**
 * Delete listener that mergeCache attaches when removing a merged cache file.
 */
final class ServiceDeleteCallback implements FileDeleteTask.DeleteResultListener
{
    final AudioCacheService service;
    final String path;

    ServiceDeleteCallback(AudioCacheService svc, String p)
    {
        service = svc;
        path = p;
    }

    @Override
    public final void onResult(boolean success)
    {
        // result of removing the merged cache file is ignored
    }
}
