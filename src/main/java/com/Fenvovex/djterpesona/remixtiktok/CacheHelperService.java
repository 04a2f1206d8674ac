/*
 * Base of the cache helper services. Each helper queues its requests on an IntentService worker
 * thread, and a helper with a non-zero foreground id shows a notification on every start. replyTo
 * and send build and deliver the local broadcast answer, which repeats the request's extras.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the helper services AudioCacheService starts. Each handles its requests one at a time
 * on a worker thread and answers with a local broadcast that carries the request's extras.
 */
abstract class CacheHelperService extends IntentService
{
    /**
     * Prefix of every extra name the helpers read and repeat.
     */
    static final String EXTRA = "com.Fenvovex.djterpesona.remixtiktok.extra.";

    /**
     * Non-zero for a helper started with startForegroundService: the id of the notification it
     * shows on each start. Each helper has its own, so one stopping does not remove another's.
     */
    private final int foregroundId;

    CacheHelperService(String name, int foregroundId)
    {
        super(name);

        this.foregroundId = foregroundId;
    }

    /**
     * A broadcast of action with CATEGORY_DEFAULT and every extra of request.
     */
    static Intent replyTo(Intent request, String action)
    {
        // putExtras copies every extra of the request, so a listener can match the reply to its
        // request by FILENAME, KEY or FROM_URI.
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    final void send(Intent broadcast)
    {
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * The notification uses the "audio_cache" channel that AudioCacheService creates.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Id 0 skips the notification entirely.
        if (foregroundId != 0)
        {
            startForeground(foregroundId, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
