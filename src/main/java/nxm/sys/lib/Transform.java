/*
 * Converts nine-value states (position, velocity, acceleration) between coordinate types and
 * reference frames, with ECR as the hub. toCartesian and fromCartesian change the coordinate type,
 * toECR and fromECR change the frame, and callers chain them in that order, as toLonLatAlt does. A
 * frame's TOP origin and axes live in top, and its time in epoch; both are read from or written to
 * a data file's header quadwords. The static helpers convert flat position buffers and clip cones
 * at the Earth, and static flags hold the cone algorithm chosen for every plot.
 */
package nxm.sys.lib;

/**
 * A reference frame of positions, as a data file's header gives it, and the conversions between
 * frames and between coordinate types.
 * <p>
 * Frames: ECR (Earth-centred and turning with the Earth: x to longitude 0 on the equator, z to
 * the north pole); ECI (Earth-centred inertial, x to the vernal equinox: at each moment ECR is ECI
 * turned about z by the Greenwich hour angle, {@link Time#getGHA()}); TOP or TOPOCENT
 * (topocentric: the origin at a geodetic place, the axes east, north and up there, turned by an
 * azimuth about up that turns the x axis from east toward north, then by an elevation that raises
 * the x axis, then by a roll about the x axis that raises the y axis). Any other frame name (such as NONE) converts as
 * ECR.
 * <p>
 * In a file header: the frame name; quadwords 1 to 6 the TOP origin's altitude (m), latitude and
 * longitude and the azimuth, elevation and roll of its axes (degrees); quadwords 9 to 11 the
 * epoch's year, seconds of the year and Greenwich hour angle (degrees).
 * <p>
 * Coordinate types, each a triple: CARTESIAN (x, y, z); SPHERICAL (radius, latitude, longitude);
 * CYLINDRIC (radius from the z axis, z, longitude); ELLIPSOID (u, reduced latitude, longitude:
 * the ellipsoidal coordinates of the WGS-84 focal distance E, where x = sqrt(u*u+E*E) cos(beta)
 * cos(lon) and z = u sin(beta), so the WGS-84 ellipsoid is u = its semi-minor axis); GEODETIC
 * (altitude above WGS-84, geodetic latitude, longitude). Lengths are in metres and angles in
 * degrees. A velocity or an acceleration of a type other than CARTESIAN holds the vector's
 * components (m/s, m/s^2) along the unit vectors of that type's coordinates at the position, in
 * the same order: for GEODETIC, up, north and east.
 */
public class Transform {
  /** The Earth's turn rate, in radians a second: the rate of {@link Time#getGHA()}. */
  private static final double OMEGA = Math.toRadians(360.98564736629 / 86400);
  /** The focal distance of the WGS-84 ellipsoid, in metres. */
  private static final double FOCAL = GeodeticUtil.A * Math.sqrt(GeodeticUtil.E2);

  private final String frame;
  /** The TOP origin's altitude, latitude, longitude and the azimuth, elevation and roll. */
  private final double[] top = new double[6];
  /**
   * Null until setEpoch or a header with a nonzero year quadword sets it; toDataFile writes epoch
   * quadwords only when it is set.
   */
  private Time epoch;
  /** The coordinate type of the file's POS, for {@link #toLonLatAlt(double[],int)}. */
  private String posType = "";
  /** The cone algorithms: {@link #CONE_DEFAULT}, {@link #CONE_LEGACY}, {@link #CONE_SPHERE}. */
  private static boolean useLegacyConeCode;
  private static boolean useSphericalConeCode;
  /** The algorithms a plot compares, drawing a cone with each; none. */
  private static final int[] COMPARE_LIST = {};

  /** The cone algorithm that draws when neither legacy nor spherical is chosen. */
  public static final int CONE_DEFAULT = 0;
  /** The legacy cone algorithm: a trimmed cone lies on the Earth's surface. */
  public static final int CONE_LEGACY = 1;
  /** The spherical cone algorithm. */
  public static final int CONE_SPHERE = 2;

  private Transform(String frame) {
    this.frame = frame;
  }

