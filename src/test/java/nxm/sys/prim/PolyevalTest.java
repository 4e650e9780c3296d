/*
 * Runs POLYEVAL through a shell, reads the output back and checks its values, format and abscissa.
 * It then checks that FORMAT=CF runs without any message and that a non-numeric coefficient list
 * gives an error.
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

/** POLYEVAL: one buffer of a polynomial's values at 0, 1, 2, ... */
class PolyevalTest {
  @TempDir
  Path dir;

  @Test
  void writesThePolynomialsValues() {
    ShellRun sh = new ShellRun();
    String out = dir.resolve("p").toString();
    sh.run("POLYEVAL OUT=" + out + " COEF=(1,2,3) NDATA=4 START=5 DELTA=0.5 UNITS=1");
    DataFile df = new DataFile(sh.shell.M, out);
    df.open();
    Data d = df.getDataBuffer(4);
    assertEquals(4, df.read(d));
    // With COEF=(1,2,3) each value is 1+2x+3x² at x=0..3, giving 1, 6, 17 and 34; START and DELTA
    // set only the abscissa, not the x that is used.
    assertArrayEquals(new double[] {1, 6, 17, 34}, d.castD(true));
    assertEquals("SD", df.getFormat());
    assertEquals(5.0, df.getXStart());
    assertEquals(0.5, df.getXDelta());
    assertEquals(1, df.getXUnits());
    df.close();
    assertTrue(sh.run("POLYEVAL OUT=" + out + " COEF=(1,2) FORMAT=CF").isEmpty());
    assertTrue(sh.run("POLYEVAL OUT=" + out + " COEF=\"x\"").contains("ERROR:"));
  }
}
