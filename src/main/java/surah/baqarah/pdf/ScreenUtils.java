package surah.baqarah.pdf;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {

  /**
   * True when the configuration's screen size is large or bigger.
   */
  public static boolean isLargeScreen(final Context context) {
    int screenLayout = context.getResources().getConfiguration().screenLayout;
    // The mask keeps only the size bits, so large and xlarge screens pass while small and normal
    // do not.
    return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
        >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  /**
   * The display's width in pixels.
   */
  public static int getScreenWidth(final Context context) {
    // Follows the current orientation, so the value changes when the device rotates.
    return context.getResources().getDisplayMetrics().widthPixels;
  }
}
