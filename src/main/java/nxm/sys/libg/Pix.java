/*
 * Holds the result of one View conversion: whole-pixel columns and rows, the count of input points
 * the conversion used, so a caller can resume where it stopped, and an optional saved part. View
 * fills the saved part when a line jumps across the map edge or a polygon repeats at the other
 * edge. x and y may be swapped for larger arrays by View when it converts a whole polygon.
 */
package nxm.sys.libg;

/**
 * A buffer of points in pixels, filled by a conversion from data coordinates.
 */
public class Pix {
  /** The columns of the points. */
  public int[] x;
  /** The rows of the points. */
  public int[] y;
  /** The columns of a saved part, drawn after the points. */
  public int[] sx;
  /** The rows of a saved part, drawn after the points. */
  public int[] sy;
  /** The number of points in the saved part (or of a group of points). */
  public int n;
  /** The number of input points the last conversion used. */
  public int off;
  /** The conversion's flags. */
  public int flags;
  /** True when sx and sy hold a part still to be drawn. */
  public boolean save;

  /**
   * @param capacity the number of points the buffer holds
   * @param flags the conversion's flags
   */
  public Pix(int capacity, int flags) {
    x = new int[capacity];
    y = new int[capacity];
    // The saved part is at least two points even when capacity is 0 or 1, because a split line's
    // saved part is always two points, and clipping writes sx[0..1] into a Pix(2, 0).
    sx = new int[Math.max(2, capacity)];
    sy = new int[Math.max(2, capacity)];
    this.flags = flags;
  }

  /**
   * Widens a bounding box to take in the first n points.
   * @param bbox {xmin, ymin, xmax, ymax}, or null for a new box
   * @param n the number of points
   * @return the box
   */
  public int[] getXYMinMax(int[] bbox, int n) {
    // The new box starts inverted, with minima at MAX_VALUE and maxima at MIN_VALUE, so the first
    // point sets all four sides; with n = 0 it comes back still inverted.
    if (bbox == null) bbox = new int[] {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
    for (int i = 0; i < n; i++) {
      bbox[0] = Math.min(bbox[0], x[i]);
      bbox[1] = Math.min(bbox[1], y[i]);
      bbox[2] = Math.max(bbox[2], x[i]);
      bbox[3] = Math.max(bbox[3], y[i]);
    }
    return bbox;
  }
}
