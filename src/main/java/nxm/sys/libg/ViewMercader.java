/*
 * Maps longitude straight through mxx/mxb, and maps latitude through its Mercator height, spread
 * linearly between the heights of the plot's Y bounds ry1 and ry2 onto rows iy2..iy1. project and
 * ry2iy share row; iy2ry and pix2rwc invert it through mer2lat.
 */
package nxm.sys.libg;

/**
 * The Mercator map (view 12): X is the longitude, drawn linearly; Y is the latitude, drawn at its
 * Mercator height, ln(tan(45 + lat/2)) taken in degrees so that it matches the longitude scale
 * at the equator.
 */
public class ViewMercader extends View {
  /** The highest latitude drawn: its Mercator height is 180, so the whole world is square. */
  private static final double MAX_LAT = Math.toDegrees(Math.atan(Math.sinh(Math.PI)));

  /**
   * @param mp the plot this view draws into
   */
  public ViewMercader(MPlot mp) {
    super(mp);
  }

  /**
   * Gives the Mercator height of a latitude; latitudes past about 85.05 degrees are held there.
   * @param lat the latitude in degrees
   * @return the height in degrees of the equator's scale
   */
  public static double lat2mer(double lat) {
    // The clamp keeps tan finite; at 90 degrees the height would be infinite.
    double r = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
    return Math.toDegrees(Math.log(Math.tan(Math.PI / 4 + r / 2)));
  }

  /**
   * Gives the latitude of a Mercator height (the inverse of {@link #lat2mer(double)}).
   * @param mer the height in degrees of the equator's scale
   * @return the latitude in degrees
   */
  public static double mer2lat(double mer) {
    return Math.toDegrees(2 * Math.atan(Math.exp(Math.toRadians(mer))) - Math.PI / 2);
  }

  /**
   * Gives the row of a latitude: the plot's Y range (MP.ry1..ry2, in latitude) spans the rows
   * iy2..iy1 in Mercator height.
   * @param y the latitude in degrees
   * @return the row
   */
  public int ry2iy(double y) {
    // The cast drops the fraction, rounding toward zero.
    return (int) row(y);
  }

  /**
   * Gives the latitude of a row (the inverse of {@link #ry2iy(double)}).
   * @param iy the row
   * @return the latitude in degrees
   */
  public double iy2ry(int iy) {
    double m1 = lat2mer(MP.ry1), m2 = lat2mer(MP.ry2);
    // When iy1 equals iy2, every row gives ry1, which avoids dividing by zero.
    if (MP.iy1 == MP.iy2) return MP.ry1;
    // Linear in Mercator height; with bounds of plus or minus MAX_LAT and rows 0..360, row 180
    // gives a height of -180 + 180 = 0, which is latitude 0.
    return mer2lat(m1 + (iy - MP.iy2) * (m2 - m1) / (MP.iy1 - MP.iy2));
  }

  @Override
  protected boolean project(double x, double y, double z, double[] out) {
    out[0] = x * MP.mxx + MP.mxb;
    out[1] = row(y);
    return true;
  }

  @Override
  public void pix2rwc(MPoint pix, double[] rwc) {
    rwc[0] = MP.mxx == 0 ? 0 : (pix.x - MP.mxb) / MP.mxx;
    rwc[1] = iy2ry(pix.y);
    rwc[2] = 0;
  }

  /** The fractional row of a latitude. */
  private double row(double y) {
    double m1 = lat2mer(MP.ry1), m2 = lat2mer(MP.ry2);
    // Bounds with the same height, such as two latitudes both clamped past MAX_LAT, put every
    // latitude on row iy2.
    if (m1 == m2) return MP.iy2;
    return MP.iy2 + (lat2mer(y) - m1) * (MP.iy1 - MP.iy2) / (m2 - m1);
  }
}
