/*
 * Checks the flags and size once in the constructor and builds a complex plan for n, or for n/2
 * when real; work then reads the buffer as doubles, checks its length, runs the plan (plus the
 * real split) and hands the result back to the buffer through uncast. Radix2 works out its
 * twiddles and bit reversal once; Bluestein owns a Radix2 of a padded power-of-two size and a
 * transformed chirp kernel, both made once. rotate only moves bytes and uses no plan.
 */
package nxm.sys.libm;

import nxm.sys.lib.Data;
import nxm.sys.lib.MidasException;

/**
 * A forward discrete Fourier transform of a fixed size, done in place on a data buffer:
 * {@code X[k] = sum over j of x[j]*exp(-2*pi*i*j*k/n)}, not normalized.
 * <p>
 * A size that is a power of two is done by an iterative radix-2 transform; any other size by
 * Bluestein's chirp-z method, which turns it into a radix-2 convolution. A real transform of
 * even size n runs a complex transform of size n/2 on the even and odd samples and splits the
 * result.
 * <p>
 * The flags: 8 forward (it must be set); 2 complex (n complex elements in, n out); 1 real (n
 * real scalars in, n even) with either 0x20 packed (n scalars out: X[0] and X[n/2], both real,
 * in the first two, then X[1] to X[n/2-1] as complex pairs) or 0x40 unpacked (n+2 scalars out:
 * X[0] to X[n/2] as complex pairs).
 */
public class Fft {
  private final int n;
  private final boolean real;
  private final boolean packed;
  private Complex plan;

  /**
   * Makes a transform.
   * @param n the size: the number of complex elements, or of real scalars
   * @param flags 8 (forward) with 2 (complex), or with 1 (real) and 0x20 (packed) or 0x40
   *     (unpacked), as the class describes
   * @throws MidasException when the size or the flags do not make a transform
   */
  public Fft(int n, int flags) {
    real = (flags & 1) != 0;
    packed = (flags & 0x20) != 0;
    // Exactly one of real (1) and complex (2) must go with forward (8), and a real transform needs
    // exactly one of packed (0x20) and unpacked (0x40); e.g. 8|1|0x20 passes and 8|2|1 fails.
    boolean ok = (flags & 8) != 0 && real != ((flags & 2) != 0)
        && (!real || packed != ((flags & 0x40) != 0));
    if (!ok) throw new MidasException("Bad FFT flags: " + flags);
    if (n < 1 || (real && n % 2 != 0)) throw new MidasException("Bad FFT size: " + n);
    this.n = n;
    // A real transform of n scalars runs as a complex one of n/2 pairs, so n = 6 uses a Bluestein
    // plan of 3 and n = 8 a radix-2 plan of 4.
    plan = Complex.make(real ? n / 2 : n);
  }

  /**
   * Transforms a buffer in place. Its format does not matter: its scalars are read and written
   * as the flags say (2n for a complex transform; n in and n, or n+2, out for a real one).
   * @param d the buffer
   * @throws MidasException when it has too few scalars
   */
  public void work(Data d) {
    double[] x = d.castD(true);
    // An unpacked real output needs two more scalars than the input, to hold X[n/2] as a pair: n =
    // 8 needs 10.
    int need = real ? (packed ? n : n + 2) : 2 * n;
    if (x.length < need) {
      throw new MidasException("FFT of size " + n + " needs " + need + " scalars, not " + x.length);
    }
    if (real) workReal(x);
    else plan.transform(x);
    d.uncast(x, true);
  }

