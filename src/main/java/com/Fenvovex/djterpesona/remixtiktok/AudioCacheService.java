/*
 * Keeps a current AudioCacheMap of audio download items. It starts downloads, deletes, saves and
 * loads of that map through other services, and turns their local broadcasts into its own
 * AudioCache broadcasts. Maps are held in a static registry keyed by name, and startSave registers
 * a map there before handing its name to AudioCacheSaver. Four receivers registered in onCreate
 * handle downloader, saver, loader and updater results. They update item status in the current map
 * and maintain the pending set and the activeDownloads counter. When that counter falls to zero
 * they save the map if it changed and leave the foreground.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers are registered with LocalBroadcastManager, which delivers on the main thread, so the
 * fields below are read and written from main-thread callbacks and from service lifecycle and
 * binder-side calls.
 */
public class AudioCacheService extends Service implements CacheObserver
{
    /**
     * The map every item accessor and download step works on. It is null only after onDestroy, and
     * each public accessor then returns an empty or false result instead of touching it.
     */
    private AudioCacheMap cache;

    /**
     * Raised once per showForeground call and lowered by each terminal download result counted as
     * this service's. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground(true).
     */
    private int activeDownloads;
    /**
     * Name the current map is registered and saved under. While it is empty, saveIfChanged starts
     * nothing, because startSave rejects an empty name.
     */
    private String currentName = "";
    /**
     * Name of the save in flight. Saver results for any other name are ignored, and startSave will
     * not start a second save under this same name until a result clears it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, used like savingFilename. loadCache skips a repeat request for
     * this name, and loader results for other names are mostly ignored.
     */
    private String loadingFilename;
    /**
     * A name whose load waits for the save in flight; each saver result for savingFilename loads
     * it and resets it to empty.
     */
    private String pendingLoadName = "";

    /**
     * Keys of downloads this service started or saw reported as DOWNLOADING. Created lazily and
     * set back to null once emptied, so null means nothing is pending. ArraySet stores a key once
     * however often it is added.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional second receiver of every status change; it is checked for null before each call.
     */
    private StatusCallback listener;
    /**
     * Built lazily once and reused, so each progress update rewrites the same notification instead
     * of creating a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Wall-clock time of the last status change, load or merge. hasUnsavedChanges compares it with
     * lastSavedTime.
     */
    private long lastModifiedTime;
    /**
     * Set when AudioCacheSaver reports SAVED for the save in flight, to the time that save started,
     * so a change made while it ran still counts as unsaved.
     */
    private long lastSavedTime;
    /**
     * Time startSave launched the save in flight. Example: a save starts at 1000, a status change
     * comes at 1500 and SAVED arrives at 2000. lastSavedTime becomes 1000, which is below 1500, so
     * the map still counts as changed.
     */
    private long saveStartTime;

    /**
     * Set in onCreate. Every broadcast and receiver below goes through it, so nothing that
     * broadcasts may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * A non-null receiver means it is registered. onCreate registers only null ones, and onDestroy
     * unregisters and nulls them, so each is registered at most once per lifetime.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * onCreate keeps the map made here unless it is null or EMPTY, and attaches the status
     * listener to it.
     */
    public AudioCacheService()
    {
        // Runs after the field initializers, so the delete listener is already set
        cache = new AudioCacheMap(defaultCapacity(), deleteListener);
    }

