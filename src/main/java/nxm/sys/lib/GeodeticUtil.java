/*
 * Converts between geodetic and Earth-centred coordinates with the WGS-84 constants below, and
 * adds helpers for a great-circle bearing, ellipsoid cross-sections and a rotation matrix. geo2car
 * is closed form, while car2geo inverts it by a fixed number of iteration steps. All methods are
 * static and keep no state.
 */
package nxm.sys.lib;

/**
 * Geodesy on the WGS-84 ellipsoid: geodetic altitude, latitude and longitude to and from
 * Earth-centred Cartesian coordinates (x to longitude 0 on the equator, z to the north pole).
 * A geodetic place is written in the order altitude (m), latitude, longitude (degrees).
 */
public class GeodeticUtil {
  /** The semi-major axis (equatorial radius), in metres. */
  public static final double A = 6378137.0;
  /** The flattening. */
  public static final double F = 1 / 298.257223563;
  /** The semi-minor axis (polar radius), in metres. */
  public static final double B = A * (1 - F);
  /** The square of the first eccentricity. */
  public static final double E2 = F * (2 - F);

  private GeodeticUtil() {
  }

  /**
   * @param alt the altitude above the ellipsoid, in metres
   * @param lat the geodetic latitude, in degrees
   * @param lon the longitude, in degrees
   * @return the Cartesian place {x, y, z}, in metres
   */
  public static double[] geo2car(double alt, double lat, double lon) {
    double sp = Math.sin(Math.toRadians(lat));
    double cp = Math.cos(Math.toRadians(lat));
    // n is the prime vertical radius of curvature at this latitude: A at the equator and larger
    // toward the poles.
    double n = A / Math.sqrt(1 - E2 * sp * sp);
    double l = Math.toRadians(lon);
    // z uses n(1 - E2) rather than n because the ellipsoid is flattened; lat 0, lon 0, alt 0 gives
    // {A, 0, 0}.
    return new double[] {(n + alt) * cp * Math.cos(l), (n + alt) * cp * Math.sin(l),
      (n * (1 - E2) + alt) * sp};
  }

  /**
   * @param x the Cartesian x, in metres
   * @param y the Cartesian y, in metres
   * @param z the Cartesian z, in metres
   * @return the geodetic place {altitude (m), latitude, longitude (degrees)}
   */
  public static double[] car2geo(double x, double y, double z) {
    // p is the distance from the z axis.
    double p = Math.hypot(x, y);
    // The latitude is the fixed point of lat = atan2(z + e2 N sin(lat), p), which gains about
    // two digits a step from the guess for a place on the ellipsoid.
    double lat = Math.atan2(z, p * (1 - E2));
    // Always ten steps, with no test for convergence.
    for (int i = 0; i < 10; i++) {
      double s = Math.sin(lat);
      lat = Math.atan2(z + E2 * A / Math.sqrt(1 - E2 * s * s) * s, p);
    }
    double s = Math.sin(lat);
    // This altitude formula holds at every latitude, poles included, since it divides by neither
    // sin nor cos; x = A, y = z = 0 gives latitude 0 and alt A - A = 0.
    double alt = p * Math.cos(lat) + z * s - A * Math.sqrt(1 - E2 * s * s);
    // Longitude from atan2 lies from -180 to 180 degrees.
    return new double[] {alt, Math.toDegrees(lat), Math.toDegrees(Math.atan2(y, x))};
  }

  /**
   * @param from a place: geographic, or (in frame 0) Earth-centred Cartesian
   * @param to another place
   * @return the initial bearing of the great circle from one to the other, in degrees clockwise
   *     from north, from 0 up to 360
   */
  public static double computeCourse(Position from, Position to) {
    double[] a = Transform.latLon(from);
    double[] b = Transform.latLon(to);
    // The trigonometry below takes index 0 as latitude and 1 as longitude, both in radians.
    double dl = b[1] - a[1];
    double c = Math.toDegrees(Math.atan2(Math.sin(dl) * Math.cos(b[0]),
        Math.cos(a[0]) * Math.sin(b[0]) - Math.sin(a[0]) * Math.cos(b[0]) * Math.cos(dl)));
    // atan2 gives -180 to 180, so a negative course is moved up: -90 becomes 270.
    return (c < 0) ? c + 360 : c;
  }

  /**
   * Slices an ellipsoid centred on the origin, with semi-axes a, b and c along x, y and z, by
   * planes across each axis at n offsets spread evenly inside it (offset k of n along x is
   * a (2(k+1)/(n+1) - 1), so one slice is the central one).
   * @param a the semi-axis along x
   * @param b the semi-axis along y
   * @param c the semi-axis along z
   * @param n the slices across each axis
   * @return for the x, y and z axes, n slices each, and for a slice its x, y and z values: the
   *     offset for the axis across which it lies, and the semi-axes of its ellipse for the others
   */
  public static double[][][] computeXYZEllipsoidCrossSections(double a, double b, double c, int n) {
    double[] semi = {a, b, c};
    double[][][] cuts = new double[3][n][3];
    for (int axis = 0; axis < 3; axis++) {
      for (int k = 0; k < n; k++) {
        // f spreads evenly inside -1 to 1 without reaching either end: n = 3 gives -0.5, 0 and
        // 0.5.
        double f = 2. * (k + 1) / (n + 1) - 1;
        // A slice at fraction f of one semi-axis scales the other two by sqrt(1 - f^2): about
        // 0.866 for f = 0.5, and 1 at the centre.
        double s = Math.sqrt(1 - f * f);
        for (int i = 0; i < 3; i++) cuts[axis][k][i] = (i == axis) ? f * semi[i] : s * semi[i];
      }
    }
    return cuts;
  }

  /**
   * @param rz the turn about z, in radians
   * @param ry the turn about y, in radians
   * @param rx the turn about x, in radians
   * @return the matrix Rz Ry Rx, which turns a column vector about x, then y, then z (each turn
   *     counter-clockwise seen from the axis's tip)
   */
  public static double[][] getZYXRotationTMatrix(double rz, double ry, double rx) {
    double cz = Math.cos(rz);
    double sz = Math.sin(rz);
    double cy = Math.cos(ry);
    double sy = Math.sin(ry);
    double cx = Math.cos(rx);
    double sx = Math.sin(rx);
    // The product Rz Ry Rx written out; the last row has no rz term because a turn about z leaves
    // z unchanged.
    return new double[][] {
      {cz * cy, cz * sy * sx - sz * cx, cz * sy * cx + sz * sx},
      {sz * cy, sz * sy * sx + cz * cx, sz * sy * cx - cz * sx},
      {-sy, cy * sx, cy * cx}};
  }
}
