/*
 * Element-wise arithmetic on Data buffers: every value is read as a double at its scalar index
 * times the buffer's bytes per scalar, then written in the taking buffer's type. A buffer's spa
 * gives scalars per element, with 2 marking complex, and the public methods choose real or complex
 * paths from it. Every read and write goes through get and put. Real results written to complex
 * outputs go through putReal, so their imaginary parts are zero. Fixed modes are checked first,
 * and any other mode throws MidasException before anything is written.
 */
package nxm.sys.lib;

/**
 * Operations on data buffers, element by element, for real (S) and complex (C) buffers of any
 * numeric type: each value is worked in double precision and stored in the type of the buffer
 * that takes it. An operation counts elements of its operands' own formats and touches no
 * element past the count. An output may be one of the inputs.
 */
public class DataOp {
  /** The names of the windows of {@link #getWindow(String,int,double,Midas)}. */
  public static final String windowList =
      "Rectangular,Bartlett,Hanning,Hamming,Blackman,BlackmanHarris";

  /** The smallest power that {@link #dbf} and {@link #dblogb} take: smaller ones give its log. */
  private static final double FLOOR = 1e-20;

  /**
   * Makes a window of n points. Each is periodic (its period is n, as suits a transform of n
   * points): Rectangular 1; Bartlett 1-|2i/n-1|; Hanning 0.5-0.5c1; Hamming 0.54-0.46c1;
   * Blackman 0.42-0.5c1+0.08c2; BlackmanHarris 0.35875-0.48829c1+0.14128c2-0.01168c3; where
   * ck = cos(2*pi*k*i/n).
   * @param name the window's name from {@link #windowList}, in any case, or its start
   * @param n the number of points
   * @param scale the factor of every point
   * @param M the context that reports an unknown name
   * @return an SD buffer of n points
   */
  public static Data getWindow(String name, int n, double scale, Midas M) {
    // Only a result of 1 or more is taken as a match, and that value less one indexes terms in
    // windowList's order.
    int w = Parser.find(windowList, name, -1, 0, 1);
    if (w < 1) M.error("Window " + name + " is not one of " + windowList);
    double[][] terms = {{1}, {}, {0.5, 0.5}, {0.54, 0.46}, {0.42, 0.5, 0.08},
        {0.35875, 0.48829, 0.14128, 0.01168}};
    // Should the error call return, a bad name falls back to index 0, the Rectangular terms.
    double[] t = terms[Math.max(0, w - 1)];
    // A zero or negative n gives an empty window, so the division by n below never runs.
    double[] v = new double[Math.max(0, n)];
    for (int i = 0; i < v.length; i++) {
      double p = 2 * Math.PI * i / n;
      // Only Bartlett (w 2) starts from the triangle, and its empty terms add nothing: n 4, i 1
      // gives 1-|0.5-1| = 0.5.
      double s = (w == 2) ? 1 - Math.abs(2.0 * i / n - 1) : 0;
      // The cosine terms alternate in sign.
      for (int k = 0; k < t.length; k++) s += ((k % 2 == 0) ? 1 : -1) * t[k] * Math.cos(k * p);
      v[i] = s * scale;
    }
    return new Data(v);
  }

  /**
   * Sums elements.
   * @param in the buffer
   * @param out the buffer whose first element takes the sum
   * @param n the number of elements of in
   */
  public static void sum(Data in, Data out, int n) {
    // Each scalar position c is summed on its own, so a complex buffer's real sum lands in out's
    // scalar 0 and its imaginary sum in scalar 1.
    for (int c = 0; c < in.spa; c++) {
      double s = 0;
      for (int i = 0; i < n; i++) s += get(in, i * in.spa + c);
      put(out, c, s);
    }
  }

  /**
   * Scales elements: out = in * f.
   * @param in the buffer
   * @param out the buffer that takes the result
   * @param n the number of elements
   * @param f the factor
   */
  public static void scale(Data in, Data out, int n, double f) {
    // The count is in scalars, n elements times in's scalars per element, so complex data scales
    // both parts.
    for (int i = 0; i < n * in.spa; i++) put(out, i, get(in, i) * f);
  }

