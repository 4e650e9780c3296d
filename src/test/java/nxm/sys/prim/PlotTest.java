/*
 * Tests the PLOT primitive by writing small files (type 5000 point files, a generated line, a CSV
 * list and a shape file) to a temporary directory, launching PLOT on each as a background command
 * and waiting for its MPlot window to reach an expected range. Each test then drives the plot with
 * commands given to send, with synthetic mouse and key events dispatched on the Swing event
 * thread, or with direct layer calls, and checks ranges, rendered images from draw or pixel
 * counts. Tests share the ShellRun made in needsADisplay and the pts array filled by start. Each
 * test sends EXIT to the plots it opens once its checks pass.
 */
package nxm.sys.prim;

import static nxm.sys.lib.ShellRun.waitFor;
import static nxm.sys.prim.PlotShell.count;
import static nxm.sys.prim.PlotShell.draw;
import static nxm.sys.prim.PlotShell.lit;
import static nxm.sys.prim.PlotShell.litAt;
import static nxm.sys.prim.PlotShell.pixel;
import static nxm.sys.prim.PlotShell.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BiConsumer;
import java.util.function.ToIntFunction;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.intr.MapFiles;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Shell;
import nxm.sys.lib.ShellRun;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.MPlot;
import nxm.sys.libg.Point3D;
import nxm.sys.test.Point3DLines;

/** PLOT: files in a plot window with axes and their layers (needs a display, such as Xvfb). */
class PlotTest {
  /**
   * A fresh directory for each test holds the files handed to PLOT.
   */
  @TempDir
  Path dir;

  /**
   * Runs the background commands, and its text output is later searched for the SELECT message.
   */
  private ShellRun sh;
  /**
   * The 15 points that start writes, line by line, so indexes 5 to 9 form the second line and
   * index 7 is its middle.
   */
  private Point3D[] pts;

  @BeforeEach
  void needsADisplay() {
    // Skips rather than fails the test when there is no display, before any shell is created.
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    sh = new ShellRun();
  }


  /** Types PLOT of 3 diagonal lines of 5 points from (-170,-80), (-116.7,-80), (-63.3,-80), 32 degrees a step. */
  private plot start() throws Exception {
    return start("PLOT", "");
  }

  /**
   * @param command PLOT with its switches
   * @param settings the layer's settings, as qualifiers of the file name
   */
  private plot start(String command, String settings) throws Exception {
    // 3 lines of 5 points each, so 15 points in all.
    pts = Point3DLines.getStraightLines((LayerT5)LayerT5.getLayer(), 3, 5);
    String file = dir.resolve("lines.prm").toString();
    Point3DLines.saveToFile(pts, file);
    // The settings are appended straight after the file name, so text such as "{FIELD=Symbols}"
    // acts as qualifiers; running in the background lets the test go on while the window comes up.
    plot p = (plot)Shell.execBackgroundCommand(sh.shell.M, command + " IN=" + file + settings);
    // An x start of -170, the first point, shows that the data is loaded and the range is set, not
    // just that a window exists.
    waitFor(() -> p.MW instanceof MPlot && Math.abs(((MPlot)p.MW).rx1 + 170) < 1e-6);
    return p;
  }

  private static void assertRange(MPlot mp, double x1, double x2, double y1, double y2) {
    // The tolerance of 1e-3 lets rounded ends such as 64.667 match.
    assertArrayEquals(new double[] {x1, x2, y1, y2}, new double[] {mp.rx1, mp.rx2, mp.ry1, mp.ry2}, 1e-3);
  }

  @Test
  void plotsTheTracksOfAType5000File() throws Exception {
    plot p = start();
    MPlot mp = (MPlot)p.MW;
    // The third line starts at -170 + 2 * 160/3 = -63.333, and 4 steps of 32 take it to 64.667; y
    // rises 4 * 32 from -80 to 48.
    assertRange(mp, -170, -170 + 2 * 160.0 / 3 + 4 * 32, -80, 48);

    // the middle line, drawn in the second colour, crosses the middle row of the plot
    BufferedImage img = draw(mp);
    // pts[5] starts the second line, so its colour is that line's colour.
    assertTrue(count(img, pts[5].getDirectColor(), img.getHeight() / 2) > 0, "the line is drawn");
    send(p, "EXIT", null);
  }

