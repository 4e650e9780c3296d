/*
 * Checks the geometry helpers on the WGS-84 ellipsoid, using A, the equatorial radius, as the
 * yardstick for expected points. It covers transforms between topocentric frames, ECR and geodetic
 * coordinates, clipping at the Earth's surface, great-circle distance, course and rotation
 * matrices. Also checked are unit-prefix formatting and angle and time text. Each expected value
 * is worked out by hand from a point on the equator or a simple turn.
 */
package nxm.sys.lib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The plot's geometry: TOP frames, geodesy on WGS-84, great circles and unit formats. */
class GeometryTest {
  /**
   * Every expected ECR point below is written in terms of this radius.
   */
  private static final double A = GeodeticUtil.A;

  @Test
  void topToEcrAtTheEquatorAndBack() {
    Transform t = new Transform();
    // The origin is on the equator at longitude 0, where up is +x, east is +y and north is +z.
    t.setTOP(0, 0, 0);
    // East 10 m, north 20 m and up 100 m from (lat 0, lon 0) is x = A + 100, y = 10, z = 20.
    double[] p = {10, 20, 100};
    Transform.top2ecr(p, 1, 1, t);
    assertArrayEquals(new double[] {A + 100, 10, 20}, p, 1e-6);
    // Up 100 m alone is altitude 100 at (0, 0), written altitude, latitude, longitude.
    double[] q = {0, 0, 100};
    Transform.top2ecr(q, 1, 1, t);
    // car2geo works in place and leaves altitude, latitude, longitude, so the result reads (100,
    // 0, 0).
    Transform.car2geo(q, 1, 1);
    assertArrayEquals(new double[] {100, 0, 0}, q, 1e-6);
    // all2lla reorders the same values to latitude, longitude, altitude.
    Transform.all2lla(q, 1);
    assertArrayEquals(new double[] {0, 0, 100}, q, 1e-6);
  }

  @Test
  void azimuthTurnsTheXAxisFromEastTowardNorth() {
    // At lon 90 and lat 0 north is +z; with azimuth 90 the x axis points north.
    Transform t = new Transform();
    // The origin lands at ECR (0, A, 0), so 10 m along the turned x axis adds 10 on +z.
    t.setTOP(0, 0, 90, 90, 0, 0);
    double[] p = {10, 0, 0};
    Transform.top2ecr(p, 1, 1, t);
    assertArrayEquals(new double[] {0, A, 10}, p, 1e-6);
  }

  @Test
  void topToTopGivesOneOriginSeenFromTheOther() {
    Transform p = new Transform();
    p.setTOP(0, 0, 0);
    Transform q = new Transform();
    q.setTOP(1000, 0, 0);
    double[] d = {0, 0, 0};
    // q's origin, 1000 m straight up, comes out 1000 m up in p's frame, so points go from the
    // first frame given to the second.
    Transform.top2top(d, 1, 1, q, p);
    assertArrayEquals(new double[] {0, 0, 1000}, d, 1e-6);
  }

  @Test
  void geodeticRoundTripThroughEcr() {
    double[] c = GeodeticUtil.geo2car(1000, 45, 10);
    Transform.car2geo(c, 1, 1);
    assertArrayEquals(new double[] {1000, 45, 10}, c, 1e-6);
    Position p = new Position();
    double[] e = GeodeticUtil.geo2car(0, 0, 90);
    p.setCar(e[0], e[1], e[2]);
    p.car2geo();
    assertEquals(90, p.lon, 1e-9);
    // After car2geo, x holds the longitude as well as lon.
    assertEquals(90, p.x, 1e-9);
    assertEquals(0, p.alt, 1e-6);
  }

