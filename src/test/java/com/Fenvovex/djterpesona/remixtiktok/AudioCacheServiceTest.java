/*
 * Robolectric tests for the audio cache service and its AudioCacheMap, run against a local HTTP
 * server. Each test sends action intents or calls the bound service directly, then drain acts as
 * the system. It delivers queued started-service intents, handing those for AudioCacheService to
 * the one bound instance and running every other one as a fresh helper whose onHandleIntent is
 * called. Broadcasts from the service are caught through LocalBroadcastManager and reduced to
 * their last name segment in received, which most tests compare in order. The latches let one test
 * hold a download halfway through.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Package prefix used to build action, extra and broadcast names, for example P +
     * "AudioCache.action.DOWNLOAD".
     */
    private static final String P = "com.Fenvovex.djterpesona.remixtiktok.";
    private static final String EXTRA = P + "extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main thread by the receiver; it holds "DOWNLOADED" for the action ending in
     * .broadcast.DOWNLOADED.
     */
    private final List<String> received = new ArrayList<>();
    /**
     * slowStarted opens once the server has sent the first part of a /slow body; slowRelease lets
     * the server finish it, after waiting at most 10 seconds.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception
    {
        // Serves the request path as the body: 404 under /missing, HTML for .html, audio otherwise.
        // Under /slow the second half waits until the test releases it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is the path length, so "/song.mp3" is sent as a 9-byte body,
            // even on a 404.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, path.length());
            // Sending the first 3 bytes and flushing before the rest lets the client receive a
            // partial block, and lets /slow stall in mid-body.
            exchange.getResponseBody().write(path.getBytes(), 0, 3);
            exchange.getResponseBody().flush();
            try
            {
                if (path.startsWith("/slow"))
                {
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
            }
            catch (InterruptedException exception)
            {
                // HttpHandler.handle may only throw IOException, so an interrupted wait is
                // wrapped.
                throw new IOException(exception);
            }
            exchange.getResponseBody().write(path.getBytes(), 3, path.length() - 3);
            exchange.close();
        });
        server.start();
        // AsyncTask work runs inline on the calling thread instead of on a background executor, so
        // the tests never wait for it separately.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The support library keeps one instance for the process; a new one drops earlier tests' receivers.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        IntentFilter filter = new IntentFilter();
        for (String action : asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"))
        {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent's categories must all be in the filter, so this also matches broadcasts that
        // carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);

        // create runs onCreate, and the binder returns that same instance, so direct calls and
        // onStartCommand in drain share one service state.
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        service = ((ServiceBinder<AudioCacheService>)created.onBind(new Intent(app, AudioCacheService.class))).getService();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends an AudioCache action to the service, as a caller does. */
    private void send(String action, String extra, String value)
    {
        // Names the service as the component, so drain routes the intent to the bound instance.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
            .putExtra(EXTRA + extra, value));
    }

    /** Plays the host: delivers broadcasts and runs every started service until none is left. */
    private void drain() throws Exception
    {
        for (Intent intent = next(); intent != null; intent = next())
        {
            // Handing these to the bound instance, not a new one, keeps the cache that the test
            // inspects.
            if (intent.getComponent().getClassName().equals(AudioCacheService.class.getName()))
            {
                service.onStartCommand(intent, 0, 1);
                continue;
            }
            // Any other service, such as the downloader, is built fresh for each intent;
            // getDeclaredMethod finds onHandleIntent only if that class declares it itself.
            Class<? extends Service> type = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> helper = Robolectric.buildService(type, intent).create();
            type.getDeclaredMethod("onHandleIntent", Intent.class).invoke(helper.get(), intent);
            helper.destroy();
        }
    }

    private Intent next()
    {
        // Idling first lets posted main-thread work, such as receivers and handed-back results,
        // start its services before the queue is read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    private File audioFile(String name) throws Exception
    {
        // The file's contents are its own name, and it sits under the service's cache directory.
        File file = new File(service.getCacheDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        return file;
    }

    @Test
    public void downloadCachesFileThenAnswersFromCacheAndNeedsUriAndNetwork() throws Exception
    {
        String uri = url("/song.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        drain();
        assertEquals("/song.mp3", new String(Files.readAllBytes(new File(service.getFilePath(uri)).toPath())));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        // The second request for the same URI must not download again; it is answered with
        // ALREADY_IN_CACHE.
        send("DOWNLOAD", "FROM_URI", uri);
        drain();
        assertEquals(asList("DOWNLOADED", "ALREADY_IN_CACHE"), received);
        // an answer from the cache holds no download notification
        assertTrue(shadowOf(service).isForegroundStopped());

        send("DOWNLOAD", "FROM_URI", "");
        // An empty URI is handled by a single onStartCommand step, and the offline startDownload
        // must refuse; the null from next shows that neither started a service.
        service.onStartCommand(next(), 0, 1);
        // Clearing the active network makes the service see no connection.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.startDownload(url("/other.mp3")));
        assertNull(next());
    }

    @Test
    public void cancelEndsQueuedAndRunningDownloads() throws Exception
    {
        String queued = url("/queued.mp3");
        // Queued case: cancelled before any downloader has run.
        service.startDownload(queued);
        service.cancelDownload(queued);
        // The first started intent is the download; the second, from cancelDownload, reaches the
        // downloader through startCommand before onHandleIntent runs the download, so that
        // download must be skipped.
        Intent download = next();
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, next()).create().startCommand(0, 1);
        downloader.get().onHandleIntent(download);

        String running = url("/slow.mp3");
        service.startDownload(running);
        Intent slow = next();
        // Running case: the download blocks in the server on a worker thread while the test
        // continues.
        Thread worker = new Thread(() -> downloader.get().onHandleIntent(slow));
        worker.start();
        // Waiting here makes the cancel arrive mid-transfer, after the first 3 bytes.
        slowStarted.await(10, TimeUnit.SECONDS);
        service.cancelDownload(running);
        // Same controller, so the cancel reaches the instance whose onHandleIntent is blocked.
        downloader.withIntent(next()).startCommand(0, 2);
        slowRelease.countDown();
        worker.join();
        // Lets the service handle whatever the downloader started or posted, before the statuses
        // are read.
        drain();
        for (String uri : asList(queued, running))
        {
            assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
            // A cancelled download leaves no file, partial or whole.
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesCachedFile() throws Exception
    {
        String uri = url("/gone.mp3");
        service.startDownload(uri);
        drain();
        String path = service.getFilePath(uri);
        send("DELETE", "FROM_URI", uri);
        drain();
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(asList("DOWNLOADED", "DELETED"), received);
    }

    @Test
    public void saveWritesCacheFileOnlyIfChanged() throws Exception
    {
        Intent saveIfChanged = new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
            .putExtra(EXTRA + "FILENAME", "saved4").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        service.setItemFlag("k", true);
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        // Two identical saves in a row: only the first writes and broadcasts, hence a single
        // SAVED.
        for (int i = 0; i < 2; i++)
        {
            app.startService(saveIfChanged);
            drain();
        }
        assertEquals(asList("SAVED"), received);
        assertTrue(AudioCacheMap.load(app, "saved4").isCached("k"));

        // a change made while the saver runs is still unsaved when it reports back
        service.setItemStatus("k", CacheItem.Status.READY);
        app.startService(saveIfChanged);
        // Runs the save in steps: the service starts the saver, the saver writes, and j changes
        // before the saver's report is drained.
        service.onStartCommand(next(), 0, 1);
        Intent save = next();
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // Moves the clock on by one millisecond, so the change to j falls after the save the saver
        // just made.
        SystemClock.sleep(1);
        service.setItemStatus("j", CacheItem.Status.READY);
        drain();
        app.startService(saveIfChanged);
        drain();
        // The last save must have written, which shows that j still counted as changed after the
        // report.
        assertTrue(AudioCacheMap.load(app, "saved4").contains("j"));
    }

    @Test
    public void loadReadsSavedCacheAndReportsMissingFile() throws Exception
    {
        // The switch tries to load loaded5 before that file exists, which produces the ERROR in
        // the expected list.
        service.switchCache("loaded5");
        drain();
        File file = audioFile("five.mp3");
        // Capacity 8 and no deletion callback, saved directly to the file the service will read.
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setFilePath("k", file.getPath());
        saved.setCached("k", true);
        saved.save(app, "loaded5");
        // An empty FILENAME makes the service reload its current cache, loaded5.
        send("LOAD_CACHE", "FILENAME", "");
        drain();
        assertEquals(asList("ERROR", "LOADED"), received);
        assertTrue(service.isCached("k"));
        assertEquals(file.getPath(), service.getFilePath("k"));
    }

    @Test
    public void switchCacheSavesCurrentAndLoadsNamedOne() throws Exception
    {
        service.setItemStatus("u", CacheItem.Status.READY);  // before any name: carried into a6
        service.switchCache("a6");
        service.setItemStatus("k", CacheItem.Status.DOWNLOADED);
        // Switching to b6 saves a6 with k and u; the later switch back reads them from that file.
        service.switchCache("b6");
        drain();
        assertFalse(service.containsItem("k"));
        AudioCacheService.registerCache("a6", null);  // as after a restart: only the file is left
        service.switchCache("a6");
        drain();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("k").status);
        assertTrue(service.containsItem("u"));
        assertTrue(received.containsAll(asList("SAVED", "LOADED")));
        // b6 was written to a file when the test switched away from it.
        assertTrue(app.getFileStreamPath("b6").exists());

        // a load that ends after a switch to a cache that needed none still frees its name
        AudioCacheService.registerCache("b6", null);
        service.switchCache("b6");
        service.switchCache("a6");
        drain();
        service.switchCache("b6");
        received.clear();
        send("LOAD_CACHE", "FILENAME", "");
        drain();
        assertTrue(received.contains("LOADED"));
    }

    @Test
    public void loadIfMissingMergesFileOnce() throws Exception
    {
        service.setItemStatus("k1", CacheItem.Status.READY);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("k2", CacheItem.Status.DOWNLOADED);
        other.save(app, "old7");
        // loadIfMissing merges old7 into the current cache without dropping k1, then deletes the
        // file.
        service.loadIfMissing("old7");
        drain();
        assertTrue(service.containsItem("k1") && service.containsItem("k2"));
        assertFalse(app.getFileStreamPath("old7").exists());
        // A second call for the same name starts nothing, so there is only one LOADED.
        service.loadIfMissing("old7");
        assertNull(next());
        assertEquals(asList("LOADED"), received);
    }

    @Test
    public void downloadForEarlierCacheIsRecordedInItsFile() throws Exception
    {
        String uri = url("/eight.mp3");
        service.switchCache("one8");
        // The download starts while one8 is current and finishes after the switch to two8.
        service.startDownload(uri);
        service.switchCache("two8");
        drain();
        assertFalse(service.containsItem(uri));
        // Its result lands in one8's saved file, not in the current map.
        assertTrue(AudioCacheMap.load(app, "one8").isCached(uri));
        assertTrue(received.contains("DOWNLOADED"));
    }

    @Test
    public void boundCallerReadsItemsAndNotificationShowsProgress() throws Exception
    {
        String uri = url("/nine.mp3");
        List<String> progress = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Reads the download notification at the moment each progress broadcast arrives.
                Bundle extras = shadowOf(manager).getNotification(R.id.audio_download_notification).extras;
                progress.add(extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            }
        }, filter);
        service.startDownload(uri);
        drain();
        // One report: the first block (3 bytes, or all 9 if they came together) of 9.
        assertTrue(progress.toString(), (progress.size() == 1) && progress.get(0).matches("[39]/9"));
        String path = service.getFilePath(uri);
        // The cached file is named after the URI's last segment, and getItemKey maps that name
        // back to the URI.
        assertEquals(new File(service.getCacheDirectory(), "nine.mp3").getPath(), path);
        assertEquals(uri, service.getItemKey("nine.mp3"));
        assertTrue(service.isCached(uri) && service.getItem(uri).status == CacheItem.Status.DOWNLOADED);
        // After the download the service has left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void mapDropsLeastRecentlyUsedNamesFilesAndMerges() throws Exception
    {
        List<String> deleted = new ArrayList<>();
        // Capacity 2; the callback records the key plus the success flag for each entry the map
        // drops.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + success));
        File a = audioFile("a.mp3");
        File b = audioFile("b.mp3");
        for (File file : asList(a, b))
        {
            map.setFilePath(file.getName(), file.getPath());
            map.setCached(file.getName(), true);
        }
        // Touching a.mp3 makes b.mp3 the least recently used, so adding c evicts b and deletes its
        // file.
        map.getItem("a.mp3");
        map.setStatus("c", CacheItem.Status.QUEUED);
        // Idles the main looper so that anything the map posted there has run before the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals(asList("b.mp3true"), deleted);
        assertFalse(b.exists());
        assertEquals("a.mp3", map.getItemKey("a.mp3"));
        // a.mp3 is already taken in that directory, so a new path for another a.mp3 URL gets the
        // _1 suffix.
        assertEquals(new File(a.getParent(), "a_1.mp3").getPath(), map.createFilePath("http://h/x/a.mp3"));

        AudioCacheMap other = new AudioCacheMap(2, null);
        other.setStatus("c", CacheItem.Status.DOWNLOADED);
        other.setStatus("d", CacheItem.Status.READY);
        // The merge takes c's status from other and adds d; with capacity 2, a.mp3 is now the
        // entry evicted.
        map.mergeFrom(other);
        shadowOf(getMainLooper()).idle();
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("c"));
        assertTrue(map.contains("d") && !map.contains("a.mp3"));
        assertEquals(asList("b.mp3true", "a.mp3true"), deleted);
    }

    @Test
    public void downloaderRefusesHtmlAndHttpErrors() throws Exception
    {
        // An HTML content type and a 404 each end in ERROR, with no file kept.
        for (String uri : asList(url("/page.html"), url("/missing.mp3")))
        {
            service.startDownload(uri);
            drain();
            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getFilePath(uri)).exists());
        }
        assertEquals(asList("ERROR", "ERROR"), received);
    }
}
