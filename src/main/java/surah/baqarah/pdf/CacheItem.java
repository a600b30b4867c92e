package surah.baqarah.pdf;

/**
 * One cached audio item: where its file is, whether the file is cached, its size and its status.
 */
public class CacheItem
{
    public enum ItemStatus
    {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    public String path = "";
    public boolean cached = false;
    public int size = 0;
    /**
     * These defaults are the values AudioCacheMap.read uses for fields missing from a line.
     */
    public ItemStatus status = ItemStatus.READY;

    /**
     * The item given for a key that has none.
     */
    public static CacheItem empty()
    {
        // A new instance on each call, so a caller that changes it cannot affect another caller's
        // item.
        return new CacheItem();
    }
}
