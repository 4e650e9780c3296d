/*
 * Drives FCALC through ShellRun on ramps made by POLYEVAL, then reads the outputs back as doubles
 * to check both the arithmetic and the header copied from the input. The helpers open, read and
 * path all resolve names inside the per-test temp dir, so a name given to POLYEVAL or FCALC is the
 * one read back. The cases cover a single input, several inputs and outputs named with arrows, a
 * result read by name, type 2000 frames and argument errors.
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

/** FCALCULATOR: an RPN calculator run element by element over data files. */
class FcalculatorTest {
  @TempDir
  Path dir;

  private DataFile open(ShellRun sh, String name) {
    DataFile df = new DataFile(sh.shell.M, dir.resolve(name).toString());
    df.open();
    return df;
  }

  /**
   * Reads the whole file into one buffer sized by its element count and widens every scalar to
   * double, so any stored format compares against a double array.
   */
  private double[] read(ShellRun sh, String name) {
    DataFile df = open(sh, name);
    Data d = df.getDataBuffer((int)df.getSize());
    df.read(d);
    df.close();
    return d.castD(true);
  }

  private String path(String name) {
    return dir.resolve(name).toString();
  }

  @Test
  void computesAnOutputFromAnInput() {
    ShellRun sh = new ShellRun();
    // COEF=(0,1) makes the values the ramp 0..4, while START and DELTA only set the abscissa
    // header that FCALC must copy to its output.
    sh.run("POLYEVAL OUT=" + path("x") + " COEF=(0,1) NDATA=5 START=5 DELTA=0.5");
    sh.run("FCALC OUT=" + path("y") + " IN=" + path("x") + " 2 *");
    assertArrayEquals(new double[] {0, 2, 4, 6, 8}, read(sh, "y"));
    DataFile y = open(sh, "y");
    assertEquals("SF", y.getFormat());
    assertEquals(1000, y.getType());
    assertEquals(5.0, y.getXStart());
    assertEquals(0.5, y.getXDelta());
    y.close();
  }

  @Test
  void combinesInputsNamedByArrows() {
    ShellRun sh = new ShellRun();
    sh.run("POLYEVAL OUT=" + path("x") + " COEF=(0,1) NDATA=5");
    sh.run("POLYEVAL OUT=" + path("w") + " COEF=(1,2) NDATA=5");
    // Both inputs are pushed, w - x is written to d, then that result times 3 goes to t, so one
    // pass fills both outputs: w is 1,3,5,7,9 and x is 0..4, giving 1..5 and 3..15.
    sh.run("FCALC <" + path("w") + " <" + path("x") + " - >" + path("d") + " 3 * >" + path("t")
        + " /TYPE=D /TL=2");
    assertArrayEquals(new double[] {1, 2, 3, 4, 5}, read(sh, "d"));
    assertArrayEquals(new double[] {3, 6, 9, 12, 15}, read(sh, "t"));
    DataFile t = open(sh, "t");
    assertEquals("SD", t.getFormat());
    t.close();
    // Halving 1,3,5,7,9 gives 0.5..4.5, and /TYPE=L stores them cut down to the integers 0..4.
    sh.run("FCALC OUT=" + path("i") + " IN=" + path("w") + " 2 \"/\" /TYPE=L");
    assertArrayEquals(new double[] {0, 1, 2, 3, 4}, read(sh, "i"));
  }

  @Test
  void readsAMonitoredResultOnEveryPass() {
    ShellRun sh = new ShellRun();
    sh.run("POLYEVAL OUT=" + path("x") + " COEF=(0,1) NDATA=4");
    // G is a result set to 3 in the shell; the expression reads it by name, so y is x times 3.
    sh.run("RESULTS G 3");
    sh.run("FCALC OUT=" + path("y") + " IN=" + path("x") + " G * /MON /TL=2");
    assertArrayEquals(new double[] {0, 3, 6, 9}, read(sh, "y"));
  }

  @Test
  void computesFrameByFrame() {
    ShellRun sh = new ShellRun();
    DataFile f = new DataFile(sh.shell.M, path("f"), "2000", "SF", 2);
    f.setSubSize(3);
    f.open();
    // Two frames of three elements: the buffer is sized in frames, and the six floats fill them in
    // order.
    Data d = f.getDataBuffer(2);
    d.fromArray(new float[] {1, 2, 3, 4, 5, 6});
    f.write(d);
    f.close();
    sh.run("FCALC OUT=" + path("g") + " IN=" + path("f") + " NEG");
    assertArrayEquals(new double[] {-1, -2, -3, -4, -5, -6}, read(sh, "g"));
    DataFile g = open(sh, "g");
    // The output keeps the input's frame layout, type 2000 with subsize 3.
    assertEquals(2000, g.getType());
    assertEquals(3, g.getSubSize());
    g.close();
  }

  @Test
  void refusesBadArguments() {
    ShellRun sh = new ShellRun();
    // With no IN the expression has nothing to run over, so the command reports an error instead
    // of evaluating 2 3 +.
    assertTrue(sh.run("FCALC OUT=" + path("y") + " 2 3 +")
        .contains("ERROR: Need at least one input file"));
    sh.run("POLYEVAL OUT=" + path("x") + " COEF=(0,1) NDATA=4");
    // A lone * has only the one input value on the stack and so lacks an operand.
    assertTrue(sh.run("FCALC OUT=" + path("y") + " IN=" + path("x") + " *")
        .contains("ERROR: Too few values"));
  }
}
