package surah.baqarah.pdf;

/**
 * What the audio cache offers; AudioCacheService implements it.
 */
public interface AudioCacheManager
{
    /**
     * Called by AudioCacheMap.setItemStatus on the caller's thread, after the map's lock is
     * released.
     */
    interface StatusListener
    {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }
}
