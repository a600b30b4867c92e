package surah.baqarah.pdf;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file among the app's files into a new AudioCacheMap, registers the map with
 * AudioCacheService and reports LOADED, FILE_NOT_FOUND, ERROR or CANCELLED as a local broadcast
 * that carries the request's extras.
 */
public class AudioCacheLoader extends AudioCacheWorker
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    static AudioCacheMap readCache(Context context, String filename) throws IOException
    {
        // This map has no delete callback. Lines beyond the default size evict the items read
        // earliest and delete their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);

        InputStream in = context.openFileInput(filename);
        try
        {
            map.read(in);
        }
        finally
        {
            // Closed even when read() throws.
            in.close();
        }

        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("surah.baqarah.pdf.extra.FILENAME");
        String result;

        try
        {
            AudioCacheMap map = readCache(this, filename);
            // A worker destroyed while reading registers nothing.
            if (cancelled)
            {
                result = "CANCELLED";
            }
            else
            {
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }

        // Carries the request's extras, so receivers get FILENAME back.
        broadcast("surah.baqarah.pdf.AudioCacheLoader.broadcast." + result, intent, null);
    }
}
