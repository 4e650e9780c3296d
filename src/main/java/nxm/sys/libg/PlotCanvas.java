/*
 * Keeps an ARGB overlay that the plot's painting draws at its origin. needUpdate only sets a flag;
 * the image is rebuilt lazily from mp.pos on the next paint.
 */
package nxm.sys.libg;

import java.awt.Graphics;
import java.awt.image.BufferedImage;

/**
 * A see-through image the size of a plot, drawn over the plot's data each time the plot is
 * painted; it is made again, empty, at the plot's new size after the plot is laid out anew.
 */
public class PlotCanvas {
  private final MPlot mp;
  private BufferedImage image;
  private boolean update = true;

  /** @param mp the plot the canvas lies over */
  public PlotCanvas(MPlot mp) {
    this.mp = mp;
  }

  /** Marks the canvas to be made again at the plot's size before it is next drawn. */
  public void needUpdate() {
    update = true;
  }

  /**
   * Draws the canvas over the plot.
   * @param g the plot's graphics
   */
  public void paintComponent(Graphics g) {
    if (update || image == null) {
      // Each side is at least 1 because BufferedImage rejects sizes of zero or less; the new image
      // is empty, so anything drawn on the old one is dropped.
      image = new BufferedImage(Math.max(1, mp.pos.w), Math.max(1, mp.pos.h), BufferedImage.TYPE_INT_ARGB);
      update = false;
    }
    g.drawImage(image, 0, 0, null);
  }
}
