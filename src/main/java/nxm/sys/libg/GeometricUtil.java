/*
 * Clips polygon outlines to a pixel rectangle for drawing: polygonRectangleIntersect cuts the
 * outline into parts inside the rectangle, each tagged with the sides it enters and leaves by;
 * when that returns null, allOrNone tells whether the polygon covers the rectangle; and
 * connectTheDots closes each part into a polygon by walking the rectangle's edge. Positions on the
 * edge are measured clockwise from the top-left corner over a perimeter of 2(width+height) by
 * perimeter, cornerPerimeter and point. boxIntersect, xIntersect and adjustToVisibleLine test or
 * clip boxes and lines.
 */
package nxm.sys.libg;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Geometry for drawing: overlap of boxes, and clipping of a polygon to a rectangle in pixels (a
 * row grows downwards). A side of the rectangle is numbered 0 left, 1 top, 2 right, 3 bottom.
 */
public class GeometricUtil {
  private GeometricUtil() {
  }

  /**
   * A part of a polygon's outline that lies in a rectangle. A part that crosses the rectangle's
   * edge runs from where the outline enters to where it leaves.
   */
  public static class LineSegmentGroup {
    /** The columns of the part's points. */
    public int[] xcoords;
    /** The rows of the part's points. */
    public int[] ycoords;
    /** The side the part enters by, -1 for a closed outline that crosses no side. */
    public int entry;
    /** The side the part leaves by, -1 for a closed outline that crosses no side. */
    public int exit;

    LineSegmentGroup(List<double[]> pts, int entry, int exit) {
      xcoords = new int[pts.size()];
      ycoords = new int[pts.size()];
      for (int i = 0; i < xcoords.length; i++) {
        xcoords[i] = (int)Math.round(pts.get(i)[0]);
        ycoords[i] = (int)Math.round(pts.get(i)[1]);
      }
      this.entry = entry;
      this.exit = exit;
    }
  }

  /**
   * @param a a box {x1, y1, x2, y2}
   * @param b a box {x1, y1, x2, y2}
   * @return true when the boxes overlap or touch
   */
  public static boolean boxIntersect(double[] a, double[] b) {
    // Each box's corners may come in either order, and touching edges count as overlap because the
    // tests use >=.
    return overlap(a[0], a[2], b[0], b[2]) && overlap(a[1], a[3], b[1], b[3]);
  }

  /**
   * @param a a box {x1, y1, x2, y2}
   * @param b a range of x {x1, x2}
   * @return true when the box's x range overlaps or touches the range
   */
  public static boolean xIntersect(double[] a, double[] b) {
    return overlap(a[0], a[2], b[0], b[1]);
  }

  private static boolean overlap(double a1, double a2, double b1, double b2) {
    // Two ranges overlap when each one's top is at least the other's bottom: 1..3 and 3..5
    // overlap, 1..3 and 4..5 do not.
    return Math.max(a1, a2) >= Math.min(b1, b2) && Math.max(b1, b2) >= Math.min(a1, a2);
  }

