/*
 * Tests of PlaylistManager driven by intents: loading playlist files under an age limit, expanding
 * a loaded playlist into tracks from string array resources, saving, cancelling, and the status
 * kept in shared preferences. The push helpers write Properties text straight into the app's
 * private files, where Playlist.PlaylistStore.load opens them by name. Each test checks the
 * broadcasts sent under the manager's prefix, their STATUS extra, or the status that readStatus
 * returns.
 */
package surah.baqarah.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String PREFIX = PlaylistManager.getActionPrefix();
  private static final String EXTRA = "surah.baqarah.pdf.PlaylistManager.extra.";

  private final Application app = RuntimeEnvironment.getApplication();
  private final Host host = new Host(false);

  private void push(String name, long timestamp) throws IOException {
    // The timestamp sets the file's age; tracks=0 gives one track at index 0 of the arrays.
    push(name, "id=juz1\nname=First part\ntracks=0\ntimestamp=" + timestamp + "\n");
  }

  private void push(String name, String text) throws IOException {
    Files.write(app.getFileStreamPath(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private Intent expand() {
    // Passes the resource ids of the four string arrays whose entries an expansion looks up by
    // index.
    return intent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
  }

  private Intent intent(String action) {
    return new Intent(PREFIX + "action." + action).setClass(app,
        PlaylistManager.class);
  }

  private Intent load(String name, long maxAge) {
    return intent("LOAD").putExtra(EXTRA + "FILENAME", name).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
  }

  /**
   * The STATUS extra of the first broadcast sent with the given event.
   */
  private String status(String broadcast) {
    return host.sent(PREFIX + "broadcast." + broadcast).get(0).getStringExtra(EXTRA + "STATUS");
  }

  @Test
  public void aPlaylistFileLoadsFresh() throws IOException {
    push("fresh", System.currentTimeMillis());
    // Stamped just now against a limit of 60000 ms, so the file counts as fresh.
    host.start(load("fresh", 60000));

    assertEquals("juz1", host.sent(PREFIX + "broadcast.PLAYLIST_LOADED").get(0)
        .getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    assertFalse(PlaylistManager.isLoadingOrExpanding(app));
  }

  @Test
  public void aMissingOldOrUnreadableFileIsNotLoaded() throws IOException {
    host.start(load("missing", 60000));
    assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

    // first and second fail Integer.parseInt in load, which ends as an IOException and
    // ERROR_LOADING.
    push("unreadable", "tracks=first,second\n");
    host.start(load("unreadable", 0));
    assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistManager.readStatus(app));

    push("old", System.currentTimeMillis() - 120000);
    // 120000 ms old against a 60000 ms limit gives STALE; get(2) is the third PLAYLIST_NOT_LOADED,
    // after the ones for the missing and the unreadable file.
    host.start(load("old", 60000));
    assertEquals("STALE", host.sent(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").get(2)
        .getStringExtra(EXTRA + "STATUS"));

    // The intent from createLoadIntent loads the old file that the age limit turned away.
    host.start(PlaylistManager.createLoadIntent(app, "old"));
    assertEquals(1, host.sent(PREFIX + "broadcast.PLAYLIST_LOADED").size());
  }

  @Test
  public void anExpandedPlaylistIsSavedAndLoadsBack() throws IOException {
    // A file stamped 0 and loaded with a max age of 0 still loads, as the expansion that follows
    // needs.
    push("compressed", 0);
    host.start(load("compressed", 0));
    // SAVE_AFTER_EXPANDING with a FILENAME saves the expanded playlist to expanded.
    host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
        .putExtra(EXTRA + "FILENAME", "expanded"));

    assertEquals(1, host.sent(PREFIX + "broadcast.PLAYLIST_EXPANDED").size());
    Playlist full = PlaylistManager.getCurrentPlaylist();
    // Track index 0 resolves to the first entry of the track_files array.
    assertEquals("placeholder.mp3", full.tracks.get(0).file);
    assertEquals(1, host.sent(PREFIX + "broadcast.PLAYLIST_SAVED").size());

    // The saved file has a new timestamp, so it loads within the 60000 ms limit and keeps the
    // name.
    host.start(load("expanded", 60000));
    assertEquals(2, host.sent(PREFIX + "broadcast.PLAYLIST_LOADED").size());
    assertEquals("First part", PlaylistManager.getCurrentPlaylist().name);
  }

  @Test
  public void aTrackOutsideTheArraysFailsTheExpansion() throws IOException {
    // Index 1 lies outside the test arrays, so the builder returns null and the manager reports
    // ERROR_EXPANDING.
    push("outside", "id=outside\ntracks=0,1\n");
    host.start(load("outside", 0));
    host.start(expand());

    assertEquals("ERROR_EXPANDING", status("ERROR"));
    assertEquals(0, host.sent(PREFIX + "broadcast.PLAYLIST_EXPANDED").size());
  }

  @Test
  public void aSaveWithNoFileNameIsAnError() {
    // A SAVE with no FILENAME extra.
    host.start(intent("SAVE"));
    assertEquals("ERROR_SAVING", status("ERROR"));
  }

  @Test
  public void aCancelBeforeALoadCancelsIt() throws IOException {
    push("cancelled", System.currentTimeMillis());
    // The CANCEL goes in through app.startService before the load is started, and the load then
    // ends with CANCELLED_LOADING.
    app.startService(intent("CANCEL"));
    host.start(load("cancelled", 60000));

    assertEquals("CANCELLED_LOADING", status("ERROR"));
  }

  @Test
  public void theStatusHelpersFollowTheKeptStatus() {
    // The status is written straight into the manager's preferences, and readStatus reads it back;
    // EXPANDING counts for all three helper checks.
    app.getSharedPreferences("surah.baqarah.pdf.Audioplayer_1623001012_01709de5f8.PlaylistManager",
        Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();

    assertEquals(PlaylistStatus.EXPANDING, PlaylistManager.readStatus(app));
    assertTrue(PlaylistManager.isExpanding(app));
    assertTrue(PlaylistManager.isLoadingOrExpanding(app));
    assertTrue(PlaylistManager.isSavingOrExpanding(app));
  }
}
