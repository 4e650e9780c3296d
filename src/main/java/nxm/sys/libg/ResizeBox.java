/*
 * Works from the pixel box a feature stored when it last drew, whose corners may be in either
 * order. getHandle classifies a pointer position, cursorFromHandle names the matching cursor,
 * processDrag applies one drag step and writes the box back to both the feature's pixel fields and
 * its data fields, and drawSelectedBox outlines the box with its handles. A drag therefore calls
 * getHandle once at the press and processDrag at each pointer move. MOVE needs the plot's box
 * origin set to the pointer at the press, because each step measures from it.
 */
package nxm.sys.libg;

import java.awt.Graphics;

/**
 * The handles of a feature's box that the user drags to resize or move it: the four corners,
 * the four edges and the inside. The box is the one the feature last drew, in pixels.
 */
public final class ResizeBox {
  /** Half the size of a handle, in pixels. */
  private static final int HALF = 4;

  /** A place on a feature's box. */
  public enum Handle {
    /** Not on the box. */
    NONE,
    /** The top edge. */
    N,
    /** The bottom edge. */
    S,
    /** The right edge. */
    E,
    /** The left edge. */
    W,
    /** The top right corner. */
    NE,
    /** The top left corner. */
    NW,
    /** The bottom right corner. */
    SE,
    /** The bottom left corner. */
    SW,
    /** Inside the box: the whole box moves. */
    MOVE
  }

  /**
   * No instances; every method is static.
   */
  private ResizeBox() {
  }

  /**
   * @param f the feature
   * @param px the pointer's x, in pixels
   * @param py the pointer's y, in pixels
   * @return the handle of the feature's box under the pointer, NONE when there is none
   */
  public static Handle getHandle(Feature f, int px, int py) {
    // The corners are ordered first, since a feature may store them either way round.
    int x1 = Math.min(f.ix1Last, f.ix2Last), x2 = Math.max(f.ix1Last, f.ix2Last);
    int y1 = Math.min(f.iy1Last, f.iy2Last), y2 = Math.max(f.iy1Last, f.iy2Last);
    // The hit area is the box grown by HALF on every side.
    if (px < x1 - HALF || px > x2 + HALF || py < y1 - HALF || py > y2 + HALF) return Handle.NONE;
    boolean w = Math.abs(px - x1) <= HALF, e = Math.abs(px - x2) <= HALF;
    boolean n = Math.abs(py - y1) <= HALF, s = Math.abs(py - y2) <= HALF;
    // Corners are tested before edges. In a box 8 pixels wide or less both w and e hold, so NW, SW
    // or W wins. Example: box 10..50 both ways, pointer (12, 48): w and s hold, giving SW.
    if (n && w) return Handle.NW;
    if (n && e) return Handle.NE;
    if (s && w) return Handle.SW;
    if (s && e) return Handle.SE;
    if (n) return Handle.N;
    if (s) return Handle.S;
    if (w) return Handle.W;
    if (e) return Handle.E;
    // Inside the box and more than HALF from every edge.
    return Handle.MOVE;
  }

  /**
   * @param h a handle
   * @return the name of the pointer shape for it, as {@link MWindow#setCursor(String)} takes it
   */
  public static String cursorFromHandle(Handle h) {
    switch (h) {
    case NONE:
      return "DEFAULT";
    case MOVE:
      return "MOVE";
    default:
      // For example NE gives "NE_RESIZE".
      return h.name() + "_RESIZE";
    }
  }

  /**
   * Moves the handle of the feature's box to the pointer of its plot: the edges the handle holds
   * follow the pointer (all of them for MOVE, by the pointer's move since the drag began), and
   * the feature takes the new box as its centre and size.
   * @param f the feature
   * @param h the handle dragged
   * @return 1 when the drag is used, 0 for NONE
   */
  public static int processDrag(Feature f, Handle h) {
    if (h == Handle.NONE) return 0;
    MPlot mp = f.MP;
    int x1 = Math.min(f.ix1Last, f.ix2Last), x2 = Math.max(f.ix1Last, f.ix2Last);
    int y1 = Math.min(f.iy1Last, f.iy2Last), y2 = Math.max(f.iy1Last, f.iy2Last);
    int px = mp.px, py = mp.py;
    switch (h) {
    case MOVE:
      // mp.box holds the pointer of the previous step; resetting it to the pointer makes each step
      // move by the increment only. Example: previous x 100, pointer 105, so the box shifts 5
      // pixels.
      int dx = px - mp.box.x;
      int dy = py - mp.box.y;
      mp.box.x = px;
      mp.box.y = py;
      x1 += dx;
      x2 += dx;
      y1 += dy;
      y2 += dy;
      break;
    case N: y1 = py; break;
    case S: y2 = py; break;
    case E: x2 = px; break;
    case W: x1 = px; break;
    case NE: y1 = py; x2 = px; break;
    case NW: y1 = py; x1 = px; break;
    case SE: y2 = py; x2 = px; break;
    // Only SW is left here.
    default: y2 = py; x1 = px; break;
    }
    // Edges may cross, as when E is dragged left past W; they are stored unordered, and the
    // min/max at the start of each call and the abs below keep later steps consistent.
    f.ix1Last = x1;
    f.ix2Last = x2;
    f.iy1Last = y1;
    f.iy2Last = y2;
    // Each corner is converted with both of its pixel coordinates, since getrx and getry take
    // both; the feature gets the centre and positive extents.
    double rx1 = mp.getrx(x1, y1), rx2 = mp.getrx(x2, y2);
    double ry1 = mp.getry(x1, y1), ry2 = mp.getry(x2, y2);
    f.setX((rx1 + rx2) / 2);
    f.setY((ry1 + ry2) / 2);
    f.setDX(Math.abs(rx2 - rx1));
    f.setDY(Math.abs(ry2 - ry1));
    // The plot is refreshed so the new box is drawn.
    mp.refresh();
    return 1;
  }

  /**
   * Draws the handles of the feature's box on the graphics its plot draws its features on.
   * @param f the feature
   */
  public static void drawSelectedBox(Feature f) {
    Graphics g = f.MP.gc;
    if (g == null) return;
    int x1 = Math.min(f.ix1Last, f.ix2Last), x2 = Math.max(f.ix1Last, f.ix2Last);
    int y1 = Math.min(f.iy1Last, f.iy2Last), y2 = Math.max(f.iy1Last, f.iy2Last);
    // The eight handles sit at the corners and edge midpoints; each square is 2*HALF wide,
    // covering p-4 to p+3.
    int xm = (x1 + x2) / 2, ym = (y1 + y2) / 2;
    g.setColor(f.MP.theme.cfg);
    g.drawRect(x1, y1, x2 - x1, y2 - y1);
    int[][] at = {{x1, y1}, {xm, y1}, {x2, y1}, {x2, ym}, {x2, y2}, {xm, y2}, {x1, y2}, {x1, ym}};
    for (int[] p : at) g.fillRect(p[0] - HALF, p[1] - HALF, 2 * HALF, 2 * HALF);
  }
}
