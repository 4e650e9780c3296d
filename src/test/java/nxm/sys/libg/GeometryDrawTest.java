/*
 * Checks polygon clipping against a fixed 10 by 10 view. polygonRectangleIntersect returns groups
 * of clipped edges together with the outline indices where the outline enters and leaves the view.
 * connectTheDots closes one group along the view's border on the side inside the polygon.
 * allOrNone handles outlines that never cross the view. Also checks MBox.reform and the type bits,
 * copy and refresh flag of Line.
 */
package nxm.sys.libg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.jupiter.api.Test;

class GeometryDrawTest {
  /**
   * The view spans (0, 0) to (10, 10); every clipped coordinate below lies on its border or inside
   * it.
   */
  private static final Rectangle2D.Double VIEW = new Rectangle2D.Double(0, 0, 10, 10);

  /**
   * Clips an outline that must cross the view in one group, then closes that group along the
   * border. Returns the x row and the y row of the closed polygon.
   */
  private static int[][] close(double[] x, double[] y) {
    GeometricUtil.LineSegmentGroup[] g = GeometricUtil.polygonRectangleIntersect(x, y, x.length, 0, VIEW);
    assertEquals(1, g.length);
    return GeometricUtil.connectTheDots(g[0].xcoords, g[0].ycoords, g[0].entry, g[0].exit, VIEW, x, y, x.length, 0);
  }

  @Test
  void polygonOverTheRightHalfIsClippedAndClosedAlongTheRightSide() {
    double[] x = {5, 15, 15, 5};
    double[] y = {-5, -5, 15, 15};
    GeometricUtil.LineSegmentGroup[] g = GeometricUtil.polygonRectangleIntersect(x, y, 4, 0, VIEW);
    assertEquals(1, g.length);
    assertArrayEquals(new int[] {5, 5}, g[0].xcoords);
    assertArrayEquals(new int[] {10, 0}, g[0].ycoords);
    // The left edge x = 5 crosses the view from y = 10 down to 0, with entry and exit indices 3
    // and 1.
    assertEquals(3, g[0].entry);
    assertEquals(1, g[0].exit);
    int[][] p = close(x, y);
    // Closing runs up the right side from (10, 0) to (10, 10), the side inside the polygon.
    assertArrayEquals(new int[] {5, 5, 10, 10}, p[0]);
    assertArrayEquals(new int[] {10, 0, 0, 10}, p[1]);
  }

  @Test
  void closingTakesTheSideInsideThePolygonWhicheverWayItRuns() {
    // The same left-half square, traced one way and then the other, closes along x = 0 both times;
    // only the vertex order changes.
    int[][] p = close(new double[] {5, 5, -5, -5}, new double[] {-5, 15, 15, -5});
    assertArrayEquals(new int[] {5, 5, 0, 0}, p[0]);
    assertArrayEquals(new int[] {0, 10, 10, 0}, p[1]);
    p = close(new double[] {5, 5, -5, -5}, new double[] {15, -5, -5, 15});
    assertArrayEquals(new int[] {5, 5, 0, 0}, p[0]);
    assertArrayEquals(new int[] {10, 0, 0, 10}, p[1]);
  }

  @Test
  void outlineDippingInTwiceGivesTwoParts() {
    double[] x = {1, 2, 2, 3, 3, 7, 7, 8, 8, 9, 9, 1};
    double[] y = {-5, -5, 3, 3, -5, -5, 3, 3, -5, -5, -8, -8};
    GeometricUtil.LineSegmentGroup[] g = GeometricUtil.polygonRectangleIntersect(x, y, x.length, 0, VIEW);
    // Two notches dip into the view from below, so there are two groups, each holding its notch's
    // corners down to y = 0.
    assertEquals(2, g.length);
    assertArrayEquals(new int[] {2, 2, 3, 3}, g[0].xcoords);
    assertArrayEquals(new int[] {0, 3, 3, 0}, g[0].ycoords);
    assertArrayEquals(new int[] {7, 7, 8, 8}, g[1].xcoords);
  }

  @Test
  void polygonInsideIsKeptWholeAndOneAroundFillsTheView() {
    double[] x = {2, 8, 5};
    double[] y = {2, 2, 8};
    GeometricUtil.LineSegmentGroup[] g = GeometricUtil.polygonRectangleIntersect(x, y, 3, 0, VIEW);
    // A polygon wholly inside is one group with entry -1 and its vertices unchanged.
    assertEquals(-1, g[0].entry);
    assertArrayEquals(new int[] {2, 8, 5}, g[0].xcoords);
    double[] bx = {-5, 15, 15, -5};
    double[] by = {-5, -5, 15, 15};
    // A polygon around the view crosses none of its sides, so the intersect gives null. allOrNone
    // turns it into the view's own corners, and a polygon wholly outside gives null from both.
    assertNull(GeometricUtil.polygonRectangleIntersect(bx, by, 4, 0, VIEW));
    g = GeometricUtil.allOrNone(bx, by, 4, 0, VIEW);
    assertArrayEquals(new int[] {0, 0, 10, 10}, g[0].xcoords);
    assertArrayEquals(new int[] {10, 0, 0, 10}, g[0].ycoords);
    double[] fx = {20, 30, 25};
    double[] fy = {20, 20, 30};
    assertNull(GeometricUtil.polygonRectangleIntersect(fx, fy, 3, 0, VIEW));
    assertNull(GeometricUtil.allOrNone(fx, fy, 3, 0, VIEW));
  }

  @Test
  void reformTurnsANegativeBoxAround() {
    MBox b = new MBox(10, 20, -4, -6);
    b.reform();
    // Box (10, 20) with size -4 by -6 becomes corner (6, 14) with size 4 by 6.
    assertArrayEquals(new int[] {6, 14, 4, 6}, new int[] {b.x, b.y, b.w, b.h});
  }

  @Test
  void typeBitsAreTestedOneByOneAndChangesAskForARefresh() {
    Line l = new Line(null);
    l.clearNeedRefresh();
    // 33 is 0x21, so bits 0x20 and 1 are set and 8 is not; the change also sets the refresh flag
    // cleared just before.
    l.setType(33);
    assertTrue(l.getNeedRefresh());
    assertTrue(l.isTypeSet(0x20));
    assertTrue(l.isTypeSet(1));
    assertFalse(l.isTypeSet(8));
    // The copy's type changes on its own while the original keeps 33.
    Line c = l.copy();
    c.setType(9);
    assertEquals(33, l.getTypeInt());
    assertTrue(c.isTypeSet(8));
  }
}
