/*
 * Static helpers for the plot tests. draw() waits until the plot fits its panel and paints the
 * panel into an image. count(), lit() and litAt() read colours from that image, and pixel() maps a
 * data place to the panel pixel the plot uses for it. find(), await() and click() search the
 * showing windows for components, waiting until they appear, and send() passes the plot a message
 * and then pauses.
 */
package nxm.sys.prim;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import nxm.sys.lib.Message;
import nxm.sys.lib.ShellRun;
import nxm.sys.libg.MPlot;

/** What the plot tests share: the plot's panel as drawn, its pixels, and messages to it. */
final class PlotShell {
  /**
   * Not to be built; all members are static.
   */
  private PlotShell() {
  }

  /** @return the panel as drawn now, once the plot is laid out for the panel's size */
  static BufferedImage draw(MPlot mp) throws Exception {
    JComponent panel = (JComponent)mp.panel;
    // The plot is laid out for the panel once its position size matches the panel's width and
    // height.
    ShellRun.waitFor(() -> mp.pos.w == panel.getWidth() && mp.pos.h == panel.getHeight());
    // A fixed pause before painting, so that drawing still queued after the layout has time to
    // run.
    Thread.sleep(500);
    // The image has no alpha channel, and the readers mask the alpha bits off anyway.
    BufferedImage img = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
    // The panel is painted on the event thread.
    SwingUtilities.invokeAndWait(() -> panel.paint(img.getGraphics()));
    return img;
  }

  /** @return the number of pixels of a colour in a row, or in the whole image for row -1 */
  static int count(BufferedImage img, Color c, int row) {
    int n = 0;
    // For row -1, y runs from 0 to the height; for a row r, it runs from r to r + 1, which is that
    // row alone.
    for (int y = Math.max(row, 0); y < ((row < 0) ? img.getHeight() : row + 1); y++) {
      // Only the low 24 bits are compared, so alpha never decides a match.
      for (int x = 0; x < img.getWidth(); x++) n += ((img.getRGB(x, y) & 0xFFFFFF) == (c.getRGB() & 0xFFFFFF)) ? 1 : 0;
    }
    return n;
  }

  /** @return the number of lit pixels inside the plot's axes */
  static int lit(BufferedImage img, MPlot mp) {
    int n = 0;
    // The axis lines at ix1, ix2, iy1 and iy2 are left out; only the pixels strictly between them
    // are counted, and any colour other than black counts as lit.
    for (int y = mp.iy1 + 1; y < mp.iy2; y++) {
      for (int x = mp.ix1 + 1; x < mp.ix2; x++) n += ((img.getRGB(x, y) & 0xFFFFFF) != 0) ? 1 : 0;
    }
    return n;
  }

  /** @return the pixel of a place on the plot's X and Y axes (a 2-D view) */
  static Point pixel(MPlot mp, double x, double y) {
    // The map is linear on each axis, and Y is flipped: ry1 maps to the bottom pixel iy2. For x =
    // (rx1 + rx2)/2 the result is ix1 plus half of ix2 - ix1, rounded.
    return new Point(mp.ix1 + (int)Math.round((x - mp.rx1) * (mp.ix2 - mp.ix1) / (mp.rx2 - mp.rx1)),
        mp.iy2 - (int)Math.round((y - mp.ry1) * (mp.iy2 - mp.iy1) / (mp.ry2 - mp.ry1)));
  }

  /** @return whether the pixel at a place, or one beside it, is lit */
  static boolean litAt(BufferedImage img, MPlot mp, double x, double y) {
    Point p = pixel(mp, x, y);
    // The 3 by 3 block around the pixel allows for one pixel of rounding or line width.
    for (int i = -1; i <= 1; i++) {
      for (int j = -1; j <= 1; j++) if ((img.getRGB(p.x + i, p.y + j) & 0xFFFFFF) != 0) return true;
    }
    return false;
  }

  /**
   * @return the first component of a type that passes a test, in a showing window of a title
   *     (in any window for null), or null
   */
  static <T extends Component> T find(String title, Class<T> type, Predicate<T> ok) {
    for (Window w : Window.getWindows()) {
      // A window matches only while it is showing, and its title is compared with the window's
      // accessible name.
      T c = (w.isShowing() && (title == null || title.equals(w.getAccessibleContext().getAccessibleName()))) ? find(w, type, ok) : null;
      if (c != null) return c;
    }
    return null;
  }

  /**
   * Depth first: each component is tested before its children, and the first match is returned.
   */
  private static <T extends Component> T find(Container c, Class<T> type, Predicate<T> ok) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k) && ok.test(type.cast(k))) return type.cast(k);
      T in = (k instanceof Container) ? find((Container)k, type, ok) : null;
      if (in != null) return in;
    }
    return null;
  }

  /** @return the component, as {@link #find(String, Class, Predicate)} finds it, once there is one */
  static <T extends Component> T await(String title, Class<T> type, Predicate<T> ok) throws Exception {
    // Waits until a match exists, then searches again to return it.
    ShellRun.waitFor(() -> find(title, type, ok) != null);
    return find(title, type, ok);
  }

  /** Clicks the button of a text in a showing window of a title (in any window for null), once there is one. */
  static void click(String title, String text) throws Exception {
    // The button's text is trimmed before the comparison, so padded labels still match.
    AbstractButton b = await(title, AbstractButton.class, x -> x.getText().trim().equals(text));
    // The click runs on the event thread.
    SwingUtilities.invokeAndWait(b::doClick);
  }

  /** Sends a message to the plot as another thread does, and gives it time to take it. */
  static void send(plot p, String name, Object data) throws Exception {
    // The message goes straight into the plot's processMessage from the test thread, with info 0.
    p.processMessage(new Message(name, 0, data));
    // A pause so that the plot can act on the message before the test checks it.
    Thread.sleep(300);
  }
}
