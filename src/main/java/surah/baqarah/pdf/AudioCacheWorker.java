package surah.baqarah.pdf;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A worker of the audio cache: an IntentService whose work is cancelled when it is destroyed, and
 * whose results are local broadcasts that carry the request's extras.
 */
public abstract class AudioCacheWorker extends IntentService
{
    /**
     * Volatile because onDestroy runs on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    protected volatile boolean cancelled = false;

    public AudioCacheWorker(String name)
    {
        super(name);
    }

    protected void broadcast(String action, Intent request, Intent extras)
    {
        // The request's extras go in first, so a key in extras replaces the request's value.
        Intent resultIntent = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
        if (extras != null)
            resultIntent.putExtras(extras);

        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }

    @Override
    public void onDestroy()
    {
        // Set before super.onDestroy. A job already running continues until it next checks the
        // flag.
        cancelled = true;
        super.onDestroy();
    }
}
