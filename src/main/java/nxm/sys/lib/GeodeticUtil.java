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
    double n = A / Math.sqrt(1 - E2 * sp * sp);
    double l = Math.toRadians(lon);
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
    double p = Math.hypot(x, y);
    // The latitude is the fixed point of lat = atan2(z + e2 N sin(lat), p), which gains about
    // two digits a step from the guess for a place on the ellipsoid.
    double lat = Math.atan2(z, p * (1 - E2));
    for (int i = 0; i < 10; i++) {
      double s = Math.sin(lat);
      lat = Math.atan2(z + E2 * A / Math.sqrt(1 - E2 * s * s) * s, p);
    }
    double s = Math.sin(lat);
    double alt = p * Math.cos(lat) + z * s - A * Math.sqrt(1 - E2 * s * s);
    return new double[] {alt, Math.toDegrees(lat), Math.toDegrees(Math.atan2(y, x))};
  }
}
