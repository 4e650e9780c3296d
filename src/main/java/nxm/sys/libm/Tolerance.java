/*
 * Both public tests call near with their own tolerance; near settles exact and special values
 * first, then compares the difference with the tolerance scaled by the larger magnitude.
 */
package nxm.sys.libm;

/**
 * Comparisons of doubles that forgive rounding: two values are equal when they differ by no
 * more than a tolerance times the larger of 1 and their magnitudes (so near zero the tolerance
 * is absolute, and relative elsewhere). Equal infinities and two NaNs are equal.
 */
public class Tolerance {
  /** The tolerance of {@link #equals(double,double)}: rounding of a few arithmetic steps. */
  private static final double TIGHT = 1e-12;
  /** The tolerance of {@link #equalsWithTolerance(double,double)}. */
  private static final double LOOSE = 1e-6;

  private Tolerance() {
  }

  /**
   * @param a a value
   * @param b another value
   * @return true when they differ by rounding only (a relative 1e-12)
   */
  public static boolean equals(double a, double b) {
    return near(a, b, TIGHT);
  }

  /**
   * @param a a value
   * @param b another value
   * @return true when they differ by at most a relative 1e-6
   */
  public static boolean equalsWithTolerance(double a, double b) {
    return near(a, b, LOOSE);
  }

  private static boolean near(double a, double b, double tol) {
    // Double.compare makes NaN equal to NaN, and the == test makes 0.0 equal to -0.0, which
    // compare alone keeps apart.
    if (Double.compare(a, b) == 0 || a == b) return true;
    // Needed because an infinite value would pass the scaled test: with a infinite, the bound tol
    // times |a| is infinite too.
    if (Double.isInfinite(a) || Double.isInfinite(b)) return false;
    // E.g. with 1e-6, 1e6 and 1e6 + 0.5 are equal (0.5 is within 1), and 0 and 1e-7 are equal as
    // the scale is at least 1.
    return Math.abs(a - b) <= tol * Math.max(1, Math.max(Math.abs(a), Math.abs(b)));
  }
}