  /** The real transform: the complex one of size n/2 on (x[2j], x[2j+1]), then the split. */
  private void workReal(double[] x) {
    int h = n / 2;
    plan.transform(x);
    // Z[0] is saved before the loop, since bins 0 and n/2 are both made from it at the end.
    double r0 = x[0];
    double i0 = x[1];
    // Bin k and bin h-k come from Z[k] and Z[h-k]; both are done in one step.
    for (int k = 1; k <= h / 2; k++) {
      int c = h - k;
      double zr = x[2 * k];
      double zi = x[2 * k + 1];
      double cr = x[2 * c];
      double ci = x[2 * c + 1];
      // Even part E = (Z[k] + conj Z[h-k])/2, odd part O = (Z[k] - conj Z[h-k])/(2i).
      double er = (zr + cr) / 2;
      double ei = (zi - ci) / 2;
      double or = (zi + ci) / 2;
      double oi = -(zr - cr) / 2;
      // W^k = exp(-2 pi i k/n), the twiddle of size n, not of the half-size plan.
      double a = -2 * Math.PI * k / n;
      double wr = Math.cos(a);
      double wi = Math.sin(a);
      double tr = wr * or - wi * oi;
      double ti = wr * oi + wi * or;
      x[2 * k] = er + tr;
      x[2 * k + 1] = ei + ti;
      // X[h-k] = conj(E) - conj(W^k O) with the same E and O, as W^(h-k) = -conj(W^k).
      x[2 * c] = er - tr;
      x[2 * c + 1] = -ei + ti;
    }
    if (packed) {
      // X[0] = Z[0].re + Z[0].im and X[n/2] = Z[0].re - Z[0].im, both real; e.g. samples (1, 2)
      // with n = 2 give 3 and -1.
      x[0] = r0 + i0;
      x[1] = r0 - i0;
    }
    else {
      x[0] = r0 + i0;
      x[1] = 0;
      // Writes past the n input scalars; work has already checked the buffer holds n + 2.
      x[n] = r0 - i0;
      x[n + 1] = 0;
    }
  }

  /**
   * Puts the negative frequencies of a complex transform's output first: its last n/2-1
   * elements move to the front, so the bins run from -(n/2-1) to n/2.
   * @param d the buffer, of at least n elements in any format
   */
  public void rotate(Data d) {
    // Counts in bytes, as the move works on the raw buffer whatever its format; e.g. n = 8 moves 3
    // elements, giving bins 5, 6, 7, 0 to 4, that is -3 to 4.
    int len = Math.min(n, d.size) * d.bpe;
    int k = Math.max(0, n / 2 - 1) * d.bpe;
    // Sizes below 4 leave nothing to move, and so does a buffer too short to hold more than the
    // moved part.
    if (k == 0 || k >= len) return;
    // The copy keeps the source intact while both moves write into d.buf.
    byte[] t = java.util.Arrays.copyOf(d.buf, len);
    System.arraycopy(t, len - k, d.buf, 0, k);
    System.arraycopy(t, 0, d.buf, k, len - k);
  }

  /** Lets go of the transform's tables; the transform cannot be used after it. */
  public void free() {
    plan = null;
  }

  /** A complex transform of one size, on interleaved (re, im) pairs. */
  private abstract static class Complex {
    /**
     * @param m the size
     * @return a radix-2 transform when m is a power of two, else a Bluestein one
     */
    static Complex make(int m) {
      // A bit count of 1 picks powers of two, 1 included, where Radix2 has no stages and leaves x
      // as it is.
      return (Integer.bitCount(m) == 1) ? new Radix2(m) : new Bluestein(m);
    }

    /** Transforms the first m pairs of x in place. */
    abstract void transform(double[] x);
  }

  /** The iterative radix-2 transform, with its twiddles and bit reversal worked out once. */
  private static final class Radix2 extends Complex {
    private final int m;
    private final double[] cos;
    private final double[] sin;
    private final int[] rev;

    Radix2(int m) {
      this.m = m;
      cos = new double[m / 2];
      sin = new double[m / 2];
      for (int k = 0; k < m / 2; k++) {
        cos[k] = Math.cos(2 * Math.PI * k / m);
        // The negated sine makes the stored twiddles exp(-2 pi i k/m), the forward sign; inverse
        // flips it back.
        sin[k] = -Math.sin(2 * Math.PI * k / m);
      }
      rev = new int[m];
      int bits = Integer.numberOfTrailingZeros(m);
      // rev[i] reverses the low log2(m) bits of i, e.g. for m = 8, 1 (001) becomes 4 (100); m = 1
      // has no bits and maps 0 to 0.
      for (int i = 0; i < m; i++) rev[i] = (bits == 0) ? 0 : Integer.reverse(i) >>> (32 - bits);
    }

    @Override
    void transform(double[] x) {
      transform(x, false);
    }