  /**
   * Clips the outline of a closed polygon to a rectangle.
   * @param x the columns of the polygon's points
   * @param y the rows of the polygon's points
   * @param n the number of points
   * @param off the index of the first point
   * @param r the rectangle
   * @return the parts of the outline in the rectangle, in the outline's order; the whole outline
   *     (entry and exit -1) when it lies in the rectangle; null when no part of it does
   */
  public static LineSegmentGroup[] polygonRectangleIntersect(double[] x, double[] y, int n, int off,
      Rectangle2D.Double r) {
    if (n <= 0) return null;
    int start = -1;
    // Finds the first point outside the rectangle; a point on its edge counts as inside.
    for (int i = 0; i < n && start < 0; i++) {
      if (!contains(r, x[off + i], y[off + i])) start = i;
    }
    // With every point inside, the outline never leaves the rectangle, so it is returned whole as
    // one closed part.
    if (start < 0) {
      List<double[]> all = new ArrayList<>();
      for (int i = 0; i < n; i++) all.add(new double[] {x[off + i], y[off + i]});
      return new LineSegmentGroup[] {new LineSegmentGroup(all, -1, -1)};
    }
    List<LineSegmentGroup> groups = new ArrayList<>();
    List<double[]> cur = null;
    int entry = -1;
    // Starting the walk at a point outside makes each part begin at an entry crossing, and the
    // last edge ends back at that outside point, so every part opened is closed before the loop
    // ends.
    for (int k = 0; k < n; k++) {
      int i = off + (start + k) % n;
      int j = off + (start + k + 1) % n;
      double[] t = clip(x[i], y[i], x[j], y[j], r);
      if (t == null) continue;
      double dx = x[j] - x[i];
      double dy = y[j] - y[i];
      if (cur == null) {
        // An edge that only touches the rectangle at one point opens no part.
        if (t[1] - t[0] < 1e-12) continue;
        cur = new ArrayList<>();
        double[] p = {x[i] + t[0] * dx, y[i] + t[0] * dy};
        cur.add(p);
        // Example: in the rectangle 0,0 to 10,10 the edge (-5,5) to (5,5) clips to t 0.5 to 1, so
        // a part starts at (0,5) on side 0 and takes in (5,5); the next edge, (5,5) to (15,5),
        // clips to 0 to 0.5 and closes the part at (10,5) on side 2.
        entry = side(r, p[0], p[1]);
      }
      // A t1 below 1 means the edge leaves the rectangle, ending the part; a t1 of 1 means it ends
      // inside, at point j.
      if (t[1] < 1) {
        double[] p = {x[i] + t[1] * dx, y[i] + t[1] * dy};
        cur.add(p);
        groups.add(new LineSegmentGroup(cur, entry, side(r, p[0], p[1])));
        cur = null;
      }
      else {
        cur.add(new double[] {x[j], y[j]});
      }
    }
    return groups.isEmpty() ? null : groups.toArray(new LineSegmentGroup[0]);
  }

  /**
   * For a polygon whose outline misses a rectangle: tells whether it covers the rectangle.
   * @param x the columns of the polygon's points
   * @param y the rows of the polygon's points
   * @param n the number of points
   * @param off the index of the first point
   * @param r the rectangle
   * @return one closed part, the rectangle's corners, when the polygon covers the rectangle;
   *     null when it does not
   */
  public static LineSegmentGroup[] allOrNone(double[] x, double[] y, int n, int off, Rectangle2D.Double r) {
    // As the outline does not cross the rectangle, the rectangle lies wholly in or wholly out of
    // the polygon, so testing its centre settles it.
    if (!inside(x, y, n, off, r.getCenterX(), r.getCenterY())) return null;
    List<double[]> c = new ArrayList<>();
    // The corners come in the order bottom-left, top-left, top-right, bottom-right.
    for (int s = 0; s < 4; s++) c.add(corner(r, s));
    return new LineSegmentGroup[] {new LineSegmentGroup(c, -1, -1)};
  }

