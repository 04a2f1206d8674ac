/*
 * Holds the entries of one audio cache in least recently used order, keyed by the uri each file is
 * downloaded from. Every read or write through get or put moves an entry to the end of the map. A
 * put that exceeds the capacity drops the oldest entry and starts a background delete of its
 * cached file. Entry fields change only under the map's own lock, while statusCallback and
 * deleteListener are called outside it. save and load write and read the same JSON array in order,
 * so a reload keeps the order of use, and createFilePath picks file names that clash with no
 * existing file or other entry.
 */
package com.Fenvovex.djterpesona.remixtiktok;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The entries of one audio cache by key, kept in access order. Past the capacity the least
 * recently used entry is dropped, its cached file deleted and the outcome told to deleteListener.
 * Every status set is told to statusCallback. The methods may be called from any thread.
 * A cache file holds a JSON array of the entries, least recently used first.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * Capacity 0 makes every put drop the entry it just added, so this shared map never keeps an
     * entry.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are copied into a local before use, so a concurrent change
     * to null cannot slip in between the null check and the call.
     */
    public volatile StatusCallback statusCallback;
    public volatile DeleteListener deleteListener;

    /**
     * Guarded by this map's monitor; every access below takes it or runs before the map is shared.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;

        // Access order: each read or write of an entry moves it to the end.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // put calls this after inserting, so size is already one above the old count. With
                // capacity 2, the third distinct key gives 3 > 2 and the eldest is dropped, at
                // most one entry per put.
                boolean full = (size() > capacity);

                if (full)
                {
                    // This runs inside put, while the caller holds the lock; it only starts the
                    // delete task, and the outcome is reported later.
                    deleteFile(eldest.getValue());
                }

                return full;
            }
        };
    }

    /**
     * Deletes the file of a dropped entry, if it is cached, and reports the outcome.
     */
    private void deleteFile(CacheItem item)
    {
        final String key = item.key;
        final String path = item.filePath;

        // A dropped entry that is not marked cached, or that has no path, leaves its file in place
        // and reports nothing.
        if (item.cached && (path.length() > 0))
        {
            new FileDeleteTask(new FileDeleteTask.DeleteResultListener()
            {
                @Override
                public void onResult(boolean success)
                {
                    // The listener is read when the delete finishes, so the one set at that moment
                    // is told, not the one set when the entry was dropped.
                    DeleteListener listener = deleteListener;

                    if (listener != null)
                    {
                        listener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The entry for key, added when missing. The caller holds the lock.
     */
    private CacheItem obtain(String key)
    {
        // On this access-ordered map, get also moves an existing entry to the most recently used
        // end.
        CacheItem item = items.get(key);

        if (item == null)
        {
            item = new CacheItem(key);
            // A new entry can push the oldest one out, which deletes that entry's cached file.
            items.put(key, item);
        }

        return item;
    }

    public void setStatus(String key, CacheItem.Status status)
    {
        // Keeps the current position. A missing key reads as the empty item with position -1, so
        // the new entry gets -1. The read and the write take the lock separately.
        setStatusAt(key, getItem(key).position, status);
    }

    public void setStatusAt(String key, int position, CacheItem.Status status)
    {
        synchronized (this)
        {
            CacheItem item = obtain(key);

            item.position = position;
            item.status = status;
        }

        // The callback runs after the lock is released, so callback code never runs while holding
        // the map's lock.
        StatusCallback callback = statusCallback;

        if (callback != null)
        {
            callback.onStatusChanged(key, status);
        }
    }

    /**
     * Each of these setters creates a missing entry, which can drop the oldest entry past the
     * capacity.
     */
    public synchronized void setProgress(String key, int progress) { obtain(key).progress = progress; }

    public synchronized void setCached(String key, boolean cached) { obtain(key).cached = cached; }

    public synchronized void setFilePath(String key, String path) { obtain(key).filePath = path; }

    /**
     * A path in getDirectory named after the last segment of uri. A name whose file exists or that
     * another entry uses gets a number before its extension.
     */
    public synchronized String createFilePath(String uri)
    {
        // getLastPathSegment gives null for a uri with no path, such as one that names only a
        // host.
        String name = Uri.parse(uri).getLastPathSegment();

        // One pass replaces a run of leading dots with a single underscore and every character
        // outside letters, digits, underscore, dot and hyphen with an underscore, so "..my
        // song!.mp3" becomes "_my_song_.mp3".
        name = (name == null) ? "" : name.replaceAll("^\\.+|[^\\w.-]", "_");

        if (name.length() == 0)
        {
            name = "audio";
        }

        int dot = name.lastIndexOf('.');

        // Without a dot past the first character there is no extension, so the number goes at the
        // end, as in "audio" becoming "audio_1".
        if (dot <= 0)
        {
            dot = name.length();
        }

        String directory = getDirectory();
        String candidate = name;

        // Each candidate is built from the base name, not from the previous candidate: "song.mp3",
        // then "song_1.mp3", then "song_2.mp3", until one is free.
        for (int number = 1; isTaken(directory, candidate, uri); number++)
        {
            candidate = name.substring(0, dot) + "_" + number + name.substring(dot);
        }

        return new File(directory, candidate).getAbsolutePath();
    }

    /**
     * True when the file exists or an entry other than uri's uses the name. The caller holds the
     * lock.
     */
    private boolean isTaken(String directory, String name, String uri)
    {
        // getItemKey re-enters the lock this thread already holds. Its empty result means no entry
        // uses the name, and the entry of uri itself never counts as a clash.
        String owner = getItemKey(name);

        return new File(directory, name).exists() || ((owner.length() > 0) && !owner.equals(uri));
    }

    /**
     * Like isCached and getFilePath, this reads through getItem, so a missing key gives the
     * defaults READY, false and "".
     */
    public CacheItem.Status getStatus(String key) { return getItem(key).status; }

    /**
     * The entry itself, or CacheItem.empty() when key has none.
     */
    public synchronized CacheItem getItem(String key)
    {
        // A lookup here also counts as use and moves the entry to the end.
        CacheItem item = items.get(key);

        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) { return items.containsKey(key); }

    public boolean isCached(String key) { return getItem(key).cached; }

    public String getFilePath(String key) { return getItem(key).filePath; }

    /**
     * The key of the entry whose file has the given name, or empty.
     */
    public synchronized String getItemKey(String name)
    {
        for (CacheItem item : items.values())
        {
            // Matching the separator as well stops "a.mp3" from matching a file named "ba.mp3".
            // Iterating values does not change the access order, and the least recently used match
            // wins.
            if (item.filePath.endsWith(File.separator + name))
            {
                return item.key;
            }
        }

        return "";
    }

    /**
     * The folder downloads go to, inside the app's cache folder.
     */
    public String getDirectory()
    {
        // ConnectivityUtil.context must already be set, or this throws NullPointerException.
        return new File(ConnectivityUtil.context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * Puts every entry of other into this map, most recently used last. An entry of other
     * replaces this map's entry of the same key.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        ArrayList<CacheItem> merged;

        // The entries of other are copied under other's lock, then put under this lock. The two
        // locks are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other)
        {
            merged = new ArrayList<>(other.items.values());
        }

        synchronized (this)
        {
            for (CacheItem item : merged)
            {
                // The same CacheItem objects end up shared by both maps. Putting them in other's
                // order makes the most recently used ones last, and puts past the capacity drop
                // this map's oldest entries.
                items.put(item.key, item);
            }
        }
    }

    /**
     * Writes the entries to the app file name.
     */
    void save(Context context, String name) throws IOException, JSONException
    {
        JSONArray array = new JSONArray();

        synchronized (this)
        {
            // values iterates least recently used first, which load relies on to rebuild the same
            // order. The array is built under the lock and written after the lock is released.
            for (CacheItem item : items.values())
            {
                array.put(new JSONObject().put("key", item.key).put("filePath", item.filePath)
                    .put("status", item.status.name()).put("progress", item.progress)
                    .put("cached", item.cached).put("position", item.position));
            }
        }

        // MODE_PRIVATE replaces any earlier content of the file.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE))
        {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Reads the app file name into a new map. A missing file throws FileNotFoundException, and an
     * unknown status IllegalArgumentException.
     */
    static AudioCacheMap load(Context context, String name) throws IOException, JSONException
    {
        File file = context.getFileStreamPath(name);
        // The length is read before opening. FileInputStream throws FileNotFoundException when the
        // file is missing, and readFully throws EOFException if the file is shorter than that
        // length when read.
        byte[] data = new byte[(int)file.length()];

        try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
        {
            in.readFully(data);
        }

        JSONArray array = new JSONArray(new String(data, "UTF-8"));
        // Entries beyond the default capacity are dropped while reading, oldest first. A dropped
        // entry that is marked cached has its file deleted, and nothing is reported because no
        // listener is set yet.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);

        for (int i = 0; i < array.length(); i++)
        {
            JSONObject entry = array.getJSONObject(i);
            // No lock is needed here because the new map is not yet visible to any other thread.
            CacheItem item = map.obtain(entry.getString("key"));

            item.filePath = entry.getString("filePath");
            // valueOf throws IllegalArgumentException for an unknown name, which the helper
            // services catch.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.progress = entry.getInt("progress");
            item.cached = entry.getBoolean("cached");
            item.position = entry.getInt("position");
        }

        return map;
    }
}
