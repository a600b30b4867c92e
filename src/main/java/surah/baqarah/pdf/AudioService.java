package surah.baqarah.pdf;

/**
 * The app's audio player, as far as this code reaches it: the playlist manager hands it each
 * loaded and expanded playlist. Playback is not part of this code, so it keeps the playlists it is
 * given and nothing more.
 */
public class AudioService {
  /**
   * Volatile so that readers on other threads see the latest value. Each call replaces the
   * playlist kept before.
   */
  static volatile Playlist loadedPlaylist;
  static volatile Playlist expandedPlaylist;

  static void onPlaylistLoaded(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  static void onPlaylistExpanded(Playlist playlist) {
    expandedPlaylist = playlist;
  }
}
