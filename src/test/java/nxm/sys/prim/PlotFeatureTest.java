package nxm.sys.prim;

import static nxm.sys.lib.ShellRun.waitFor;
import static nxm.sys.prim.PlotShell.count;
import static nxm.sys.prim.PlotShell.draw;
import static nxm.sys.prim.PlotShell.lit;
import static nxm.sys.prim.PlotShell.litAt;
import static nxm.sys.prim.PlotShell.pixel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nxm.sys.lib.Shell;
import nxm.sys.lib.ShellRun;
import nxm.sys.lib.Table;
import nxm.sys.libg.Feature;
import nxm.sys.libg.LayerDrawable;
import nxm.sys.libg.LayerT5;
import nxm.sys.libg.MPlot;
import nxm.sys.test.Point3DLines;

/** PLOT: features on a running plot (needs a display, such as Xvfb). */
class PlotFeatureTest {
  @TempDir
  Path dir;

  private ShellRun sh;

  @BeforeEach
  void needsADisplay() {
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    sh = new ShellRun();
  }

  /** Types PLOT/V of 3 lines, from -170 to 64.7 in x and -80 to 48 in y. */
  private MPlot start() throws Exception {
    String file = dir.resolve("lines.prm").toString();
    Point3DLines.saveToFile(Point3DLines.getStraightLines((LayerT5)LayerT5.getLayer(), 3, 5), file);
    plot p = (plot)Shell.execBackgroundCommand(sh.shell.M, "PLOT/V IN=" + file);
    waitFor(() -> p.MW instanceof MPlot && Math.abs(((MPlot)p.MW).rx1 + 170) < 1e-6
        && ((MPlot)p.MW).ix2 < ((MPlot)p.MW).panel.getWidth());
    return (MPlot)p.MW;
  }

  /** @return a feature from its table's entries, such as "NAME=B,TYPE=Box,X=-100,DX=20" */
  private static Feature feature(MPlot mp, String entries) {
    Feature f = new Feature(new Table("{" + entries + "}"));
    mp.addFeature(f);
    return f;
  }

