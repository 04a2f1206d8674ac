/*
 * Saves one registered audio cache per request on the helper's worker thread. It looks up the map
 * that AudioCacheService holds under the FILENAME extra, writes it to the app file of that name,
 * and answers with a local broadcast that carries the request's extras.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.content.Intent;
import android.util.Log;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app file of that name, and broadcasts SAVED, or
 * ERROR when nothing is registered or the write fails.
 */
public class AudioCacheSaver extends CacheHelperService
{
    public AudioCacheSaver()
    {
        // Foreground id 1 makes this helper show its own notification each time it is started.
        super("AudioCacheSaver", 1);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra(EXTRA + "FILENAME");
        // Null when no map is registered under the name, which leaves the outcome at ERROR without
        // any write.
        AudioCacheMap cache = AudioCacheService.findCache(name);
        String outcome = "ERROR";

        try
        {
            if (cache != null)
            {
                cache.save(this, name);
                outcome = "SAVED";
            }
        }
        catch (IOException | JSONException exception)
        {
            // The failure is only logged, and the broadcast still goes out with ERROR.
            Log.w("AudioCacheSaver", exception);
        }

        send(replyTo(intent, "com.Fenvovex.djterpesona.remixtiktok.AudioCacheSaver.broadcast." + outcome));
    }
}
