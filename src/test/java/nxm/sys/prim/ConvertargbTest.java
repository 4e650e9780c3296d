/*
 * Writes a five-value SF input, runs CONVERTARGB over it with several colour-map settings through
 * one ShellRun, and reads each result back as integers to compare packed ARGB words. The helper
 * argb runs a command line and then reads the same file, dir/out, so each call overwrites the
 * previous result and the assertions after it see only the latest run.
 */
package nxm.sys.prim;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.ShellRun;

/** CONVERTARGB: a data file's values become ARGB colours of a colour map. */
class ConvertargbTest {
  @TempDir
  Path dir;

  /**
   * Runs one command and returns every element of dir/out as an int; it fails the test unless the
   * output format is SL, since each 32-bit colour word must come back whole as one int.
   */
  private int[] argb(ShellRun sh, String line) {
    sh.run(line);
    DataFile df = new DataFile(sh.shell.M, dir.resolve("out").toString());
    df.open();
    assertEquals("SL", df.getFormat());
    Data d = df.getDataBuffer((int)df.getSize());
    df.read(d);
    df.close();
    int[] v = new int[d.size];
    d.toArray(v);
    return v;
  }

  @Test
  void mapsValuesToColours() {
    ShellRun sh = new ShellRun();
    String in = dir.resolve("in").toString();
    DataFile df = new DataFile(sh.shell.M, in, "1000", "SF", 2);
    df.open();
    // With MIN=0 MAX=1 these five values fall below the range, at its start, in its middle, at its
    // end and above it.
    df.write(new Data(new float[] {-0.5f, 0, 0.5f, 1, 2}));
    df.close();
    String cmd = "CONVERTARGB IN=" + in + " OUT=" + dir.resolve("out");

    // A ramp of 4 colours from blue to red, half transparent: values below MIN take entry 0,
    // the range [MIN,MAX) the entries 1 to 4, and MAX and above entry 4.
    int[] v = argb(sh, cmd + " NUMCOLORS=4 MIN=0 MAX=1");
    int blue = 0x7F0000FF;
    int red = 0x7FFF0000;
    assertArrayEquals(new int[] {blue, blue, v[2], red, red}, v);
    // 0.5 takes entry 3 of 4: two thirds of the way from green to yellow.
    assertEquals(0x7FAAFF00, v[2]);
    // With MIN=-1 MAX=3 every input lies inside the range; ALPHA=255 fills the top byte, and the
    // lowest input comes out black and the highest white.
    v = argb(sh, cmd + " NUMCOLORS=4 MIN=-1 MAX=3 ALPHA=255 COLORMAP=GREY");
    assertEquals(0xFF000000, v[0]);
    assertEquals(0xFFFFFFFF, v[4]);
    // No MIN or MAX here: -0.5 falls below the range and /ALPHA0COLOR turns it into the all-zero
    // word, while 0 still takes the first ramp colour.
    v = argb(sh, cmd + " NUMCOLORS=4 /ALPHA0COLOR");
    assertEquals(0, v[0], "values below the range take the transparent colour");
    assertEquals(blue, v[1]);
    assertTrue(sh.run(cmd + " COLORMAP=NOSUCH").contains("ERROR: Unknown colour map NOSUCH"));
  }
}
