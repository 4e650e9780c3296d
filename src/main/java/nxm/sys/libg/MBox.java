package nxm.sys.libg;

/**
 * A box in pixels: its place (x, y) and size (w, h).
 */
public class MBox {
  /** The left edge. */
  public int x;
  /** The top edge. */
  public int y;
  /** The width. */
  public int w;
  /** The height. */
  public int h;

  /**
   * @param x the left edge
   * @param y the top edge
   * @param w the width
   * @param h the height
   */
  public MBox(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }
}