  @Test
  void zoomsWithTheMouseUnzoomsZoomsInAndOutPansAndReadsOut() throws Exception {
    plot p = start();
    MPlot mp = (MPlot)p.MW;
    Component c = (Component)mp.panel;
    // Builds a button-1 event at a point and dispatches it directly to the panel, with no real
    // pointer involved.
    BiConsumer<Integer,Point> mouse = (id, at) -> c.dispatchEvent(new MouseEvent(c, id, 0,
        InputEvent.BUTTON1_DOWN_MASK, at.x, at.y, 1, false, MouseEvent.BUTTON1));
    // the pointer's readout goes to the title
    SwingUtilities.invokeAndWait(() -> {
      // The panel's middle maps to about x = -52.7 and y = -16, the middle of -170..64.667 and of
      // -80..48, which is what the title pattern expects.
      mouse.accept(MouseEvent.MOUSE_ENTERED, new Point(c.getWidth() / 2, c.getHeight() / 2));
      mouse.accept(MouseEvent.MOUSE_MOVED, new Point(c.getWidth() / 2, c.getHeight() / 2));
    });
    // The title is updated asynchronously, hence the wait.
    waitFor(() -> ((Frame)mp.parent).getTitle().matches("Plot PLOT\\d+ \\(x=-5\\d\\.\\d+ +y=-1\\d.*"));
    // a drag box zooms in on both axes
    Point from = new Point(c.getWidth() / 4, c.getHeight() / 4);
    // The box runs from a quarter of the panel to its middle, so the new x end lies near -52.7,
    // below zero.
    SwingUtilities.invokeAndWait(() -> {
      mouse.accept(MouseEvent.MOUSE_PRESSED, from);
      mouse.accept(MouseEvent.MOUSE_DRAGGED, new Point(c.getWidth() / 2, c.getHeight() / 2));
      mouse.accept(MouseEvent.MOUSE_RELEASED, new Point(c.getWidth() / 2, c.getHeight() / 2));
    });
    waitFor(() -> mp.rx2 < 0);
    assertTrue(mp.rx1 > -170 && mp.ry1 > -80 && mp.ry2 < 48, "zoomed on both axes");
    send(p, "UNZOOM", null);
    assertRange(mp, -170, 64.667, -80, 48);
    send(p, "ZOOM", new double[] {-100, 0, -50, 0});
    assertRange(mp, -100, 0, -50, 0);
    // Halving each span about its centre turns x -100..0 into -75..-25 and y -50..0 into
    // -37.5..-12.5; ZOOMOUT 0.5 then restores them.
    send(p, "ZOOMIN", 0.5);
    assertRange(mp, -75, -25, -37.5, -12.5);
    send(p, "ZOOMOUT", 0.5);
    assertRange(mp, -100, 0, -50, 0);
    // Each pair becomes the new start and end of its axis.
    send(p, "PANX", new double[] {-90, 10});
    send(p, "PANY", new double[] {-40, 10});
    assertRange(mp, -90, 10, -40, 10);
    send(p, "EXIT", null);
  }

