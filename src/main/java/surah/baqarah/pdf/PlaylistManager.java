package surah.baqarah.pdf;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class PlaylistManager extends IntentService {
  // Actions this service can perform
  private static final String ACTION_LOAD =
      getActionPrefix() + "action.LOAD";
  private static final String ACTION_SAVE =
      getActionPrefix() + "action.SAVE";
  private static final String ACTION_EXPAND =
      getActionPrefix() + "action.EXPAND";
  private static final String ACTION_CANCEL =
      getActionPrefix() + "action.CANCEL";

  /**
   * Extras use fixed names, not the action prefix; senders must use exactly these strings.
   */
  private static final String EXTRA_FILENAME =
      "surah.baqarah.pdf.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_STATUS =
      "surah.baqarah.pdf.PlaylistManager.extra.STATUS";
  private static final String EXTRA_FILES_RES_ID =
      "surah.baqarah.pdf.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
      "surah.baqarah.pdf.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "surah.baqarah.pdf.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "surah.baqarah.pdf.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "surah.baqarah.pdf.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "surah.baqarah.pdf.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_PLAYLIST_ID =
      "surah.baqarah.pdf.PlaylistManager.extra.PLAYLIST_ID";

  private static final String ACTION_PLAYLIST_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_SAVED =
      getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_PLAYLIST_EXPANDED =
      getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_NOT_LOADED =
      getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_ERROR =
      getActionPrefix() + "broadcast.ERROR";

  /**
   * readStatus and saveStatus must use the same file name, or the static helpers never see the
   * status.
   */
  private static final String PREFS_NAME =
      "surah.baqarah.pdf.Audioplayer_1623001012_01709de5f8.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  private LocalBroadcastManager localBroadcastManager;
  /**
   * Static so it outlives the service instance, which stops once its queue is empty; EXPAND and
   * SAVE read it.
   */
  private static Playlist currentPlaylist;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds whichever store ran last, load or save; onDestroy and cancel act on that one.
   */
  private volatile Playlist.PlaylistStore playlistLoader;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  /**
   * Never reset, so once set every later load or expansion this instance handles is reported as
   * cancelled.
   */
  private volatile boolean cancelled;

  public PlaylistManager() {
    super("PlaylistManager");
  }

  /**
   * Creates an intent for loading a playlist
   *
   * @param context  The context for the intent
   * @param filename The name of the playlist file to load
   * @return An intent which contains the parameters for loading the playlist
   */
  static Intent createLoadIntent(Context context, String filename) {
    // An explicit component, so only this service receives the intent.
    Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist started from
    // this intent is accepted however old its file is.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Gets the prefix to prepend to actions in intents that are sent by or
   * received by this class
   *
   * @return The action prefix
   */
  public static String getActionPrefix() {
    // Every action and broadcast string is built from this prefix, so changing it changes the
    // names that senders and receivers must match.
    return "surah.baqarah.pdf.Audioplayer_1623001012_01709de5f8.PlaylistManager.";
  }

  /**
   * Returns null when cancelled, failed, missing or stale, and sets the matching status except on
   * cancel, which the caller reports. A max age of 0 or less disables the age check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;

    playlistLoader = new Playlist.PlaylistStore();
    try {

      // The time is taken before loading, so the time spent reading the file is not counted
      // towards the playlist's age.
      long now = System.currentTimeMillis();
      // Load returns normally on cancel, so its state is checked next.
      playlistLoader.load(this, filename);

      if (playlistLoader.isCancelled() ||
          playlistLoader.state == Playlist.PlaylistStore.StoreState.FAILED ) {
        // Loading has been cancelled or an error occurred while loading
        playlist = null;
        if (!playlistLoader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } else {
        // check how old the playlist is
        long age = now - playlistLoader.timestamp;
        // A negative age means the stored timestamp is in the future; it is treated as stale
        // rather than fresh. With a max age of 86400000 and an age of 90000000, the playlist is
        // rejected.
        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
          // Playlist is too old
          setStatus(PlaylistStatus.STALE);
          playlist = null;
        } else {
          // AudioService is told about the playlist only on this path, after the status has been
          // set to FRESH.
          playlist = new Playlist(playlistLoader, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
      }

    } catch (FileNotFoundException e) {
      playlist = null;
      // A missing file gets its own status, apart from read and parse errors.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      playlist = null;
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the status flag from the SharedPreferences file
   *
   * @param context ContextWrapper for the current activity
   * @return The status
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // Returned when nothing has been saved yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences settings = context.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {

      if (settings.contains(PREF_STATUS)) {
        String statusString = settings.getString(PREF_STATUS,
            PlaylistStatus.UNKNOWN.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
        // constant, so renaming a constant breaks any status already saved.
        status = PlaylistStatus.valueOf(statusString);
      }
    }
    return status;
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent localIntent = new Intent();

    localIntent.setAction(ACTION_PLAYLIST_SAVED);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_FILENAME, filename);

    localBroadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Carries the current status so receivers can tell which failure happened; filename and id are
   * added only when non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent localIntent = new Intent();

    localIntent.setAction(ACTION_ERROR);
    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      localIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    // Broadcasts the Intent to receivers in this app.
    localBroadcastManager.sendBroadcast(localIntent);
  }

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences settings = getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {

      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        // commit writes synchronously, so another process that reads the status through readStatus
        // sees the new value as soon as setStatus returns.
        editor.commit();
      }
    }
  }

  /**
   * Must come before an EXPAND or SAVE intent when no load has set the playlist.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null or empty filename skips the save entirely and falls through to ERROR_SAVING and an
   * error broadcast.
   */
  private void savePlaylist(Playlist fullPlaylist, String filename) {
    if (fullPlaylist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      // The save reuses playlistLoader, which is why onDestroy checks for SAVING. A cancel intent
      // still cancels it; the InterruptedIOException then ends as ERROR_SAVING.
      playlistLoader = new Playlist.PlaylistStore(fullPlaylist);

      try {
        playlistLoader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // The return keeps a successful save from reaching the error path below; an IOException
        // falls through to it.
        return;

      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * The status is kept both in memory and in SharedPreferences; the static helpers read only the
   * persisted copy.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns true when the playlist manager is currently expanding a Playlist.
   * This method can be used as a way to prevent resources that are required
   * for expanding a Playlist from being released while they are being used
   *
   * @param context Context of the Activity.
   * @return true if a Playlist is currently being expanded
   */
  static boolean isExpanding(ContextWrapper context) {
    boolean isExpanding = false;

    // Read from SharedPreferences, so it works from any component without a service instance.
    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.EXPANDING)
      isExpanding = true;
    return isExpanding;
  }

  /**
   * Returns true when the playlist manager is currently loading or expanding
   * a Playlist. This method can be used as a way to prevent resources
   * that are required in loading or expanding a Playlist from being released
   * while they are being used
   *
   * @param context Context of the Activity.
   * @return true if a Playlist is currently being loaded or expanded
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    boolean isLoadingOrExpanding = false;

    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.LOADING ||
        status == PlaylistStatus.EXPANDING)
      isLoadingOrExpanding = true;
    return isLoadingOrExpanding;
  }

  /**
   * Returns true when the playlist manager is currently saving or expanding a
   * Playlist. This method can be used as a way to prevent resources that are
   * required for expanding or saving a Playlist from being released while
   * they are being used
   *
   * @param context Context of the Activity.
   * @return true if a Playlist is currently being saved or expanded
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    boolean isSavingOrExpanding = false;

    PlaylistStatus status = readStatus(context);
    if (status == PlaylistStatus.SAVING ||
        status == PlaylistStatus.EXPANDING)
      isSavingOrExpanding = true;
    return isSavingOrExpanding;
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // Gets a handle to the broadcast manager
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A load is marked cancelled only while no save is running, so destroying the service does not
    // stop a save that reuses playlistLoader.
    if (status != PlaylistStatus.SAVING &&
        playlistLoader != null &&
        (playlistLoader.state == Playlist.PlaylistStore.StoreState.PENDING ||
        playlistLoader.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
      // Written directly, bypassing setState.
      playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    }
    if (playlistBuilder != null &&
        (playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.PENDING ||
        playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)) {
      playlistBuilder.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set before the filename is checked, so isLoadingOrExpanding is true from the start.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing max-age extra means one day (86400000 ms); createLoadIntent always sets 0,
        // which disables the check.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
            DateUtils.DAY_IN_MILLIS);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);

          // A cancellation is checked before the null result, so a cancelled load is reported as
          // an error and not as PLAYLIST_NOT_LOADED.
          if (cancelled ||
              (playlistLoader != null && playlistLoader.isCancelled()) ||
              (playlistBuilder != null && playlistBuilder.isCancelled())
          ) {
            // Loading has been cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            Intent localIntent = new Intent();

            localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra(EXTRA_STATUS, status.name());
            localIntent.putExtra(EXTRA_FILENAME, filename);

            // Broadcasts the Intent to receivers in this app.
            localBroadcastManager.sendBroadcast(localIntent);
          } else {
            sendPlaylistLoadedBroadcast(filename, playlist);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;
        // Expansion works on the shared static playlist, so the load or setCurrentPlaylist must
        // come before an EXPAND intent.
        Playlist compressedPlaylist = currentPlaylist;
        // With no current playlist the result is ERROR_EXPANDING with no id in the broadcast.
        if (compressedPlaylist != null) {
          final String playlistId = compressedPlaylist.id;

          // A missing resource id is 0, and getStringArray throws NotFoundException for 0, so all
          // four arrays must be supplied.
          final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
              0);
          final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
              0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename still passes this test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = !("".equals(filename)) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          if (cancelled) {
            // Expanding has been cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compressedPlaylist.id);

          } else {
            Resources resources = getResources();
            if (resources != null) {
              // The builder is stored before the arrays are read, so a cancel arriving now reaches
              // it.
              playlistBuilder = new Playlist.PlaylistBuilder(
                  compressedPlaylist.id,
                  compressedPlaylist.compressedTracks
              );
              String[] files = resources.getStringArray(filesId);
              String[] titles = resources.getStringArray(titlesId);
              String[] descriptions = resources.getStringArray(descriptionsId);
              String[] trackTypes = resources.getStringArray(trackTypesId);

              // Ready to generate the full playlist
              playlistBuilder.name = compressedPlaylist.name;
              playlistBuilder.trackPosition = compressedPlaylist.trackPosition;
              playlistBuilder.currentTrackIndex = compressedPlaylist.currentTrackIndex;
              playlistBuilder.repeatMode = compressedPlaylist.repeatMode;
              playlist = playlistBuilder
                  .setTracks(files, titles, descriptions, trackTypes)
                  .build();
            }
          }

          // A builder that was cancelled while it ran wins over any playlist it returned.
          if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            // Expanding has been cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            // Pass the compressed playlist to the AudioService
            AudioService.onPlaylistExpanded(compressedPlaylist);

            sendPlaylistExpandedBroadcast(playlist);

            if (saveAfterExpanding) {
              // Runs after the expanded broadcast; the status moves from EXPANDED to SAVING, then
              // SAVED or ERROR_SAVING.
              savePlaylist(playlist, filename);
            }

          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again; setting it here also marks the status when
        // currentPlaylist is null and the save fails at once.
        setStatus(PlaylistStatus.SAVING);

        // This may be a compressed or an expanded playlist; the save writes only fields both hold.
        Playlist playlist = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Handled in onStartCommand
      }
    }
  }

  private void sendPlaylistLoadedBroadcast(String filename,
                                           Playlist playlist) {
    if (playlist != null) {
      Intent localIntent = new Intent();

      localIntent.setAction(ACTION_PLAYLIST_LOADED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The loaded playlist becomes the shared current playlist before receivers are notified, so
      // they can read it through getCurrentPlaylist.
      currentPlaylist = playlist;
      localIntent.putExtra(EXTRA_FILENAME, filename);
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      // Broadcasts the Intent to receivers in this app.
      localBroadcastManager.sendBroadcast(localIntent);
    }
  }

  private void sendPlaylistExpandedBroadcast(Playlist playlist) {
    if (playlist != null) {
      Intent localIntent = new Intent();

      localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
      localIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // The expanded playlist replaces the compressed one; a later EXPAND rebuilds from its
      // compressedTracks.
      currentPlaylist = playlist;
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

      // Broadcasts the Intent to receivers in this app.
      localBroadcastManager.sendBroadcast(localIntent);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // This runs on the main thread while onHandleIntent may be running on the worker; the
        // volatile fields make the flags visible there.
        cancelled = true;
        if (playlistLoader != null) {
          // A store that has already finished is also marked CANCELLED.
          playlistLoader.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }
        if (playlistBuilder != null) {
          playlistBuilder.cancel();
        }
        stopSelf();
      }
    }

    // Cancel intents are still passed to the superclass, so they are queued and later reach
    // onHandleIntent, which ignores them.
    return super.onStartCommand(intent, flags, startId);
  }
}
