/*
 * Writes a large data file that carries a scale keyword, runs PLOT in the background with
 * /PRESCALE variants, and checks the Y range the plot ends with. Each plot is stopped with EXIT
 * once its scale has settled, and without a display the headless check skips everything.
 */
package nxm.sys.prim;

import static nxm.sys.lib.ShellRun.waitFor;
import static nxm.sys.prim.PlotShell.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Shell;
import nxm.sys.lib.ShellRun;
import nxm.sys.libg.MPlot;

/** PLOT /PRESCALE: the plot's scale comes from a prescan of the file before it is drawn. */
class PrescaleTest {
  @TempDir
  Path dir;

  private ShellRun sh;
  private String file;

  /** Writes 100000 values from -2 to 4, and the scale keyword {Y1=-10,Y2=10}. */
  @BeforeEach
  void writeALargeFile() {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    sh = new ShellRun();
    file = dir.resolve("big.tmp").toString();
    double[] v = new double[100000];
    // i % 7 - 2 cycles through -2..4, so a prescan yields exactly the range -2 to 4.
    for (int i = 0; i < v.length; i++) v[i] = i % 7 - 2;
    DataFile df = new DataFile(sh.shell.M, file, "1000", "SD", 2);
    df.keywords.put("VOLATILE_KW_PLOT_SCALE", "{Y1=-10,Y2=10}");
    df.open();
    df.write(new Data(v));
    df.close();
  }

  private MPlot plot(String command) throws Exception {
    plot p = (plot)Shell.execBackgroundCommand(sh.shell.M, command);
    // Waits until the window is an MPlot with more than one layer and an X range past 1, then
    // sleeps so the prescanned scale is applied before it is read.
    waitFor(() -> p.MW instanceof MPlot && ((MPlot)p.MW).getLayers().size() > 1 && ((MPlot)p.MW).rx2 > 1);
    Thread.sleep(500);
    MPlot mp = (MPlot)p.MW;
    send(p, "EXIT", null);
    return mp;
  }

  @Test
  void thePrescalerRunFixesTheScaleOfTheCopyPlotted() throws Exception {
    MPlot mp = plot("PLOT IN=" + file + " /PRESCALE");
    assertArrayEquals(new double[] {-2, 4}, new double[] {mp.ry1, mp.ry2}, 1e-9);
    assertEquals(0, mp.scale & 3, "no longer scaled automatically");
    // With OUTCOPY the data is copied to copy.tmp, and that file, not the input, becomes the base
    // layer.
    mp = plot("PLOT IN=" + file + " /PRESCALE OUTCOPY=" + dir.resolve("copy.tmp"));
    assertTrue(((DataFile)mp.getBaseLayer().getFile()).getFileName().toString().contains("copy"), "the copy is plotted");
    // a scale keyword in the file is taken instead of a run
    mp = plot("PLOT IN=" + file + " /PRESCALE=KW");
    assertArrayEquals(new double[] {-10, 10}, new double[] {mp.ry1, mp.ry2}, 1e-9);
  }
}
