/*
 * Plots a shape file whose records carry a name, a label place and a place, with a limit on the
 * map size for writing names and with colours given per shape. The check paints the panel and
 * looks at single pixels and at red pixels near the label places. It then zooms in so that the
 * names are written, and moves the pointer over a shape to check the readout in the window's
 * title.
 */
package nxm.sys.prim;

import static nxm.sys.lib.ShellRun.waitFor;
import static nxm.sys.prim.PlotShell.count;
import static nxm.sys.prim.PlotShell.draw;
import static nxm.sys.prim.PlotShell.pixel;
import static nxm.sys.prim.PlotShell.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.intr.MapFiles;
import nxm.sys.lib.Shell;
import nxm.sys.lib.ShellRun;
import nxm.sys.libg.MPlot;

/** PLOT of a shape file: its shapes' names and colours (needs a display, such as Xvfb). */
class PlotShapeTest {
  @TempDir
  Path dir;

  /** @return the number of red pixels of a name written from a place, the text above and to either side */
  private static int redNear(BufferedImage img, MPlot mp, double lon, double lat) {
    Point c = pixel(mp, lon, lat);
    int n = 0;
    for (int y = c.y - 20; y <= c.y + 3; y++) {
      // The alpha bits are masked off, so only the RGB value is compared with pure red.
      for (int x = c.x - 30; x <= c.x + 30; x++) n += ((img.getRGB(x, y) & 0xFFFFFF) == 0xFF0000) ? 1 : 0;
    }
    return n;
  }

  @Test
  void writesTheShapesNamesInTheirColoursWhenTheMapIsSmallerThanItsLimit() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    ShellRun sh = new ShellRun();
    // ALPHA's name goes to LABEL_X/Y, not to its LONGITUDE/LATITUDE; BETA has only the latter
    Path shp = dir.resolve("areas.shp");
    // There is one column of values for each shape: ALPHA is labelled at (0, 0), and BETA has
    // empty label fields, so its place (26, 4) is used. The polygons are the square from (-10,-10)
    // to (10,10) and the triangle (20,0), (30,0), (30,10).
    MapFiles.writePolygons(shp, new String[] {"NAME", "LABEL_X", "LABEL_Y", "LONGITUDE", "LATITUDE"},
        new String[][] {{"ALPHA", "BETA"}, {"0", ""}, {"0", ""}, {"5", "26"}, {"-5", "4"}},
        new double[][][] {{{-10, -10, 10, -10, 10, 10, -10, 10, -10, -10}}, {{20, 0, 30, 0, 30, 10, 20, 0}}});
    // TLREG=28 is the limit on the map's size. The shapes take colours from COLORS in ModN mode,
    // YELLOW borders come from COLORTABLE, and RED is the colour the names are written in.
    plot p = (plot)Shell.execBackgroundCommand(sh.shell.M, "PLOT IN=" + shp + "{LABEL=NAME,SHAPENAMES=On,TLREG=28,COLOR=RED,"
        + "COLORINGMODE=ModN,COLORS=\"GRAY,BLUE,GREEN\",COLORTABLE={BORDER=YELLOW}}");
    waitFor(() -> p.MW instanceof MPlot && Math.abs(((MPlot)p.MW).rx1 + 10) < 1e-6);
    MPlot mp = (MPlot)p.MW;
    // the map spans the file's box, 40 degrees by 30 at least: above the limit of 28, no names
    assertEquals(30, mp.rx2, 1e-6);
    BufferedImage img = draw(mp);
    // (-3, -8) lies inside the square, and (28, 2) lies inside the triangle, where y = 2 is below
    // x - 20 = 8.
    Point a = pixel(mp, -3, -8);
    Point b = pixel(mp, 28, 2);
    assertEquals(Color.BLUE.getRGB(), img.getRGB(a.x, a.y), "the first shape in the map's first colour after GRAY");
    assertEquals(Color.GREEN.getRGB(), img.getRGB(b.x, b.y), "the second shape in the next");
    assertTrue(count(img, Color.YELLOW, -1) > 100, "the borders");
    // No red pixel shows that no names are written at this size.
    assertEquals(0, count(img, Color.RED, -1));
    // zoomed in to 33 degrees wide, below the limit, the names are written in the layer's colour
    send(p, "ZOOM", new double[] {-5, 28, -8, 12});
    img = draw(mp);
    // The names are written at ALPHA's label place (0, 0) and at BETA's place (26, 4).
    assertTrue(redNear(img, mp, 0, 0) > 20 && redNear(img, mp, 26, 4) > 20, "the names");
    // ALPHA's LONGITUDE/LATITUDE (5, -5) gets no name, because its label went to LABEL_X/Y.
    assertEquals(0, redNear(img, mp, 5, -5));
    // the pointer over a shape reads out its LABEL field
    Component c = (Component)mp.panel;
    // (27, 2) lies inside the triangle BETA.
    Point at = pixel(mp, 27, 2);
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, at.x, at.y, 0, false)));
    waitFor(() -> ((Frame)mp.parent).getTitle().trim().endsWith("/ BETA"));
    send(p, "EXIT", null);
  }
}
