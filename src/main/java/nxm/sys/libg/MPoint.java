package nxm.sys.libg;

/**
 * A point in pixels.
 */
public class MPoint {
  /** The column. */
  public int x;
  /** The row. */
  public int y;

  /** Makes the point (0, 0). */
  public MPoint() {
  }

  /**
   * @param x the column
   * @param y the row
   */
  public MPoint(int x, int y) {
    this.x = x;
    this.y = y;
  }
}
