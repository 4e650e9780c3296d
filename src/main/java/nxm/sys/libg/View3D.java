/*
 * Draws 3-D data by moving each point by a centre, scaling it into a unit box, and keeping its
 * components along the first two rows of an orthonormal turning matrix, which then map to pixels.
 * setup works out the centre and scales from the plot's outer range, and must run before project
 * or pix2rwc give sensible results. rotate and setObserver both rewrite the shared matrix rot and
 * then ask the plot to redraw. pix2rwc undoes project for points in the plane through the centre,
 * using the transpose of rot.
 */
package nxm.sys.libg;

/**
 * The 3-D views: XYZ (view 9) and the 3-D graph (view 15). The data are scaled about a centre into
 * a unit box, turned by the view's rotation, and drawn as an orthographic picture whose X and Y
 * follow the plot's mxx/mxb and myy/myb (the range is -1.2..1.2, or -2.5..2.5 in view 15). In
 * view 9 each axis is scaled on its own over the plot's outer range; in view 15 the centre is the
 * origin and one scale serves all three axes, so shapes keep their proportions.
 */
public class View3D extends View {
  /** Rows are the screen's right, up and toward-the-observer directions in the scaled data. */
  private final double[][] rot = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
  /**
   * The centre and the scale for each axis: (x - cx) * sx falls in -1..1 over the outer range; in
   * view 15 the three scales are always equal.
   */
  private double cx, cy, cz, sx = 1, sy = 1, sz = 1;

  /**
   * @param mp the plot this view draws into
   */
  public View3D(MPlot mp) {
    super(mp);
  }

  @Override
  public void setup() {
    super.setup();
    if (MP.view == 15) {
      // m is the largest size of any outer bound; for x -3..2, y -1..1 and z 0..5, m is 5 and
      // every scale is 0.2, so all points fall inside the -1..1 cube. When all bounds are zero,
      // the scale stays 1, which avoids dividing by zero.
      double m = Math.max(Math.max(Math.max(Math.abs(MP.orx1), Math.abs(MP.orx2)),
          Math.max(Math.abs(MP.ory1), Math.abs(MP.ory2))), Math.max(Math.abs(MP.orz1), Math.abs(MP.orz2)));
      cx = cy = cz = 0;
      sx = sy = sz = m > 0 ? 1 / m : 1;
    } else {
      cx = (MP.orx1 + MP.orx2) / 2;
      cy = (MP.ory1 + MP.ory2) / 2;
      cz = (MP.orz1 + MP.orz2) / 2;
      // Dividing 2 by the width maps the range onto -1..1; for x 10..30 the centre is 20 and the
      // scale is 0.1, so 30 maps to 1. A range of zero width keeps scale 1.
      sx = MP.orx2 != MP.orx1 ? 2 / Math.abs(MP.orx2 - MP.orx1) : 1;
      sy = MP.ory2 != MP.ory1 ? 2 / Math.abs(MP.ory2 - MP.ory1) : 1;
      sz = MP.orz2 != MP.orz1 ? 2 / Math.abs(MP.orz2 - MP.orz1) : 1;
    }
  }

  /**
   * Turns the view by three angles in degrees, about the screen's own axes: roll about the line of
   * sight, then yaw about the vertical, then pitch about the horizontal.
   * @param angles roll, yaw and pitch
   */
  public void rotate(double[] angles) {
    // Each turn acts on the axes left by the one before, so the same angles in another order give
    // a different view.
    turn(2, Math.toRadians(angles[0]));
    turn(1, Math.toRadians(angles[1]));
    turn(0, Math.toRadians(angles[2]));
    // Brings the rows back to unit length and right angles, so rounding from repeated turns does
    // not build up.
    orthonormalize();
    MP.refresh();
  }

  /**
   * Gives the picture units per data unit along X.
   * @return the scale
   */
  public double getScale() {
    // In view 15 this is also the scale of Y and Z; in view 9 it covers X only.
    return sx;
  }

  /**
   * Gives the observer's direction: the unit vector, in the scaled data, that points from the
   * centre toward the observer.
   * @param obs receives the vector
   */
  @Override
  public void getObserver(double[] obs) {
    obs[0] = rot[2][0];
    obs[1] = rot[2][1];
    obs[2] = rot[2][2];
  }