  /** Makes a TOP frame at altitude, latitude and longitude 0, set by {@link #setTOP}. */
  public Transform() {
    this("TOP");
  }

  /**
   * Places the TOP origin, with its axes east, north and up.
   * @param alt the origin's altitude, in metres
   * @param lat the origin's latitude, in degrees
   * @param lon the origin's longitude, in degrees
   */
  public void setTOP(double alt, double lat, double lon) {
    setTOP(alt, lat, lon, 0, 0, 0);
  }

  /**
   * Places the TOP origin and turns its axes, as the class comment describes.
   * @param alt the origin's altitude, in metres
   * @param lat the origin's latitude, in degrees
   * @param lon the origin's longitude, in degrees
   * @param azim the azimuth, in degrees
   * @param elev the elevation, in degrees
   * @param roll the roll, in degrees
   */
  public void setTOP(double alt, double lat, double lon, double azim, double elev, double roll) {
    double[] v = {alt, lat, lon, azim, elev, roll};
    // Copies into the existing array, keeping the six values in header order, quadwords 1 to 6.
    System.arraycopy(v, 0, top, 0, 6);
  }

  /** @param df a data file, whose header gives the frame, the TOP origin and the epoch */
  public Transform(DataFile df) {
    this(df.getReferenceFrame());
    // A missing POS.TYPE leaves posType empty, which norm reads as CARTESIAN.
    posType = df.getRecordDefs().getS("POS.TYPE", "");
    for (int i = 0; i < 6; i++) top[i] = df.getQuadword(i + 1);
    // A year of 0 in quadword 9 means no epoch; otherwise the epoch is that year's start plus
    // quadword 10.
    if (df.getQuadword(9) != 0) {
      epoch = new Time(0);
      epoch.fromQuadwords(df);
    }
  }

  /**
   * @param frame a frame name, such as ECR or ECI
   * @return a transform of that frame, with no epoch
   */
  public static Transform toTransform(String frame) {
    return new Transform(frame);
  }

  /** @param epoch the epoch that the header gets */
  public void setEpoch(Time epoch) {
    this.epoch = epoch;
  }

  /**
   * Writes the frame into a file's header: its name, the TOP origin and axes for a TOP frame,
   * and the epoch when there is one.
   * @param df the data file
   */
  public void toDataFile(DataFile df) {
    df.setReferenceFrame(frame);
    if (isTop()) {
      for (int i = 0; i < 6; i++) df.setQuadword(i + 1, top[i]);
    }
    if (epoch != null) {
      epoch.toQuadwords(df);
      // Quadword 11 gets the epoch's Greenwich hour angle, next to its year and seconds.
      df.setQuadword(11, epoch.getGHA());
    }
  }

  private boolean isTop() {
    // The comparison ignores case, as the ECI tests do, so top and topocent count as well.
    return frame.equalsIgnoreCase("TOP") || frame.equalsIgnoreCase("TOPOCENT");
  }

  /**
   * Converts a Cartesian state in this frame to ECR.
   * @param t the time, in seconds since 1950
   * @param s the position, velocity and acceleration, changed in place
   */
  void toECR(double t, double[] s) {
    // The rows of m are the TOP x, y and z axes in ECR, so each vector becomes m transposed times
    // v. Only the position gets the origin added, since the origin is fixed in ECR.
    if (isTop()) {
      double[][] m = topAxes();
      double[] o = GeodeticUtil.geo2car(top[0], top[1], top[2]);
      for (int k = 0; k < 3; k++) {
        double[] v = {s[3 * k], s[3 * k + 1], s[3 * k + 2]};
        for (int i = 0; i < 3; i++) {
          s[3 * k + i] = m[0][i] * v[0] + m[1][i] * v[1] + m[2][i] * v[2] + ((k == 0) ? o[i] : 0);
        }
      }
    }
    else if (frame.equalsIgnoreCase("ECI")) {
      // ECR is ECI turned by the GHA, so turning by minus the GHA brings ECI vectors onto ECR
      // axes. The lines after remove the effects of the frame's rotation.
      turn(s, -Math.toRadians(new Time(t).getGHA()));
      // Subtracts w x r from the velocity. With w along z, w x r = (-w y, w x, 0), so vx gains w y
      // and vy loses w x.
      s[3] += OMEGA * s[1];
      s[4] -= OMEGA * s[0];
      // Uses the ECR velocity just computed: a_ECR = a - 2 w x v_ECR - w x (w x r), and -w x (w x
      // r) = (w^2 x, w^2 y, 0). Running this before the velocity lines would use the wrong
      // velocity.
      s[6] += 2 * OMEGA * s[4] + OMEGA * OMEGA * s[0];
      s[7] += -2 * OMEGA * s[3] + OMEGA * OMEGA * s[1];
    }
  }

