/*
 * Turns an angle and a distance into the flat point (r cos, r sin) and then into pixels; pix2rwc
 * reverses this with atan2 and hypot.
 */
package nxm.sys.libg;

/**
 * The polar view (view 10): X is an angle in degrees, counted anticlockwise from the right, and Y
 * the distance from the centre. The plot's square range centred on zero holds the flat picture.
 */
public class ViewPolar extends View {

  /**
   * @param mp the plot this view draws into
   */
  public ViewPolar(MPlot mp) {
    super(mp);
  }

  @Override
  protected boolean project(double x, double y, double z, double[] out) {
    double a = Math.toRadians(x);
    // For x = 90 and y = 2, the flat point is (0, 2).
    out[0] = y * Math.cos(a) * MP.mxx + MP.mxb;
    out[1] = y * Math.sin(a) * MP.myy + MP.myb;
    return true;
  }

  /**
   * Converts a pixel back to an angle in degrees (-180..180) and a distance.
   * @param pix the column and row
   * @param rwc receives the angle, the distance and 0
   */
  @Override
  public void pix2rwc(MPoint pix, double[] rwc) {
    double u = MP.mxx == 0 ? 0 : (pix.x - MP.mxb) / MP.mxx;
    double w = MP.myy == 0 ? 0 : (pix.y - MP.myb) / MP.myy;
    // The distance that comes back is never negative, so a negative y from project returns as a
    // positive distance with the angle turned by 180.
    rwc[0] = Math.toDegrees(Math.atan2(w, u));
    rwc[1] = Math.hypot(u, w);
    rwc[2] = 0;
  }
}
