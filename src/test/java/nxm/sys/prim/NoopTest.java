/*
 * Runs NOOP through ShellRun on ramps and small frame files, then reads the copies back to check
 * values, header keywords and real-time pacing. read loads a whole file as doubles from the
 * per-test temp dir. The timing tests use wall-clock bounds: one must finish within ten seconds,
 * and the other must take at least 0.7 seconds.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ShellRun;

/** NOOP: copies a data file block by block, from /START, up to /SIZE elements. */
class NoopTest {
  @TempDir
  Path dir;

  private double[] read(ShellRun sh, String name) {
    DataFile df = new DataFile(sh.shell.M, dir.resolve(name).toString());
    df.open();
    Data d = df.getDataBuffer((int)df.getSize());
    df.read(d);
    df.close();
    return d.castD(true);
  }

  @Test
  void copiesADataFile() {
    ShellRun sh = new ShellRun();
    String in = dir.resolve("in").toString();
    sh.run("POLYEVAL OUT=" + in + " COEF=(0,1) NDATA=10 FORMAT=SF");
    DataFile df = new DataFile(sh.shell.M, in, "", "", 3);
    // Reopens the ramp to add a timeline keyword and a plain one to its header before it is
    // copied.
    df.open();
    df.keywords.put("TC_OFF", 0.0);
    df.keywords.put("NAME", "ramp");
    df.close();

    sh.run("NOOP IN=" + in + " OUT=" + dir.resolve("all"));
    assertArrayEquals(new double[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, read(sh, "all"));
    // /START=2 /SIZE=5 copies elements 2 to 6 of the ramp.
    sh.run("NOOP IN=" + in + " OUT=" + dir.resolve("part") + " /START=2 /SIZE=5 /TL=2 /THROTTLE=Full"
        + " /PACKET=" + dir.resolve("p.mpk") + " /NOPROPAGATIONOFTIMELINEKEYWORDS");
    assertArrayEquals(new double[] {2, 3, 4, 5, 6}, read(sh, "part"));
    DataFile part = new DataFile(sh.shell.M, dir.resolve("part").toString());
    part.open();
    assertEquals("SF", part.getFormat());
    // NAME is carried over while the switch drops TC_OFF, and /PACKET records its file path in the
    // output header.
    assertEquals("ramp", part.keywords.get("NAME"));
    assertNull(part.keywords.get("TC_OFF"));
    assertEquals(dir.resolve("p.mpk").toString(), part.keywords.get("PACKET"));
    part.close();
    // At a million elements per second ten elements pace out in microseconds, so the run ends
    // quickly and copies them all.
    sh.run("NOOP IN=" + in + " OUT=" + dir.resolve("rt") + " /RT /RATE=1000000 /TL=5");
    assertEquals(10, read(sh, "rt").length);
  }

  @Test
  void pacesAFileShorterThanOneTransfer() {
    ShellRun sh = new ShellRun();
    String in = dir.resolve("in").toString();
    sh.run("POLYEVAL OUT=" + in + " COEF=(0,1) NDATA=20");
    // Twenty elements make up less than one transfer; the timeout fails the test if pacing such a
    // short file never ends.
    assertTimeoutPreemptively(Duration.ofSeconds(10),
        () -> sh.run("NOOP IN=" + in + " OUT=" + dir.resolve("rt") + " /RT /RATE=1000000"));
    assertEquals(20, read(sh, "rt").length);
  }

  @Test
  void pacesFramesAtTheFrameDelta() {
    ShellRun sh = new ShellRun();
    String in = dir.resolve("fr").toString();
    DataFile df = new DataFile(sh.shell.M, in, "2000", "SF", 2);
    df.open();
    df.setSubSize(2);
    df.setXDelta(0.01);
    df.setYDelta(0.25);
    df.write(new Data(new float[8]));
    df.close();
    long t0 = System.nanoTime();
    sh.run("NOOP IN=" + in + " OUT=" + dir.resolve("rt4") + " /RT /TL=1");
    // Four frames with YDELTA 0.25 s are paced at the frame delta; 0.7 s sits just below three
    // gaps of 0.25 s, leaving room for timer slack.
    assertTrue(System.nanoTime() - t0 > 700_000_000L, "four frames a quarter second apart");
  }

  @Test
  void aRequiredFileNeedsAName() {
    ShellRun sh = new ShellRun();
    String in = dir.resolve("ramp").toString();
    sh.run("POLYEVAL OUT=" + in + " COEF=(0,1) NDATA=4");
    // Naming only IN leaves OUT without a file, which NOOP reports as an error.
    assertTrue(sh.run("NOOP IN=" + in).contains("ERROR: Argument OUT names no file"));
  }
}