  /**
   * Adds buffers: out = a + b, as many elements as both hold.
   * @param a the first buffer
   * @param b the second buffer; one element is added to every element of a
   * @param out the buffer that takes the result
   */
  public static void add(Data a, Data b, Data out) {
    // A one-element b is spread over all of a; otherwise the shorter length bounds the count.
    add(a, b, out, (b.size == 1) ? a.size : Math.min(a.size, b.size));
  }

  /**
   * Adds buffers: out = a + b.
   * @param a the first buffer
   * @param b the second buffer, of the same mode; one element is added to every element of a
   * @param out the buffer that takes the result
   * @param n the number of elements
   */
  public static void add(Data a, Data b, Data out, int n) {
    // With one element of b, i % nb cycles its parts: for complex a, a's scalar 4 takes b's scalar
    // 0 and scalar 5 takes scalar 1.
    int nb = (b.size == 1) ? b.spa : n * b.spa;
    for (int i = 0; i < n * a.spa; i++) put(out, i, get(a, i) + get(b, i % nb));
  }

  /**
   * Multiplies buffers, as many elements as both hold: real by real gives real; real by
   * complex (either way round) scales the complex elements; complex by complex gives their
   * complex product.
   * @param a the first buffer
   * @param b the second buffer
   * @param out the buffer that takes the result, complex if either input is
   */
  public static void mul(Data a, Data b, Data out) {
    int n = Math.min(a.size, b.size);
    if (a.spa == 2 && b.spa == 2) {
      mul(a, b, out, n, false);
      return;
    }
    // The swap leaves a real, so one loop covers real by real and either order of real by complex,
    // each element of a scaling every scalar of b's element.
    if (a.spa == 2) {
      Data t = a;
      a = b;
      b = t;
    }
    for (int i = 0; i < n; i++) {
      double f = get(a, i);
      for (int c = 0; c < b.spa; c++) put(out, i * b.spa + c, f * get(b, i * b.spa + c));
    }
  }

  /**
   * Multiplies complex buffers as a mode says.
   * @param a the first buffer, complex
   * @param b the second buffer, complex
   * @param out the buffer that takes the result, complex
   * @param n the number of elements
   * @param mode 2594, the one mode there is: a times the conjugate of b (a cross spectrum)
   * @throws MidasException for another mode
   */
  public static void mul(Data a, Data b, Data out, int n, int mode) {
    // Any other mode throws before out is touched.
    if (mode != 2594) throw new MidasException("Unknown multiply mode " + mode);
    mul(a, b, out, n, true);
  }

  private static void mul(Data a, Data b, Data out, int n, boolean conj) {
    double sign = conj ? -1 : 1;
    for (int i = 0; i < n; i++) {
      double ar = get(a, 2 * i);
      double ai = get(a, 2 * i + 1);
      double br = get(b, 2 * i);
      // conj flips the sign of b's imaginary part: (1+2i) times the conjugate of (3+4i) gives 3+8
      // = 11 and -4+6 = 2.
      double bi = sign * get(b, 2 * i + 1);
      put(out, 2 * i, ar * br - ai * bi);
      put(out, 2 * i + 1, ar * bi + ai * br);
    }
  }

  /**
   * Takes magnitudes, |x|, of all elements.
   * @param in the buffer, real or complex
   * @param out the buffer that takes them: a real one, or a complex one in its real parts (with
   *     imaginary parts 0)
   */
  public static void mag(Data in, Data out) {
    // power gives |x|^2, so the square root yields the magnitude; a complex 3+4i gives 5.
    for (int i = 0; i < in.size; i++) putReal(out, i, Math.sqrt(power(in, i)));
  }

  /**
   * Takes squared magnitudes, |x|^2 (powers), of all elements.
   * @param in the buffer, real or complex
   * @param out the buffer that takes them: a real one, or a complex one in its real parts (with
   *     imaginary parts 0)
   */
  public static void mag2(Data in, Data out) {
    for (int i = 0; i < in.size; i++) putReal(out, i, power(in, i));
  }

  /**
   * Copies elements, as many scalars as both buffers hold, into the type of dst.
   * @param src the buffer to copy
   * @param dst the buffer that takes the copy
   */
  public static void copy(Data src, Data dst) {
    // Counted in scalars, not elements, so a real source into a complex destination fills scalars
    // in order, not just real parts.
    int n = Math.min(src.size * src.spa, dst.size * dst.spa);
    for (int i = 0; i < n; i++) put(dst, i, get(src, i));
  }

