/*
 * Projects a longitude and latitude onto the orthographic disc of unit radius centred on (lon,
 * lat), then maps that disc to pixels. setup caches the sine and cosine of the centre's latitude,
 * which project uses; setObserver updates lon, lat and alt and reruns setup before the redraw.
 * pix2rwc inverts the projection with the inverse orthographic formulas, working from lat
 * directly.
 */
package nxm.sys.libg;

/**
 * The globe (view 13): an orthographic picture of the unit sphere seen from far above the point
 * (lon, lat). X is the longitude and Y the latitude in degrees; the plot's range (-1.2..1.2
 * unzoomed) holds the picture, whose pixels follow the plot's mxx/mxb and myy/myb. Points on the
 * far side are hidden.
 */
public class ViewGeo extends View {
  /** The latitude of the globe's centre, in degrees. */
  public double lat;
  /** The longitude of the globe's centre, in degrees. */
  public double lon;
  /** The observer's third value (altitude), kept as given to {@link #setObserver(double[])}. */
  private double alt;
  /**
   * Cached by setup; the starting values are those of latitude 0.
   */
  private double sinLat = 0, cosLat = 1;

  /**
   * @param mp the plot this view draws into
   */
  public ViewGeo(MPlot mp) {
    super(mp);
  }

  @Override
  public void setup() {
    super.setup();
    sinLat = Math.sin(Math.toRadians(lat));
    cosLat = Math.cos(Math.toRadians(lat));
  }

  @Override
  protected boolean project(double x, double y, double z, double[] out) {
    // p is the point's latitude and d its longitude east of the centre, both in radians.
    double p = Math.toRadians(y), d = Math.toRadians(x - lon);
    double cp = Math.cos(p), sp = Math.sin(p), cd = Math.cos(d);
    // u is the eastward offset on the disc and w the northward offset.
    double u = cp * Math.sin(d);
    double w = cosLat * sp - sinLat * cp * cd;
    // The dot product of the point with the direction to the observer; for a centre at (0, 0), a
    // point at longitude 120 gives cos 120 = -0.5 and is hidden.
    boolean seen = sinLat * sp + cosLat * cp * cd >= 0;
    if (!seen) {
      // The nearest place the observer sees is on the rim, in the same direction.
      double r = Math.hypot(u, w);
      // A point exactly opposite the centre has no direction on the disc, so the rim point at u =
      // 1 is used.
      if (r == 0) {
        u = 1;
      } else {
        u /= r;
        w /= r;
      }
    }
    out[0] = u * MP.mxx + MP.mxb;
    out[1] = w * MP.myy + MP.myb;
    // false marks the point as hidden, while out still holds its place on the rim.
    return seen;
  }

  /**
   * Converts a pixel back to the longitude and latitude under it; a pixel off the globe gives the
   * place on the rim in its direction.
   * @param pix the column and row
   * @param rwc receives the longitude, the latitude and 0
   */
  @Override
  public void pix2rwc(MPoint pix, double[] rwc) {
    double u = MP.mxx == 0 ? 0 : (pix.x - MP.mxb) / MP.mxx;
    double w = MP.myy == 0 ? 0 : (pix.y - MP.myb) / MP.myy;
    // r is the distance from the disc's centre, and c the angle from the centre; limiting r to 1
    // makes any pixel off the disc give 90 degrees.
    double r = Math.hypot(u, w);
    double p0 = Math.toRadians(lat);
    if (r == 0) {
      rwc[0] = lon;
      rwc[1] = lat;
    } else {
      double c = Math.asin(Math.min(1, r));
      double sc = Math.sin(c), cc = Math.cos(c);
      // For a centre at (0, 0) and u = 0.5, w = 0: c is 30 degrees, p is 0, and atan2(0.25, 0.433)
      // gives a longitude of 30.
      double p = Math.asin(cc * Math.sin(p0) + w * sc * Math.cos(p0) / r);
      double l = Math.toDegrees(Math.atan2(u * sc, r * cc * Math.cos(p0) - w * sc * Math.sin(p0))) + lon;
      // Wraps the longitude into -180..180; 190 becomes -170.
      rwc[0] = l - 360 * Math.rint(l / 360);
      rwc[1] = Math.toDegrees(p);
    }
    rwc[2] = 0;
  }

  /**
   * Gives the observer: the longitude and latitude of the globe's centre and the altitude.
   * @param obs receives lon, lat and alt
   */
  @Override
  public void getObserver(double[] obs) {
    obs[0] = lon;
    obs[1] = lat;
    obs[2] = alt;
  }

  /**
   * Turns the globe to centre on a place; the latitude is held within -90..90 and the longitude
   * taken into -180..180.
   * @param obs lon and lat, optionally alt
   * @return true when the globe turned
   */
  @Override
  public boolean setObserver(double[] obs) {
    if (obs == null || obs.length < 2) return false;
    // rint picks the nearest multiple of 360, so 270 becomes -90; 540 becomes -180.
    double l = obs[0] - 360 * Math.rint(obs[0] / 360);
    double p = Math.max(-90, Math.min(90, obs[1]));
    // The altitude stays as it was when only two values are given.
    double a = obs.length > 2 ? obs[2] : alt;
    if (l == lon && p == lat && a == alt) return false;
    lon = l;
    lat = p;
    alt = a;
    // Reruns setup so that project sees the new latitude's sine and cosine.
    setup();
    MP.refresh();
    return true;
  }
}
