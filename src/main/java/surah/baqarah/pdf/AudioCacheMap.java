/*
 * Holds the items in an access-ordered LinkedHashMap that is guarded by the map's own lock, so
 * each lookup through get, setters included, makes that key the most recently used. Setters create
 * a default CacheItem for a missing key through item(). That insertion is where eviction happens:
 * the dropped item's file is deleted on an AsyncTask, and deleteCallback is told the result on the
 * main thread. Status changes also go to statusListener, outside the lock. write and read keep the
 * eviction order across a save and a load, and merge folds another map into this one.
 */
package surah.baqarah.pdf;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import surah.baqarah.pdf.CacheItem.ItemStatus;

/**
 * The in-memory audio cache: a map from each audio's URI, its key, to its CacheItem. It keeps at
 * most maxItems items: adding one more drops the least recently used item and deletes its file.
 * In a cache file it is one JSON object per line, the least recently used first.
 */
public class AudioCacheMap
{
    /**
     * Told, on the main thread where FileDeleter posts its result, whether an evicted item's file
     * was deleted.
     */
    public interface DeleteCallback
    {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A shared placeholder that keeps no item. It is given no listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Package-private and set by no method here; each setItemStatus call is passed to it when it
     * is not null.
     */
    AudioCacheManager.StatusListener statusListener = null;
    DeleteCallback deleteCallback;

    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items;

    /**
     * size is the item limit. With 0, as for EMPTY, each item added is evicted at once because the
     * new entry is also the eldest, so setters on such a map leave nothing behind.
     */
    public AudioCacheMap(int size, DeleteCallback deleteCallback)
    {
        this.maxItems = size;
        this.deleteCallback = deleteCallback;

        // Access order, so the eldest entry is the least recently used item
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Called by LinkedHashMap after each put that adds a key. With maxItems 2 and keys
                // a, b and c added in turn, the put of c finds size 3, deletes a's file and
                // removes a.
                if (size() <= maxItems)
                    return false;

                deleteFile(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path)
    {
        // An item without a path, or whose file is already gone, is dropped with no deletion and
        // no callback.
        if ((path == null) || (path.length() == 0) || ! new File(path).exists())
            return;

        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
            @Override
            public void onResult(boolean success) {
                // deleteCallback is read when the result arrives, not when the item is evicted, so
                // a callback set in between still hears of it.
                if (deleteCallback != null)
                    deleteCallback.onDeleteResult(key, path, success);
            }
        });
        deleter.execute(path);
    }

    /**
     * Finds or adds the key's item. The get marks it most recently used, and a new put can evict
     * the eldest. Callers hold the map's lock.
     */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item == null)
        {
            item = new CacheItem();
            items.put(key, item);
        }

        return item;
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) && item.cached;
    }

    public synchronized void setCached(String key, boolean cached)
    {
        item(key).cached = cached;
    }

    public synchronized CacheItem getItem(String key)
    {
        // A missing key gets a fresh item that is not stored, so changing that item does not
        // change the map.
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized String getItemPath(String key)
    {
        CacheItem item = items.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized void setItemPath(String key, String path)
    {
        item(key).path = path;
    }

    /**
     * A path inside getDirectory() for the key's file, named from the whole URI so that two URIs
     * with the same file name do not share a file.
     */
    public String createItemPath(String key)
    {
        // The scheme and "://" are stripped, then each character outside letters, digits, dot,
        // underscore and hyphen becomes "_": scheme http, host h and path /a b.mp3 give h_a_b.mp3.
        String name = key.replaceFirst("^[A-Za-z]+://", "").replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    public synchronized String getItemKey(String path)
    {
        // Scans from least to most recently used and returns the first key whose path matches, or
        // "" when none does; iterating does not reorder entries.
        for (Map.Entry<String, CacheItem> entry : items.entrySet())
        {
            if (entry.getValue().path.equals(path))
                return entry.getKey();
        }

        return "";
    }

    public String getDirectory()
    {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return new File(music, "surah.baqarah.pdf").getPath();
    }

    public void setItemStatus(String key, ItemStatus status)
    {
        synchronized (this)
        {
            item(key).status = status;
        }

        // The listener is called after the lock is released, so it may call back into this map.
        // The field is read once, so the check and the call see the same listener.
        AudioCacheManager.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, status);
    }

    public synchronized void setItemSize(String key, int size)
    {
        item(key).size = size;
    }

    public void setItemSizeStatus(String key, int size, ItemStatus status)
    {
        setItemSize(key, size);
        setItemStatus(key, status);
    }

    /**
     * Adds the other map's items to this one, replacing the items of the same keys.
     */
    public void merge(AudioCacheMap other)
    {
        Map<String, CacheItem> otherItems;
        // Copies the other map's entries under its lock, then adds them under this lock, never
        // holding both at once. The CacheItem objects end up shared by both maps.
        synchronized (other)
        {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }

        synchronized (this)
        {
            // putAll counts as a use of each key and may evict items beyond maxItems, deleting
            // their files.
            items.putAll(otherItems);
        }
    }

    public synchronized void write(OutputStream out) throws IOException
    {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        try
        {
            // Runs from least to most recently used, so reading the lines back in order rebuilds
            // the same order.
            for (Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                JSONObject json = new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("size", item.size)
                        .put("status", item.status.name());
                writer.write(json.toString());
                writer.write('\n');
            }
        }
        catch (JSONException e)
        {
            throw new IOException(e);
        }
        // The writer is flushed but not closed, because the stream belongs to the caller, who
        // closes it.
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                if (line.trim().length() == 0)
                    continue;

                JSONObject json = new JSONObject(line);
                CacheItem item = new CacheItem();
                // Missing fields take CacheItem's defaults. A line with bad JSON, no key or an
                // unknown status name ends the read with an IOException, and the items put before
                // it stay.
                item.path = json.optString("path", "");
                item.cached = json.optBoolean("cached", false);
                item.size = json.optInt("size", 0);
                item.status = ItemStatus.valueOf(json.optString("status", ItemStatus.READY.name()));
                // Replaces any item of the same key. Beyond maxItems, the earliest lines read are
                // evicted and their files deleted.
                items.put(json.getString("key"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e)
        {
            throw new IOException(e);
        }
    }
}