  /**
   * Places the observer in a direction from the centre, keeping the Z axis upright where it can.
   * @param obs the direction (need not be a unit vector)
   * @return true when the view turned
   */
  @Override
  public boolean setObserver(double[] obs) {
    if (obs == null || obs.length < 3) return false;
    double r = Math.sqrt(obs[0] * obs[0] + obs[1] * obs[1] + obs[2] * obs[2]);
    if (r == 0) return false;
    double[] f = {obs[0] / r, obs[1] / r, obs[2] / r};
    // The screen's right is up x f; when f is along Z, Y stands in for up.
    double[] up = Math.abs(f[2]) > 0.999999 ? new double[] {0, 1, 0} : new double[] {0, 0, 1};
    double[] right = cross(up, f);
    double n = Math.sqrt(dot(right, right));
    for (int k = 0; k < 3; k++) right[k] /= n;
    double[] top = cross(f, right);
    // The view counts as unchanged only when the new frame matches the old one exactly, component
    // by component.
    if (java.util.Arrays.equals(rot[2], f) && java.util.Arrays.equals(rot[0], right)) return false;
    rot[0] = right;
    rot[1] = top;
    rot[2] = f;
    MP.refresh();
    return true;
  }

  @Override
  protected boolean project(double x, double y, double z, double[] out) {
    // The depth along rot[2] is dropped, which makes the picture orthographic.
    double u = (x - cx) * sx, v = (y - cy) * sy, w = (z - cz) * sz;
    out[0] = (rot[0][0] * u + rot[0][1] * v + rot[0][2] * w) * MP.mxx + MP.mxb;
    out[1] = (rot[1][0] * u + rot[1][1] * v + rot[1][2] * w) * MP.myy + MP.myb;
    return true;
  }

  /**
   * Converts a pixel back to the data point under it that lies in the plane through the centre
   * facing the observer.
   * @param pix the column and row
   * @param rwc receives x, y and z
   */
  @Override
  public void pix2rwc(MPoint pix, double[] rwc) {
    // Undoes the pixel gain and offset; a zero gain gives 0 rather than dividing by zero.
    double a = MP.mxx == 0 ? 0 : (pix.x - MP.mxb) / MP.mxx;
    double b = MP.myy == 0 ? 0 : (pix.y - MP.myb) / MP.myy;
    // rot is orthonormal, so its transpose is its inverse; taking depth as 0 puts the point in the
    // plane through the centre, and the scale and centre are then undone.
    rwc[0] = (rot[0][0] * a + rot[1][0] * b) / sx + cx;
    rwc[1] = (rot[0][1] * a + rot[1][1] * b) / sy + cy;
    rwc[2] = (rot[0][2] * a + rot[1][2] * b) / sz + cz;
  }

  /** Turns the rows of rot about screen axis k (0 horizontal, 1 vertical, 2 line of sight). */
  private void turn(int k, double a) {
    // A zero angle would leave rot as it is, so the turn is skipped.
    if (a == 0) return;
    // i and j are the two other screen axes; for k = 2, the right and up rows turn within the
    // screen.
    int i = (k + 1) % 3, j = (k + 2) % 3;
    double c = Math.cos(a), s = Math.sin(a);
    for (int m = 0; m < 3; m++) {
      double ri = rot[i][m], rj = rot[j][m];
      // A plane rotation of the pair of rows; at 90 degrees the new row i is minus the old row j,
      // and the new row j is the old row i.
      rot[i][m] = c * ri - s * rj;
      rot[j][m] = s * ri + c * rj;
    }
  }

  /** Removes the drift that many small turns leave in rot (Gram-Schmidt). */
  private void orthonormalize() {
    // a and b are the rows of rot themselves, so dividing them in place changes rot; row 2 is
    // rebuilt as a x b, which keeps the frame right-handed.
    double[] a = rot[0], b = rot[1];
    double n = Math.sqrt(dot(a, a));
    for (int k = 0; k < 3; k++) a[k] /= n;
    double d = dot(a, b);
    for (int k = 0; k < 3; k++) b[k] -= d * a[k];
    n = Math.sqrt(dot(b, b));
    for (int k = 0; k < 3; k++) b[k] /= n;
    rot[2] = cross(a, b);
  }

  private static double dot(double[] a, double[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  private static double[] cross(double[] a, double[] b) {
    return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }
}