    /** Transforms in place; inverse uses exp(+...) and does not divide by m. */
    void transform(double[] x, boolean inverse) {
      for (int i = 0; i < m; i++) {
        int j = rev[i];
        // Swapping only when j > i moves each pair once; swapping at j < i too would undo it.
        if (j > i) {
          double t = x[2 * i];
          x[2 * i] = x[2 * j];
          x[2 * j] = t;
          t = x[2 * i + 1];
          x[2 * i + 1] = x[2 * j + 1];
          x[2 * j + 1] = t;
        }
      }
      double sign = inverse ? -1 : 1;
      for (int len = 2; len <= m; len *= 2) {
        int half = len / 2;
        // A stage of span len needs exp(-2 pi i k/len), which is table entry k*m/len: m = 8, len =
        // 4, k = 1 reads entry 2.
        int step = m / len;
        for (int s = 0; s < m; s += len) {
          for (int k = 0; k < half; k++) {
            double wr = cos[k * step];
            double wi = sign * sin[k * step];
            int a = 2 * (s + k);
            int b = 2 * (s + k + half);
            double tr = wr * x[b] - wi * x[b + 1];
            double ti = wr * x[b + 1] + wi * x[b];
            // The butterfly gives b the top less W times the bottom and a the top plus it; b is
            // written first, while x[a] still holds the old top.
            x[b] = x[a] - tr;
            x[b + 1] = x[a + 1] - ti;
            x[a] += tr;
            x[a + 1] += ti;
          }
        }
      }
    }
  }

  /**
   * Bluestein's transform of any size m: with the chirp w[j] = exp(-pi*i*j*j/m),
   * X[k] = w[k] * sum of (x[j]*w[j]) * conj(w[k-j]), a convolution done by radix-2 transforms of
   * a size of at least 2m-1.
   */
  private static final class Bluestein extends Complex {
    private final int m;
    private final double[] chirp;
    private final double[] kernel;
    private final Radix2 conv;

    Bluestein(int m) {
      this.m = m;
      // The smallest power of two of at least 2m - 1, so the circular convolution holds the linear
      // one without wrapping into it: m = 5 needs 9, giving 16.
      int size = Integer.highestOneBit(2 * m - 1);
      if (size < 2 * m - 1) size *= 2;
      conv = new Radix2(size);
      chirp = new double[2 * m];
      for (int j = 0; j < m; j++) {
        // j*j is taken modulo 2m, where the chirp repeats, to keep the angle exact.
        double a = -Math.PI * (double)((long)j * j % (2L * m)) / m;
        chirp[2 * j] = Math.cos(a);
        chirp[2 * j + 1] = Math.sin(a);
      }
      kernel = new double[2 * size];
      for (int j = 0; j < m; j++) {
        kernel[2 * j] = chirp[2 * j];
        // The kernel is conj(w) at lags 0 to m-1 and, wrapped to the end of the buffer, at lags -1
        // to -(m-1); the entries between stay zero.
        kernel[2 * j + 1] = -chirp[2 * j + 1];
        if (j > 0) {
          kernel[2 * (size - j)] = chirp[2 * j];
          kernel[2 * (size - j) + 1] = -chirp[2 * j + 1];
        }
      }
      // The kernel is transformed once here and reused by every call.
      conv.transform(kernel, false);
    }

    @Override
    void transform(double[] x) {
      int size = kernel.length / 2;
      // A fresh buffer per call, so every entry past m is zero padding.
      double[] a = new double[2 * size];
      for (int j = 0; j < m; j++) {
        double cr = chirp[2 * j];
        double ci = chirp[2 * j + 1];
        a[2 * j] = x[2 * j] * cr - x[2 * j + 1] * ci;
        a[2 * j + 1] = x[2 * j] * ci + x[2 * j + 1] * cr;
      }
      conv.transform(a, false);
      for (int j = 0; j < size; j++) {
        double ar = a[2 * j];
        double ai = a[2 * j + 1];
        a[2 * j] = ar * kernel[2 * j] - ai * kernel[2 * j + 1];
        a[2 * j + 1] = ar * kernel[2 * j + 1] + ai * kernel[2 * j];
      }
      // The inverse pass does not divide by the size, hence the division by size below.
      conv.transform(a, true);
      for (int k = 0; k < m; k++) {
        double ar = a[2 * k] / size;
        double ai = a[2 * k + 1] / size;
        double cr = chirp[2 * k];
        double ci = chirp[2 * k + 1];
        x[2 * k] = ar * cr - ai * ci;
        x[2 * k + 1] = ar * ci + ai * cr;
      }
    }
  }
}
