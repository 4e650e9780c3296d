/*
 * Drives a running PLOT/V window through its feature calls and through mouse events sent to its
 * panel, then checks the outcome by painting the panel into an image and counting pixels, and by
 * reading the shell's text for the messages the plot sends its owner. Each test first calls
 * start(), which writes three straight lines to a temporary file and waits until the plot has the
 * data's limits and fits its panel. Features are then added through feature(), and the plot is
 * ended with an EXIT message. mouse() runs each event on the event thread and returns only after
 * it is handled, so every assertion sees that event's effect.
 */
package nxm.sys.prim;

import static java.awt.event.InputEvent.ALT_DOWN_MASK;
import static java.awt.event.InputEvent.BUTTON2_DOWN_MASK;
import static java.awt.event.InputEvent.CTRL_DOWN_MASK;
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static java.awt.event.MouseEvent.MOUSE_RELEASED;
import static nxm.sys.lib.ShellRun.waitFor;
import static nxm.sys.prim.PlotShell.await;
import static nxm.sys.prim.PlotShell.click;
import static nxm.sys.prim.PlotShell.count;
import static nxm.sys.prim.PlotShell.draw;
import static nxm.sys.prim.PlotShell.lit;
import static nxm.sys.prim.PlotShell.pixel;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Color;
import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;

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
  /**
   * A fresh directory for each test, which holds the lines file and any table the test saves.
   */
  @TempDir
  Path dir;

  /**
   * A new shell for each test, so the text that sh.text() returns only holds the messages of this
   * test's plot.
   */
  private ShellRun sh;

  @BeforeEach
  void needsADisplay() {
    // Without a display the tests are skipped rather than failed.
    assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
    sh = new ShellRun();
  }

  /** Types PLOT/V of 3 lines, x -170 to 64.7, y -80 to 48. */
  private MPlot start() throws Exception {
    String file = dir.resolve("lines.prm").toString();
    // Three lines of five points each are written to the file the plot reads.
    Point3DLines.saveToFile(Point3DLines.getStraightLines((LayerT5)LayerT5.getLayer(), 3, 5), file);
    plot p = (plot)Shell.execBackgroundCommand(sh.shell.M, "PLOT/V IN=" + file);
    // The wait ends only when the plot's window is an MPlot, its left limit is the data's -170
    // (rx1 below -169.9), and its right axis edge ix2 lies inside the panel, so the layout is done
    // before any pixel is mapped.
    waitFor(() -> p.MW instanceof MPlot && ((MPlot)p.MW).rx1 < -169.9 && ((MPlot)p.MW).ix2 < ((MPlot)p.MW).panel.getWidth());
    return (MPlot)p.MW;
  }

  /** @return a new feature of the plot */
  private static Feature feature(MPlot mp, String entries) {
    // The entries are wrapped in braces so the Table reads them as one table, for example
    // "NAME=B1,TYPE=Box" becomes "{NAME=B1,TYPE=Box}".
    Feature f = new Feature(new Table("{" + entries + "}"));
    mp.addFeature(f);
    return f;
  }

  /** Sends the plot's panel a mouse event of button 2 with BUTTON2_DOWN_MASK, else of button 1. */
  private static void mouse(MPlot mp, int id, int mods, Point at) throws Exception {
    Component c = (Component)mp.panel;
    // A press with BUTTON2_DOWN_MASK in mods is sent as button 2; every other event is sent as
    // button 1, and that button's mask is added to mods.
    int b = ((mods & BUTTON2_DOWN_MASK) != 0) ? 2 : 1;
    // A move carries button 0, because a moving pointer reports no button; every other event
    // reports button b and a click count of 1.
    SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new MouseEvent(c, id, 0, mods | InputEvent.getMaskForButton(b),
        at.x, at.y, 1, false, (id == MOUSE_MOVED) ? 0 : b)));
  }

  @Test
  void addsGroupsSavesAndLoadsFeatures() throws Exception {
    MPlot mp = start();
    feature(mp, "NAME=B1,TYPE=Box,X=-100,Y=-20,DX=20,DY=10,GROUP=G");
    Feature b2 = feature(mp, "NAME=B2,TYPE=Box,X=0,Y=-20,DX=20,DY=10,GROUP=G,COLOR=RED");
    // B2 is a 20 by 10 box, so more than 50 red pixels show that it was drawn in its COLOR.
    assertTrue(count(draw(mp), Color.RED, -1) > 50, "B2 is drawn in red");
    b2.setGroup("H");
    // B1 is still in G at this point, so moving the whole group into H leaves G with no members.
    mp.moveAllFeatures("G", "H");
    assertNull(mp.getFeatureGroups().get("G"), "a group left empty is removed");
    String file = dir.resolve("feats.tbl").toString();
    mp.saveFeatures(file);
    mp.removeFeature("B1");
    // B1 has been removed, so only B2 is left in H.
    assertEquals(1, mp.getFeatureGroups().get("H").getSize());
    mp.removeAllFeatures();
    assertTrue(mp.getFeatureGroups().getKeysInsertionOrder().isEmpty());
    // Once every feature is removed, no red pixel is left in the image.
    assertEquals(0, count(draw(mp), Color.RED, -1));
    // the file gives back both features, their group and their colour
    mp.loadFeatures(file);
    // Loading puts both B1 and B2 back into group H, the group they had when the file was saved.
    assertEquals(2, mp.getFeatureGroups().get("H").getSize());
    assertTrue(count(draw(mp), Color.RED, -1) > 50, "B2 is red again");

    // a feature of a LayerDrawable is kept, drawn and selected by that layer
    LayerDrawable ld = new LayerDrawable();
    mp.addLayer("DRAW", ld);
    // The lit count taken before the circle exists is the baseline for the next check.
    int drawn = lit(draw(mp), mp);
    feature(mp, "NAME=C1,TYPE=Circle,X=-50,Y=0,DX=10,DY=10,LAYER=DRAW");
    // The plot is refreshed so that the layer draws its new circle.
    mp.refresh();
    assertTrue(lit(draw(mp), mp) > drawn + 50, "the circle is drawn");
    ld.setSelectables("Features");
    // A plain press at the circle's centre selects it only because the layer's selectables were
    // just set to Features.
    mouse(mp, MOUSE_PRESSED, 0, pixel(mp, -50, 0));
    waitFor(() -> sh.text().contains("Message SELECT info=0 data={C1={NAME=C1,"));
    // The EXIT message goes to the plot primitive held in mp.mh, which ends the plot.
    PlotShell.send((plot)mp.mh, "EXIT", null);
  }

  @Test
  void resizesTheElasticFeatureByItsHandlesAndSelectsFeaturesByClicks() throws Exception {
    MPlot mp = start();
    Feature e = feature(mp, "NAME=E,TYPE=Box,X=-100,Y=-20,DX=20,DY=10");
    e.setElastic(true);
    // The lit count taken before the click is the baseline for counting the handles that the click
    // shows.
    int drawn = lit(draw(mp), mp);
    // a click on it shows its handles
    mouse(mp, MOUSE_PRESSED, 0, pixel(mp, -100, -20));
    mouse(mp, MOUSE_RELEASED, 0, pixel(mp, -100, -20));
    mp.refresh();
    assertTrue(lit(draw(mp), mp) > drawn + 100, "8 handles");
    // its right edge dragged 40 pixels to the right widens it, and the owner is told
    Point at = pixel(mp, -90, -20);
    // The box is centred at X=-100 with DX=20, so its right edge is at -90; the point is moved one
    // pixel inside the edge so that the press lands on the box.
    at.x -= 1;
    // A move comes before the press, as a real pointer would send.
    mouse(mp, MOUSE_MOVED, 0, at);
    mouse(mp, MOUSE_PRESSED, 0, at);
    at.x += 40;
    mouse(mp, MOUSE_DRAGGED, 0, at);
    mouse(mp, MOUSE_RELEASED, 0, at);
    // The number of data units per pixel along X; the drag of 40 pixels should add 40 * px to the
    // width.
    double px = (mp.rx2 - mp.rx1) / (mp.ix2 - mp.ix1);
    // The expected width is the old 20 plus the drag, and the check allows two pixels' worth of
    // rounding.
    assertEquals(20 + 40 * px, e.getDX(), 2 * px);
    // The left edge is the centre minus half the width: before the drag it is -100 - 20/2 = -110,
    // and it must stay there.
    assertEquals(-110, e.getX() - e.getDX() / 2, 2 * px, "the left edge stays");
    waitFor(() -> sh.text().contains("Message RESIZEBOX info=0 data={NAME=E,TYPE=Box"));

    // a middle click finds the feature whose position is nearest, or one it is on
    Feature a = feature(mp, "NAME=A,TYPE=Box,X=-30,Y=0,DX=60,DY=40");
    Feature s = feature(mp, "NAME=S,TYPE=Symbol,X=-45,Y=0");
    mp.refresh();
    // draw() waits for the layout after the refresh, so the pixel() calls below use the new
    // limits.
    draw(mp);
    mouse(mp, MOUSE_PRESSED, BUTTON2_DOWN_MASK, pixel(mp, -30, 0));
    assertSame(a, mp.getSelectedFeature());
    // The point (-44, 1) lies inside box A, which spans -60 to 0. It is 1.4 from S's position at
    // (-45, 0) but 14 from A's centre at (-30, 0), so S is chosen.
    mouse(mp, MOUSE_PRESSED, BUTTON2_DOWN_MASK, pixel(mp, -44, 1));
    assertSame(s, mp.getSelectedFeature());
    // Alt+Ctrl+click selects the features under it, tells the owner and opens their popups
    mp.setSelectMessages(true);
    // The point (-20, 10) lies inside A only, since S sits at -45. The press needs both Alt and
    // Ctrl.
    mouse(mp, MOUSE_PRESSED, ALT_DOWN_MASK | CTRL_DOWN_MASK, pixel(mp, -20, 10));
    waitFor(() -> sh.text().contains("Message SELECT info=0 data={NAME=A,"));
    // The popup is a window whose name is the feature's NAME, "A".
    await("A", Component.class, c -> true);
    // The point (40, 40) is outside both features, so a press there deselects A.
    mouse(mp, MOUSE_PRESSED, 0, pixel(mp, 40, 40));
    waitFor(() -> sh.text().contains("Message DESELECT info=0 data={NAME=A,"));
    PlotShell.send((plot)mp.mh, "EXIT", null);
  }

  @Test
  void theFeatureMenuSwitchesItOffZoomsToItAnchorsAndDeletesIt() throws Exception {
    MPlot mp = start();
    Feature f = feature(mp, "NAME=F,TYPE=Box,X=-100,Y=-20,DX=20,DY=10,COLOR=RED");
    // configure() opens the feature's menu window, which is named "Feature.cfg".
    f.configure();
    click("Feature.cfg", "Enable");
    click("Enable", "Global");
    click("Enable", "OK");
    // No red pixel is left, so the feature is no longer drawn.
    assertEquals(0, count(draw(mp), Color.RED, -1), "switched off");
    // the dialog zooms to a tenth of the smaller span (128) around the feature, and stays
    f.configure();
    click("Feature.cfg", "Dialog");
    click("Feature.Dialog", "ZoomTo");
    // The feature is centred at (-100, -20), and a tenth of the Y span of 128 is 12.8, so the
    // view's left limit becomes -100 - 12.8 = -112.8 and its top limit becomes -20 + 12.8 = -7.2.
    waitFor(() -> Math.abs(mp.rx1 + 112.8) < 1e-3 && Math.abs(mp.ry2 + 7.2) < 1e-3);
    // Cancel closes the dialog, and the zoom it made is kept.
    click("Feature.Dialog", "Cancel");
    f.configure();
    click("Feature.cfg", "Anchor");
    click("Anchor", "Screen");
    // The chosen anchor appears under ANCHOR in the feature's table.
    assertEquals("Screen", f.toTable().get("ANCHOR"));
    f.configure();
    click("Feature.cfg", "Delete");
    assertEquals(0, mp.getFeatures().size());
    PlotShell.send((plot)mp.mh, "EXIT", null);
  }

  @Test
  void aFeatureOfADrawableLayerIsDrawnOnceItHasItsPlot() throws Exception {
    MPlot mp = start();
    LayerDrawable ld = new LayerDrawable();
    mp.addLayer("DRAW", ld);
    // the layer holds the circle, and the plot draws the layer, before the circle has its plot
    Feature f = new Feature(new Table("{NAME=C1,TYPE=Circle,X=-50,Y=0,DX=20,DY=20,COLOR=RED}"));
    ld.addDrawable(f);
    mp.refresh();
    // While the circle has no plot, the layer draws nothing of it, and drawing does not stop the
    // plot.
    assertEquals(0, count(draw(mp), Color.RED, -1));
    f.setPlot(mp);
    mp.refresh();
    assertTrue(count(draw(mp), Color.RED, -1) > 50, "the circle is drawn");
    // The plot's state stays 2, the value these tests treat as running.
    assertEquals(2, ((plot)mp.mh).state, "the plot runs on");
    PlotShell.send((plot)mp.mh, "EXIT", null);
  }
}