  /**
   * Zeroes elements; those past the end of the buffer are left out.
   * @param d the buffer
   * @param off the first element
   * @param n the number of elements
   */
  public static void zero(Data d, int off, int n) {
    // Element bounds become byte offsets through bytes per element and are clamped to the byte
    // array, so an off past the end zeroes nothing.
    int from = Math.min(off * d.bpe, d.buf.length);
    int to = Math.min((off + n) * d.bpe, d.buf.length);
    java.util.Arrays.fill(d.buf, from, to, (byte)0);
  }

  /**
   * Makes real values complex.
   * @param in the buffer of n real scalars
   * @param out the buffer that takes 2n scalars, n complex elements with zero imaginary parts;
   *     it may be in, and its format is left as it is
   * @param n the number of values
   * @param mode 33, the one mode there is: real to complex with zero imaginary parts
   * @throws MidasException for another mode
   */
  public static void cmplx(Data in, Data out, int n, int mode) {
    if (mode != 33) throw new MidasException("Unknown complex mode " + mode);
    // From the end, so that out may be in.
    for (int i = n - 1; i >= 0; i--) {
      // Element i writes scalars 2i and 2i+1, never below i: for n 2, i 1 reads scalar 1 then
      // writes 3 and 2, and i 0 reads 0 then writes 1 and 0.
      double v = get(in, i);
      put(out, 2 * i + 1, 0);
      put(out, 2 * i, v);
    }
  }

  /**
   * Turns powers into decibels in place, 10*log10 of each (a power below 1e-20 counts as 1e-20,
   * -200 dB). A complex element's power is |x|^2; its real part takes the decibels and its
   * imaginary part 0.
   * @param d the buffer
   * @param n the number of elements
   * @param mode 0, the one mode there is: the elements are powers
   * @throws MidasException for another mode
   */
  public static void dbf(Data d, int n, int mode) {
    if (mode != 0) throw new MidasException("Unknown decibel mode " + mode);
    // Passing d as both in and out works because each element's scalars are read before those same
    // scalars are written; a power of 100 gives 20 dB.
    log10(d, d, n, 10);
  }

  /**
   * Takes the common log, log10, of powers (a power below 1e-20 counts as 1e-20). A complex
   * element's power is |x|^2; its real part takes the log and its imaginary part 0.
   * @param in the buffer of powers
   * @param out the buffer that takes the logs
   */
  public static void dblogb(Data in, Data out) {
    log10(in, out, in.size, 1);
  }

  private static void log10(Data in, Data out, int n, double f) {
    for (int i = 0; i < n; i++) {
      // Real values are taken as powers already; only complex elements are squared through power.
      double p = (in.spa == 2) ? power(in, i) : get(in, i);
      // The floor keeps log10 off zero and negatives: a power of 0 gives log10 of 1e-20, which is
      // -20, times f.
      putReal(out, i, f * Math.log10(Math.max(p, FLOOR)));
    }
  }

  /** Stores a real value as element i: of a complex buffer, as its real part, the other 0. */
  private static void putReal(Data d, int i, double v) {
    put(d, i * d.spa, v);
    // Only a complex buffer has its imaginary scalar cleared, so a reused output holds no stale
    // imaginary parts.
    if (d.spa == 2) put(d, 2 * i + 1, 0);
  }

  /** @return the power of element i: x^2 of a real one, |x|^2 of a complex one */
  private static double power(Data d, int i) {
    if (d.spa != 2) {
      double v = get(d, i);
      return v * v;
    }
    double r = get(d, 2 * i);
    double m = get(d, 2 * i + 1);
    return r * r + m * m;
  }

  private static double get(Data d, int scalar) {
    // The scalar index times bytes per scalar gives the byte offset, and type picks the
    // conversion.
    return Convert.getDouble(d.buf, scalar * d.bps, d.type);
  }

  private static void put(Data d, int scalar, double v) {
    Convert.putDouble(d.buf, scalar * d.bps, d.type, v);
  }
}
