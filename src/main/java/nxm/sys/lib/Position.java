/*
 * Holds one place and a time in public fields, with two sets of coordinates that the methods keep
 * in step: setGeo fills the longitude, latitude and altitude and copies them into x, y and z,
 * while setCar fills only x, y and z. car2geo links the two by converting Cartesian coordinates
 * through GeodeticUtil and then going through setGeo, so afterwards both sets agree and the frame
 * is 1.
 */
package nxm.sys.lib;

/**
 * A place, in one of the plot's reference frames, with a time.
 * <p>
 * In frame 0 (plain) and frame 2 (a 3-D graph), x, y and z are the coordinates; for a place on
 * the Earth in frame 0 they are Earth-centred Cartesian metres (ECR, as in {@link GeodeticUtil}).
 * In frame 1 (geographic), lon, lat (degrees) and alt (metres above WGS-84) hold the place, and
 * x, y and z hold the same longitude, latitude and altitude.
 */
public class Position {
  /** The first coordinate: x, or the longitude in frame 1. */
  public double x;
  /** The second coordinate: y, or the latitude in frame 1. */
  public double y;
  /** The third coordinate: z, or the altitude in frame 1. */
  public double z;
  /** The time, in seconds. */
  public double t;
  /** The longitude, in degrees. */
  public double lon;
  /** The geodetic latitude, in degrees. */
  public double lat;
  /** The altitude above the WGS-84 ellipsoid, in metres. */
  public double alt;
  /** The reference frame: 0 plain, 1 geographic, 2 a 3-D graph. */
  public int referenceFrame;

  /** Makes the place 0, 0, 0 in frame 0. */
  public Position() {
  }

  /** @param referenceFrame the reference frame: 0 plain, 1 geographic, 2 a 3-D graph */
  public Position(int referenceFrame) {
    // Only the frame is set; every coordinate and the time start at 0.
    this.referenceFrame = referenceFrame;
  }

  /**
   * @param alt the altitude, in metres
   * @param lat the latitude, in degrees
   * @param lon the longitude, in degrees
   * @return a geographic place (frame 1)
   */
  public static Position fromGeo(double alt, double lat, double lon) {
    Position p = new Position();
    p.setGeo(alt, lat, lon);
    return p;
  }

  /**
   * Sets a geographic place and frame 1; x, y and z become the longitude, latitude and altitude.
   * @param alt the altitude, in metres
   * @param lat the latitude, in degrees
   * @param lon the longitude, in degrees
   */
  public void setGeo(double alt, double lat, double lon) {
    this.alt = alt;
    this.lat = lat;
    this.lon = lon;
    // x, y and z get the longitude, latitude and altitude in that order, the reverse of the
    // argument order; for example setGeo(100, 45, -70) gives x -70, y 45 and z 100.
    x = lon;
    y = lat;
    z = alt;
    referenceFrame = 1;
  }

  /**
   * Sets a geographic place from an array, as {@link #setGeo(double,double,double)} does.
   * @param lla the longitude, latitude (degrees) and, when there is a third value, altitude (m)
   */
  public void setGeoLLA(double[] lla) {
    // The array is read in the reverse of setGeo's argument order; an array of two values gives
    // altitude 0, and one with fewer than two throws an ArrayIndexOutOfBoundsException.
    setGeo((lla.length > 2) ? lla[2] : 0, lla[1], lla[0]);
  }

  /**
   * Sets the coordinates and frame 0.
   * @param x the first coordinate
   * @param y the second coordinate
   * @param z the third coordinate
   */
  public void setCar(double x, double y, double z) {
    this.x = x;
    this.y = y;
    this.z = z;
    // lon, lat and alt keep what they held before, so after this call they need not match x, y and
    // z.
    referenceFrame = 0;
  }

  /**
   * Makes the place geographic (frame 1). A place in frame 1 stays as it is; otherwise x, y and
   * z are taken as Earth-centred Cartesian metres and converted to altitude, latitude and
   * longitude on WGS-84.
   */
  public void car2geo() {
    // Returning early keeps a geographic place from being read as Cartesian metres; a place in
    // frame 2 is converted just like one in frame 0.
    if (referenceFrame == 1) return;
    double[] g = GeodeticUtil.car2geo(x, y, z);
    // The result array is read as altitude, latitude and longitude, the order setGeo takes.
    setGeo(g[0], g[1], g[2]);
  }

  /** @return a copy of this place */
  public Position cloneOf() {
    // The frame goes through the constructor and every other field is copied, so changing the copy
    // leaves this place as it is.
    Position p = new Position(referenceFrame);
    p.x = x;
    p.y = y;
    p.z = z;
    p.t = t;
    p.lon = lon;
    p.lat = lat;
    p.alt = alt;
    return p;
  }

  /** @return the first coordinate */
  public double getX() {
    return x;
  }

  /** @return the second coordinate */
  public double getY() {
    return y;
  }

  /** @return the third coordinate */
  public double getZ() {
    return z;
  }

  /** @return the longitude, in degrees */
  public double getLon() {
    return lon;
  }

  /** @return the latitude, in degrees */
  public double getLat() {
    return lat;
  }

  /** @return the altitude, in metres */
  public double getAlt() {
    return alt;
  }
}