  @Test
  void theLeftKeyPansAlongX() throws Exception {
    plot p = start();
    MPlot mp = (MPlot)p.MW;
    send(p, "ZOOM", new double[] {-100, 0, -50, 0});
    Component c = (Component)mp.panel;
    // The event goes straight to the panel; here it shifts x by 10, a tenth of the 100-wide span,
    // so -100..0 becomes -110..-10.
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED)));
    waitFor(() -> mp.rx1 < -100);
    assertRange(mp, -110, -10, -50, 0);
    send(p, "EXIT", null);
  }

  @Test
  void changesTheViewAndTheMode() throws Exception {
    plot p = start();
    MPlot mp = (MPlot)p.MW;
    send(p, "VIEW", "LatLon");
    assertEquals(11, mp.view);
    assertEquals("Longitude (deg)", DataFile.getUnitsName(mp.getXUnits()));
    // a map keeps degrees the same size on both axes, so the latitudes widen to fill the window
    assertTrue(mp.ry1 < -80 && mp.ry2 > 48 && Math.abs(mp.rx1 + 170) < 1e-6);
    send(p, "VIEW", "Geodetic");
    assertEquals(13, mp.view);
    send(p, "VIEW", "3D");
    assertTrue(mp.is3DView());
    // a new Z start leaves the layers' Y axes as they were
    double y = mp.getYStart(1);
    // Only Z changes; the check below compares both values as one string so that a failure shows
    // each of them.
    mp.setZStart(7);
    assertEquals(y + " 7.0", mp.getYStart(1) + " " + mp.getZStart(1));
    send(p, "VIEW", "YX");
    // the layer's range only widens, so the data stays in view
    assertTrue(mp.view == 1 && mp.rx1 <= -170 && mp.rx2 >= 64.667 && mp.ry1 <= -80 && mp.ry2 >= 48);
    send(p, "MODE", "Phase");
    assertEquals("PHASE", mp.getMode().toUpperCase());
    send(p, "EXIT", null);

    // A real line against its imaginary part, which is zero.
    String line = dir.resolve("line").toString();
    // Five points of the polynomial with coefficients 0 and 1, so the data is a straight line.
    sh.run("POLYEVAL OUT=" + line + " COEF=(0,1) NDATA=5");
    plot q = (plot)Shell.execBackgroundCommand(sh.shell.M, "PLOT IN=" + line);
    // The wait is for more than one layer, because the data layer is read at index 1.
    waitFor(() -> q.MW instanceof MPlot && ((MPlot)q.MW).getLayers().size() > 1);
    send(q, "MODE", "RvI");
    // The RvI mode must not end the primitive.
    assertEquals(2, q.state, "still running");
    send(q, "EXIT", null);
  }

  @Test
  void drawsByTheLayersOptionsTimeWindowAndFilter() throws Exception {
    plot p = start("PLOT", "{FIELD=Symbols}");
    MPlot mp = (MPlot)p.MW;
    LayerT5 lay = (LayerT5)mp.getLayers().get(1);
    Color c = pts[5].getDirectColor();
    // A row of -1, unlike the row index given in the first test, is passed here.
    int symbols = count(draw(mp), c, -1);
    lay.setField("Symbols,Connect");
    mp.refresh();
    int all = count(draw(mp), c, -1);
    // With Connect added, the segments between points must more than quadruple the pixels in this
    // colour.
    assertTrue(symbols > 0 && symbols < all / 4, "without Connect only the symbols are drawn");

    // Matching the LINE field against LINE_00001 keeps only the 5 points of the middle line.
    lay.setVisibilityFilter(Point3DLines.formFilterMatchAny("LINE", new String[] {"LINE_00001"}));
    assertEquals(5, lay.getPointsMatchingFilter().size());
    BufferedImage img = draw(mp);
    assertEquals(0, count(img, pts[0].getDirectColor(), -1), "the other lines are hidden");
    assertTrue(count(img, c, -1) > 0);
    lay.setVisibilityFilter(null);

    // the points are a second apart: a window of 2.5 s before the last shows 3
    double last = lay.getLatestPointTime();
    // The points are a second apart, so the window holds the points at last, last - 1 and last -
    // 2.
    lay.setTimeWindow(last - 2.5, last, LayerT5.WINDOW_FIXED);
    assertEquals(3, lay.getPointsMatchingFilter().size());
    lay.turnOffTimeWindow();
    assertEquals(15, lay.getPointsMatchingFilter().size());
    // a layer that is not drawn still answers
    lay.setEnable(lay.getEnable() & ~1);
    lay.setVisibilityFilter(Point3DLines.formFilterMatchAny("LINE", new String[] {"LINE_00001"}));
    assertEquals(5, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> lay.getPointsMatchingFilter()).size());
    send(p, "EXIT", null);
  }

  @Test
  void aVisibilityFilterQualifierDrawsOnlyTheNamedPoints() throws Exception {
    // the file keeps 16 characters of a name: the points of the middle line are all LINE_00001_p0000
    plot p = start("PLOT", "{FILTERDATAFIELDS=NAME,VISIBILITYFILTER={NAME=LINE_00001_p0000}}");
    BufferedImage img = draw((MPlot)p.MW);
    assertEquals(0, count(img, pts[0].getDirectColor(), -1), "the other lines are hidden");
    assertTrue(count(img, pts[5].getDirectColor(), -1) > 0, "the named points are drawn");
    send(p, "EXIT", null);
  }

  @Test
  void drawsLabelsEllipsesConesAndVectorsFromTheFilesComponents() throws Exception {
    // 3 named points on the equator, each with an ellipse (200 by 100 km, tilted 30 degrees from
    // north), a cone of 10 degrees toward POSP 3 east and 4 north of it, and a vector VEL
    String file = dir.resolve("shapes.prm").toString();
    DataFile df = new DataFile(Shell.getMidasContext(), file);
    // Each record is 15 doubles: POS in slots 0-2, NAME in the 16 bytes of slots 3-4, ELPS in 5-7,
    // CONE in 8, POSP in 9-11 and VEL in 12-14.
    df.setComponents("POS/VD/0/0,NAME/2A/0/0,ELPS/VD/0/0,CONE/SD/0/0,POSP/VD/0/0,VEL/VD/0/0");
    df.setSize(3);
    df.setReferenceFrame("NONE");
    df.open(2);
    Data d = df.getDataBuffer(1);
    for (int i = 0; i < 3; i++) {
      double[] v = {-10 + 10 * i, 0, 0, 0, 0, 200000, 100000, 30, 10, -7 + 10 * i, 4, 0, 3, 4, 0};
      for (int k = 0; k < v.length; k++) d.packD(8 * k, v[k]);
      // Written after the doubles, so the name at byte 24 replaces the two zero placeholders.
      d.packS(24, 16, "PT" + i);
      df.write(d);
    }
    df.close();
    plot p = (plot)Shell.execBackgroundCommand(sh.shell.M, "PLOT IN=" + file + "{FIELD=Symbols}");
    // A nonzero pixel span and an x start below the first point, -10, show that the window is laid
    // out around the data.
    waitFor(() -> p.MW instanceof MPlot && Math.abs(((MPlot)p.MW).ix2 - ((MPlot)p.MW).ix1) > 0
        && ((MPlot)p.MW).rx1 < -10);
    MPlot mp = (MPlot)p.MW;
    LayerT5 lay = (LayerT5)mp.getLayers().get(1);
    // Pixels lit with symbols only, the baseline for the label checks.
    int symbols = lit(draw(mp), mp);
    lay.setField("Symbols,Labels");
    mp.refresh();
    assertTrue(lit(draw(mp), mp) > symbols + 50, "the names are written beside the symbols");
    // zoomed out past the label region, the names are left out
    send(p, "ZOOM", new double[] {-30, 30, -15, 15});
    assertEquals(symbols, lit(draw(mp), mp));
    send(p, "UNZOOM", null);

    lay.setField("Symbols,Elps");
    mp.refresh();
    BufferedImage img = draw(mp);
    // the major axis (1.8 degrees) leans toward the north-north-east
    double a = 1.797, t = Math.toRadians(30);
    assertTrue(litAt(img, mp, a * Math.sin(t), a * Math.cos(t)) && !litAt(img, mp, -a * Math.sin(t), a * Math.cos(t)));

    lay.setField("Symbols,Cones");
    mp.refresh();
    img = draw(mp);
    // the cone's two sides leave the point toward POSP, on either side of its axis
    double r = 2.5, c = Math.atan2(3, 4), h = Math.toRadians(10);
    assertTrue(litAt(img, mp, r * Math.sin(c - h), r * Math.cos(c - h)) && litAt(img, mp, r * Math.sin(c + h), r * Math.cos(c + h)));
    assertTrue(!litAt(img, mp, r * Math.sin(c), r * Math.cos(c)) && !litAt(img, mp, -r * Math.sin(c), r * Math.cos(c)));

    // with a vector component the line from each point to its end is drawn
    lay.setField("Symbols");
    lay.setVName("VEL");
    mp.refresh();
    img = draw(mp);
    // Halfway from PT1 (0,0) to its end (3,4) is (1.5,2); the same holds for PT2 at (10,0).
    assertTrue(litAt(img, mp, 1.5, 2) && litAt(img, mp, 11.5, 2));
    send(p, "EXIT", null);
  }

  @Test
  void plotsThePointsOfAListFile() throws Exception {
    Path csv = dir.resolve("points.csv");
    // The quoted name keeps its comma as part of a single field.
    Files.writeString(csv, "NAME,X,Y\nALPHA,-10,5\nBETA,0,0\n\"GAMMA, C\",10,-5\n");
    plot p = (plot)Shell.execBackgroundCommand(sh.shell.M, "PLOT IN=" + csv);
    waitFor(() -> p.MW instanceof MPlot && ((MPlot)p.MW).rx2 > 9);
    MPlot mp = (MPlot)p.MW;
    Point3D q = ((LayerT5)mp.getLayers().get(1)).getPointsAsList().get(2);
    assertEquals("GAMMA, C 10.0 -5.0", q.getName() + " " + q.getPosLon() + " " + q.getPosLat());
    assertTrue(litAt(draw(mp), mp, 0, 0), "BETA is drawn");
    send(p, "EXIT", null);
  }

  /** Ctrl+clicks point 7, the middle of the second line, at the middle of the plot. */
  private void ctrlClickTheMiddlePoint(MPlot mp) throws Exception {
    Component c = (Component)mp.panel;
    // Converts the point's longitude and latitude into panel pixels.
    Point at = pixel(mp, pts[7].getPosLon(), pts[7].getPosLat());
    SwingUtilities.invokeAndWait(() -> {
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_ENTERED, 0, 0, at.x, at.y, 0, false));
      // The press carries both button 1 and Ctrl, which the selection needs.
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0,
          InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, at.x, at.y, 1, false, MouseEvent.BUTTON1));
    });
  }

  @Test
  void aCtrlClickSelectsThePointTellsTheOwnerAndOpensItsPopup() throws Exception {
    plot p = start("PLOT/V", "");
    MPlot mp = (MPlot)p.MW;
    LayerT5 lay = (LayerT5)mp.getLayers().get(1);
    // Without click auto-selection the Ctrl+click would select nothing.
    lay.setAutoSelectEnable("Click");
    ctrlClickTheMiddlePoint(mp);
    waitFor(() -> lay.getSelectedIndex() == 7);
    // The selection also reaches the shell's output as a SELECT message.
    waitFor(() -> sh.text().contains("Message SELECT info=0 data={NAME=LINE_00001_p0000"));
    // The popup shows as a frame titled with the point's name.
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && w instanceof Frame && ((Frame)w).getTitle().startsWith("LINE_00001")) return true;
      }
      return false;
    });
    send(p, "EXIT", null);
  }

  @Test
  void thePopupsValuesStandOutFromItsPanel() throws Exception {
    plot p = start("PLOT/V", "{AUTOSELECTENABLE=Click}");
    ctrlClickTheMiddlePoint((MPlot)p.MW);
    // Finds the popup's HTML table label, and the regex below takes the first colour attribute in
    // it.
    JLabel l = PlotShell.await(null, JLabel.class, x -> x.getText().startsWith("<html><table"));
    Color fg = Color.decode(l.getText().replaceAll("(?s).*?color=\"(#\\w+)\".*", "$1"));
    Color bg = l.getParent().getBackground();
    // Weights red, green and blue by 299, 587 and 114 per thousand; white on black differs by 255,
    // well over the 125 required.
    ToIntFunction<Color> brightness = k -> (299 * k.getRed() + 587 * k.getGreen() + 114 * k.getBlue()) / 1000;
    assertTrue(Math.abs(brightness.applyAsInt(fg) - brightness.applyAsInt(bg)) > 125, fg + " on " + bg);
    send(p, "EXIT", null);
  }

  @Test
  void plotsTheShapesOfAShapeFileOnAMap() throws Exception {
    Path shp = dir.resolve("areas.shp");
    // The square runs from -10 to 10 on both axes as a closed ring of x,y pairs; the triangle has
    // corners (20,0), (30,0) and (30,10).
    MapFiles.writePolygons(shp, new String[] {"ALPHA", "BETA"},
        new double[][][] {{{-10, -10, 10, -10, 10, 10, -10, 10, -10, -10}}, {{20, 0, 30, 0, 30, 10, 20, 0}}});
    plot p = (plot)Shell.execBackgroundCommand(sh.shell.M, "PLOT IN=" + shp);
    // An x start of -10, the square's left edge, shows that the range has been set.
    waitFor(() -> p.MW instanceof MPlot && Math.abs(((MPlot)p.MW).rx1 + 10) < 1e-6);
    MPlot mp = (MPlot)p.MW;
    assertEquals(11, mp.view, "a shape file opens on a map");
    assertEquals(30, mp.rx2, 1e-6);
    // the square is filled; between the shapes the map stays empty, also when zoomed in there
    for (int zoom = 0; zoom < 2; zoom++) {
      // The second pass zooms to 5..25 by -5..5, which still holds both probes: (7,-2) inside the
      // square and (15,-2) between the shapes.
      if (zoom == 1) send(p, "ZOOM", new double[] {5, 25, -5, 5});
      BufferedImage img = draw(mp);
      Point in = pixel(mp, 7, -2);
      Point out = pixel(mp, 15, -2);
      // Masking with 0xFFFFFF drops alpha, so only the colour decides.
      assertTrue((img.getRGB(in.x, in.y) & 0xFFFFFF) != 0, "inside the square");
      assertEquals(0, img.getRGB(out.x, out.y) & 0xFFFFFF, "between the shapes");
    }
    send(p, "EXIT", null);
  }
}
