/*
 * Copies the three KML resources under a temporary NMROOT. It checks that setup replaces
 * kmlTest.kml with the right-hand file, that swapping brings the left-hand one back, and that
 * stopping leaves the right-hand one in place. NMROOT is cleared in finally so later tests do not
 * see it.
 */
package nxm.sys.test;

import static nxm.sys.lib.ShellRun.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** LayerKmlTestHelper swaps the KML file that a layer watches, turn about, and puts it back. */
class LayerKmlTestHelperTest {
  @TempDir
  Path dir;

  @Test
  void swapsTheWatchedFileAndRestoresIt() throws Exception {
    Path test = Files.createDirectories(dir.resolve("nxm/sys/test"));
    for (String f : new String[] {"kmlTest", "kmlTestLeft", "kmlTestRight"}) {
      try (InputStream in = getClass().getResourceAsStream(f + ".kml")) {
        Files.copy(in, test.resolve(f + ".kml"));
      }
    }
    String left = Files.readString(test.resolve("kmlTestLeft.kml"));
    String right = Files.readString(test.resolve("kmlTestRight.kml"));
    // The watched file starts as the left copy, so setup's change to the right copy can be seen.
    Files.writeString(test.resolve("kmlTest.kml"), left);
    System.setProperty("NMROOT", dir.toString());
    try {
      LayerKmlTestHelper.setupLayerKmlTest();
      assertEquals(right, Files.readString(test.resolve("kmlTest.kml")));
      LayerKmlTestHelper.startSwapping();
      waitFor(() -> read(test).equals(left));
      LayerKmlTestHelper.setRunning(false);
      waitFor(() -> read(test).equals(right));
    } finally {
      System.clearProperty("NMROOT");
    }
  }

  private static String read(Path test) {
    try {
      return Files.readString(test.resolve("kmlTest.kml"));
    } catch (java.io.IOException e) {
      // An unreadable file counts as no match, so waitFor keeps polling rather than throwing.
      return "";
    }
  }
}
