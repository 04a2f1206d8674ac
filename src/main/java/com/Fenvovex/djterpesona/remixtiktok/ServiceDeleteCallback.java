package com.Fenvovex.djterpesona.remixtiktok;

/**
 * Delete listener that mergeCache attaches when removing a merged cache file.
 */
final class ServiceDeleteCallback implements FileDeleteTask.DeleteResultListener
{
    final AudioCacheService service;
    final String path;

    ServiceDeleteCallback(AudioCacheService service, String path)
    {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean success)
    {
        // result of removing the merged cache file is ignored
    }
}
