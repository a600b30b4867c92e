/*
 * Keeps one current audio cache map, starts downloads into it and reports every outcome to the
 * rest of the app as local broadcasts. Requests arrive as start-command actions or through the
 * AudioCacheManager methods, and the work is handed to AudioCacheLoader, AudioCacheSaver,
 * FileDownloader and AudioCacheUpdater, whose broadcasts return through four inner receivers
 * registered in onCreate. Those receivers and the public methods share cache, currentFile,
 * loadingFile, savingFile, pendingLoadFile, pendingDownloads and foregroundCount, so a load asked
 * for during a save waits until the save ends. Maps are kept in a static registry keyed by file
 * name, and each finished pending download lowers the foreground count, which at zero saves
 * changed state and removes the notification.
 */
package surah.baqarah.pdf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import surah.baqarah.pdf.AudioCacheMap.DeleteCallback;
import surah.baqarah.pdf.CacheItem.ItemStatus;

public class AudioCacheService extends Service implements AudioCacheManager
{
    /**
     * Static registry shared by every instance of the service. It stays null until the first
     * registerCache call with a non-empty name, which is why findCache tests it for null before
     * reading.
     */
    private static Map<String, AudioCacheMap> audioCaches = null;

    /**
     * Capacity passed to every AudioCacheMap this class creates, whether at field initialisation,
     * in setCurrentFile or in onCreate.
     */
    static int defaultCacheSize() { return 1024; }

    /**
     * Set in onCreate; the PROGRESS branch uses it to replace the visible notification in place.
     */
    private NotificationManager notificationManager = null;

    // Number of startForeground calls not yet balanced by a finished download
    private int foregroundCount = 0;

    /**
     * Raises the count before posting, so each call here has to be matched by exactly one
     * decrement in a receiver before the notification is taken down. Every call uses the same
     * notification id, so a second call replaces the shown notification rather than adding
     * another.
     */
    private void showForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty name is ignored, and then the registry is not even created. A null map
     * removes the name's entry, so registerCache("a", null) undoes registerCache("a", map).
     */
    public static void registerCache(String filename, AudioCacheMap cache)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            if (audioCaches == null)
                audioCaches = new ConcurrentHashMap<String, AudioCacheMap>();

