/*
 * Drives the RESULTS command through ShellRun and checks both the text it prints and the values
 * left in the results table. One test sets, formats, counts and protects results. The other saves
 * results to a text file and a .tmp file, then loads each into a fresh shell.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.ShellRun;

/** RESULTS: set, show and list results, save them to a file and load them back. */
class ResultsTest {
  @TempDir
  Path dir;

  @Test
  void setsShowsAndListsResults() {
    ShellRun sh = new ShellRun();
    // A word value is stored upper-cased and listed with type A; a number is listed with type D.
    sh.run("RESULTS FOO abc");
    sh.run("RESULTS N 255");
    sh.run("RESULTS PI 3.14159");
    assertEquals("  A: FOO             = ABC\n", sh.run("RESULTS FOO"));
    assertEquals("  D: N               = FF\n", sh.run("RESULTS N /HEX"));
    assertTrue(sh.run("RESULTS N /OCT").contains("= 377"));
    assertTrue(sh.run("RESULTS N /BIN").contains("= 11111111"));
    // 255 in base 5 is 2*125 + 0*25 + 1*5 + 0, so 2010.
    assertTrue(sh.run("RESULTS N /RADIX=5").contains("= 2010"));
    assertTrue(sh.run("RESULTS PI /NFORM=\"0.00\"").contains("= 3.14"));
    // /RES stores the formatted text under a new name instead of printing it.
    sh.run("RESULTS PI /RES=P2 /NFORM=\"0.0\"");
    assertEquals("3.1", sh.results().get("P2"));
    sh.run("RESULTS N /RES=NH /HEX");
    assertEquals("FF", sh.results().get("NH"));

    String all = sh.run("RESULTS");
    assertTrue(all.contains("  T: OPT") && all.contains("  A: FOO"), all);
    assertTrue(sh.run("RESULTS OPT /ALL").contains("PATH"), "/ALL lists inside tables");
    // F* matches only FOO, so the count is 1.
    sh.run("RESULTS F* /COUNT=NF");
    assertEquals(1, sh.results().get("NF"));

    // OPT is a table and cannot be replaced. ENV.X needs /FORCE, and its value is then stored as a
    // double.
    assertTrue(sh.run("RESULTS OPT x").contains("ERROR: Forbidden to overwrite result: OPT"));
    assertTrue(sh.run("RESULTS ENV.X 1").contains("ERROR:"));
    sh.run("RESULTS ENV.X 1 /FORCE");
    assertEquals(1.0, sh.results().get("ENV.X"));
  }

  @Test
  void savesAndLoadsResultsInTextAndDataFiles() throws Exception {
    ShellRun sh = new ShellRun();
    sh.run("RESULTS FOO abc");
    sh.run("RESULTS V (1,2,3)");
    Path txt = dir.resolve("r.txt");
    // Saving one result writes a single NAME=VALUE line with no newline.
    sh.run("RESULTS/SAVE=" + txt + " FOO");
    assertEquals("FOO=ABC", Files.readString(txt));
    Path all = dir.resolve("all.txt");
    sh.run("RESULTS/SAVE=" + all);
    Path data = dir.resolve("r.tmp");
    sh.run("RESULTS/SAVE=" + data);

    ShellRun other = new ShellRun();
    other.run("RESULTS/LOAD=" + txt);
    assertEquals("ABC", other.results().get("FOO"));
    other = new ShellRun();
    // The full save includes OPT, which loading warns about and skips while still loading FOO.
    String out = other.run("RESULTS/LOAD=" + all);
    assertTrue(out.contains("WARNING: Forbidden to overwrite OPT"), out);
    assertEquals("ABC", other.results().get("FOO"));
    other = new ShellRun();
    other.run("RESULTS/LOAD=" + data);
    assertEquals("ABC", other.results().get("FOO"));
    // The vector comes back from the .tmp file with its three values.
    assertEquals("(1.0,2.0,3.0)", other.results().get("V").toString());
  }
}
