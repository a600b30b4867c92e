/*
 * End-to-end download tests against a local JDK HTTP server, where a path ending in .mp3 gets
 * 100000 bytes typed audio/mpeg and any other path gets a small HTML page, both with status 200.
 * Each download is asked for with the DOWNLOAD action through the service. The checks cover the
 * file's bytes, the cached flag, the broadcasts, a second request for the same URI and that no
 * notification is posted.
 */
package surah.baqarah.pdf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static surah.baqarah.pdf.AudioCacheServiceTest.BROADCAST;
import static surah.baqarah.pdf.AudioCacheServiceTest.EXTRA;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  private static final byte[] AUDIO = new byte[100000];

  private final Application app = RuntimeEnvironment.getApplication();
  private final Host host = new Host(false);
  private HttpServer server;

  @Before
  public void serve() throws IOException {
    // A single nonzero byte, so that a file of the right length but the wrong content fails the
    // byte compare.
    AUDIO[12345] = 7;
    // Port 0 lets the system pick a free port, which download reads back from the server's
    // address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean audio = exchange.getRequestURI().getPath().endsWith(".mp3");
      byte[] body = audio ? AUDIO : "<html>Not found</html>".getBytes();
      exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
      // The body's length is sent as the content length, so PROGRESS reports AUDIO.length as
      // TOTAL_BYTES.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private String download(String path) {
    String uri = "http://127.0.0.1:" + server.getAddress().getPort() + path;
    host.start(new Intent("surah.baqarah.pdf.AudioCache.action.DOWNLOAD")
        .setClass(app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", uri));
    return uri;
  }

  /**
   * True once any notification has been posted.
   */
  private boolean notificationShown() {
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    return !shadowOf(manager).getAllNotifications().isEmpty();
  }

  @Test
  public void aServedFileIsDownloadedIntoTheCacheOnce() throws IOException {
    String uri = download("/surah/002.mp3");
    AudioCacheService service = host.service(AudioCacheService.class);

    assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(uri)).toPath()));
    assertTrue(service.isCached(uri));
    assertEquals(1, host.sent(BROADCAST + "DOWNLOADED").size());
    assertEquals(AUDIO.length, host.sent("surah.baqarah.pdf.FileDownloader.broadcast.PROGRESS").get(0)
        .getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    assertFalse(notificationShown());

    // Asking again for the same URI gives ALREADY_IN_CACHE, and the count of DOWNLOADED stays at
    // one.
    download("/surah/002.mp3");
    assertEquals(uri, host.sent(BROADCAST + "ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
    assertEquals(1, host.sent(BROADCAST + "DOWNLOADED").size());
    assertFalse(notificationShown());
  }

  @Test
  public void anHtmlPageInPlaceOfAudioEndsInAnErrorAndNoFile() {
    // No .mp3 ending, so the server answers with HTML and status 200; the download fails on the
    // content type, the error message names text/html, and no file is left at the item's path.
    String uri = download("/surah/002");
    AudioCacheService service = host.service(AudioCacheService.class);

    Intent error = host.sent(BROADCAST + "ERROR").get(0);
    assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
    assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    assertFalse(service.isCached(uri));
    assertFalse(new File(service.getItemPath(uri)).exists());
    assertFalse(notificationShown());
  }
}
