/*
 * Downloads one file per request into a given path on the worker thread, checking for cancellation
 * before connecting and after each block read. CANCEL requests are recorded in cancelTimes as they
 * arrive on the main thread, and queued or running downloads compare their own request TIMESTAMP
 * against that record. Every outcome goes out as a local broadcast that repeats the request's
 * extras, and a cancelled or failed download deletes its partial file.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request at a time. Broadcasts DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR; a file left unfinished is deleted. The CANCEL
 * action stops the running or queued downloads of its uri.
 */
public class FileDownloader extends CacheHelperService
{
    private static final String BROADCAST = "com.Fenvovex.djterpesona.remixtiktok.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "com.Fenvovex.djterpesona.remixtiktok.FileDownloader.action.CANCEL";

    /**
     * TIMESTAMP of the last CANCEL by uri. Downloads of that uri requested no later are cancelled.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader()
    {
        super("FileDownloader", 0);
    }

    /**
     * Runs on the main thread as each request arrives, so a CANCEL takes effect before the queue
     * reaches it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            // A CANCEL without a TIMESTAMP uses the current time, so it stops every download of
            // that uri requested up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }

        // The CANCEL still reaches the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (ACTION_CANCEL.equals(intent.getAction()))
        {
            return;  // applied in onStartCommand
        }

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        String error;

        // Without OVERWRITE set, an existing file is never replaced.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists())
        {
            error = "File exists: " + file;
        }
        else
        {
            try
            {
                boolean done = download(intent, file);

                // A cancelled download deletes whatever part of the file was written.
                if (!done)
                {
                    file.delete();
                }

                send(replyTo(intent, BROADCAST + (done ? "DOWNLOADED" : "CANCELLED")));

                return;
            }
            catch (IOException exception)
            {
                // The partial file is deleted, and the exception text becomes ERROR_MESSAGE.
                file.delete();
                error = exception.toString();
            }
        }

        send(replyTo(intent, BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", error));
    }

    private boolean isCancelled(String uri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(uri);

        // A request stamped 1000 is cancelled by a CANCEL stamped 1500, while a later request
        // stamped 2000 is not.
        return (cancelTime != null) && (timestamp <= cancelTime);
    }

    /**
     * Returns false when cancelled before the end. PROGRESS goes out for the first block and then
     * at most every 250 ms.
     */
    private boolean download(Intent intent, File file) throws IOException
    {
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        // A request without a TIMESTAMP reads as 0, so any recorded cancel of its uri stops it.
        long timestamp = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);

        // Checking before connecting lets a queued request that was cancelled end without any
        // network use or a DOWNLOADING broadcast.
        if (isCancelled(uri, timestamp))
        {
            return false;
        }

        send(replyTo(intent, BROADCAST + "DOWNLOADING"));

        HttpURLConnection connection = (HttpURLConnection)new URL(uri).openConnection();

        try
        {
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");

            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }

            // getResponseCode performs the request, so the Accept header must be set before it.
            int code = connection.getResponseCode();

            // Only codes from 200 to 299 count as success, so redirects that were not followed and
            // errors both fail.
            if ((code < HttpURLConnection.HTTP_OK) || (code >= HttpURLConnection.HTTP_MULT_CHOICE))
            {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }

            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

            // Parameters are cut off and the type is lowercased, so "Audio/MPEG; charset=x" is
            // checked as "audio/mpeg" and the list entries must be lowercase.
            if ((type != null) && (unacceptable != null) &&
                unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                throw new IOException("Unacceptable content type " + type);
            }

            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on as TOTAL_BYTES.
            long total = connection.getContentLength();
            long received = 0;
            // Starting at 0 makes the first block always report progress.
            long reportTime = 0;
            byte[] buffer = new byte[8192];

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
                {
                    // Checked once per block, so a cancel takes effect within one read of at most
                    // 8192 bytes.
                    if (isCancelled(uri, timestamp))
                    {
                        // Returning here closes both streams, and the finally block disconnects,
                        // before download returns.
                        return false;
                    }

                    out.write(buffer, 0, count);
                    received += count;

                    if (System.currentTimeMillis() - reportTime >= 250)
                    {
                        reportTime = System.currentTimeMillis();

                        send(replyTo(intent, BROADCAST + "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", received)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }

            return true;
        }
        finally
        {
            connection.disconnect();
        }
    }
}
