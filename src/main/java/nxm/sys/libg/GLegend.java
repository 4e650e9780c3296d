/*
 * Lists a plot's layers as a single column of check boxes in a dialog. fill rebuilds every row
 * from the plot's layers each time it runs. A box shows bit 0 of its layer's enable field, but a
 * click only sends a message naming the layer; update then re-reads the layers to show any change.
 * getCorner and setCorner keep the legend's place relative to the plot panel.
 */
package nxm.sys.libg;

import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import nxm.sys.inc.MessageHandler;
import nxm.sys.lib.KeyVector;
import nxm.sys.lib.Message;

/**
 * The legend of a plot: a row per layer (after the grid) with its name, ticked while the layer
 * is shown, and under a layer the rows of the layers it holds. A click sends LEGEND, and a click
 * with Alt or the right button LEGEND.ALT, each with the layer's name as data.
 */
public class GLegend extends GWidget {
  private final MPlot mp;
  /**
   * Zero rows with one column lets the grid grow by one row for each box added.
   */
  private final JPanel rows = new JPanel(new GridLayout(0, 1));

  /** A row of the legend: a layer. */
  public static class Entry {
    /** The layer. */
    final Layer layer;

    /** @param layer the layer of the row */
    public Entry(Layer layer) {
      this.layer = layer;
    }
  }

  /**
   * Shows the legend of a plot.
   * @param parent the owner window
   * @param name the name of the legend, its title
   * @param mp the plot
   * @param flags not used
   * @param mh the handler of the legend's messages
   */
  public GLegend(MWindow parent, String name, MPlot mp, int flags, MessageHandler mh) {
    super(parent, name, flags, mh);
    this.mp = mp;
    rows.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    fill();
    show(rows);
  }

  private void fill() {
    rows.removeAll();
    KeyVector layers = mp.getLayers();
    // The loop starts at 1, so the layer at index 0 never gets a row, and null entries are
    // skipped.
    for (int i = 1; i < layers.size(); i++) {
      Layer lay = (Layer)layers.get(i);
      if (lay == null) continue;
      addRow(lay, "");
      Entry[] subs = lay.getLegendSubEntries();
      // Held layers get one level of four-space indent, and a null result adds no rows.
      if (subs != null) for (Entry e : subs) addRow(e.layer, "    ");
    }
  }

  private void addRow(Layer lay, String indent) {
    // The name is taken when the row is built, so a click reports the name the layer had at the
    // last fill.
    String layName = lay.name;
    JCheckBox box = new JCheckBox(indent + layName, (lay.enable & 1) != 0);
    box.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        // The right button counts as Alt.
        boolean alt = e.isAltDown() || e.getButton() == MouseEvent.BUTTON3;
        // An Alt click leaves the tick as the layer's enable bit says, undoing any toggle the box
        // made.
        if (alt) box.setSelected((lay.enable & 1) != 0);
        mh.processMessage(new Message(alt ? "LEGEND.ALT" : "LEGEND", 0, layName, mh, GLegend.this));
      }
    });
    rows.add(box);
  }

  /** @return 1 while the legend is shown, -3 once it is closed */
  public int getStatus() {
    return status;
  }

  /** Closes the legend. */
  @Override
  public void close() {
    super.close();
    // After closing, the status of -3 makes update and getCorner do nothing.
    status = -3;
  }

  /** Shows the plot's layers and whether each is shown again. */
  public void update() {
    if (status != 1) return;
    List<String> before = new ArrayList<>();
    for (java.awt.Component c : rows.getComponents()) before.add(((JCheckBox)c).getText());
    fill();
    rows.revalidate();
    // The dialog is refitted only when the number of rows changed, for example from 3 to 4;
    // otherwise its size stays as it is.
    if (before.size() != rows.getComponentCount()) dialog.pack();
    rows.repaint();
  }

  /** @return the legend's top left corner from the plot panel's, or null when either is not shown */
  public Point getCorner() {
    // getLocationOnScreen fails on a component that is not showing, so either one being hidden
    // gives null.
    if (status != 1 || mp.panel == null || !mp.panel.isShowing() || !dialog.isShowing()) return null;
    Point d = dialog.getLocationOnScreen();
    Point p = mp.panel.getLocationOnScreen();
    // With the dialog at (900, 200) and the panel at (100, 150), the corner is (800, 50).
    return new Point(d.x - p.x, d.y - p.y);
  }

  /** @param corner the legend's top left corner from the plot panel's */
  public void setCorner(Point corner) {
    if (corner == null || mp.panel == null || !mp.panel.isShowing()) return;
    Point p = mp.panel.getLocationOnScreen();
    dialog.setLocation(p.x + corner.x, p.y + corner.y);
  }
}