  @Test
  void clipAtEarthStopsAtTheSurfaceOnTheLineToTheApex() {
    double[] apex = {A + 1000, 0, 0};
    double[] p = {A - 1000, 0, 0};
    // The point is 1000 m below the surface on the x axis and the apex 1000 m above it. The clip
    // moves the point along the line to the apex until it meets the surface at x = A.
    Transform.clipAtEarth(p, 0, 1, apex, 1, false, Position.fromGeo(1000, 0, 0), 10);
    assertArrayEquals(new double[] {A, 0, 0}, p, 1e-6);
  }

  @Test
  void greatArcOfOneDegreeOnTheMeanSphere() {
    // (2A + B) / 3 = 6371008.7714 m; one degree of it is 111195.0797 m.
    double d = Transform.greatArc(Position.fromGeo(0, 0, 0), Position.fromGeo(0, 0, 1));
    assertEquals(111195.0797, d, 1e-3);
  }

  @Test
  void courseIsClockwiseFromNorth() {
    Position o = Position.fromGeo(0, 0, 0);
    assertEquals(90, GeodeticUtil.computeCourse(o, Position.fromGeo(0, 0, 1)), 1e-9);
    // North is increasing latitude, so a step up in latitude reads 0 and a step down reads 180.
    assertEquals(0, GeodeticUtil.computeCourse(o, Position.fromGeo(0, 1, 0)), 1e-9);
    assertEquals(270, GeodeticUtil.computeCourse(o, Position.fromGeo(0, 0, -1)), 1e-9);
    assertEquals(180, GeodeticUtil.computeCourse(o, Position.fromGeo(0, -1, 0)), 1e-9);
  }

  @Test
  void rotationAndEllipsoidSlices() {
    // Column 0 of the matrix is where the x axis goes.
    double[][] m = GeodeticUtil.getZYXRotationTMatrix(Math.PI / 2, 0, 0);
    // A quarter turn about z takes x to y.
    assertArrayEquals(new double[] {0, 1, 0}, new double[] {m[0][0], m[1][0], m[2][0]}, 1e-12);
    double[][][] s = GeodeticUtil.computeXYZEllipsoidCrossSections(4, 2, 1, 3);
    // Across x at -a/2, 0, a/2; the others shrink by sqrt(1 - 1/4) off the centre.
    assertArrayEquals(new double[] {-2, Math.sqrt(3), Math.sqrt(3) / 2}, s[0][0], 1e-12);
    // Each slice is read per axis: the cut axis holds the slice's position and the other two hold
    // their semi-axes. The middle z slice sits at 0 with the full 4 and 2.
    assertArrayEquals(new double[] {4, 2, 0}, s[2][1], 1e-12);
  }

  @Test
  void formatScalesByThePrefix() {
    Format f = new Format("###0.### ?Hz");
    f.setExp("k");
    assertEquals(3, f.getExp());
    // Exponent 3 divides 12345 by 1000 and writes k where the ? stands.
    assertEquals("12.345 kHz", f.format(12345));
    f.setExp(-3);
    assertEquals("1500 mHz", f.format(1.5));
    f.setExp(2);
    // An exponent with no prefix is written as "e2" before the unit.
    assertEquals("1.5 e2 Hz", f.format(150));
  }

  @Test
  void anglesAndTimesInText() {
    assertEquals("-12:30:05.00", Convert.deg2dms(-(12 + 30 / 60. + 5 / 3600.), "00.00"));
    // Seconds that round to 60.00 carry into minutes and degrees, giving 1:00:00.00.
    assertEquals("1:00:00.00", Convert.deg2dms(0.999999999, "00.00"));
    assertEquals("12\u00b030'05.00\"S", Convert.deg2dmsUnicode(-(12 + 30 / 60. + 5 / 3600.), "NS"));
    // 1950-01-02 12:00 is day 2.5 of 1950.
    assertEquals("50002.50000000", Time.format(1.5 * 86400, 4, -1));
    assertEquals("1950:01:02::12:00:00.000", Time.toString(1.5 * 86400, 1));
    assertEquals("1950-01-02", Time.toString(1.5 * 86400, 9));
  }
}
