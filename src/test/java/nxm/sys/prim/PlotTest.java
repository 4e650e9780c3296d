package nxm.sys.prim;

import static nxm.sys.lib.ShellRun.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Shell;
import nxm.sys.lib.ShellRun;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.MPlot;
import nxm.sys.libg.Point3D;
import nxm.sys.test.Point3DLines;

/** PLOT: files in a plot window with axes and their layers (needs a display, such as Xvfb). */
class PlotTest {
  @TempDir
  Path dir;

  private ShellRun sh;

  @BeforeEach
  void needsADisplay() {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    sh = new ShellRun();
  }


  @Test
  void plotsTheTracksOfAType5000File() throws Exception {
    // 3 diagonal lines of 5 points from (-170,-80), (-116.7,-80), (-63.3,-80), 32 degrees a step
    Point3D[] pts = Point3DLines.getStraightLines((LayerT5)LayerT5.getLayer(), 3, 5);
    String file = dir.resolve("lines.prm").toString();
    Point3DLines.saveToFile(pts, file);

    plot p = (plot)Shell.execBackgroundCommand(sh.shell.M, "PLOT IN=" + file);
    waitFor(() -> p.MW instanceof MPlot && ((MPlot)p.MW).rx1 != -1.000000000001);
    MPlot mp = (MPlot)p.MW;
    assertEquals(-170, mp.rx1, 1e-6);
    assertEquals(-170 + 2 * 160.0 / 3 + 4 * 32, mp.rx2, 1e-6);
    assertEquals(-80, mp.ry1, 1e-6);
    assertEquals(48, mp.ry2, 1e-6);

    // the middle line, drawn in the second colour, crosses the middle row of the plot
    int rgb = pts[5].getDirectColor().getRGB() & 0xFFFFFF;
    JComponent panel = (JComponent)mp.panel;
    BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
    Thread.sleep(500);
    SwingUtilities.invokeAndWait(() -> panel.paint(img.getGraphics()));
    int found = 0;
    for (int x = 0; x < img.getWidth(); x++) {
      if ((img.getRGB(x, img.getHeight() / 2) & 0xFFFFFF) == rgb) found++;
    }
    assertTrue(found > 0, "the line is drawn");
    p.processMessage(new nxm.sys.lib.Message("EXIT", 0, null));
  }
}
