/*
 * Holds a pair of parallel arrays of pixel columns and rows, and a second pair for a saved part.
 * The constructor sizes every array. All fields are public and are read and set directly by the
 * code that converts and draws.
 */
package nxm.sys.libg;

/**
 * A buffer of points in fractional pixels, filled by a conversion from data coordinates.
 */
public class DPix {
  /** The columns of the points. */
  public double[] x;
  /** The rows of the points. */
  public double[] y;
  /** The columns of a saved part, drawn after the points. */
  public double[] sx;
  /** The rows of a saved part, drawn after the points. */
  public double[] sy;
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
  public DPix(int capacity, int flags) {
    x = new double[capacity];
    y = new double[capacity];
    // The saved arrays get at least two entries even for a capacity of 0 or 1, so capacity 1 gives
    // x of length 1 but sx of length 2.
    sx = new double[Math.max(2, capacity)];
    sy = new double[Math.max(2, capacity)];
    this.flags = flags;
  }
}
