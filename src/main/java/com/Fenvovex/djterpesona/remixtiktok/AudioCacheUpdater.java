/*
 * Records a finished download in a saved cache on the helper's worker thread. It uses the map
 * registered under AUDIO_CACHE_FILENAME, or reads that file when none is registered. It then sets
 * the path, the cached flag and the DOWNLOADED status of entry KEY, writes the whole map back to
 * the same file, and broadcasts the outcome with the request's extras.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: marks KEY cached and DOWNLOADED with file PATH in the cache named
 * AUDIO_CACHE_FILENAME (its registered map, else its file), saves that cache file and broadcasts
 * SAVED, or ERROR.
 */
public class AudioCacheUpdater extends CacheHelperService
{
    public AudioCacheUpdater()
    {
        // Foreground id 2 keeps this helper's notification apart from the saver's.
        super("AudioCacheUpdater", 2);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        AudioCacheMap cache = AudioCacheService.findCache(name);
        String outcome = "ERROR";

        try
        {
            if (cache == null)
            {
                // A map read here is only saved back; it is not registered with AudioCacheService.
                cache = AudioCacheMap.load(this, name);
            }

            // setFilePath creates the entry when missing. The status is set last, so
            // statusCallback fires only once the path and the cached flag are in place.
            cache.setFilePath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setCached(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            cache.save(this, name);
            outcome = "SAVED";
        }
        catch (IOException | JSONException | IllegalArgumentException exception)
        {
            Log.w("AudioCacheUpdater", exception);
        }

        send(replyTo(intent, "com.Fenvovex.djterpesona.remixtiktok.AudioCacheUpdater.broadcast." + outcome));
    }
}
