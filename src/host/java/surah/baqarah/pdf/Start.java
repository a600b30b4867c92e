package surah.baqarah.pdf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric and hands it the commands of the system property "start", in
 * order, separated by ";":
 * <pre>
 * push LOCAL_FILE NAME                copies a file into the app's private files, as adb push
 * startservice -n PACKAGE/CLASS [-a ACTION] [--es KEY STRING] [--ez KEY BOOLEAN]
 *              [--ei KEY INT|@array/NAME] [--el KEY LONG]     as am startservice
 * </pre>
 * It runs only when asked for: mvn -q test -Dtest=Start -Dstart="..."
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  @Test
  public void start() throws Exception {
    Host host = new Host(true);
    // An unset property gives one empty command. It is skipped by the last branch, as is any blank
    // part between ";".
    for (String command : System.getProperty("start", "").split(";")) {
      // Trimmed first, or leading blanks would give an empty first word.
      String[] args = command.trim().split("\\s+");
      System.out.println("> " + String.join(" ", args));
      if (args[0].equals("push")) {
        // Missing arguments throw ArrayIndexOutOfBoundsException.
        host.push(new File(args[1]), args[2]);
      } else if (args[0].equals("startservice")) {
        host.start(intent(args));
      } else if (!args[0].isEmpty()) {
        throw new IllegalArgumentException("Unknown command: " + args[0]);
      }
    }
  }

  private static Intent intent(String[] args) {
    Application app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent();
    // Each option takes its values with ++i. A missing value throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 1; i < args.length; i++) {
      String option = args[i];
      if (option.equals("-n")) {
        // A class that starts with "." is taken as relative to the package.
        intent.setComponent(ComponentName.unflattenFromString(args[++i]));
      } else if (option.equals("-a")) {
        intent.setAction(args[++i]);
      } else if (option.equals("--es")) {
        intent.putExtra(args[++i], args[++i]);
      } else if (option.equals("--ez")) {
        intent.putExtra(args[++i], Boolean.parseBoolean(args[++i]));
      } else if (option.equals("--ei")) {
        String key = args[++i];
        String value = args[++i];
        // "@array/" is 7 characters. The extra is the array's resource id, and 0 if the app has no
        // array of that name.
        intent.putExtra(key, value.startsWith("@array/")
            ? app.getResources().getIdentifier(value.substring(7), "array", app.getPackageName())
            : Integer.parseInt(value));
      } else if (option.equals("--el")) {
        intent.putExtra(args[++i], Long.parseLong(args[++i]));
      } else {
        throw new IllegalArgumentException("Unknown option: " + option);
      }
    }
    return intent;
  }
}
