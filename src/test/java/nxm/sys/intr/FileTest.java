/*
 * Runs FILE through a ShellRun on files in a fresh temporary folder. POLYEVAL makes the data
 * files, and firstTwo reads them back: it opens, reads two elements and closes under the handle
 * PF, so each check starts from a closed file.
 */
package nxm.sys.intr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.ShellRun;

/** FILE: open, read, write and close files, and rename, copy, name, protect, detach and attach them. */
class FileTest {
  @TempDir
  Path dir;

  private String f(String name) {
    return dir.resolve(name).toString();
  }

  /** @return the first two elements of a data file, as FILE READ prints them */
  private String firstTwo(ShellRun sh, String name) {
    sh.run("FILE OPEN/D PF P1=" + f(name));
    // Each READ on a data file prints one element on its own line.
    String s = sh.run("FILE READ PF") + sh.run("FILE READ PF");
    sh.run("FILE CLOSE PF");
    return s;
  }

  @Test
  void readsAndWritesTextAndDataFiles() throws Exception {
    ShellRun sh = new ShellRun();
    sh.run("FILE OPEN/N/T T P1=" + f("out.txt"));
    // An unquoted word is written upper-cased; a quoted string is written as typed.
    sh.run("FILE WRITE T hello");
    sh.run("FILE WRITE T \"Second line\"");
    sh.run("FILE CLOSE T");
    assertEquals("HELLO\nSecond line\n", Files.readString(dir.resolve("out.txt")));
    // CLOSE removes the handle T from the results.
    assertEquals(null, sh.results().get("T"));
    sh.run("FILE OPEN/T T P1=" + f("out.txt"));
    // READ with a result name stores the line, and NEXT prints the line after it.
    sh.run("FILE READ T L1");
    assertEquals("Second line\n", sh.run("FILE NEXT T"));
    sh.run("FILE CLOSE T");
    assertEquals("HELLO", sh.results().get("L1"));

    // These coefficients and four points give 1.0 and 6.0 as the first two elements.
    sh.run("POLYEVAL OUT=" + f("p") + " COEF=(1,2,3) NDATA=4");
    sh.run("FILE OPEN/D/W PF P1=" + f("p"));
    // Opening with /W does not truncate, so writing 99 replaces only the first element.
    sh.run("FILE WRITE PF 99");
    sh.run("FILE CLOSE PF");
    assertEquals("99.0\n6.0\n", firstTwo(sh, "p"));
    assertTrue(sh.run("FILE READ NOPE").contains("ERROR: File NOPE must be a Text|Data|BaseFile object"));
    assertTrue(sh.run("FILE NAME FN (out/x,y) data prm").isEmpty());
    assertEquals("./out/x/data.prm", sh.results().get("FN"));
  }

  @Test
  void renamesCopiesProtectsDetachesAndAttaches() throws Exception {
    ShellRun sh = new ShellRun();
    sh.run("POLYEVAL OUT=" + f("a") + " COEF=(1,2,3) NDATA=4");
    sh.run("FILE RENAME LABEL=" + f("a") + " P1=" + f("b"));
    // Data files named without an extension live in .tmp files; after RENAME the old one is gone.
    assertFalse(Files.exists(dir.resolve("a.tmp")));
    sh.run("FILE COPY LABEL=" + f("b") + " P1=" + f("c"));
    assertTrue(sh.run("FILE COPY LABEL=" + f("b") + " P1=" + f("c")).contains("Use COPY/F to overwrite"));
    sh.run("FILE COPY/F LABEL=" + f("b") + " P1=" + f("c"));
    assertEquals("1.0\n6.0\n", firstTwo(sh, "c"));

    sh.run("FILE PROTECT LABEL=" + f("c"));
    assertTrue(sh.run("FILE OPEN/D/W PF P1=" + f("c")).contains("is write protected"));
    sh.run("FILE UNPROTECT LABEL=" + f("c"));
    assertTrue(sh.run("FILE OPEN/D/W PF P1=" + f("c")).isEmpty());
    sh.run("FILE CLOSE PF");

    // Detach by moving the data file, then attach in place.
    sh.run("FILE DETACH LABEL=" + f("c"));
    // DETACH leaves a 512-byte header in c.tmp and moves the data to c.det, yet reads through c
    // still work.
    assertEquals(512, Files.size(dir.resolve("c.tmp")));
    assertTrue(Files.exists(dir.resolve("c.det")));
    assertEquals("1.0\n6.0\n", firstTwo(sh, "c"));
    assertTrue(sh.run("FILE DETACH LABEL=" + f("c")).contains("WARNING: Header is already detached"));
    sh.run("FILE ATTACH LABEL=" + f("c"));
    assertFalse(Files.exists(dir.resolve("c.det")));
    assertEquals("1.0\n6.0\n", firstTwo(sh, "c"));

    // Detach by copying the data to a file of another extension, then attach into a new file.
    sh.run("FILE DETACH/D LABEL=" + f("c") + " P1=xd");
    // /D copies the data instead, into c.xd: 4 elements of 8 bytes make 32.
    assertEquals(32, Files.size(dir.resolve("c.xd")));
    assertEquals("1.0\n6.0\n", firstTwo(sh, "c"));
    // ATTACH with P1 writes the joined file to d; attaching c in place follows.
    sh.run("FILE ATTACH LABEL=" + f("c") + " P1=" + f("d"));
    assertEquals("1.0\n6.0\n", firstTwo(sh, "d"));
    sh.run("FILE ATTACH LABEL=" + f("c"));
    assertEquals("1.0\n6.0\n", firstTwo(sh, "c"));
  }

  @Test
  void aFileThatCannotBeOpenedForWritingIsLeftAsItWas() throws Exception {
    ShellRun sh = new ShellRun();
    String notes = "notes, not data\n".repeat(40);
    // A .tmp file holding 640 bytes of text is not a data file, and the failed open must leave its
    // bytes alone.
    Files.writeString(dir.resolve("notes.tmp"), notes);
    assertTrue(sh.run("FILE OPEN/D/W PF P1=" + f("notes")).contains("is not a data file"));
    assertEquals(notes, new String(Files.readAllBytes(dir.resolve("notes.tmp"))));

    // A protected file with keywords, which follow its data.
    sh.run("POLYEVAL OUT=" + f("p") + " COEF=(1,2,3) NDATA=4");
    // PRESCALER copies p to k and writes k's scale table into keyword K.
    sh.run("PRESCALER IN=" + f("p") + " OUT=" + f("k") + " /SCALEKW=K");
    sh.run("FILE PROTECT LABEL=" + f("k"));
    assertTrue(sh.run("FILE OPEN/D/W PF P1=" + f("k")).contains("is write protected"));
    assertEquals("1.0\n6.0\n", firstTwo(sh, "k"));
  }
}
