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

  /** Makes the empty box at (0, 0). */
  public MBox() {
  }

  /**
   * @param x the left edge
   * @param y the top edge
   * @param w the width
   * @param h the height
   */
  public void setBounds(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.w = w;
    this.h = h;
  }

  /** @return the box as a rectangle */
  public java.awt.Rectangle toRectangle() {
    return new java.awt.Rectangle(x, y, w, h);
  }

  /**
   * Turns a box of negative width or height (as a drag up or to the left gives) into the same
   * box with its place at the top left and a size of 0 or more.
   */
  public void reform() {
    if (w < 0) {
      x += w;
      w = -w;
    }
    if (h < 0) {
      y += h;
      h = -h;
    }
  }
}