  /**
   * Closes a part of a polygon's outline into a polygon in the rectangle: from where it leaves,
   * along the rectangle's edge inside the polygon, back to where it enters.
   * @param xcoords the columns of the part
   * @param ycoords the rows of the part
   * @param entry the side the part enters by; -1 to return the part as it is
   * @param exit the side the part leaves by
   * @param r the rectangle
   * @param x the columns of the whole polygon
   * @param y the rows of the whole polygon
   * @param n the number of points of the polygon
   * @param off the index of its first point
   * @return {columns, rows} of the closed polygon
   */
  public static int[][] connectTheDots(int[] xcoords, int[] ycoords, int entry, int exit, Rectangle2D.Double r,
      double[] x, double[] y, int n, int off) {
    int m = xcoords.length;
    if (entry < 0 || m == 0) return new int[][] {xcoords, ycoords};
    // n is cut to the points the arrays hold from off onwards.
    n = Math.min(n, Math.min(x.length, y.length) - off);
    double per = 2 * (r.width + r.height);
    double sOut = perimeter(r, exit, xcoords[m - 1], ycoords[m - 1]);
    double sIn = perimeter(r, entry, xcoords[0], ycoords[0]);
    // len is the clockwise distance from the exit to the entry, kept from 0 up to the perimeter.
    double len = ((sIn - sOut) % per + per) % per;
    double[] mid = point(r, sOut + len / 2);
    // The halfway point of the clockwise way back decides the direction: if it is inside the
    // polygon the edge is walked clockwise, else anticlockwise over the rest of the perimeter.
    boolean forward = inside(x, y, n, off, mid[0], mid[1]);
    if (!forward) len = per - len;
    List<double[]> corners = new ArrayList<>();
    for (int s = 0; s < 4; s++) {
      double cs = cornerPerimeter(r, s);
      double d = forward ? cs - sOut : sOut - cs;
      d = (d % per + per) % per;
      // A corner is kept when it lies strictly between exit and entry along the chosen way, and
      // the kept corners are then sorted by that distance. Example: in 0,0 to 10,10 (perimeter
      // 40), exit (10,5) at 15 and entry (0,5) at 35 give len 20 and midpoint (5,10); walking
      // clockwise, the corners at 20 and 30 give d 5 and 15, so (10,10) and then (0,10) are
      // appended.
      if (d > 0 && d < len) corners.add(new double[] {d, s});
    }
    corners.sort((a, b) -> Double.compare(a[0], b[0]));
    int[] px = new int[m + corners.size()];
    int[] py = new int[px.length];
    System.arraycopy(xcoords, 0, px, 0, m);
    System.arraycopy(ycoords, 0, py, 0, m);
    for (int i = 0; i < corners.size(); i++) {
      double[] c = corner(r, (int)corners.get(i)[1]);
      px[m + i] = (int)Math.round(c[0]);
      py[m + i] = (int)Math.round(c[1]);
    }
    return new int[][] {px, py};
  }

  private static boolean contains(Rectangle2D.Double r, double px, double py) {
    return px >= r.x && px <= r.x + r.width && py >= r.y && py <= r.y + r.height;
  }

  /** Liang-Barsky: the part {t0, t1} of the segment in the rectangle, or null. */
  private static double[] clip(double x0, double y0, double x1, double y1, Rectangle2D.Double r) {
    double dx = x1 - x0;
    double dy = y1 - y0;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {x0 - r.x, r.x + r.width - x0, y0 - r.y, r.y + r.height - y0};
    double t0 = 0;
    double t1 = 1;
    for (int i = 0; i < 4; i++) {
      // A zero p means the segment is parallel to that side, and then it misses when its start
      // lies beyond that side.
      if (p[i] == 0) {
        if (q[i] < 0) return null;
      }
      else {
        double t = q[i] / p[i];
        // A negative p marks a side the segment enters by, raising t0; a positive one marks a side
        // it leaves by, lowering t1.
        if (p[i] < 0) t0 = Math.max(t0, t);
        else t1 = Math.min(t1, t);
      }
    }
    return (t0 > t1) ? null : new double[] {t0, t1};
  }

  /** The side a point on the rectangle's edge is nearest. */
  private static int side(Rectangle2D.Double r, double px, double py) {
    double[] d = {Math.abs(px - r.x), Math.abs(py - r.y), Math.abs(r.x + r.width - px),
      Math.abs(r.y + r.height - py)};
    int s = 0;
    for (int i = 1; i < 4; i++) {
      // Strict less-than gives ties to the lower side, so the top-left corner counts as side 0.
      if (d[i] < d[s]) s = i;
    }
    return s;
  }

  /** The corner that starts side s going clockwise: 0 bottom-left, 1 top-left, 2 top-right, 3 bottom-right. */
  private static double[] corner(Rectangle2D.Double r, int s) {
    double x2 = r.x + r.width;
    double y2 = r.y + r.height;
    switch (s) {
      case 0: return new double[] {r.x, y2};
      case 1: return new double[] {r.x, r.y};
      case 2: return new double[] {x2, r.y};
      default: return new double[] {x2, y2};
    }
  }

