package surah.baqarah.pdf;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist. A compressed playlist holds only its tracks' indexes into the app's track arrays
 * (compressedTracks). A PlaylistBuilder expands it into a full playlist, which also holds each
 * track and keeps compressedTracks so that it can be saved again.
 */
public class Playlist {
  String id = "";
  String name = "";
  /**
   * An empty array rather than null, so save and build need no null check when nothing was loaded.
   */
  int[] compressedTracks = new int[0];
  long trackPosition;
  int currentTrackIndex;
  int repeatMode;
  /**
   * Filled only by PlaylistBuilder.build; a loaded or default playlist has no tracks here.
   */
  final List<Track> tracks = new ArrayList<Track>();

  /**
   * One track of a full playlist.
   */
  public static class Track {
    final String file;
    final String title;
    final String description;
    final String trackType;

    Track(String file, String title, String description, String trackType) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
    }
  }

  /**
   * Only the nested store and builder create empty playlists this way.
   */
  private Playlist() {
  }

  /**
   * Takes over a playlist that the store has loaded.
   */
  public Playlist(PlaylistStore store, Context context) {
    id = store.playlist.id;
    name = store.playlist.name;
    // The array is shared with the store's playlist, so changing its elements changes both.
    compressedTracks = store.playlist.compressedTracks;
    trackPosition = store.playlist.trackPosition;
    currentTrackIndex = store.playlist.currentTrackIndex;
    repeatMode = store.playlist.repeatMode;
  }

  /**
   * Reads and writes a playlist file among the app's private files. The file is plain text, one
   * "key=value" line a field (java.util.Properties), for example:
   * <pre>
   * id=juz1
   * name=First part
   * tracks=0,1,2
   * trackPosition=0
   * currentTrackIndex=0
   * repeatMode=0
   * timestamp=1700000000000
   * </pre>
   * tracks holds the indexes into the track arrays; timestamp is when it was written, in
   * milliseconds since 1970.
   */
  public static class PlaylistStore {
    public enum StoreState {
      PENDING,
      RUNNING,
      LOADED,
      SAVED,
      FAILED,
      CANCELLED
    }

    volatile StoreState state = StoreState.PENDING;
    // The playlist that is saved, or that load reads
    private final Playlist playlist;
    long timestamp;

    public PlaylistStore() {
      playlist = new Playlist();
    }

    public PlaylistStore(Playlist playlist) {
      this.playlist = playlist;
    }

    // A cancelled store stays cancelled
    private synchronized void setState(StoreState newState) {
      if (state != StoreState.CANCELLED) {
        state = newState;
      }
    }

    public boolean isCancelled() {
      return state == StoreState.CANCELLED;
    }

    /**
     * @throws java.io.FileNotFoundException when there is no such file
     */
    public void load(Context context, String filename) throws IOException {
      setState(StoreState.RUNNING);
      try {
        Properties properties = new Properties();
        InputStream in = context.openFileInput(filename);
        try {
          properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } finally {
          in.close();
        }
        if (isCancelled()) {
          return;
        }

        playlist.id = properties.getProperty("id", "");
        playlist.name = properties.getProperty("name", "");
        // A missing or empty value splits to [""], which the trim check skips; " 3, ,5" gives {3,
        // 5}. Range is checked only by the builder.
        String[] tracks = properties.getProperty("tracks", "").split(",");
        List<Integer> indexes = new ArrayList<Integer>();
        for (String track : tracks) {
          if (track.trim().length() > 0) {
            indexes.add(Integer.parseInt(track.trim()));
          }
        }
        playlist.compressedTracks = new int[indexes.size()];
        for (int i = 0; i < indexes.size(); i++) {
          playlist.compressedTracks[i] = indexes.get(i);
        }
        // Values are trimmed because Properties keeps trailing spaces. A non-numeric value ends up
        // as an IOException below.
        playlist.trackPosition = Long.parseLong(properties.getProperty("trackPosition", "0").trim());
        playlist.currentTrackIndex =
            Integer.parseInt(properties.getProperty("currentTrackIndex", "0").trim());
        playlist.repeatMode = Integer.parseInt(properties.getProperty("repeatMode", "0").trim());
        timestamp = Long.parseLong(properties.getProperty("timestamp", "0").trim());
      } catch (NumberFormatException e) {
        setState(StoreState.FAILED);
        throw new IOException("Not a playlist file: " + filename, e);
      } catch (IOException e) {
        setState(StoreState.FAILED);
        throw e;
      }
      setState(StoreState.LOADED);
    }

    public void save(Context context, String filename) throws IOException {
      setState(StoreState.RUNNING);
      // Load reads this back as the reference point for the playlist's age.
      timestamp = System.currentTimeMillis();

      StringBuilder tracks = new StringBuilder();
      for (int track : playlist.compressedTracks) {
        // {3, 1, 4} is written as "3,1,4"; an empty array gives "", which load reads back as no
        // tracks.
        tracks.append(tracks.length() > 0 ? "," : "").append(track);
      }
      Properties properties = new Properties();
      properties.setProperty("id", playlist.id);
      properties.setProperty("name", playlist.name);
      properties.setProperty("tracks", tracks.toString());
      properties.setProperty("trackPosition", Long.toString(playlist.trackPosition));
      properties.setProperty("currentTrackIndex", Integer.toString(playlist.currentTrackIndex));
      properties.setProperty("repeatMode", Integer.toString(playlist.repeatMode));
      properties.setProperty("timestamp", Long.toString(timestamp));

      // Checked before the file is opened, so a cancelled save leaves the old file in place. The
      // state stays CANCELLED, not FAILED.
      if (isCancelled()) {
        throw new InterruptedIOException("Saving " + filename + " was cancelled");
      }
      try {
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          // Properties.store flushes the writer, so closing only the stream still leaves the text
          // written.
          properties.store(new OutputStreamWriter(out, StandardCharsets.UTF_8), "Playlist");
        } finally {
          out.close();
        }
      } catch (IOException e) {
        setState(StoreState.FAILED);
        throw e;
      }
      setState(StoreState.SAVED);
    }
  }

  /**
   * Expands a compressed playlist into a full one from the track arrays.
   */
  public static class PlaylistBuilder {
    public enum BuilderState {
      PENDING,
      RUNNING,
      BUILT,
      FAILED,
      CANCELLED
    }

    volatile BuilderState state = BuilderState.PENDING;
    String name = "";
    long trackPosition;
    int currentTrackIndex;
    int repeatMode;
    private final String id;
    private final int[] compressedTracks;
    private String[] files = new String[0];
    private String[] titles = new String[0];
    private String[] descriptions = new String[0];
    private String[] trackTypes = new String[0];

    /**
     * The array is kept by reference and shared with the built playlist.
     */
    public PlaylistBuilder(String id, int[] compressedTracks) {
      this.id = id;
      this.compressedTracks = compressedTracks;
    }

    /**
     * The four arrays are read in parallel: the same index in each describes one track. Returns
     * this for chaining.
     */
    public PlaylistBuilder setTracks(String[] files, String[] titles, String[] descriptions,
                                     String[] trackTypes) {
      this.files = files;
      this.titles = titles;
      this.descriptions = descriptions;
      this.trackTypes = trackTypes;
      return this;
    }

    // A cancelled builder stays cancelled
    private synchronized void setState(BuilderState newState) {
      if (state != BuilderState.CANCELLED) {
        state = newState;
      }
    }

    /**
     * @return the full playlist, or null when it was cancelled or an index lies outside the arrays
     */
    public Playlist build() {
      setState(BuilderState.RUNNING);

      Playlist playlist = new Playlist();
      playlist.id = id;
      playlist.name = name;
      playlist.compressedTracks = compressedTracks;
      playlist.trackPosition = trackPosition;
      playlist.currentTrackIndex = currentTrackIndex;
      playlist.repeatMode = repeatMode;

      for (int index : compressedTracks) {
        // Checked for every track, so a cancel from another thread stops a long expansion early.
        if (isCancelled()) {
          return null;
        }
        if (index < 0 || index >= files.length || index >= titles.length ||
            index >= descriptions.length || index >= trackTypes.length) {
          setState(BuilderState.FAILED);
          return null;
        }
        playlist.tracks.add(new Track(files[index], titles[index], descriptions[index],
            trackTypes[index]));
      }

      setState(BuilderState.BUILT);
      // A cancel after the loop still yields null, since setState does not overwrite CANCELLED.
      return isCancelled() ? null : playlist;
    }

    /**
     * Synchronized with setState, so a cancel cannot be lost between its check and its write.
     */
    public synchronized void cancel() {
      state = BuilderState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == BuilderState.CANCELLED;
    }
  }
}
