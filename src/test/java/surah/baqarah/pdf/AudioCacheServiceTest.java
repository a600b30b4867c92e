/*
 * Robolectric tests that drive AudioCacheService through intents and through direct calls on a
 * bound instance, then check its item map, the files on disk and the local broadcasts it sends.
 * Each test gets its own Host and service, because JUnit builds a new test instance for every test
 * method. The cachedFile helper puts a real empty file where the cache would keep an item and
 * flags the item cached, so that delete and eviction have a file to remove. Host.settle is called
 * after calls that start background work, before any checks.
 */
package surah.baqarah.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import surah.baqarah.pdf.CacheItem.ItemStatus;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * The other test classes import these two prefixes statically: an extra's name is this prefix
   * plus a key such as FROM_URI, and a broadcast's action is the next prefix plus an event such as
   * DELETED.
   */
  static final String EXTRA = "surah.baqarah.pdf.extra.";
  static final String BROADCAST = "surah.baqarah.pdf.AudioCache.broadcast.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final Host host = new Host(false);
  private final AudioCacheService service = host.bind(AudioCacheService.class);

  /**
   * Makes the file at the path the cache picks for the key, records that path and flags the item
   * cached; the parent directories are made first because createNewFile throws if they are
   * missing.
   */
  private File cachedFile(String key) throws IOException {
    File file = new File(service.cache.createItemPath(key));
    file.getParentFile().mkdirs();
    file.createNewFile();
    service.cache.setItemPath(key, file.getPath());
    service.setItemFlag(key, true);
    return file;
  }

  @Test
  public void deleteRemovesTheFileAndUncachesTheItem() throws IOException {
    File file = cachedFile("http://example.org/1.mp3");

    // After the delete, the item stays in the map with status READY and is no longer flagged
    // cached, and its file is gone; the DELETED broadcast carries the removed file's path in
    // TO_PATH.
    host.start(new Intent("surah.baqarah.pdf.AudioCache.action.DELETE")
        .setClass(app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", "http://example.org/1.mp3"));

    assertFalse(file.exists());
    assertFalse(service.isCached("http://example.org/1.mp3"));
    assertEquals(ItemStatus.READY, service.getItem("http://example.org/1.mp3").status);
    assertEquals(file.getPath(), host.sent(BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
  }

  @Test
  public void itemCallsAnswerFromTheCurrentMapAndBroadcastStatusChanges() throws IOException {
    File file = cachedFile("http://example.org/2.mp3");
    service.setItemSizeStatus("http://example.org/2.mp3", 1234, ItemStatus.DOWNLOADED);
    // Lets the STATUS_CHANGE broadcast from setItemSizeStatus arrive before host.sent is read.
    host.settle();

    assertTrue(service.hasItem("http://example.org/2.mp3"));
    assertFalse(service.hasItem("http://example.org/3.mp3"));
    assertEquals(1234, service.getItem("http://example.org/2.mp3").size);
    assertEquals(file.getPath(), service.getItemPath("http://example.org/2.mp3"));
    assertEquals("http://example.org/2.mp3", service.getItemKey(file.getPath()));
    // A path that no item has maps to an empty key, not to null.
    assertEquals("", service.getItemKey("/nowhere"));
    assertEquals(file.getParent(), service.getCacheDirectory());
    Intent change = host.sent(BROADCAST + "STATUS_CHANGE").get(0);
    assertEquals("DOWNLOADED", change.getStringExtra(EXTRA + "STATUS"));
    assertEquals("http://example.org/2.mp3", change.getStringExtra(EXTRA + "FILE"));
  }

  @Test
  public void pastItsSizeTheMapDropsTheOldestItemAndDeletesItsFile() throws IOException {
    // A map that holds at most two items, made current, so that a third entry must push one out.
    AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
    service.setCurrentFile("small", false);
    File oldest = cachedFile("http://example.org/old.mp3");
    File used = cachedFile("http://example.org/used.mp3");
    // Reading old after used was added leaves used as the least recently touched; when new arrives
    // and makes three, used is the one dropped and its file deleted, while old stays.
    service.getItem("http://example.org/old.mp3");

    service.setItemStatus("http://example.org/new.mp3", ItemStatus.QUEUED);
    host.settle();

    assertFalse(service.hasItem("http://example.org/used.mp3"));
    assertFalse(used.exists());
    assertTrue(oldest.exists());
    assertEquals("http://example.org/used.mp3",
        host.sent(BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
  }

  @Test
  public void aLoadAskedForDuringASaveStartsAfterTheSave() {
    service.setItemFlag("http://example.org/4.mp3", true);
    service.saveCache("during_save");
    // The save and the load of the same file are asked for back to back.
    service.loadCache("during_save");

    // Straight after the two calls, no AudioCacheLoader start has been recorded, so the load is
    // held back until the save has run.
    for (Intent started : shadowOf(app).getAllStartedServices()) {
      assertFalse(started.getComponent().getClassName().endsWith("AudioCacheLoader"));
    }
    host.settle();

    assertEquals(1, host.sent(BROADCAST + "SAVED").size());
    assertEquals(1, host.sent(BROADCAST + "LOADED").size());
    // One SAVED and one LOADED broadcast, and the flag set before the save survives the load.
    assertTrue(service.isCached("http://example.org/4.mp3"));
  }

  @Test
  public void aChangeMadeWhileASaveRunsIsSavedNextTime() throws InterruptedException {
    AudioCacheService.registerCache("changes", new AudioCacheMap(10, null));
    service.setCurrentFile("changes", false);
    service.setItemStatus("http://example.org/5.mp3", ItemStatus.QUEUED);
    service.saveCache("changes");
    // The short sleep puts the second change at a later clock millisecond than the start of the
    // save.
    Thread.sleep(2);
    service.setItemStatus("http://example.org/6.mp3", ItemStatus.QUEUED);
    host.settle();

    // An ONLY_IF_CHANGED save still writes, giving a second SAVED, because the change to item 6
    // came while the first save was running.
    host.start(new Intent("surah.baqarah.pdf.AudioCache.action.SAVE_CACHE")
        .setClass(app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true));
    assertEquals(2, host.sent(BROADCAST + "SAVED").size());
  }

  @Test
  public void anotherComponentsDownloadEndingLeavesOwnDownloadInTheForeground() {
    AudioCacheService.registerCache("current", new AudioCacheMap(10, null));
    service.setCurrentFile("current", false);
    // download returns true, so the service has a download of its own under way for the current
    // cache.
    assertTrue(service.download("http://127.0.0.1:9/own.mp3", false, false, null));

    // DOWNLOADING and then DOWNLOADED for a different URI on the same cache file, carrying the
    // default category and the FileDownloader extras.
    for (String result : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
      LocalBroadcastManager.getInstance(app).sendBroadcast(
          new Intent("surah.baqarah.pdf.FileDownloader.broadcast." + result)
              .addCategory(Intent.CATEGORY_DEFAULT)
              .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "current")
              .putExtra(EXTRA + "FROM_URI", "http://example.org/other.mp3")
              .putExtra(EXTRA + "TO_PATH", "/other.mp3"));
    }
    // Delivers the queued local broadcasts on the main looper before the check.
    shadowOf(Looper.getMainLooper()).idle();

    // The other download's end must not stop the service's foreground state while its own download
    // runs.
    assertFalse(shadowOf(service).isForegroundStopped());
  }
}