    /**
     * Static, so registered maps outlive a service instance and are shared by all code in the
     * process. ConcurrentHashMap rejects null keys and values, which is why registerCache drops
     * empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cachesByName;

    /**
     * Registers, replaces or removes the map for a name. A null map removes the entry. A null or
     * empty name does nothing. A second call with the same name replaces the earlier map.
     */
    public static void registerCache(String name, AudioCacheMap cache)
    {
        if ((name != null) && (name.length() > 0))
        {
            if (cachesByName == null)
            {
                cachesByName = new ConcurrentHashMap<>();
            }

            if (cachesByName != null)
            {
                if (cache != null)
                {
                    cachesByName.put(name, cache);
                }
                else
                {
                    cachesByName.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findCache(String name)
    {
        if ((name != null) && (name.length() > 0) && (cachesByName != null))
        {
            return cachesByName.get(name);
        }

        return null;
    }

    /**
     * Sets a flag named "notfound_" plus the name in this service's private preferences.
     * loadIfMissing reads the same key and will not start a merge load for a flagged name. apply
     * writes in the background, and this class only ever sets the flag.
     */
    private static void markNotFound(Context context, String name)
    {
        if ((name != null) && (name.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putBoolean("notfound_" + name, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for name after registering the map under it. A request for the name
     * already being saved is dropped. A different name starts another save and moves
     * savingFilename to it, so results for the earlier save are ignored from then on.
     */
    private void startSave(String name, AudioCacheMap cache)
    {
        if ((name != null) && (name.length() > 0) && (cache != null))
        {
            if ((!name.equals(savingFilename)))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                // Registered before the saver starts, so a lookup of this name through findCache
                // returns this map.
                registerCache(name, cache);

                intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME", name);

                savingFilename = name;
                // Taken before the start, so any change stamped after this moment stays newer than
                // the lastSavedTime that SAVED will set.
                saveStartTime = System.currentTimeMillis();

                // On Android O and later, a service started this way must itself call
                // startForeground soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Makes the map registered under name current and points its callbacks at this service. If
     * nothing is registered, a new map is registered and a load from file is started to fill it.
     * selectPending merges the previously current map into the selected or new one before
     * replacing it.
     */
    private void selectCache(String name, boolean selectPending)
    {
        // A registered map means the name was already loaded or created; otherwise a fresh map is
        // made and filled by a load.
        AudioCacheMap selectedCache = AudioCacheService.findCache(name);

        if (selectedCache == null)
        {
            // The old current map is kept only so its items can be merged into the fresh one.
            AudioCacheMap pendingCache = cache;

            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
            cache.statusCallback = statusListener;

            if (selectPending && (pendingCache != null))
            {
                cache.mergeFrom(pendingCache);
            }

            // Registered before loadCache runs. When the loader's LOADED arrives for this name,
            // selectCache runs again and finds this entry instead of creating another.
            AudioCacheService.registerCache(name, cache);
            loadCache(name);
        }
        else
        {
            // Rewired because a registered map can carry no callbacks; onDestroy sets both to null
            // on the map it held, and that map may still be in the registry.
            selectedCache.deleteListener = deleteListener;
            selectedCache.statusCallback = statusListener;

            // The identity check stops a map from being merged into itself when it is already
            // current.
            if (selectPending && (cache != null) && (selectedCache != cache))
            {
                selectedCache.mergeFrom(cache);
            }

            cache = selectedCache;
        }

        // The loader receiver compares LOADED names with this value to decide whether the result
        // belongs to the current map.
        currentName = name;
    }

    /**
     * Handles a LOADED result that was asked for with MERGE_AND_DELETE. It returns false for an
     * empty name, for the current name, or when no map is registered under name. Example: current
     * "a" and loaded "b". Map b takes in a's items through mergeFrom, becomes current and is
     * registered as "a". The file "b" is deleted, flagged not found and unregistered.
     */
    private boolean mergeCache(String name)
    {
        if ((name != null) && (name.length() > 0) && !name.equals(currentName))
        {
            AudioCacheMap selectedCache = AudioCacheService.findCache(name);

            if (selectedCache != null)
            {
                File file;
                String path;

                if (selectedCache != null)
                {
                    selectedCache.deleteListener = deleteListener;
                    selectedCache.statusCallback = statusListener;

                    if (selectedCache != cache && cache != null)
                    {
                        selectedCache.mergeFrom(cache);
                    }

                    cache = selectedCache;

                    // Makes the merged map the one found under the current name. If currentName is
                    // empty, registerCache ignores the call.
                    registerCache(currentName, cache);
                }

                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the named map's file is looked for.
                file = getFileStreamPath(name);
                path = file.getAbsolutePath();

                if (file.exists())
                {
                    FileDeleteTask deleteTask;
                    // This local variable hides the field of the same name. ServiceDeleteCallback
                    // ignores the result, so no DELETED or ERROR broadcast follows this deletion.
                    FileDeleteTask.DeleteResultListener deleteListener = new ServiceDeleteCallback(this, path);

                    deleteTask = new FileDeleteTask(deleteListener);

                    deleteTask.execute(path);
                }

                // Flagged so loadIfMissing does not start a merge load for a name whose contents
                // now live in the current map.
                markNotFound(this, name);

                // A null map removes the entry, so later lookups of name return null.
                AudioCacheService.registerCache(name, null);

                return true;
            }
        }

        return false;
    }

    /**
     * Saves under currentName. It is called when the download counter reaches zero and from
     * onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSave(currentName, cache);
        }
    }

    /**
     * Uses a strict comparison, so equal times count as saved. Both times start at 0, so a fresh
     * service has nothing to save.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * The channel id matches the channel onCreate makes on Android O and later. The notification
     * is ongoing, alerts only once and shows no time, so repeated progress updates stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Raises the counter on every call, even when already in the foreground. Every download start
     * must be matched by exactly one terminal result that lowers it.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads += 1;

        // The same notification id is used for progress notify calls, so they replace this
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Sent when enqueueDownload finds an existing cached file instead of downloading. Like every
     * broadcast here it carries CATEGORY_DEFAULT, so a listener's filter must also list that
     * category to match.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.Fenvovex.djterpesona.remixtiktok.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI", fromUri);
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download with its source key and local path; it is used by both the
     * downloader and updater paths.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.Fenvovex.djterpesona.remixtiktok.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI", fromUri);
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a file deletion succeeds, from either delete listener.
     */
    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("com.Fenvovex.djterpesona.remixtiktok.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI", fromUri);
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error without a message. FILE is empty, so listeners cannot tell which item failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction("com.Fenvovex.djterpesona.remixtiktok.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error that names the item in FILE and carries the text in ERROR_MESSAGE.
     */
    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();

        intent.setAction("com.Fenvovex.djterpesona.remixtiktok.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or merge was applied, with the loaded name.
     */
    final void broadcastLoaded(String name)
    {
        Intent intent = new Intent();

        intent.setAction("com.Fenvovex.djterpesona.remixtiktok.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME", name);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both save and load cancellations, so the action alone does not say which one
     * stopped.
     */
    final void broadcastCancelled(String name)
    {
        Intent intent = new Intent();

        intent.setAction("com.Fenvovex.djterpesona.remixtiktok.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME", name);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached as statusCallback to each map made current. Each change stamps lastModifiedTime,
     * which is what makes hasUnsavedChanges true. It then broadcasts STATUS_CHANGE with the enum
     * name and key, and finally forwards to listener.
     */
    private final StatusCallback statusListener = new StatusCallback()
    {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status)
        {
            lastModifiedTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("com.Fenvovex.djterpesona.remixtiktok.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.STATUS", status.name());
            intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            if (listener != null)
            {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Capacity given to every map this service creates.
     */
    static int defaultCapacity() { return 1024; }

    /**
     * Creates the set on first use; adding a key already present leaves the set unchanged.
     */
    private void markPending(String key)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Safe for a null key and a null set, both of which mean not pending.
     */
    final boolean isPending(String key)
    {
        return ((pendingDownloads != null) && (key != null) && pendingDownloads.contains(key));
    }


    /**
     * Each setter below writes to the current map and is dropped when there is none, as after
     * onDestroy.
     */
    public final void setItemStatus(String key, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatus(key, status);
        }
    }

    public final void setItemStatusAt(String key, int pos, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatusAt(key, pos, status);
        }
    }

    public final void setItemProgress(String key, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(key, progress);
        }
    }

    /**
     * The flag is passed to setCached, the same call the DOWNLOADED handler makes with true.
     */
    public final void setItemFlag(String key, boolean flag)
    {
        if (cache != null)
        {
            cache.setCached(key, flag);
        }
    }

    /**
     * Asks AudioCacheLoader for name with MERGE_AND_DELETE, unless the name is flagged not found
     * or is already current. The result goes to the loader receiver: LOADED merges through
     * mergeCache, and FILE_NOT_FOUND sets the flag. loadingFilename is not set here, so the
     * duplicate guard in loadCache does not cover this load.
     */
    public final void loadIfMissing(String filename)
    {
        if (filename.length() > 0)
        {
            // The flag defaults to false, so a name never marked is loaded.
            boolean notFound = false;

            if (filename.length() > 0)
            {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);

                if (prefs != null)
                {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }

            if (!notFound && !filename.equals(currentName))
            {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME", filename);
                loadIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.MERGE_AND_DELETE", true);

                startService(loadIntent);
            }
        }
    }

    private final AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleteResult(String key, String path, boolean success)
        {
            if (success)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each bind gets a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set first, so later ConnectivityUtil.isConnected calls from this service have a context.
        ConnectivityUtil.context = getApplicationContext();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The low-importance channel with secret
        // lockscreen visibility, no badge, lights or vibration keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel;

            channel = new NotificationChannel("audio_cache",
                getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null map or the shared EMPTY map, so item writes always go to a real map of
        // this service.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }

        // Attached here because the constructor's map has no status callback yet.
        cache.statusCallback = statusListener;

        // One filter per source service, each also listing CATEGORY_DEFAULT so the categorised
        // broadcasts from the other services match.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.Fenvovex.djterpesona.remixtiktok.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.Fenvovex.djterpesona.remixtiktok.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Fenvovex.djterpesona.remixtiktok.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Fenvovex.djterpesona.remixtiktok.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Fenvovex.djterpesona.remixtiktok.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.Fenvovex.djterpesona.remixtiktok.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.Fenvovex.djterpesona.remixtiktok.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Fenvovex.djterpesona.remixtiktok.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                // Reset when the receiver is registered, so no earlier name blocks the first save.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.Fenvovex.djterpesona.remixtiktok.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.Fenvovex.djterpesona.remixtiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Fenvovex.djterpesona.remixtiktok.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Fenvovex.djterpesona.remixtiktok.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                // Reset likewise, so no earlier name blocks the first load.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                "com.Fenvovex.djterpesona.remixtiktok.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.Fenvovex.djterpesona.remixtiktok.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Fenvovex.djterpesona.remixtiktok.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so no result can change state during teardown.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared before saveIfChanged below, so a save of currentName still in flight does
            // not block this final save.
            savingFilename = "";
        }

        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, because startSave passes the current map to the
        // saver.
        saveIfChanged();

        // Detaches the callbacks because the map may stay in the registry and must not call into a
        // destroyed service.
        if (cache != null)
        {
            cache.statusCallback = null;
            cache.deleteListener = null;
        }

        cache = null;

        super.onDestroy();
    }

    /**
     * Only defers to Service; nothing is freed or saved here.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Only defers to Service; a removed task does not stop or save the cache here.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action; an action not listed is ignored. START_NOT_STICKY means the
     * system does not recreate the service after a kill unless new start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if (action.equals("com.Fenvovex.djterpesona.remixtiktok.AudioCache.action.START"))
        {
            // nothing to do, starting the service is enough
        }
        else if (action.equals("com.Fenvovex.djterpesona.remixtiktok.AudioCache.action.SAVE_CACHE"))
        {
            String name = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME");

            // An empty FILENAME means the current map's name. If that is empty too, startSave
            // drops the request.
            if (((name == null) || (name.length() == 0)) && (currentName != null) && (currentName.length() > 0))
            {
                name = currentName;
            }

            // Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when a
            // change is newer than the last completed save.
            if (!intent.getBooleanExtra("com.Fenvovex.djterpesona.remixtiktok.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                queueSave(name);
            }
        }
        else if (action.equals("com.Fenvovex.djterpesona.remixtiktok.AudioCache.action.LOAD_CACHE"))
        {
            String name = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME");

            // Same fallback as SAVE_CACHE; loadCache ignores an empty result.
            if (((name == null) || (name.length() == 0)) && (currentName != null) && (currentName.length() > 0))
            {
                name = currentName;
            }

            loadCache(name);
        }
        else if (action.equals("com.Fenvovex.djterpesona.remixtiktok.AudioCache.action.SET_ITEM"))
        {
            // not handled
        }
        else if (action.equals("com.Fenvovex.djterpesona.remixtiktok.AudioCache.action.DOWNLOAD"))
        {
            String key = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI");
            // OVERWRITE asks enqueueDownload to download even when a cached file exists.
            boolean overwrite = intent.getBooleanExtra("com.Fenvovex.djterpesona.remixtiktok.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUTOPLAY_INTENT");

            // The returned flag is not used here; failure shows only as the absence of later
            // broadcasts.
            enqueueDownload(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.Fenvovex.djterpesona.remixtiktok.AudioCache.action.DELETE"))
        {
            String key = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI");

            // Deletion runs only when connected and the key is cached; otherwise nothing is
            // reported.
            deleteCachedFile(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Does nothing when name is already current. With no current name, the current map's items are
     * merged into the selected or new map. Otherwise the current map is registered under its name
     * and saved, and the named map replaces it without a merge. Example: current "a", switch to
     * "b". "a" is saved, and "b" is found or created and loaded.
     */
    public final void switchCache(String name)
    {
        if (name.length() > 0)
        {
            if (cache != null)
            {
                // Returning early keeps the current map and avoids a needless save.
                if (name.equals(currentName))
                {
                    return;
                }

                if ((currentName == null) || (currentName.length() <= 0))
                {
                    selectCache(name, true);

                    return;
                }

                // Registered so the map stays reachable under its old name after it stops being
                // current.
                AudioCacheService.registerCache(currentName, cache);

                queueSave(currentName);
            }

            selectCache(name, false);
        }
    }

    /**
     * Ignores a null or empty name and the name already loading. Results arrive in
     * AudioCacheLoaderReceiver, which clears loadingFilename.
     */
    final void loadCache(String name)
    {
        if ((name != null) && (name.length() > 0) && !name.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME", name);

            loadingFilename = name;

            startService(intent);

            // A load started directly satisfies any deferred request for the same name.
            if (name.equals(pendingLoadName))
            {
                pendingLoadName = "";
            }
        }
    }

    /**
     * Always saves the current map, under whatever name is passed.
     */
    private void queueSave(String name)
    {
        startSave(name, cache);
    }

    public final String getCacheDirectory()
    {
        // Every getter falls back to an empty string, CacheItem.empty() or false when there is no
        // map.
        return (cache != null) ? cache.getDirectory() : "";
    }

    public final CacheItem getItem(String key) { return (cache != null) ? cache.getItem(key) : CacheItem.empty(); }

    public final boolean containsItem(String key) { return (cache != null) && cache.contains(key); }

    public final boolean isCached(String key) { return (cache != null) && cache.isCached(key); }

    public final String getFilePath(String key) { return (cache != null) ? cache.getFilePath(key) : ""; }

    public final String getItemKey(String name) { return (cache != null) ? cache.getItemKey(name) : ""; }

    /**
     * Plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean startDownload(String uri)
    {
        return enqueueDownload(uri, false, false, null);
    }

    /**
     * Returns true when the key is already pending, when a cached file already exists (status
     * READY plus ALREADY_IN_CACHE), or once FileDownloader is started. It returns false with no
     * map, an empty uri, or no connectivity. A cached key whose file is gone is downloaded again.
     */
    public final boolean enqueueDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        Notification notification;

        if (isPending(uri))
        {
            return true;
        }

        if ((cache != null) && (uri != null) && (uri.length() > 0))
        {
            if (!overwrite && cache.isCached(uri))
            {
                String filePath = cache.getFilePath(uri);
                File file = new File(filePath);

                // The cached flag alone is not trusted; the file must still exist on disk.
                if (file.exists())
                {
                    cache.setStatus(uri, CacheItem.Status.READY);

                    broadcastAlreadyInCache(uri, filePath);

                    return true;
                }
            }

            if (ConnectivityUtil.isConnected())
            {
                notification = getNotificationBuilder()
                    .setContentText("")
                    .build();

                // The foreground notification and counter increment come first; every later
                // terminal result lowers the counter.
                showForeground(notification);

                cache.setStatus(uri, CacheItem.Status.QUEUED);

                // The cache directory is created if absent so the downloader can write into it.
                new File(cache.getDirectory()).mkdirs();

                // A new path is made and stored before the start, so the TO_PATH extra below reads
                // it back from the map.
                String newFilePath = cache.createFilePath(uri);

                cache.setFilePath(uri, newFilePath);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI", uri);
                intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TO_PATH", cache.getFilePath(uri));
                intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUTOPLAY", autoplay);
                // The current map's name travels with the request. The downloader receiver
                // compares it with currentName to tell results for this map from results for
                // another.
                intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUDIO_CACHE_FILENAME", currentName);
                intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                {
                    intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.OVERWRITE", false);

                // text/html is sent as unacceptable alongside the audio accept header.
                ArrayList<String> unacceptable = new ArrayList<>();

                unacceptable.add("text/html");

                intent.putStringArrayListExtra("com.Fenvovex.djterpesona.remixtiktok.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                startService(intent);

                // Marked after the start; a repeat enqueue for this key then returns true at the
                // top without a second download.
                markPending(uri);

                return true;
            }
        }

        return false;
    }

    /**
     * Sends the CANCEL action to FileDownloader only for a QUEUED or DOWNLOADING item; the outcome
     * returns as a CANCELLED broadcast to FileDownloaderReceiver.
     */
    public final void cancelDownload(String key)
    {
        if ((cache != null) && (key != null) && (key.length() > 0))
        {
            CacheItem.Status status = cache.getStatus(key);

            if ((status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING))
            {
                Intent intent = new Intent("com.Fenvovex.djterpesona.remixtiktok.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI", key);
                intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TIMESTAMP", System.currentTimeMillis());
                // The name lets the cancel result be matched to the current map.
                intent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUDIO_CACHE_FILENAME", currentName);

                startService(intent);
            }
        }
    }

    /**
     * Runs only when connected and the key is cached. It returns true for any cached key, even
     * when the stored path is empty and nothing is done. It returns false otherwise. Deletion runs
     * in a FileDeleteTask, and its result arrives in the anonymous listener.
     */
    public final boolean deleteCachedFile(final String key)
    {
        if ((cache != null) && (key != null) && (key.length() > 0) && (ConnectivityUtil.isConnected()))
        {
            if (cache.isCached(key))
            {
                final String path = cache.getFilePath(key);

                if ((path != null) && (path.length() > 0))
                {
                    File file = new File(path);

                    if (file.exists())
                    {
                        FileDeleteTask deleteTask;
                        FileDeleteTask.DeleteResultListener deleteListener = new FileDeleteTask.DeleteResultListener()
                        {
                            @Override
                            public final void onResult(boolean success)
                            {
                                if (success)
                                {
                                    // Clears the cached flag and resets status to READY, so the
                                    // item can be downloaded again.
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItem.Status.READY);

                                    broadcastDeleted(key, path);
                                }
                                else
                                {
                                    // The message is the unable-to-delete string formatted with
                                    // the path.
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };

                        deleteTask = new FileDeleteTask(deleteListener);

                        deleteTask.execute(path);
                    }
                    else
                    {
                        // A file already gone only resets the flags, and no DELETED is broadcast.
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Handles FileDownloader results. isCurrentCache is true when the result carries the current
     * map's name. A result for another map is still applied when the current map holds the key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String name = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = ((name != null) && name.equals(currentName));


            // DOWNLOADING has no return, but none of the later action checks match it, so nothing
            // else runs.
            if ("com.Fenvovex.djterpesona.remixtiktok.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String key = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (isCurrentCache || cache.contains(key)))
                {
                    String path = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TO_PATH");
                    cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                    // Marked here as well, so a download not started through enqueueDownload is
                    // still counted as pending.
                    markPending(key);

                    Intent downloadingIntent = new Intent();

                    downloadingIntent.setAction("com.Fenvovex.djterpesona.remixtiktok.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // Marks the item cached and DOWNLOADED, fires any autoplay intent, clears pending
            // state, broadcasts DOWNLOADED and may end the foreground. Results for another map are
            // passed to AudioCacheUpdater as well.
            if ("com.Fenvovex.djterpesona.remixtiktok.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String key = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI");

                if ((key != null) && (key.length() > 0))
                {
                    if (isCurrentCache || cache.contains(key))
                    {
                        String path = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TO_PATH");

                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException exception)
                                {
                                    // do nothing
                                }
                            }
                        }

                        // Read before the key is removed below, since afterwards isPending would
                        // always be false.
                        boolean isPending = ((isCurrentCache) || isPending(key));

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Only downloads this service counted lower the counter, so unrelated
                        // results do not end the foreground early.
                        if (isPending)
                        {
                            activeDownloads -= 1;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // The result names a map that is not current. AudioCacheUpdater gets the
                    // original extras plus name, key and path so the named map can be updated. Its
                    // SAVED result lowers the counter only if the key is still pending.
                    if (!isCurrentCache)
                    {
                        String path = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TO_PATH");

                        if ((name != null) && !name.isEmpty() && (key != null) && !key.isEmpty() && (path != null) && !path.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.Fenvovex.djterpesona.remixtiktok.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null)
                            {
                                // Copies every original extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, which the updater receiver reads back.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUDIO_CACHE_FILENAME", name);
                            updateIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.KEY", key);
                            updateIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }

                }

                return;
            }

            // Rewrites the shared download notification with the file name and byte progress.
            if ("com.Fenvovex.djterpesona.remixtiktok.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String key = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (isCurrentCache || cache.contains(key)))
                {
                    long progress = intent.getLongExtra("com.Fenvovex.djterpesona.remixtiktok.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TOTAL_BYTES", 0);
                    String filename = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.TO_PATH");
                    String plainFilename = "";

                    if (filename != null)
                    {
                        plainFilename = filename;

                        // Keeps only the text after the last '/' or '\'. Example:
                        // "/files/audio/song.mp3" becomes "song.mp3", and a name with no separator
                        // is shown as it is.
                        int pos = plainFilename.lastIndexOf('/');

                        if (pos < 0)
                        {
                            pos = plainFilename.lastIndexOf('\\');  // Windows separator
                        }

                        if (pos >= 0)
                        {
                            plainFilename = plainFilename.substring(pos + 1);
                        }
                    }

                    // Byte counts are cast to int for NotificationCompat's progress bar.
                    Notification notification = getNotificationBuilder()
                        .setContentText(plainFilename)
                        .setProgress((int)total, (int)progress, false)
                        .build();

                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

                return;
            }

            // Marks the item CANCELLED and releases its pending slot and counter share.
            if ("com.Fenvovex.djterpesona.remixtiktok.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (isCurrentCache || cache.contains(key)))
                {
                    cache.setStatus(key, CacheItem.Status.CANCELLED);

                    // Without a counted, pending or current-map download, the counter stays as it
                    // is.
                    if ((isCurrentCache) || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads -= 1;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }

            // Marks the item ERROR and reports it, then releases the counter like CANCELLED.
            if ("com.Fenvovex.djterpesona.remixtiktok.FileDownloader.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FROM_URI");

                if ((key != null) && (key.length() > 0) && (isCurrentCache || cache.contains(key)))
                {
                    cache.setStatus(key, CacheItem.Status.ERROR);

                    String errorMessage = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.ERROR_MESSAGE");

                    // A non-empty message is sent in ERROR_MESSAGE with the key in FILE. Otherwise
                    // the generic error with an empty FILE is sent.
                    if ((errorMessage != null) && (errorMessage.length() > 0))
                    {
                        Intent errorIntent = new Intent();

                        errorIntent.setAction("com.Fenvovex.djterpesona.remixtiktok.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILE", key);

                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else
                    {
                        AudioCacheService.this.broadcastError();
                    }

                    if ((isCurrentCache) || isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads -= 1;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles AudioCacheSaver results, only for the name in savingFilename. Each of SAVED,
     * CANCELLED and ERROR clears savingFilename and then runs any deferred load, so a deferred
     * load starts only after the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Fenvovex.djterpesona.remixtiktok.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String name = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME");

                if ((name != null) && (name.equals(savingFilename)))
                {
                    // Only SAVED advances lastSavedTime. After a cancel or error,
                    // hasUnsavedChanges stays true and the next saveIfChanged tries again.
                    lastSavedTime = saveStartTime;

                    Intent savedIntent = new Intent();

                    // Re-sent under the AudioCache action for listeners of this service.
                    savedIntent.setAction("com.Fenvovex.djterpesona.remixtiktok.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME", name);

                    localBroadcastManager.sendBroadcast(savedIntent);

                    savingFilename = "";

                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0))
                    {
                        loadCache(pendingLoadName);

                        pendingLoadName = "";
                    }
                }

                return;
            }

            if ("com.Fenvovex.djterpesona.remixtiktok.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String name = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME");

                if ((name != null) && (name.equals(savingFilename)))
                {
                    AudioCacheService.this.broadcastCancelled(name);

                    savingFilename = "";

                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0))
                    {
                        loadCache(pendingLoadName);

                        pendingLoadName = "";
                    }
                }

                return;
            }

            if ("com.Fenvovex.djterpesona.remixtiktok.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME");

                if ((name != null) && (name.equals(savingFilename)))
                {
                    AudioCacheService.this.broadcastError();

                    savingFilename = "";

                    if ((pendingLoadName != null) && (pendingLoadName.length() > 0))
                    {
                        loadCache(pendingLoadName);

                        pendingLoadName = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. Merge loads and plain loads are told apart by the
     * MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Fenvovex.djterpesona.remixtiktok.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String name = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME");

                if ((name != null) && (name.length() > 0))
                {
                    // A merge load does not touch loadingFilename. A successful merge stamps a
                    // change, so the merged map is written by the next saveIfChanged.
                    if (intent.getBooleanExtra("com.Fenvovex.djterpesona.remixtiktok.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeCache(name))
                        {
                            lastModifiedTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(name);
                        }
                    }
                    else if (name.equals(currentName))
                    {
                        // The loaded map is the one registered under currentName, so selectCache
                        // finds it. A different current map is merged into it first.
                        selectCache(name, true);

                        if (name.equals(pendingLoadName))
                        {
                            pendingLoadName = "";
                        }

                        // Stamped so the freshly loaded map counts as unsaved and is written by
                        // the next saveIfChanged.
                        lastModifiedTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(name);

                        loadingFilename = "";
                    }
                    else if (name.equals(loadingFilename))
                    {
                        // Dropped after a switch, but the name is free to load again.
                        loadingFilename = "";
                    }
                }

                return;
            }

            // Only the load in flight is reported as cancelled.
            if ("com.Fenvovex.djterpesona.remixtiktok.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String name = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME");

                if ((name != null) && (name.equals(loadingFilename)))
                {
                    AudioCacheService.this.broadcastCancelled(name);

                    loadingFilename = "";
                }

                return;
            }

            // For a merge load, only the name is flagged so loadIfMissing stops asking. For the
            // load in flight, a generic error is broadcast.
            if ("com.Fenvovex.djterpesona.remixtiktok.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String name = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME");

                if (intent.getBooleanExtra("com.Fenvovex.djterpesona.remixtiktok.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, name);
                }
                else if ((name != null) && (name.equals(loadingFilename)))
                {
                    AudioCacheService.this.broadcastError();

                    loadingFilename = "";
                }

                return;
            }

            // Errors of merge loads are ignored; only the load in flight is reported and cleared.
            if ("com.Fenvovex.djterpesona.remixtiktok.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String name = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.FILENAME");

                if (!intent.getBooleanExtra("com.Fenvovex.djterpesona.remixtiktok.extra.MERGE_AND_DELETE", false) &&
                    ((name != null) && (name.equals(loadingFilename))))
                {
                    AudioCacheService.this.broadcastError();

                    loadingFilename = "";
                }

                return;
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that finished for a map other than the
     * current one. SAVED fires any autoplay intent and always broadcasts DOWNLOADED. It lowers the
     * counter only when the key is still pending. CANCELLED and ERROR only release a pending key
     * and its counter share.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (("com.Fenvovex.djterpesona.remixtiktok.AudioCacheUpdater.broadcast.SAVED").equals(action))
            {
                String key = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.KEY");

                if ((key != null) && (key.length() > 0))
                {
                    String path = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.PATH");

                    if (intent.getBooleanExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Fenvovex.djterpesona.remixtiktok.extra.AUTOPLAY_INTENT");

                        if (autoplayIntent != null)
                        {
                            try
                            {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException exception)
                            {
                                // do nothing
                            }
                        }
                    }

                    // The key may already have been removed when the current map also held it, so
                    // this check stops the counter from being lowered twice.
                    if (AudioCacheService.this.isPending(key))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.broadcastDownloaded(key, path);

                        activeDownloads -= 1;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }

                return;
            }

            if (("com.Fenvovex.djterpesona.remixtiktok.AudioCacheUpdater.broadcast.CANCELLED").equals(action))
            {
                String key = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.KEY");

                // A key not pending was already counted out elsewhere, so the counter is left
                // alone.
                if ((key != null) && (key.length() > 0) && AudioCacheService.this.isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads -= 1;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }

                return;
            }

            if (("com.Fenvovex.djterpesona.remixtiktok.AudioCacheUpdater.broadcast.ERROR").equals(action))
            {
                String key = intent.getStringExtra("com.Fenvovex.djterpesona.remixtiktok.extra.KEY");

                // Same rule as CANCELLED; no error broadcast is sent for an updater failure.
                if ((key != null) && (key.length() > 0) && AudioCacheService.this.isPending(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads -= 1;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveIfChanged();

                        stopForeground(true);
                    }
                }

                return;
            }
        }
    }



}