  /** The distance clockwise along the edge from the top-left corner to the corner of side s. */
  private static double cornerPerimeter(Rectangle2D.Double r, int s) {
    switch (s) {
      case 1: return 0;
      case 2: return r.width;
      case 3: return r.width + r.height;
      default: return 2 * r.width + r.height;
    }
  }

  /** The distance clockwise along the edge from the top-left corner to a point on side s. */
  private static double perimeter(Rectangle2D.Double r, int s, double px, double py) {
    switch (s) {
      // Example for 0,0 to 10,5: a point at row 2 on side 2 lies at 10 + 2 = 12.
      case 1: return px - r.x;
      case 2: return r.width + (py - r.y);
      case 3: return r.width + r.height + (r.x + r.width - px);
      default: return 2 * r.width + r.height + (r.y + r.height - py);
    }
  }

  /** The point at a distance clockwise along the edge from the top-left corner. */
  private static double[] point(Rectangle2D.Double r, double s) {
    double per = 2 * (r.width + r.height);
    s = (s % per + per) % per;
    // A distance on a corner takes the earlier side; the distance wraps first, so -5 on a
    // perimeter of 30 becomes 25.
    if (s <= r.width) return new double[] {r.x + s, r.y};
    s -= r.width;
    if (s <= r.height) return new double[] {r.x + r.width, r.y + s};
    s -= r.height;
    if (s <= r.width) return new double[] {r.x + r.width - s, r.y + r.height};
    s -= r.width;
    return new double[] {r.x, r.y + r.height - s};
  }

  /** Even-odd rule: is the point inside the polygon? */
  private static boolean inside(double[] x, double[] y, int n, int off, double px, double py) {
    boolean in = false;
    for (int i = 0, j = n - 1; i < n; j = i++) {
      double xi = x[off + i];
      double yi = y[off + i];
      double xj = x[off + j];
      double yj = y[off + j];
      // Counts crossings of a ray running right from the point: the first test takes only edges
      // spanning the point's row, which also keeps yj - yi from being zero, and the second checks
      // whether the crossing lies right of the point; each crossing flips the answer.
      if ((yi > py) != (yj > py) && px < (xj - xi) * (py - yi) / (yj - yi) + xi) in = !in;
    }
    return in;
  }

  /**
   * Clips a line to a visible box (Liang-Barsky).
   * @param line the line, in pixels
   * @param c1 one corner of the box
   * @param c2 the opposite corner
   * @return the part of the line in the box, or null when the line needs no clipping (both
   *   ends in the box) or misses the box
   */
  public static IntersectingLine adjustToVisibleLine(Line2D.Double line, Point2D.Double c1, Point2D.Double c2) {
    // The corners may come in any order.
    double xmin = Math.min(c1.x, c2.x), xmax = Math.max(c1.x, c2.x);
    double ymin = Math.min(c1.y, c2.y), ymax = Math.max(c1.y, c2.y);
    double x0 = line.x1, y0 = line.y1, dx = line.x2 - x0, dy = line.y2 - y0;
    double[] p = {-dx, dx, -dy, dy};
    double[] q = {x0 - xmin, xmax - x0, y0 - ymin, ymax - y0};
    double t0 = 0, t1 = 1;
    for (int i = 0; i < 4; i++) {
      if (p[i] == 0) {
        if (q[i] < 0) return null;
      } else {
        double t = q[i] / p[i];
        if (p[i] < 0) t0 = Math.max(t0, t);
        else t1 = Math.min(t1, t);
      }
    }
    // A t0 of 0 and a t1 of 1 mean both ends are already in the box, so null is returned as for a
    // miss.
    if (t0 > t1 || (t0 == 0 && t1 == 1)) return null;
    return new IntersectingLine(new Line2D.Double(x0 + t0 * dx, y0 + t0 * dy, x0 + t1 * dx, y0 + t1 * dy));
  }
}
