/*
 * Drives a running PLOT through its messages, its legend, its drop target and key presses, and
 * checks its layers, its base layer and the pixels it draws. start() opens the plot with the given
 * command on three lines written to a temporary file, and waits until the plot shows their left
 * limit of -170. find() and release() act on the legend's rows by their text. The tests read the
 * shell's text for the messages the plot sends its owner. Each test ends the plot with EXIT.
 */
package nxm.sys.prim;

import static nxm.sys.lib.ShellRun.waitFor;
import static nxm.sys.prim.PlotShell.click;
import static nxm.sys.prim.PlotShell.draw;
import static nxm.sys.prim.PlotShell.litAt;
import static nxm.sys.prim.PlotShell.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.intr.MapFiles;
import nxm.sys.lib.Shell;
import nxm.sys.lib.ShellRun;
import nxm.sys.libg.Layer;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.MPlot;
import nxm.sys.test.Point3DLines;

/** PLOT: layers added to and taken from a running plot, its legend, drops and cuts (needs a display). */
class PlotLayerTest {
  @TempDir
  Path dir;

  /**
   * A new shell for each test, whose text holds only the messages of that test's plot.
   */
  private ShellRun sh;

  @BeforeEach
  void needsADisplay() {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    sh = new ShellRun();
  }

  /** Types PLOT of 3 diagonal lines from (-170,-80) to (64.7,48). */
  private plot start(String command) throws Exception {
    String file = dir.resolve("lines.prm").toString();
    Point3DLines.saveToFile(Point3DLines.getStraightLines((LayerT5)LayerT5.getLayer(), 3, 5), file);
    plot p = (plot)Shell.execBackgroundCommand(sh.shell.M, command + " IN=" + file);
    // The wait ends only once the plot's left limit equals the data's -170 to within 1e-6.
    waitFor(() -> p.MW instanceof MPlot && Math.abs(((MPlot)p.MW).rx1 + 170) < 1e-6);
    return p;
  }

  /** @return the button of that text in a showing window, or null */
  private static AbstractButton find(String text) {
    // The match is on the exact text, without the trimming that PlotShell.click does.
    return PlotShell.find(null, AbstractButton.class, b -> b.getText().equals(text));
  }

