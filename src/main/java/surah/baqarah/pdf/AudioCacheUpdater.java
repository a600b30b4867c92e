package surah.baqarah.pdf;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

import surah.baqarah.pdf.CacheItem.ItemStatus;

/**
 * Records a finished download in a cache file that is not the current one: KEY is cached at PATH
 * and DOWNLOADED, in the map registered under AUDIO_CACHE_FILENAME, else in the file's map, or in
 * a new map where there is no file. The file is saved and SAVED, ERROR or CANCELLED is broadcast
 * with the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));

        String filename = intent.getStringExtra("surah.baqarah.pdf.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("surah.baqarah.pdf.extra.KEY");
        String path = intent.getStringExtra("surah.baqarah.pdf.extra.PATH");
        String result = "ERROR";

        // Any other action does nothing and broadcasts ERROR.
        if ("surah.baqarah.pdf.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
        {
            try
            {
                // A registered map is changed in place, so its users see the download too.
                AudioCacheMap map = AudioCacheService.findCache(filename);
                if (map == null)
                {
                    try
                    {
                        map = AudioCacheLoader.readCache(this, filename);
                    }
                    catch (FileNotFoundException e)
                    {
                        // With no file yet, an empty map is started. It is written below, which
                        // creates the file.
                        map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                    }
                }

                // Status is set last, so the listener already sees the path and cached flag.
                map.setItemPath(key, path);
                map.setCached(key, true);
                map.setItemStatus(key, ItemStatus.DOWNLOADED);

                // If cancelled here, a registered map has already been changed in memory, but the
                // file is not written.
                if (cancelled)
                {
                    result = "CANCELLED";
                }
                else
                {
                    AudioCacheSaver.writeCache(this, filename, map);
                    result = "SAVED";
                }
            }
            catch (IOException e)
            {
                // Any other read or write failure leaves ERROR.
                ;
            }
        }

        stopForeground(true);

        broadcast("surah.baqarah.pdf.AudioCacheUpdater.broadcast." + result, intent, null);
    }
}
