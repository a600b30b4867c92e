package surah.baqarah.pdf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android's part for the app's services under Robolectric. It creates each service once and
 * delivers each intent to it, creates and runs the services that the app starts, with the intents
 * that the app gave, and runs the main looper, the services' worker threads and the AsyncTasks
 * until all is done. When asked, it prints each local broadcast (action and extras) and each
 * notification shown or cancelled (title, text and progress) as it happens.
 */
public class Host {
  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new LinkedHashMap<String, Service>();
  private final PausedExecutorService asyncTasks = new PausedExecutorService();
  /**
   * Static because the shadows print through Host.print without a Host at hand. Each new Host
   * overwrites it for all.
   */
  private static volatile boolean printing = false;
  /**
   * Counts across all services, so the first intent delivered gets 1 and each later one the next
   * number.
   */
  private int startId = 0;

  public Host(boolean print) {
    printing = print;
    // Cleared before the app sends anything, so sent() lists only this host's broadcasts and the
    // app gets a new LocalBroadcastManager.
    ShadowLocalBroadcastManager.reset();
    // AsyncTasks, such as FileDeleter's, wait in this queue until settle() runs them.
    ShadowPausedAsyncTask.overrideExecutor(asyncTasks);
  }

  /**
   * Copies a local file into the app's private files under the name, as adb push does.
   */
  public void push(File file, String name) throws IOException {
    Files.copy(file.toPath(), app.getFileStreamPath(name).toPath(),
        StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * The service of that class, created the first time it is asked for.
   */
  public <T extends Service> T service(Class<T> serviceClass) {
    // Keyed by class name, so deliver() and the callers share one instance per class.
    Service service = services.get(serviceClass.getName());
    if (service == null) {
      service = Robolectric.buildService(serviceClass).create().get();
      services.put(serviceClass.getName(), service);
    }
    return serviceClass.cast(service);
  }

  /**
   * Binds to the service as a client in the app does, and returns the service.
   */
  @SuppressWarnings("unchecked")
  public <T extends Service> T bind(Class<T> serviceClass) {
    Intent intent = new Intent(app, serviceClass);
    // The service's onBind must return a LocalBinder, else the cast throws ClassCastException.
    return ((LocalBinder<T>) service(serviceClass).onBind(intent)).getService();
  }

  /**
   * Destroys the service, as Android does once it is stopped and unbound.
   */
  public void destroy(Class<? extends Service> serviceClass) {
    // The next service() call for this class creates a new instance.
    Service service = services.remove(serviceClass.getName());
    if (service != null) {
      service.onDestroy();
    }
  }

  /**
   * Starts the service that the intent names, as startService does, and runs until all is done.
   */
  public void start(Intent intent) {
    app.startService(intent);
    settle();
  }

  /**
   * The local broadcasts sent so far with that action.
   */
  public List<Intent> sent(String action) {
    List<Intent> intents = new ArrayList<Intent>();
    synchronized (ShadowLocalBroadcastManager.sent) {
      for (Intent intent : ShadowLocalBroadcastManager.sent) {
        if (action.equals(intent.getAction())) {
          intents.add(intent);
        }
      }
    }
    return intents;
  }

  /**
   * Runs the services that the app started, the main looper, the services' worker threads and
   * the AsyncTasks until none of them has anything left to do.
   */
  public void settle() {
    ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
    // The one-minute limit counts from the start of this call, not from the last work done.
    long deadline = System.currentTimeMillis() + 60000;
    while (true) {
      // Each pass takes work from the first source that has any: started intents, then one
      // main-looper task, then all queued AsyncTasks.
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent != null) {
        deliver(intent);
      } else if (!mainLooper.isIdle()) {
        mainLooper.runOneTask();
      } else if (asyncTasks.hasQueuedTasks()) {
        asyncTasks.runAll();
      } else if (workersIdle() && mainLooper.isIdle() && !asyncTasks.hasQueuedTasks()
          && shadowOf(app).peekNextStartedService() == null) {
        return;
      } else if (System.currentTimeMillis() > deadline) {
        throw new IllegalStateException("The app's services are still busy after a minute");
      } else {
        try {
          // Only a worker thread is busy here, so wait briefly for it.
          Thread.sleep(2);
        } catch (InterruptedException e) {
          throw new IllegalStateException(e);
        }
      }
    }
  }

  private void deliver(Intent intent) {
    try {
      Class<? extends Service> serviceClass =
          Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
      // Flags are always 0.
      service(serviceClass).onStartCommand(intent, 0, ++startId);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("No such service: " + intent.getComponent(), e);
    }
  }

  private boolean workersIdle() {
    for (Service service : services.values()) {
      if (service instanceof IntentService) {
        // Reads IntentService's private worker looper by its field name.
        Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
        if (!shadowOf(looper).isIdle()) {
          return false;
        }
      }
    }
    return true;
  }

  static void print(String line) {
    if (printing) {
      System.out.println(line);
    }
  }

  static String text(Bundle extras) {
    StringBuilder text = new StringBuilder();
    if (extras != null) {
      for (String key : extras.keySet()) {
        // One indented line per extra, in the bundle's key order.
        text.append("\n    ").append(key).append(" = ").append(extras.get(key));
      }
    }
    return text.toString();
  }
}
