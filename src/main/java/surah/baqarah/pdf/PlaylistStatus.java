package surah.baqarah.pdf;

/**
 * What the playlist manager is doing, or what its last load, expansion or save came to.
 */
public enum PlaylistStatus {
  /**
   * UNKNOWN is what readStatus returns before any status has been saved.
   */
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
