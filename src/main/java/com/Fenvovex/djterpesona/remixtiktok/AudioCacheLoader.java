/*
 * Loads one saved audio cache per request on this helper's worker thread. The FILENAME extra names
 * an app file; AudioCacheMap.load parses that file into a fresh map, and
 * AudioCacheService.registerCache makes the map findable under that name. The reply is a local
 * broadcast whose action ends in the outcome and that carries all of the request's extras, so the
 * listener can tell which file it concerns.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.content.Intent;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a new map and registers it under that name. Broadcasts LOADED,
 * FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheHelperService
{
    public AudioCacheLoader()
    {
        // Foreground id 0 means onStartCommand never calls startForeground for this helper.
        super("AudioCacheLoader", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String name = intent.getStringExtra(EXTRA + "FILENAME");
        String outcome;

        try
        {
            AudioCacheService.registerCache(name, AudioCacheMap.load(this, name));
            outcome = "LOADED";
        }
        catch (FileNotFoundException exception)
        {
            outcome = "FILE_NOT_FOUND";
        }
        catch (IOException | JSONException | IllegalArgumentException exception)
        {
            outcome = "ERROR";
        }

        send(replyTo(intent, "com.Fenvovex.djterpesona.remixtiktok.AudioCacheLoader.broadcast." + outcome));
    }
}
