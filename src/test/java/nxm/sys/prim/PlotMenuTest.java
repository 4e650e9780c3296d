/*
 * Drives the menus and the Scale dialog of a running PLOT by clicking their buttons, and checks
 * the plot's limits, view, mode, axis, readout and option flags. The plot is started before each
 * test on three lines written to a temporary file, and it is ready once its left limit is -170.
 * The helper pick() clicks buttons in turn, waiting for each to appear, and scale() sets spinners
 * found by their labels before pressing a button. A MENU message or a middle click opens the main
 * menu, whose window is named "MPlot.cfg", and each test ends the plot with EXIT.
 */
package nxm.sys.prim;

import static nxm.sys.lib.ShellRun.waitFor;
import static nxm.sys.prim.PlotShell.await;
import static nxm.sys.prim.PlotShell.click;
import static nxm.sys.prim.PlotShell.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Shell;
import nxm.sys.lib.ShellRun;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.MPlot;
import nxm.sys.test.Point3DLines;

/** PLOT: its menus and its Scale dialog, as the user picks in them (needs a display, such as Xvfb). */
class PlotMenuTest {
  @TempDir
  Path dir;

  /**
   * The plot primitive, which takes the messages that send() passes it.
   */
  private plot p;
  /**
   * The plot's MPlot, which holds the limits and settings the tests check.
   */
  private MPlot mp;

  @BeforeEach
  void start() throws Exception {
    // Checked before anything is started, so that no plot is opened without a display.
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    String file = dir.resolve("lines.prm").toString();
    Point3DLines.saveToFile(Point3DLines.getStraightLines((LayerT5)LayerT5.getLayer(), 3, 5), file);
    // The shell is not kept, because these tests read no messages.
    p = (plot)Shell.execBackgroundCommand(new ShellRun().shell.M, "PLOT IN=" + file);
    waitFor(() -> p.MW instanceof MPlot && Math.abs(((MPlot)p.MW).rx1 + 170) < 1e-6);
    mp = (MPlot)p.MW;
  }

  /** Clicks the buttons (or switches) of these texts in turn, in a menu's window. */
  private static void pick(String menu, String... items) throws Exception {
    // Each click waits for its button, so an item in a window that the previous click opens is
    // found once that window shows.
    for (String item : items) click(menu, item);
  }

  /** Sets the numbers of these labels in the Scale dialog, then presses a button. */
  private static void scale(String button, Object... labelsAndValues) throws Exception {
    // The arguments come in pairs of a label's text and the value for its spinner.
    for (int i = 0; i < labelsAndValues.length; i += 2) {
      String label = (String)labelsAndValues[i];
      Object v = labelsAndValues[i + 1];
      JLabel l = await("ScaleDialog", JLabel.class, x -> x.getText().equals(label));
      // The spinner is taken to be the component that directly follows the label in the same
      // parent.
      JSpinner s = (JSpinner)l.getParent().getComponent(l.getParent().getComponentZOrder(l) + 1);
      // The value is set on the event thread.
      SwingUtilities.invokeAndWait(() -> s.setValue(v));
    }
    // The button is pressed only after every value has been set.
    pick("ScaleDialog", button);
  }

  @Test
  void theScaleDialogSetsLimitsAndRangesWhichSaveAndLoadAsATableFile() throws Exception {
    // outer Y limits with a fixed Y range below the top: the view shows the top 50
    send(p, "MENU", null);
    pick("MPlot.cfg", "Scale");
    // MaxRange is clicked on before its number is set.
    pick("ScaleDialog", "MaxRange");
    scale("Submit", "YMax", 100.0, "MaxRange", 50.0);
    waitFor(() -> Math.abs(mp.ry2 - 100) < 1e-6);
    // With the top at 100 and a fixed range of 50, the bottom of the view is 100 - 50 = 50.
    assertEquals(50, mp.ry1, 1e-6);
    assertEquals(50, mp.getMaxRange());
    // The outer Y limit is 100, the value the dialog set.
    assertEquals(100, mp.getOuterLimits("Y2"), 1e-6);
    // view limits, saved to a table file with the outer bounds and loaded back after a zoom
    send(p, "MENU", null);
    pick("MPlot.cfg", "Scale");
    // Apply sets the view and leaves the dialog open, so Cancel then closes it.
    scale("Apply", "ViewXMin", -100.0, "ViewXMax", 0.0);
    waitFor(() -> Math.abs(mp.rx1 + 100) < 1e-6 && Math.abs(mp.rx2) < 1e-6);
    pick("ScaleDialog", "Cancel");
    String file = dir.resolve("limits.tbl").toString();
    // The file holds the view limits (-100 to 0) and the outer limits, so the zoom that follows
    // can be undone by loading it.
    mp.saveLimits(file);
    send(p, "ZOOM", new double[] {-50, 0, -20, 0});
    assertEquals(-50, mp.rx1, 1e-6);
    mp.loadLimits(file);
    assertEquals(-100, mp.rx1, 1e-6);
    assertEquals(0, mp.rx2, 1e-6);
    // The outer left limit is still the data's -170 after loading.
    assertEquals(-170, mp.getOuterLimits("X1"), 1e-6);
    send(p, "EXIT", null);
  }

  @Test
  void theMenusSetTheViewModeAxisReadoutAndOptions() throws Exception {
    // the middle button opens the main menu
    Component c = (Component)mp.panel;
    // A middle-button press at the panel's centre opens the same main menu that a MENU message
    // opens.
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0,
        InputEvent.BUTTON2_DOWN_MASK, c.getWidth() / 2, c.getHeight() / 2, 1, false, MouseEvent.BUTTON2)));
    pick("MPlot.cfg", "View");
    pick("View", "LatLon");
    // LatLon gives view 11, the same value that PlotTest checks after a VIEW message.
    waitFor(() -> mp.view == 11);
    send(p, "MENU", null);
    pick("MPlot.cfg", "CxMode");
    pick("Mode", "Phase");
    waitFor(() -> mp.getMode().equalsIgnoreCase("Phase"));
    int axis = mp.getAxis();
    send(p, "MENU", null);
    pick("MPlot.cfg", "Axis");
    pick("Axis", "~Grid");
    // "~Grid" flips bit 2 of the axis flags, so the value becomes axis ^ 2.
    waitFor(() -> mp.getAxis() == (axis ^ 2));
    send(p, "MENU", null);
    pick("MPlot.cfg", "Axis");
    pick("Axis", "Modify");
    // Grid flips bit 2 back and Hscroll flips bit 4, so from the axis ^ 2 above the flags end at
    // axis ^ 4.
    pick("Axis.cfg", "Grid", "Hscroll", "OK");
    waitFor(() -> mp.getAxis() == (axis ^ 4));
    int readout = mp.getReadout();
    send(p, "MENU", null);
    pick("MPlot.cfg", "Readout");
    pick("Readout", "onTitle", "OK");
    // onTitle flips bit 8 of the readout flags.
    waitFor(() -> mp.getReadout() == (readout ^ 8));
    send(p, "MENU", null);
    pick("MPlot.cfg", "Readout");
    // The ">" item opens the dRangeUnits submenu, whose window is named "dRangeUnits".
    pick("Readout", "dRangeUnits>");
    pick("dRangeUnits", "KM");
    waitFor(() -> mp.getDRangeUnits().equals("KM"));
    send(p, "MENU", null);
    pick("MPlot.cfg", "Options");
    pick("Options", "CrossHairs", "OK");
    // CrossHairs turns on option 16.
    waitFor(() -> mp.getOption(16));
    send(p, "EXIT", null);
  }
}
