package device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * STAND-IN for the phone, run by stubs/start.sh: starts the league-server stand-in, opens the app
 * in Robolectric and reads one command a line from standard input; after each one it prints what
 * the screen shows. End of input ends the run and stops the server. (A JUnit class so that
 * Robolectric hosts it; its name has no Test suffix, so the test run skips it.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h880dp", shadows = PhonePackageManager.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
  @Test public void run() throws Exception {
    try (Server server = Server.start()) {
      Phone phone = new Phone(server);
      System.out.println(phone.screen());
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      for (String line; (line = in.readLine()) != null; ) {
        if (line.isBlank() || line.startsWith("#")) continue;
        System.out.println("> " + line.trim());
        try { phone.command(line); } catch (IllegalArgumentException e) { System.out.println("! " + e.getMessage()); }
        System.out.println(phone.screen());
      }
    }
  }
}