  /** Lets go of a mouse button on a row of the legend. */
  private static void release(String row, int button) throws Exception {
    Component c = find(row);
    // Only a release is sent, at (2, 2) inside the row, with no press before it. The button
    // decides the action: BUTTON1 toggles the layer and BUTTON3 opens its menu.
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 2, 1, false, button)));
    // A pause so that the legend's action and any redraw can finish before the test reads the
    // result.
    Thread.sleep(300);
  }

  @Test
  void addsALayerTheLegendTogglesAndItsMenuDeletesTheBaseLayer() throws Exception {
    plot p = start("PLOT");
    MPlot mp = (MPlot)p.MW;
    Path shp = dir.resolve("areas.shp");
    // One polygon named SQUARE with corners (20,-70) and (50,-40); its centre (35,-55) is the
    // point checked below.
    MapFiles.writePolygons(shp, new String[] {"SQUARE"}, new double[][][] {{{20, -70, 50, -70, 50, -40, 20, -40, 20, -70}}});
    send(p, "ADDLAYER", shp.toString());
    // Three layers: the two the plot started with, plus AREAS, whose name comes from the file name
    // areas.shp.
    waitFor(() -> mp.getLayers().size() == 3);
    assertEquals("LINES", mp.getBaseLayer().name);
    // a map layer chosen as the base bounds the plot's limits to the map, a track layer does not
    Layer areas = (Layer)mp.getLayers().get("AREAS");
    mp.setBaseLayer(areas);
    // The option bit 0x10000 is set while the map layer is the base and is cleared again when the
    // track layer is the base.
    assertTrue(mp.getBaseLayer() == areas && (mp.options & 0x10000) != 0);
    mp.setBaseLayer((Layer)mp.getLayers().get("LINES"));
    assertEquals(0, mp.options & 0x10000);
    BufferedImage img = draw(mp);
    // The square's centre and the first point of the lines must both be lit.
    assertTrue(litAt(img, mp, 35, -55) && litAt(img, mp, -170, -80), "the square and the tracks are drawn");

    // the legend: a click hides a layer, an Alt click opens its menu, whose Delete takes it away
    send(p, "MENU", null);
    // "Layers" in the main menu opens the legend, whose rows are buttons named after the layers.
    click(null, "Layers");
    waitFor(() -> find("AREAS") != null);
    release("AREAS", MouseEvent.BUTTON1);
    // Bit 1 of the layer's enable field is cleared, which is what hides it.
    assertEquals(0, ((Layer)mp.getLayers().get("AREAS")).enable & 1);
    assertFalse(litAt(draw(mp), mp, 35, -55), "the square is hidden");
    release("LINES", MouseEvent.BUTTON3);
    // Delete in the menu that the BUTTON3 release opened removes LINES from the plot.
    click(null, "Delete");
    // the plot redraws itself, and its legend with it
    waitFor(() -> find("LINES") == null && find("AREAS") != null);
    assertEquals(2, mp.getLayers().size());
    // Once LINES is deleted, the base layer moves to AREAS.
    assertEquals("AREAS", mp.getBaseLayer().name, "the next layer is the base layer");
    assertFalse(litAt(draw(mp), mp, -170, -80), "the tracks are gone");
    send(p, "EXIT", null);
  }

  @Test
  void aSecondFileOfTheSameRootNameMakesALayerOfItsOwn() throws Exception {
    plot p = start("PLOT");
    MPlot mp = (MPlot)p.MW;
    Path csv = dir.resolve("lines.csv");
    Files.writeString(csv, "NAME,X,Y\nA,-10,5\n");
    send(p, "ADDLAYER", csv.toString());
    waitFor(() -> mp.getLayers().size() == 3);
    // The name LINES is already taken, so the new file's layer, the third one at index 2, gets the
    // name LINES_2.
    assertEquals("LINES_2", mp.getLayers().getKey(2));
    send(p, "EXIT", null);
  }

  @Test
  void tellsItsOwnerOfADropAndOfCutsAtThePointerByKeyAndByOption() throws Exception {
    // This test reads the shell's text for the plot's messages, so the plot is started as PLOT/V.
    plot p = start("PLOT/V");
    MPlot mp = (MPlot)p.MW;
    Component c = (Component)mp.panel;
    // a string dropped on the plot, read as a table
    DropTarget dt = c.getDropTarget();
    Transferable text = new StringSelection("{NAME=DROPPED,X=5}");
    // The drop is called directly on the panel's drop target, with an event whose transferable is
    // swapped for the string, so no real drag is needed.
    SwingUtilities.invokeAndWait(() -> dt.drop(new DropTargetDropEvent(dt.getDropTargetContext(), new Point(9, 9),
        DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
      @Override
      public Transferable getTransferable() {
        return text;
      }
    }));
    // The dropped string reaches the owner, read as a table, in a DROPDATA message.
    waitFor(() -> sh.text().contains("Message DROPDATA info=0 data={NAME=DROPPED,X=5}"));

    // X asks for the cut at the pointer along X, the option YCut along Y
    SwingUtilities.invokeAndWait(() -> {
      // The move sets the pointer position that the key press then refers to.
      c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, 300, 200, 0, false));
      c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_X, 'x'));
    });
    // The cut reports the pointer's last pixel, (300, 200), as IX and IY.
    waitFor(() -> sh.text().contains("Message XCUT info=0 data={IX=300,IY=200}"));
    send(p, "MENU", null);
    click(null, "Options");
    click(null, "YCut");
    click(null, "OK");
    // The YCut option uses the same last pointer pixel, because no move was sent between the two
    // cuts.
    waitFor(() -> sh.text().contains("Message YCUT info=0 data={IX=300,IY=200}"));
    send(p, "EXIT", null);
  }
}