  /** Presses a mouse button (0 moves the pointer, -1 drags, -2 releases) at a place on the plot. */
  private static void mouse(MPlot mp, int button, Point at) throws Exception {
    Component c = (Component)mp.panel;
    int id = (button == 0) ? MouseEvent.MOUSE_MOVED : (button == -1) ? MouseEvent.MOUSE_DRAGGED
        : (button == -2) ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_PRESSED;
    int b = (button == 2) ? 2 : 1;
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.getMaskForButton(b),
        at.x, at.y, 1, false, (button == 0) ? 0 : b)));
  }

  /** Picks an item of a menu window of that title, once it is shown. */
  private static void pick(String menu, String item) throws Exception {
    AbstractButton[] found = new AbstractButton[1];
    waitFor(() -> {
      for (Window w : Window.getWindows()) {
        if (w.isShowing() && w instanceof JDialog && ((JDialog)w).getTitle().equals(menu)) found[0] = button(w, item);
      }
      return found[0] != null;
    });
    SwingUtilities.invokeAndWait(found[0]::doClick);
  }

  /** @return whether a popup window of that title is shown */
  private static boolean shown(String title) {
    for (Window w : Window.getWindows()) {
      if (w.isShowing() && w instanceof Frame && ((Frame)w).getTitle().equals(title)) return true;
    }
    return false;
  }

  private static AbstractButton button(Container c, String text) {
    for (Component k : c.getComponents()) {
      if (k instanceof AbstractButton && ((AbstractButton)k).getText().equals(text)) return (AbstractButton)k;
      AbstractButton b = (k instanceof Container) ? button((Container)k, text) : null;
      if (b != null) return b;
    }
    return null;
  }

  @Test
  void addsGroupsSavesAndLoadsFeatures() throws Exception {
    MPlot mp = start();
    feature(mp, "NAME=B1,TYPE=Box,X=-100,Y=-20,DX=20,DY=10,GROUP=G");
    Feature b2 = feature(mp, "NAME=B2,TYPE=Box,X=0,Y=-20,DX=20,DY=10,GROUP=G,COLOR=RED");
    assertEquals(2, mp.getFeatureGroups().get("G").getSize());
    assertTrue(count(draw(mp), Color.RED, -1) > 50, "B2 is drawn in red");
    b2.setGroup("H");
    mp.moveAllFeatures("G", "H");
    assertNull(mp.getFeatureGroups().get("G"), "a group left empty is removed");
    assertEquals(2, mp.getFeatureGroups().get("H").getSize());
    String file = dir.resolve("feats.tbl").toString();
    mp.saveFeatures(file);
    mp.removeFeature("B1");
    assertEquals(1, mp.getFeatureGroups().get("H").getSize());
    mp.removeAllFeatures();
    assertTrue(mp.getFeatureGroups().getKeysInsertionOrder().isEmpty());
    assertEquals(0, count(draw(mp), Color.RED, -1));

    // the table file gives back both features, their group and their colour
    mp.loadFeatures(file);
    assertEquals(2, mp.getFeatures().size());
    assertEquals(2, mp.getFeatureGroups().get("H").getSize());
    assertTrue(count(draw(mp), Color.RED, -1) > 50, "B2 is red again");

    // a feature of a LayerDrawable is kept and drawn by that layer
    LayerDrawable ld = new LayerDrawable();
    mp.addLayer("DRAW", ld);
    int drawn = lit(draw(mp), mp);
    feature(mp, "NAME=C1,TYPE=Circle,X=-50,Y=0,DX=10,DY=10,LAYER=DRAW");
    assertEquals(2, mp.getFeatures().size());
    assertEquals("C1", ld.getDrawables("FEAT", true).get("FEAT_0"));
    mp.refresh();
    assertTrue(lit(draw(mp), mp) > drawn + 50, "the circle is drawn");
    // a click on it selects it, which the layer tells the owner
    ld.setSelectables("Features");
    Component c = (Component)mp.panel;
    Point at = pixel(mp, -50, 0);
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0,
        InputEvent.BUTTON1_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, at.x, at.y, 1, false, 1)));
    waitFor(() -> sh.text().contains("Message SELECT info=0 data={C1={NAME=C1,"));
    mp.close();
  }

  @Test
  void resizesTheElasticFeatureByItsHandlesAndFindsTheFeatureNearestAClick() throws Exception {
    MPlot mp = start();
    Feature e = feature(mp, "NAME=E,TYPE=Box,X=-100,Y=-20,DX=20,DY=10");
    e.setElastic(true);
    int drawn = lit(draw(mp), mp);
    // a click on it selects it and shows its handles
    mouse(mp, 1, pixel(mp, -100, -20));
    mouse(mp, -2, pixel(mp, -100, -20));
    mp.refresh();
    assertTrue(lit(draw(mp), mp) > drawn + 100, "8 handles");
    // its right edge dragged 40 pixels to the right widens it, and the owner is told
    Point at = pixel(mp, -90, -20);
    at.x -= 1;
    mouse(mp, 0, at);
    mouse(mp, 1, at);
    mouse(mp, -1, new Point(at.x + 40, at.y));
    mouse(mp, -2, new Point(at.x + 40, at.y));
    double px = (mp.rx2 - mp.rx1) / (mp.ix2 - mp.ix1);
    assertEquals(20 + 40 * px, e.getDX(), 2 * px);
    assertEquals(-110, e.getX() - e.getDX() / 2, 2 * px, "the left edge stays");
    waitFor(() -> sh.text().contains("Message RESIZEBOX info=0 data={NAME=E,TYPE=Box"));

    // a middle click finds the feature whose position is nearest, or one it is on
    Feature a = feature(mp, "NAME=A,TYPE=Box,X=-30,Y=0,DX=60,DY=40");
    Feature s = feature(mp, "NAME=S,TYPE=Symbol,X=-45,Y=0");
    mp.refresh();
    draw(mp);
    mouse(mp, 2, pixel(mp, -30, 0));
    assertSame(a, mp.getSelectedFeature());
    mouse(mp, 2, pixel(mp, -44, 1));
    assertSame(s, mp.getSelectedFeature());
    mouse(mp, 2, pixel(mp, 40, 40));
    assertNull(mp.getSelectedFeature());

    // an Alt+Ctrl click selects the features it is on, tells the owner and opens their popups
    mp.setSelectMessages(true);
    Component c = (Component)mp.panel;
    Point at2 = pixel(mp, -20, 10);
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0,
        InputEvent.BUTTON1_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK, at2.x, at2.y, 1, false, 1)));
    waitFor(() -> sh.text().contains("Message SELECT info=0 data={NAME=A,"));
    waitFor(() -> shown("A"));
    mouse(mp, 1, pixel(mp, 40, 40));
    waitFor(() -> sh.text().contains("Message DESELECT info=0 data={NAME=A,"));
    mp.close();
  }

  @Test
  void theFeatureMenuSwitchesItOffZoomsToItAnchorsAndDeletesIt() throws Exception {
    MPlot mp = start();
    Feature f = feature(mp, "NAME=F,TYPE=Box,X=-100,Y=-20,DX=20,DY=10,COLOR=RED");
    assertTrue(count(draw(mp), Color.RED, -1) > 50);
    f.configure();
    pick("Feature.cfg", "Enable");
    pick("Enable", "Global");
    pick("Enable", "OK");
    assertEquals(0, f.getEnable() & 1);
    assertEquals(0, count(draw(mp), Color.RED, -1), "switched off");

    // the dialog zooms to a tenth of the smaller span (128) around the feature
    f.configure();
    pick("Feature.cfg", "Dialog");
    pick("Feature.Dialog", "ZoomTo");
    waitFor(() -> Math.abs(mp.rx1 + 112.8) < 1e-3 && Math.abs(mp.ry2 + 7.2) < 1e-3);
    pick("Feature.Dialog", "Cancel");

    f.configure();
    pick("Feature.cfg", "Anchor");
    pick("Anchor", "Screen");
    assertEquals("Screen", f.toTable().get("ANCHOR"));
    f.configure();
    pick("Feature.cfg", "Delete");
    assertEquals(0, mp.getFeatures().size());
    mp.close();
  }
}
