/*
 * Keeps Robolectric's usual record of each notification that is shown or cancelled, and also
 * passes one line about each to Host.print, which prints it only when the Host was built to print.
 */
package surah.baqarah.pdf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * Part of the host: prints each notification that the app shows or cancels.
 */
@Implements(NotificationManager.class)
public class ShadowPrintingNotificationManager extends ShadowNotificationManager {

  @Override
  @Implementation
  protected void notify(String tag, int id, Notification notification) {
    super.notify(tag, id, notification);
    Bundle extras = notification.extras;
    // The progress part is added only when EXTRA_PROGRESS_MAX is above 0. Bundle.getInt gives 0
    // for a missing key, so a notification without a bar adds nothing; progress 30 of 100 adds "
    // 30/100".
    String progress = extras.getInt(Notification.EXTRA_PROGRESS_MAX) > 0
        ? " " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX)
        : "";
    // A missing text prints as "", but a missing title prints as "null".
    Host.print("notification " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
        + extras.getCharSequence(Notification.EXTRA_TEXT, "") + progress);
  }

  @Override
  @Implementation
  protected void cancel(String tag, int id) {
    super.cancel(tag, id);
    Host.print("notification cancelled");
  }
}