  /**
   * Converts a Cartesian state in ECR to this frame.
   * @param t the time, in seconds since 1950
   * @param s the position, velocity and acceleration, changed in place
   */
  void fromECR(double t, double[] s) {
    if (isTop()) {
      // This undoes toECR's TOP case: the origin is subtracted from the position only, then each
      // vector is projected onto the axes by the rows of m, which is the inverse because the axes
      // are orthonormal.
      double[][] m = topAxes();
      double[] o = GeodeticUtil.geo2car(top[0], top[1], top[2]);
      for (int k = 0; k < 3; k++) {
        double[] v = {s[3 * k], s[3 * k + 1], s[3 * k + 2]};
        if (k == 0) {
          for (int i = 0; i < 3; i++) v[i] -= o[i];
        }
        for (int i = 0; i < 3; i++) s[3 * k + i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
      }
    }
    else if (frame.equalsIgnoreCase("ECI")) {
      // Seen from ECI, the Earth's turn adds w x r to a velocity and 2 w x v + w x (w x r) to an
      // acceleration.
      s[6] += -2 * OMEGA * s[4] - OMEGA * OMEGA * s[0];
      s[7] += 2 * OMEGA * s[3] - OMEGA * OMEGA * s[1];
      // These run after the acceleration lines, which needed the ECR velocity that these lines now
      // turn into ECI velocity by adding w x r.
      s[3] -= OMEGA * s[1];
      s[4] += OMEGA * s[0];
      // The turn by plus the GHA comes last, so the rotation terms are added in ECR axes and then
      // turned along with the vectors.
      turn(s, Math.toRadians(new Time(t).getGHA()));
    }
  }

  /** Turns each vector of a state by an angle about z (counter-clockwise seen from the north). */
  private static void turn(double[] s, double angle) {
    double c = Math.cos(angle);
    double n = Math.sin(angle);
    // Steps over the position, velocity and acceleration at indices 0, 3 and 6; a turn about z
    // leaves each z component unchanged.
    for (int k = 0; k < 9; k += 3) {
      double x = s[k];
      s[k] = c * x - n * s[k + 1];
      s[k + 1] = n * x + c * s[k + 1];
    }
  }

  /** @return the TOP axes x, y and z, as unit vectors in ECR */
  private double[][] topAxes() {
    // basis at the origin's latitude and longitude gives up, north and east there.
    double[][] une = basis(Math.toRadians(top[1]), Math.toRadians(top[2]));
    double[] u = une[0];
    double[] n = une[1];
    double[] e = une[2];
    double az = Math.toRadians(top[3]);
    double el = Math.toRadians(top[4]);
    double ro = Math.toRadians(top[5]);
    // The azimuth turns east toward north in the horizontal plane: at 90 degrees x1 is north and
    // y1 is west.
    double[] x1 = sum(Math.cos(az), e, Math.sin(az), n);
    double[] y1 = sum(-Math.sin(az), e, Math.cos(az), n);
    // The elevation tilts x1 toward up, and z1 is the tilted up axis: at 90 degrees x is up and z1
    // is -x1.
    double[] x = sum(Math.cos(el), x1, Math.sin(el), u);
    double[] z1 = sum(-Math.sin(el), x1, Math.cos(el), u);
    // The roll turns y1 toward z1 about the new x. Each step is a rotation within one plane, so
    // the three rows stay orthonormal.
    return new double[][] {x, sum(Math.cos(ro), y1, Math.sin(ro), z1), sum(-Math.sin(ro), y1, Math.cos(ro), z1)};
  }

  private static double[] sum(double a, double[] v, double b, double[] w) {
    return new double[] {a * v[0] + b * w[0], a * v[1] + b * w[1], a * v[2] + b * w[2]};
  }

  /**
   * @param alpha the angle of the first unit vector above the equator's plane, in radians
   * @param lon the longitude, in radians
   * @return the unit vectors, in the meridian's plane at alpha and at alpha plus 90 degrees,
   *     and east
   */
  private static double[][] basis(double alpha, double lon) {
    double ca = Math.cos(alpha);
    double sa = Math.sin(alpha);
    double cl = Math.cos(lon);
    double sl = Math.sin(lon);
    // With alpha as a latitude, the rows are up, north and east: at alpha 0 and longitude 0 they
    // are (1,0,0), (0,0,1) and (0,1,0).
    return new double[][] {{ca * cl, ca * sl, sa}, {-sa * cl, -sa * sl, ca}, {-sl, cl, 0}};
  }

  /**
   * @param type a coordinate type
   * @param q a position of that type
   * @return the angle, in radians, of the first unit vector of the type's coordinates at q
   */
  private static double alpha(String type, double[] q) {
    // SPHERICAL uses the latitude for its radial direction, and GEODETIC uses it for the ellipsoid
    // normal. Other types get 0, so for CYLINDRIC the rows are radius from z, z and east, matching
    // its coordinate order.
    switch (type) {
      case "SPHERICAL":
      case "GEODETIC":
        return Math.toRadians(q[1]);
      case "ELLIPSOID":
        double b = Math.toRadians(q[1]);
        // Gives the direction of the normal to the ellipsoid of constant u through q. That
        // ellipsoid has semi-axes sqrt(u^2+E^2) and u, so the normal's slope is sqrt(u^2+E^2)
        // sin(beta) over u cos(beta).
        return Math.atan2(Math.hypot(q[0], FOCAL) * Math.sin(b), q[0] * Math.cos(b));
      default:
        return 0;
    }
  }

  /** The coordinate types by their codes: 0 or 1 CARTESIAN, up to 5 GEODETIC. */
  private static final String[] TYPES = {"CARTESIAN", "CARTESIAN", "SPHERICAL", "CYLINDRIC", "ELLIPSOID", "GEODETIC"};

  /** @return the type's name in upper case (a name or a code of {@link #TYPES}), CARTESIAN for none */
  private static String norm(String type) {
    if (type == null || type.isEmpty()) return "CARTESIAN";
    // A single digit from 0 to 5 is a code, with 0 and 1 both CARTESIAN; other text is
    // upper-cased, so geodetic works too. A name the switches do not know is handled as Cartesian.
    if (type.matches("[0-5]")) return TYPES[type.charAt(0) - '0'];
    return type.toUpperCase();
  }

  /**
   * @param type a coordinate type
   * @param q a position of that type
   * @return its Cartesian position
   */
  private static double[] toCar(String type, double[] q) {
    double b = Math.toRadians(q[1]);
    double l = Math.toRadians(q[2]);
    switch (type) {
      case "SPHERICAL":
        return new double[] {q[0] * Math.cos(b) * Math.cos(l), q[0] * Math.cos(b) * Math.sin(l),
          q[0] * Math.sin(b)};
      case "CYLINDRIC":
        return new double[] {q[0] * Math.cos(l), q[0] * Math.sin(l), q[1]};
      case "ELLIPSOID":
        double w = Math.hypot(q[0], FOCAL);
        return new double[] {w * Math.cos(b) * Math.cos(l), w * Math.cos(b) * Math.sin(l),
          q[0] * Math.sin(b)};
      case "GEODETIC":
        return GeodeticUtil.geo2car(q[0], q[1], q[2]);
      default:
        // Returns a copy, so callers can change the result without changing q.
        return q.clone();
    }
  }

  /**
   * @param type a coordinate type
   * @param p a Cartesian position
   * @return the position in that type
   */
  private static double[] fromCar(String type, double[] p) {
    double rho = Math.hypot(p[0], p[1]);
    double lon = Math.toDegrees(Math.atan2(p[1], p[0]));
    switch (type) {
      case "SPHERICAL":
        return new double[] {Math.hypot(rho, p[2]), Math.toDegrees(Math.atan2(p[2], rho)), lon};
      case "CYLINDRIC":
        return new double[] {rho, p[2], lon};
      case "ELLIPSOID":
        // Finds u^2 from rho^2/(u^2+E^2) + z^2/u^2 = 1, which is u^4 - d u^2 - E^2 z^2 = 0 with d
        // = rho^2 + z^2 - E^2; the positive root is taken.
        double d = rho * rho + p[2] * p[2] - FOCAL * FOCAL;
        double u = Math.sqrt((d + Math.sqrt(d * d + 4 * FOCAL * FOCAL * p[2] * p[2])) / 2);
        // From z = u sin(beta) and rho = sqrt(u^2+E^2) cos(beta), tan(beta) = z sqrt(u^2+E^2) / (u
        // rho).
        return new double[] {u, Math.toDegrees(Math.atan2(p[2] * Math.hypot(u, FOCAL), u * rho)), lon};
      case "GEODETIC":
        return GeodeticUtil.car2geo(p[0], p[1], p[2]);
      default:
        return p.clone();
    }
  }

  /**
   * Converts a state to Cartesian coordinates.
   * @param types the coordinate types of the position, velocity and acceleration
   * @param s the position, velocity and acceleration, changed in place
   */
  static void toCartesian(String[] types, double[] s) {
    // The position is converted first and kept as p, because the unit vectors for the velocity and
    // the acceleration depend on where the position is.
    double[] p = toCar(norm(types[0]), new double[] {s[0], s[1], s[2]});
    System.arraycopy(p, 0, s, 0, 3);
    for (int k = 1; k < 3; k++) {
      String type = norm(types[k]);
      if (type.equals("CARTESIAN")) continue;
      // The unit vectors come from the position expressed in that vector's own type, so a GEODETIC
      // velocity uses up, north and east at the geodetic latitude.
      double[] q = fromCar(type, p);
      double[][] e = basis(alpha(type, q), Math.toRadians(q[2]));
      double[] v = {s[3 * k], s[3 * k + 1], s[3 * k + 2]};
      // Each component multiplies its unit vector, and the products are summed, which turns local
      // components into Cartesian ones.
      for (int i = 0; i < 3; i++) s[3 * k + i] = e[0][i] * v[0] + e[1][i] * v[1] + e[2][i] * v[2];
    }
  }

  /**
   * Converts a Cartesian state to coordinate types.
   * @param types the coordinate types of the position, velocity and acceleration
   * @param s the position, velocity and acceleration, changed in place
   */
  static void fromCartesian(String[] types, double[] s) {
    // Copies the Cartesian position before s[0..2] is overwritten at the end, because the velocity
    // and acceleration steps still need it.
    double[] p = {s[0], s[1], s[2]};
    for (int k = 1; k < 3; k++) {
      String type = norm(types[k]);
      if (type.equals("CARTESIAN")) continue;
      double[] q = fromCar(type, p);
      double[][] e = basis(alpha(type, q), Math.toRadians(q[2]));
      double[] v = {s[3 * k], s[3 * k + 1], s[3 * k + 2]};
      // One dot product per row projects onto the unit vectors; this is the inverse of
      // toCartesian's sum because the rows are orthonormal.
      for (int i = 0; i < 3; i++) s[3 * k + i] = e[i][0] * v[0] + e[i][1] * v[1] + e[i][2] * v[2];
    }
    System.arraycopy(fromCar(norm(types[0]), p), 0, s, 0, 3);
  }

  /**
   * Converts positions in this frame, of the file's POS coordinate type (CARTESIAN when none is
   * given), to geodetic ones. An ECI frame turns at the header's epoch (1950 when there is none).
   * @param buf the positions, three values each, changed in place to longitude, latitude
   *     (degrees) and altitude (m)
   * @param n the number of positions, from the start of buf
   */
  public void toLonLatAlt(double[] buf, int n) {
    // Without an epoch t is 0, so an ECI frame is turned by the GHA at 1950-01-01 00:00.
    double t = (epoch == null) ? 0 : epoch.getSec();
    for (int k = 0; k < 3 * n; k += 3) {
      // A nine-value state with zero velocity and acceleration lets the state methods serve for
      // positions alone; posType applies only to the position.
      double[] s = new double[9];
      System.arraycopy(buf, k, s, 0, 3);
      toCartesian(new String[] {posType, "", ""}, s);
      toECR(t, s);
      double[] g = GeodeticUtil.car2geo(s[0], s[1], s[2]);
      // car2geo's altitude, latitude, longitude order is reversed here into longitude, latitude,
      // altitude.
      buf[k] = g[2];
      buf[k + 1] = g[1];
      buf[k + 2] = g[0];
    }
  }

  /**
   * Converts positions from a TOP frame to ECR.
   * @param buf the positions, three values (x, y, z in metres) each, changed in place
   * @param first the first position to convert, counting from 1
   * @param n the number of positions
   * @param t the TOP frame
   */
  public static void top2ecr(double[] buf, int first, int n, Transform t) {
    double[][] m = t.topAxes();
    double[] o = GeodeticUtil.geo2car(t.top[0], t.top[1], t.top[2]);
    // first counts from 1, so first = 1 with n = 2 converts buf[0] to buf[5].
    for (int k = 3 * (first - 1); k < 3 * (first - 1 + n); k += 3) {
      double[] v = {buf[k], buf[k + 1], buf[k + 2]};
      for (int i = 0; i < 3; i++) buf[k + i] = m[0][i] * v[0] + m[1][i] * v[1] + m[2][i] * v[2] + o[i];
    }
  }

  /**
   * Converts positions from one TOP frame to another.
   * @param buf the positions, three values (x, y, z in metres) each, changed in place
   * @param first the first position to convert, counting from 1
   * @param n the number of positions
   * @param from the TOP frame they are in
   * @param to the TOP frame they go to
   */
  public static void top2top(double[] buf, int first, int n, Transform from, Transform to) {
    // Goes through ECR: top2ecr undoes the from frame, then the to origin is subtracted and the
    // result projected onto the to axes.
    top2ecr(buf, first, n, from);
    double[][] m = to.topAxes();
    double[] o = GeodeticUtil.geo2car(to.top[0], to.top[1], to.top[2]);
    for (int k = 3 * (first - 1); k < 3 * (first - 1 + n); k += 3) {
      double[] v = {buf[k] - o[0], buf[k + 1] - o[1], buf[k + 2] - o[2]};
      for (int i = 0; i < 3; i++) buf[k + i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
    }
  }

  /**
   * Converts ECR positions to geodetic ones.
   * @param buf the positions, three values (x, y, z in metres) each, changed in place to
   *     altitude (m), latitude and longitude (degrees)
   * @param first the first position to convert, counting from 1
   * @param n the number of positions
   */
  public static void car2geo(double[] buf, int first, int n) {
    for (int k = 3 * (first - 1); k < 3 * (first - 1 + n); k += 3) {
      System.arraycopy(GeodeticUtil.car2geo(buf[k], buf[k + 1], buf[k + 2]), 0, buf, k, 3);
    }
  }

  /**
   * Reorders geodetic positions from altitude, latitude, longitude to longitude, latitude,
   * altitude.
   * @param buf the positions, three values each, changed in place
   * @param n the number of positions, from the start of buf
   */
  public static void all2lla(double[] buf, int n) {
    for (int k = 0; k < 3 * n; k += 3) {
      double alt = buf[k];
      buf[k] = buf[k + 2];
      buf[k + 2] = alt;
    }
  }

  /**
   * Clips ECR positions that lie below the WGS-84 surface: each is moved along the straight
   * line towards the apex to where that line meets the surface, or, when the apex is below the
   * surface too, straight up onto the surface.
   * @param buf the positions, three values (x, y, z in metres) each, changed in place
   * @param off the index in buf of the first position
   * @param n the number of positions
   * @param apex the ECR position the lines run to
   * @param mode the plot's drawing mode (the clipping is the same in every mode)
   * @param trim true when the plot trims the cone to the surface (the clipping is the same)
   * @param p the cone's first point (not needed: apex gives the line)
   * @param angle the cone's half angle, in degrees (not needed: apex gives the line)
   */
  public static void clipAtEarth(double[] buf, int off, int n, double[] apex, int mode, boolean trim,
      Position p, double angle) {
    // Decided once per call. Points go along the line to the apex only when the apex is at or
    // above the surface, so that the altitude changes sign between them.
    boolean apexAbove = GeodeticUtil.car2geo(apex[0], apex[1], apex[2])[0] >= 0;
    for (int k = off; k < off + 3 * n; k += 3) {
      double[] g = GeodeticUtil.car2geo(buf[k], buf[k + 1], buf[k + 2]);
      if (g[0] >= 0) continue;
      double[] c;
      if (apexAbove) {
        // The altitude along the line changes sign once between the apex and the point.
        double lo = 0;
        double hi = 1;
        double[] d = {buf[k] - apex[0], buf[k + 1] - apex[1], buf[k + 2] - apex[2]};
        // Sixty halvings shrink the bracket to 2^-60 of the line's length, below double precision.
        // lo always holds a point at or above the surface.
        for (int i = 0; i < 60; i++) {
          double mid = (lo + hi) / 2;
          double alt = GeodeticUtil.car2geo(apex[0] + mid * d[0], apex[1] + mid * d[1],
              apex[2] + mid * d[2])[0];
          if (alt >= 0) lo = mid;
          else hi = mid;
        }
        c = new double[] {apex[0] + lo * d[0], apex[1] + lo * d[1], apex[2] + lo * d[2]};
      }
      else {
        // Keeps the latitude and longitude and sets the altitude to 0.
        c = GeodeticUtil.geo2car(0, g[1], g[2]);
      }
      System.arraycopy(c, 0, buf, k, 3);
    }
  }

  /**
   * @param p a place: geographic, or (in frame 0) Earth-centred Cartesian
   * @param q another place
   * @return the great-circle distance between them on the sphere of the WGS-84 mean radius
   *     (2A+B)/3, in metres
   */
  public static double greatArc(Position p, Position q) {
    double[] a = latLon(p);
    double[] b = latLon(q);
    // The haversine formula; min(1, ...) keeps asin within its domain when rounding pushes h
    // slightly above 1.
    double h = Math.pow(Math.sin((b[0] - a[0]) / 2), 2)
        + Math.cos(a[0]) * Math.cos(b[0]) * Math.pow(Math.sin((b[1] - a[1]) / 2), 2);
    return (2 * GeodeticUtil.A + GeodeticUtil.B) / 3 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
  }

  /** @return the place's latitude and longitude, in radians */
  static double[] latLon(Position p) {
    // Any frame other than 0 uses lat and lon as given; frame 0 converts x, y and z to geodetic
    // first.
    if (p.referenceFrame != 0) return new double[] {Math.toRadians(p.lat), Math.toRadians(p.lon)};
    double[] g = GeodeticUtil.car2geo(p.x, p.y, p.z);
    return new double[] {Math.toRadians(g[1]), Math.toRadians(g[2])};
  }

  /** @return true when a plot draws each cone with every algorithm on the compare list */
  public static boolean getCompareConeCode() {
    return COMPARE_LIST.length > 0;
  }

  /**
   * @param code a cone algorithm
   * @return true when it is on the compare list
   */
  public static boolean isOnCompareList(int code) {
    for (int c : COMPARE_LIST) {
      if (c == code) return true;
    }
    return false;
  }

  /** @return true when cones are drawn with the legacy algorithm */
  public static boolean getUseLegacyConeCode() {
    return useLegacyConeCode;
  }

  /** @param use true to draw cones with the legacy algorithm */
  public static void setUseLegacyConeCode(boolean use) {
    useLegacyConeCode = use;
  }

  /** @return true when cones are drawn with the spherical algorithm */
  public static boolean getUseSphericalConeCode() {
    return useSphericalConeCode;
  }

  /** @param use true to draw cones with the spherical algorithm */
  public static void setUseSphericalConeCode(boolean use) {
    useSphericalConeCode = use;
  }
}
