package surah.baqarah.pdf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService has registered under a file name to that file among the
 * app's files, and reports SAVED, ERROR or CANCELLED as a local broadcast with the FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    static void writeCache(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces the file's earlier contents.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try
        {
            map.write(out);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * Shown by the cache workers while they work, on the channel that AudioCacheService creates.
     */
    static Notification notification(Context context)
    {
        // The channel id must match the channel that AudioCacheService creates.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_saver_notification, notification(this));

        String filename = intent.getStringExtra("surah.baqarah.pdf.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(filename);
        // Stays ERROR when no map is registered under the file name or the write fails.
        String result = "ERROR";

        // Cancellation is checked only before writing. A write in progress runs to its end.
        if (cancelled)
        {
            result = "CANCELLED";
        }
        else if (map != null)
        {
            try
            {
                writeCache(this, filename, map);
                result = "SAVED";
            }
            catch (IOException e)
            {
                ;
            }
        }

        // Removes the notification before the result is broadcast.
        stopForeground(true);

        broadcast("surah.baqarah.pdf.AudioCacheSaver.broadcast." + result, intent, null);
    }
}
