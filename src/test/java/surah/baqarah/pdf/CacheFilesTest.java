/*
 * Tests of the audio cache files on disk: a save reloaded by a new service, load failures for a
 * missing or malformed file, folding another file in and deleting it, and recording a download in
 * a cache file other than the current one. Input files are written straight into the app's private
 * file directory with Files.write, where the loader opens them by name.
 */
package surah.baqarah.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static surah.baqarah.pdf.AudioCacheServiceTest.BROADCAST;
import static surah.baqarah.pdf.AudioCacheServiceTest.EXTRA;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import surah.baqarah.pdf.CacheItem.ItemStatus;

@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Host host = new Host(false);

  /**
   * A cache action intent that names the cache file in the FILENAME extra.
   */
  private Intent cacheIntent(String action, String filename) {
    return new Intent("surah.baqarah.pdf.AudioCache.action." + action)
        .setClass(app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", filename);
  }

  @Test
  public void aSavedCacheLoadsIntoAFreshServiceWithTheItemsAddedMeanwhile() {
    AudioCacheService first = host.bind(AudioCacheService.class);
    first.setItemSizeStatus("http://example.org/a.mp3", 10, ItemStatus.DOWNLOADED);
    first.setItemFlag("http://example.org/b.mp3", true);
    host.start(cacheIntent("SAVE_CACHE", "saved"));
    // The save finishes within host.start, since SAVED is counted right after it.
    assertEquals(1, host.sent(BROADCAST + "SAVED").size());

    // A new process: nothing registered, a new service
    host.destroy(AudioCacheService.class);
    // Registering null under the name leaves the new service nothing in memory for this file, so
    // setCurrentFile has to read it from disk.
    AudioCacheService.registerCache("saved", null);
    AudioCacheService fresh = host.bind(AudioCacheService.class);
    fresh.setCurrentFile("saved", true);
    // Item c is added before settle, while the load may still be running; the checks below show
    // that the loaded items and c end up together.
    fresh.setItemFlag("http://example.org/c.mp3", true);
    host.settle();

    assertEquals(1, host.sent(BROADCAST + "LOADED").size());
    assertEquals(10, fresh.getItem("http://example.org/a.mp3").size);
    assertTrue(fresh.isCached("http://example.org/b.mp3"));
    assertTrue(fresh.isCached("http://example.org/c.mp3"));
  }

  @Test
  public void loadingAMissingOrUnreadableFileEndsInAnError() throws IOException {
    host.bind(AudioCacheService.class);
    host.start(cacheIntent("LOAD_CACHE", "missing"));

    // A missing file gives a FILE_NOT_FOUND from the loader and an ERROR from the service.
    assertEquals(1, host.sent("surah.baqarah.pdf.AudioCacheLoader.broadcast.FILE_NOT_FOUND").size());
    assertEquals(1, host.sent(BROADCAST + "ERROR").size());

    // Text that is not a cache gives a loader ERROR; the service's ERROR count reaches two, one
    // for each failed load.
    Files.write(app.getFileStreamPath("unreadable").toPath(), "not a cache\n".getBytes(StandardCharsets.UTF_8));
    host.start(cacheIntent("LOAD_CACHE", "unreadable"));
    assertEquals(1, host.sent("surah.baqarah.pdf.AudioCacheLoader.broadcast.ERROR").size());
    assertEquals(2, host.sent(BROADCAST + "ERROR").size());
  }

  @Test
  public void aMergeAndDeleteLoadFoldsTheOtherFileIn() throws IOException {
    File other = app.getFileStreamPath("other");
    // One JSON object a line, with key, path, cached, size and status, in the form the loader
    // reads.
    Files.write(other.toPath(), ("{\"key\":\"http://example.org/o.mp3\",\"path\":\"/o.mp3\","
        + "\"cached\":true,\"size\":5,\"status\":\"DOWNLOADED\"}\n").getBytes(StandardCharsets.UTF_8));
    AudioCacheService service = host.bind(AudioCacheService.class);
    service.setItemFlag("http://example.org/mine.mp3", true);

    // Sent straight to AudioCacheLoader with MERGE_AND_DELETE, while the service already holds an
    // item of its own.
    host.start(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
        .putExtra(EXTRA + "MERGE_AND_DELETE", true));

    assertTrue(service.isCached("http://example.org/o.mp3"));
    assertEquals("/o.mp3", service.getItemPath("http://example.org/o.mp3"));
    assertTrue(service.isCached("http://example.org/mine.mp3"));
    assertFalse(other.exists());
    // After the merge, the other file is deleted and the preference notfound_other is set to true.
    assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE)
        .getBoolean("notfound_other", false));
  }

  @Test
  public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
    host.bind(AudioCacheService.class);
    // The broadcast names the cache file elsewhere, not the service's current file.
    LocalBroadcastManager.getInstance(app).sendBroadcast(
        new Intent("surah.baqarah.pdf.FileDownloader.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere")
            .putExtra(EXTRA + "FROM_URI", "http://example.org/e.mp3")
            .putExtra(EXTRA + "TO_PATH", "/e.mp3"));
    host.settle();

    // readCache reads the file itself, so these checks prove the download was written into that
    // file.
    AudioCacheMap elsewhere = AudioCacheLoader.readCache(app, "elsewhere");
    assertTrue(elsewhere.isCached("http://example.org/e.mp3"));
    assertEquals(ItemStatus.DOWNLOADED, elsewhere.getItem("http://example.org/e.mp3").status);
    assertEquals("/e.mp3", host.sent(BROADCAST + "DOWNLOADED").get(0).getStringExtra(EXTRA + "TO_PATH"));
  }
}
