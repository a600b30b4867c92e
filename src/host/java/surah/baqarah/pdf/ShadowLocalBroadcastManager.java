package surah.baqarah.pdf;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host: keeps and prints each local broadcast that the app sends, then sends it as
 * LocalBroadcastManager does.
 */
@Implements(value = LocalBroadcastManager.class, isInAndroidSdk = false)
public class ShadowLocalBroadcastManager {
  /**
   * Synchronized because workers broadcast from their own threads while sent() reads. Iterating
   * must hold the list's lock.
   */
  static final List<Intent> sent = Collections.synchronizedList(new ArrayList<Intent>());

  @RealObject private LocalBroadcastManager realManager;

  @Implementation
  public boolean sendBroadcast(Intent intent) {
    sent.add(intent);
    Host.print("broadcast " + intent.getAction() + Host.text(intent.getExtras()));
    // @Direct runs the real sendBroadcast, so receivers still get the intent. A plain call on
    // realManager would come back into this shadow.
    return reflector(ManagerReflector.class, realManager).sendBroadcast(intent);
  }

  /**
   * Forgets the broadcasts and the manager of an earlier app, so that a new app gets a new one.
   */
  static void reset() {
    sent.clear();
    // Clears the singleton so that getInstance builds a manager for the new application.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
  }

  @ForType(LocalBroadcastManager.class)
  interface ManagerReflector {
    @Direct
    boolean sendBroadcast(Intent intent);
  }
}