            if (cache != null)
                audioCaches.put(filename, cache);
            else
                audioCaches.remove(filename);
        }
    }

    /**
     * Writes a flag named "notfound_" plus the file name, for example "notfound_a" set to true,
     * into the private preferences file "AudioCacheService". apply() commits in memory at once and
     * writes to disk in the background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = (prefs != null) ? prefs.edit() : null;

            if (editor != null)
            {
                editor.putBoolean("notfound_"+filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or for a name
     * with no entry.
     */
    public static AudioCacheMap findCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0) && (audioCaches != null))
        {
            return audioCaches.get(filename);
        }

        return null;
    }

    /**
     * Handles results from AudioCacheLoader. Plain results only count when their file is the
     * current or loading one, so a late result for an abandoned load is dropped; results flagged
     * MERGE_AND_DELETE are handled separately and never touch loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("surah.baqarah.pdf.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("surah.baqarah.pdf.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0))
                {
                    // A merge load brings another file's entries into the current map. A true
                    // result from mergeCacheAndDelete means the map changed, so the time stamp
                    // below makes it count as unsaved.
                    if (intent.getBooleanExtra("surah.baqarah.pdf.extra.MERGE_AND_DELETE", false))
                    {
                        if (mergeCacheAndDelete(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile) || filename.equals(loadingFile))
                    {
                        // Makes the loaded file current; with merge set, entries already in the
                        // present map are folded into the map the loader registered before the
                        // switch.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingLoadFile))
                            pendingLoadFile = "";

                        // Stamping a change after the load lets the next saveIfChanged write the
                        // merged result back to disk.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, because loadCache skips a file equal to loadingFile; after
                        // this the same file can be loaded again.
                        loadingFile = "";
                    }
                }
            }
            else if ("surah.baqarah.pdf.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("surah.baqarah.pdf.extra.FILENAME");
                // Only a cancellation of the load this service is waiting for is reported; any
                // other is ignored.
                if ((filename != null) && filename.equals(loadingFile))
                {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("surah.baqarah.pdf.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("surah.baqarah.pdf.extra.FILENAME");

                // For a merge load a missing file is only recorded in preferences; nothing is
                // broadcast, since the current file's own load is unaffected.
                if (intent.getBooleanExtra("surah.baqarah.pdf.extra.MERGE_AND_DELETE", false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    // A missing file for the current load is reported as a generic error and frees
                    // loadingFile.
                    if ((filename != null) && filename.equals(loadingFile))
                    {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("surah.baqarah.pdf.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("surah.baqarah.pdf.extra.FILENAME");

                // Errors from merge loads are dropped without a broadcast; only the load in flight
                // reports one.
                if (! intent.getBooleanExtra("surah.baqarah.pdf.extra.MERGE_AND_DELETE", false)
                        && (filename != null) && filename.equals(loadingFile))
                {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Saved, cancelled and failed saves all free savingFile
     * and then start any load that loadCache deferred while the save was running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("surah.baqarah.pdf.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("surah.baqarah.pdf.extra.FILENAME");

                if ((filename != null) && filename.equals(savingFile))
                {
                    // The time the save started, so a status change made while it ran still
                    // counts as unsaved.
                    lastSaveTime = saveStartTime;

                    broadcastSaved(filename);
                    // Has to be cleared before the pending load below runs, or loadCache would
                    // still see a save in progress and defer the load again.
                    savingFile = "";

                    // loadCache clears pendingLoadFile itself when it starts the loader; the reset
                    // after it also drops the request in the case where loadCache skips it because
                    // that file is already loading.
                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
                    {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("surah.baqarah.pdf.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("surah.baqarah.pdf.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile))
                {
                    // A cancelled save does not update lastSaveTime, so the changes it would have
                    // written still count as unsaved.
                    broadcastCancelled(filename);
                    savingFile = "";

                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
                    {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if ("surah.baqarah.pdf.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("surah.baqarah.pdf.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFile))
                {
                    // Same order as for a saved file: free savingFile, then run the deferred load.
                    broadcastError();
                    savingFile = "";

                    if ((pendingLoadFile != null) && (pendingLoadFile.length() > 0))
                    {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A broadcast updates this service's map when the download
     * was started for the current file or when the current map already has an entry for the URI;
     * downloads for other cache files are then forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // download() puts currentFile into this extra, so it names the cache file that was
            // current when the download began, which may no longer be the current one.
            String filename = intent.getStringExtra("surah.baqarah.pdf.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (currentFile != null) && currentFile.equals(filename);

            if ("surah.baqarah.pdf.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("surah.baqarah.pdf.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // A download for another cache file still updates this map if the map holds
                    // the same URI.
                    if (isCurrentFile || cache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("surah.baqarah.pdf.extra.TO_PATH");

                        cache.setItemStatus(fromUri, ItemStatus.DOWNLOADING);
                        // Counts downloads started outside download() (for example, by another
                        // component) so that their end balances the foreground count.
                        if (! isPending(fromUri))
                            showForegroundNotification(getNotificationBuilder().setContentText("").build());
                        // Added after the check above, so a download started by download() is
                        // already pending and a repeated DOWNLOADING for the same URI does not
                        // raise the count twice.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("surah.baqarah.pdf.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("surah.baqarah.pdf.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentFile || cache.hasItem(fromUri))
                    {
                        String toPath = intent.getStringExtra("surah.baqarah.pdf.extra.TO_PATH");

                        // The cached flag is set before the status so that a listener reacting to
                        // DOWNLOADED already sees the item as cached.
                        cache.setCached(fromUri, true);
                        cache.setItemStatus(fromUri, ItemStatus.DOWNLOADED);

                        // Read before the URI is removed from pendingDownloads below; it decides
                        // whether this download owes a decrement of foregroundCount.
                        boolean shouldClearPending = isPending(fromUri);

                        // Sends the PendingIntent that download() attached; if its owner has
                        // cancelled it, the exception is swallowed and no autoplay happens.
                        if (intent.getBooleanExtra("surah.baqarah.pdf.extra.AUTOPLAY", false))
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("surah.baqarah.pdf.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    ;
                                }
                            }
                        }

                        // Resetting the set to null when it empties keeps null as the single
                        // "nothing pending" state; addPending creates a new set on demand.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Only downloads this service counted (pending) decrement
                        // foregroundCount. It is clamped at zero, so an extra decrement cannot
                        // push it negative. When the count reaches zero, changes are saved and the
                        // notification is removed.
                        if (shouldClearPending)
                        {
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The current map may hold the same URI, in which case both branches run: the
                    // map above and the other file's map are each updated.
                    if (! isCurrentFile)
                    {
                        // The forward below needs the cache file name, the URI and the target path
                        // all non-empty; otherwise the other file's map is not updated.
                        String toPath = intent.getStringExtra("surah.baqarah.pdf.extra.TO_PATH");

                        // The download belongs to another cache file: let the updater record it there
                        if ((filename != null) && !filename.isEmpty() && (fromUri != null) && !fromUri.isEmpty() && (toPath != null) && !toPath.isEmpty())
                        {
                            Intent setDownloadedIntent = new Intent("surah.baqarah.pdf.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copies every extra of the downloader broadcast, including AUTOPLAY
                            // and AUTOPLAY_INTENT, before the explicit keys below overwrite or add
                            // to them.
                            setDownloadedIntent.putExtras(intent.getExtras());

                            setDownloadedIntent.putExtra("surah.baqarah.pdf.extra.AUDIO_CACHE_FILENAME", filename);
                            setDownloadedIntent.putExtra("surah.baqarah.pdf.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("surah.baqarah.pdf.extra.PATH", toPath);
                            // The current map's branch above has already started autoplay for it
                            if (cache.hasItem(fromUri))
                                setDownloadedIntent.putExtra("surah.baqarah.pdf.extra.AUTOPLAY", false);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }
            else if ("surah.baqarah.pdf.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("surah.baqarah.pdf.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    // Progress only drives the notification; it changes neither the map nor the
                    // pending set.
                    if (isCurrentFile || cache.hasItem(fromUri))
                    {
                        long progressBytes = intent.getLongExtra("surah.baqarah.pdf.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("surah.baqarah.pdf.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("surah.baqarah.pdf.extra.TO_PATH");

                        // Reduces the target path to its last name part for the notification text,
                        // for example "/data/audio/001.mp3" becomes "001.mp3". A backslash is only
                        // looked for when no slash exists, and a path with neither separator is
                        // shown whole.
                        String filePath = "";
                        if (toPath != null)
                            filePath = toPath;

                        int lastIndex = filePath.lastIndexOf('/');
                        if (lastIndex < 0)
                            lastIndex = filePath.lastIndexOf('\\');

                        if (lastIndex >= 0)
                            filePath = filePath.substring(lastIndex+1);

                        // The byte counts are narrowed to int for setProgress, and the same
                        // builder as the foreground notification is used.
                        Notification notification = getNotificationBuilder().setContentText(filePath)
                                .setProgress((int)totalBytes, (int)progressBytes, false).build();
                        // Posting under the foreground notification's id replaces its content in
                        // place instead of adding a second notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("surah.baqarah.pdf.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("surah.baqarah.pdf.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentFile || cache.hasItem(fromUri))
                    {
                        // The status changes even for downloads this service did not count; only
                        // pending ones affect the foreground count.
                        cache.setItemStatus(fromUri, ItemStatus.CANCELLED);

                        // Same bookkeeping as a finished download: forget the URI, lower the count
                        // and, at zero, save changes and remove the notification. No DOWNLOADED
                        // broadcast is sent for a cancellation.
                        if (isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("surah.baqarah.pdf.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("surah.baqarah.pdf.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    if (isCurrentFile || cache.hasItem(fromUri))
                    {
                        cache.setItemStatus(fromUri, ItemStatus.ERROR);

                        String errorMsg = intent.getStringExtra("surah.baqarah.pdf.extra.ERROR_MESSAGE");
                        // A downloader message is passed on with the URI; without one,
                        // broadcastError sends an error with an empty FILE extra and no message.
                        if ((errorMsg != null) && (errorMsg.length() > 0))
                        {
                            Intent errorIntent = new Intent();

                            // Sends the downloader's message as ERROR_MESSAGE, as
                            // broadcastErrorMessage does.
                            errorIntent.setAction("surah.baqarah.pdf.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("surah.baqarah.pdf.extra.ERROR_MESSAGE", errorMsg);
                            errorIntent.putExtra("surah.baqarah.pdf.extra.FILE", fromUri);

                            broadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        // The status change and the error broadcast happen before the pending
                        // bookkeeping, so listeners hear of the failure even when the count
                        // reaches zero and a save starts.
                        if (isPending(fromUri))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }

                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater broadcasts for downloads that were recorded in another cache file.
     * A success is always broadcast as DOWNLOADED, but only URIs still pending here lower the
     * foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("surah.baqarah.pdf.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Reads the KEY and PATH extras, which the downloader receiver set on the update
                // request to the download's URI and target path.
                String fromUri = intent.getStringExtra("surah.baqarah.pdf.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0))
                {
                    String toPath = intent.getStringExtra("surah.baqarah.pdf.extra.PATH");

                    // Sends the autoplay PendingIntent when the broadcast asks for it; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("surah.baqarah.pdf.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("surah.baqarah.pdf.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                ;
                            }
                        }
                    }

                    // If the current map also held the URI, the downloader receiver has already
                    // removed it from the pending set and balanced the count, so this branch is
                    // skipped and only the broadcast is sent.
                    if (isPending(fromUri))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fromUri, toPath);

                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("surah.baqarah.pdf.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("surah.baqarah.pdf.extra.KEY");
                // Cancelled and failed updates broadcast nothing; they only release a pending URI
                // and its share of the foreground count.
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("surah.baqarah.pdf.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("surah.baqarah.pdf.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0) && isPending(fromUri))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    foregroundCount--;
                    if (foregroundCount <= 0)
                    {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Attached to each map this service makes current, so deletions that the map itself performs
     * are reported as DELETED, or as ERROR with a message naming the path.
     */
    private DeleteCallback deleteCallback = new DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map every public method works on. setCurrentFile and mergeCacheAndDelete replace it, and
     * onDestroy sets it to null, which is why the accessors test it first.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);

    /**
     * Empty until setCurrentFile runs; download() tags each request with it, and empty save and
     * load requests fall back to it.
     */
    String currentFile = "";

    /**
     * Name of a file whose load was requested while a save was running; the saver receiver starts
     * it once the save ends.
     */
    private String pendingLoadFile = "";

    /**
     * Registers the map under the name before starting AudioCacheSaver, which receives only the
     * file name. A second request for the file already saving is ignored, and saveStartTime is
     * stored so a successful save can set lastSaveTime to when it began.
     */
    private void startSaver(String filename, AudioCacheMap sourceCache)
    {
        if ((filename != null) && (filename.length() > 0) && (sourceCache != null))
        {
            if (! filename.equals(savingFile))
            {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);

                registerCache(filename, sourceCache);
                saveIntent.putExtra("surah.baqarah.pdf.extra.FILENAME", filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    /**
     * Saves the current file only when a status changed after the last successful save began. It
     * runs when the foreground count reaches zero and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFile; an empty name
     * does nothing.
     */
    void saveCache(String filename)
    {
        startSaver(filename, cache);
    }

    /**
     * If no map is registered under the name, a new empty map is created, registered and loaded
     * from disk. Otherwise the registered map takes over this service's callbacks, absorbs the
     * present map's entries when mergeCurrent is true and the maps differ, and becomes current.
     * Either way currentFile changes last.
     */
    void setCurrentFile(String filename, boolean mergeCurrent)
    {
        AudioCacheMap map = findCache(filename);
        if (map == null)
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadCache(filename);
        }
        else
        {
            map.deleteCallback = deleteCallback;
            map.statusListener = statusListener;
            if (mergeCurrent && (cache != null) && (map != cache))
                map.merge(cache);
            cache = map;
        }

        currentFile = filename;
    }

    // Takes over a cache loaded from another file, then deletes that file
    boolean mergeCacheAndDelete(String filename)
    {
        // An empty name or the current file's name gives null, so the current file is never merged
        // into itself or deleted here.
        AudioCacheMap mergeCache = ((filename == null) || (filename.length() == 0) || filename.equals(currentFile)) ? null : findCache(filename);
        if (mergeCache != null)
        {
            mergeCache.deleteCallback = deleteCallback;
            mergeCache.statusListener = statusListener;

            // The current entries are merged into the loaded map, which then becomes the map of
            // the current file; for example a map loaded from "old" is registered again under
            // currentFile.
            if ((mergeCache != cache) && (cache != null))
                mergeCache.merge(cache);

            cache = mergeCache;

            registerCache(currentFile, cache);

            // getFileStreamPath resolves the name inside the app's private files directory. Its
            // deletion result is not used.
            File cacheFile = getFileStreamPath(filename);
            final String path = cacheFile.getAbsolutePath();
            if (cacheFile.exists())
            {
                FileDeleter task = new FileDeleter(new FileDeleter.DeleteResultListener() {
                    @Override
                    public void onResult(boolean success) {

                    }
                });

                task.execute(path);
            }

            // Flags the merged file as not found, as a FILE_NOT_FOUND result for a merge load
            // does.
            markNotFound(AudioCacheService.this, filename);

            // Removing the old name means findCache no longer returns the map under it; the map
            // stays registered under currentFile.
            if ((filename != null) && (filename.length() > 0) && (audioCaches != null))
                audioCaches.remove(filename);

            // True tells the loader receiver to stamp a change and broadcast LOADED for the merged
            // file.
            return true;
        }

        return false;
    }

    void loadCache(String filename)
    {
        if ((filename != null) && (filename.length() > 0))
        {
            // A repeated request for the file already loading is ignored.
            if (! filename.equals(loadingFile))
            {
                // A load asked for while a save runs is started by the saver receiver afterwards
                if ((savingFile != null) && (savingFile.length() > 0))
                {
                    pendingLoadFile = filename;
                    return;
                }

                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("surah.baqarah.pdf.extra.FILENAME", filename);
                loadingFile = filename;

                // Started with startService, unlike the saver and updater, which use
                // startForegroundService.
                startService(loadIntent);

                if (filename.equals(pendingLoadFile))
                    pendingLoadFile = "";
            }
        }
    }

    /**
     * Empty means no save is running; set by startSaver and cleared by the saver receiver,
     * onCreate and onDestroy.
     */
    private String savingFile = "";
    /**
     * Empty means no load is running; set by loadCache and cleared by the loader receiver,
     * onCreate and onDestroy.
     */
    private String loadingFile = "";
    // Keys of downloads started or seen by this service that have not finished yet
    private Set<String> pendingDownloads = null;

    /**
     * Creates the set on first use; adding a URI already present leaves the set unchanged.
     */
    private void addPending(String fromUri)
    {
         if (pendingDownloads == null)
             pendingDownloads = new ArraySet<String>();
         pendingDownloads.add(fromUri);
    }

    /**
     * Safe to call with a null URI or before any download; both give false.
     */
    private boolean isPending(String fromUri)
    {
        return (pendingDownloads != null) && (fromUri != null) && pendingDownloads.contains(fromUri);
    }

    /**
     * Set in onCreate; every broadcast helper and the status listener use it, so none of them can
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;

    private NotificationCompat.Builder notificationBuilder = null;

    /**
     * Built once and reused. Later calls modify and rebuild this same builder, so values set for
     * one notification, such as progress, carry over to the next unless set again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // Uses the "audio_cache" channel, which onCreate creates on Android O and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Same as download without overwrite or autoplay.
     */
    public boolean queueDownload(String fromUri)
    {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when the file is already cached on disk, or
     * when a new download was started; returns false for a null map or empty URI, or when no
     * network is available.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean success = false;

        if (isPending(fromUri))
            return true;

        if ((cache != null) && (fromUri != null) && (fromUri.length() > 0))
        {
            // A cached entry whose file has vanished falls through and is downloaded again;
            // overwrite only skips this check.
            if (! overwrite && cache.isCached(fromUri))
            {
                String filePath = cache.getItemPath(fromUri);
                File path = new File(filePath);
                if (path.exists())
                {
                    cache.setItemStatus(fromUri, ItemStatus.READY);

                    broadcastAlreadyInCache(fromUri, filePath);
                    return true;
                }
            }

            // Without a network nothing changes, not even the item's status.
            if (NetworkChecker.isAvailable())
            {
                cache.setItemStatus(fromUri, ItemStatus.QUEUED);

                File dir = new File(cache.getDirectory());
                // Creates the cache directory if needed so the downloader can write into it.
                dir.mkdirs();

                String filePath = cache.createItemPath(fromUri);
                cache.setItemPath(fromUri, filePath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("surah.baqarah.pdf.extra.FROM_URI", fromUri);
                intent.putExtra("surah.baqarah.pdf.extra.TO_PATH", cache.getItemPath(fromUri));
                intent.putExtra("surah.baqarah.pdf.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("surah.baqarah.pdf.extra.AUTOPLAY", autoplay);
                intent.putExtra("surah.baqarah.pdf.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("surah.baqarah.pdf.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("surah.baqarah.pdf.extra.AUTOPLAY_INTENT", autoplayIntent);

                // The downloader always gets false here; the overwrite argument only decides
                // whether the cache check above is skipped.
                intent.putExtra("surah.baqarah.pdf.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                // Responses typed text/html are listed as unacceptable to the downloader.
                unacceptable.add("text/html");

                intent.putStringArrayListExtra("surah.baqarah.pdf.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Only a started download counts, so its end balances the count.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(intent);

                // Added right after the start, so when the downloader's DOWNLOADING broadcast
                // arrives the URI is already pending and no second notification is counted.
                addPending(fromUri);

                success = true;
            }
        }

        return success;
    }

    /**
     * Set from saveStartTime when a save succeeds. Example: a change at 100, a save starting at
     * 150 and a change at 160 leave lastSaveTime at 150, and since 160 is greater than 150 the map
     * still counts as unsaved.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Stamped by every status change and after loads and merges that alter the map.
     */
    private long lastChangeTime;

    /**
     * True only if a status changed after the last successful save began. Both values start at 0,
     * so there is nothing to save until the first change.
     */
    private boolean hasUnsavedChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * This and the lookups below forward to the current map; once onDestroy has cleared it they
     * return "", false or CacheItem.empty() instead.
     */
    public String getCacheDirectory()
    {
        String cacheDir = "";

        if (cache != null) {
            cacheDir = cache.getDirectory();
        }

        return cacheDir;
    }

    public String getItemPath(String key)
    {
        String filepath = "";

        if (cache != null) {
            filepath = cache.getItemPath(key);
        }

        return filepath;
    }

    public String getItemKey(String path)
    {
        String key = "";

        if (cache != null) {
            key = cache.getItemKey(path);
        }

        return key;
    }

    public boolean isCached(String key)
    {
        return (cache != null) && cache.isCached(key);
    }

    public boolean hasItem(String key)
    {
        return (cache != null) && cache.hasItem(key);
    }

    public CacheItem getItem(String key)
    {
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Returns false for an empty key, a null map, no network or an item that is not cached. For a
     * cached item it returns true at once, before the file is gone; the actual result arrives
     * later as DELETED or ERROR.
     */
    public boolean delete(String key)
    {
        boolean success = false;

        if ((cache == null) || (key == null) || (key.length() == 0))
            return success;

        if (! NetworkChecker.isAvailable())
            return success;

        if (cache.isCached(key))
        {
            final String path = cache.getItemPath(key);

            success = true;

            // A cached item with an empty path keeps its cached flag; nothing is deleted.
            if ((path != null) && (path.length() > 0))
            {
                File file = new File(path);
                if (file.exists())
                {
                    final FileDeleter.DeleteResultListener listener = new FileDeleter.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success)
                            {
                                // Reads the cache field when the result arrives, so it updates
                                // whichever map is current at that moment.
                                cache.setCached(key, false);
                                cache.setItemStatus(key, ItemStatus.READY);

                                broadcastDeleted(key, path);
                            }
                            else
                            {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };

                    FileDeleter deleter = new FileDeleter(listener);
                    deleter.execute(path);
                }
                else
                {
                    // The file is already missing, so only the flags are reset and no DELETED
                    // broadcast is sent.
                    cache.setCached(key, false);
                    cache.setItemStatus(key, ItemStatus.READY);
                }
            }
        }

        return success;
    }

    /**
     * These setters forward to the current map and do nothing once cache is null.
     */
    public void setItemFlag(String key, boolean value)
    {
        if (cache != null)
            cache.setCached(key, value);
    }

    public void setItemStatus(String key, ItemStatus status)
    {
        if (cache != null)
            cache.setItemStatus(key, status);
    }

    public void setItemSize(String key, int size)
    {
        if (cache != null)
            cache.setItemSize(key, size);
    }

    public void setItemSizeStatus(String key, int size, ItemStatus status)
    {
        if (cache != null)
            cache.setItemSizeStatus(key, size, status);
    }

    /**
     * Attached to each map made current in setCurrentFile, mergeCacheAndDelete and onCreate. Every
     * change stamps lastChangeTime, which is what makes hasUnsavedChanges true, broadcasts
     * STATUS_CHANGE with the status name and the key, then calls the optional listener.
     */
    private final AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public void onStatusChanged(String key, ItemStatus status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();

            intent.setAction("surah.baqarah.pdf.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("surah.baqarah.pdf.extra.STATUS", status.name());
            intent.putExtra("surah.baqarah.pdf.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            if (listener != null)
                listener.onStatusChanged(key, status);
        }
    };

    /**
     * Optional extra receiver of status changes, called after the broadcast when it is set.
     */
    private AudioCacheManager.StatusListener listener = null;

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
     * category to match.
     */
    void broadcastDownloading(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("surah.baqarah.pdf.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.baqarah.pdf.extra.FROM_URI", fromUri);
        intent.putExtra("surah.baqarah.pdf.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("surah.baqarah.pdf.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.baqarah.pdf.extra.FROM_URI", fromUri);
        intent.putExtra("surah.baqarah.pdf.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("surah.baqarah.pdf.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.baqarah.pdf.extra.FROM_URI", fromUri);
        intent.putExtra("surah.baqarah.pdf.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();

        intent.setAction("surah.baqarah.pdf.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.baqarah.pdf.extra.FROM_URI", fromUri);
        intent.putExtra("surah.baqarah.pdf.extra.TO_PATH", toPath);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename)
    {
        Intent intent = new Intent();

        intent.setAction("surah.baqarah.pdf.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.baqarah.pdf.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();

        intent.setAction("surah.baqarah.pdf.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.baqarah.pdf.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();

        intent.setAction("surah.baqarah.pdf.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.baqarah.pdf.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message, so receivers cannot tell which item failed.
     */
    void broadcastError()
    {
        Intent intent = new Intent();

        intent.setAction("surah.baqarah.pdf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.baqarah.pdf.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastError, adding the message and the item's key.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();

        intent.setAction("surah.baqarah.pdf.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("surah.baqarah.pdf.extra.ERROR_MESSAGE", message);
        intent.putExtra("surah.baqarah.pdf.extra.FILE", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null until onCreate registers each receiver; onDestroy unregisters them and sets them back
     * to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver = null;
    private AudioCacheLoaderReceiver loaderReceiver = null;
    private AudioCacheUpdaterReceiver updaterReceiver = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // On Android O and later, notifications need a channel; this one is low importance, hidden
        // on the lock screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel audioChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);

            audioChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioChannel.setShowBadge(false);
            audioChannel.enableLights(false);
            audioChannel.enableVibration(false);

            notificationManager.createNotificationChannel(audioChannel);
        }

        // Replaces a missing or shared EMPTY map with a private one before the listener is
        // attached, so the listener is not set on the shared EMPTY map.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY))
        {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }

        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, which keeps registrations from
        // being doubled.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("surah.baqarah.pdf.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("surah.baqarah.pdf.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("surah.baqarah.pdf.FileDownloader.broadcast.PROGRESS");
            filter.addAction("surah.baqarah.pdf.FileDownloader.broadcast.CANCELLED");
            filter.addAction("surah.baqarah.pdf.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("surah.baqarah.pdf.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("surah.baqarah.pdf.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("surah.baqarah.pdf.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);

            // No saver result can arrive for an earlier save until this receiver exists, so any
            // stale save name is dropped.
            savingFile = "";
        }

        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("surah.baqarah.pdf.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("surah.baqarah.pdf.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("surah.baqarah.pdf.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("surah.baqarah.pdf.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);

            loadingFile = "";
        }

        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("surah.baqarah.pdf.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("surah.baqarah.pdf.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("surah.baqarah.pdf.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered first so no result arrives during teardown.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // savingFile was cleared above, so this final save cannot be skipped as a repeat of the
        // running one.
        saveIfChanged();

        if (cache != null)
        {
            // The map may stay in the static registry after the service ends, so its callbacks
            // into this service are detached.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true asks Android to call onRebind when a client binds again.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM do nothing here beyond keeping the service started; the other actions
        // map onto the public methods.
        final String action = intent.getAction();

        if (action.equals("surah.baqarah.pdf.AudioCache.action.START"))
        {
        }
        else if (action.equals("surah.baqarah.pdf.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("surah.baqarah.pdf.extra.FILENAME");

            // An empty file name falls back to currentFile; if that is empty too, saveCache does
            // nothing.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                filename = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("surah.baqarah.pdf.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always runs; with it, only when hasUnsavedChanges
            // is true.
            boolean hasChanged = !onlyIfChanged || hasUnsavedChanges();

            if (hasChanged)
                saveCache(filename);
        }
        else if (action.equals("surah.baqarah.pdf.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("surah.baqarah.pdf.extra.FILENAME");

            // Same fallback as for saving: an empty name loads the current file again.
            if (((filename == null) || (filename.length() == 0)) && (currentFile != null) && (currentFile.length() > 0))
                filename = currentFile;

            loadCache(filename);
        }
        else if (action.equals("surah.baqarah.pdf.AudioCache.action.SET_ITEM"))
        {
        }
        else if (action.equals("surah.baqarah.pdf.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("surah.baqarah.pdf.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("surah.baqarah.pdf.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("surah.baqarah.pdf.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("surah.baqarah.pdf.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("surah.baqarah.pdf.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("surah.baqarah.pdf.extra.FROM_URI");
            delete(fromUri);
        }

        // START_NOT_STICKY means Android does not restart the service after killing it unless new
        // start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind returns a new LocalBinder wrapping this instance.
        return new LocalBinder<AudioCacheService>(this);
    }
}
