/*
 * Answers whether the device has a connected network, through the application context that
 * AudioCacheService stores in the context field.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for AudioCacheService.
 */
public final class ConnectivityUtil
{
    /**
     * The application context, handed over by AudioCacheService.onCreate. AudioCacheMap also takes
     * its cache directory from it.
     */
    static Context context;

    /**
     * True only while the platform reports a connected network.
     */
    public static boolean isConnected()
    {
        // context must be set before this is called, or this throws NullPointerException.
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();

        // No active network gives null, which counts as not connected.
        return (info != null) && info.isConnected();
    }
}
