/*
 * Fills a name table when the class loads: binary and unary wrap a double function in an Operator
 * for each stack type, the float and int forms computing in double and converting back. PUSH, POP
 * and SWAP are not in the table, so get never returns them; ArgStack's parsePush, parsePop and
 * parseSwap use them. get looks names up in upper case, matching the keys stored here.
 */
package nxm.sys.libm;

import java.util.HashMap;
import java.util.Map;
import java.util.function.DoubleBinaryOperator;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntBinaryOperator;

/**
 * The operators of the calculators, by name (any case). Each works element by element:
 * <ul>
 * <li>on the two top rows, leaving one: {@code +}, {@code -}, {@code *}, {@code /} and
 *     {@code ^} (or {@code POW}), the deeper row on the left ({@code 6 3 -} gives 3);</li>
 * <li>on the top row: NEG, ABS, SQRT, SIN, COS, TAN, ASIN, ACOS, ATAN (radians), LOG (base 10),
 *     LN (base e) and EXP.</li>
 * </ul>
 * On ints a result is rounded to the nearest int and held to the int range; {@code /} drops the
 * fraction, and a division by zero gives the int nearest to the infinity (0 for 0/0).
 */
public final class Operators {
  private static final Map<String,Operator> OPS = new HashMap<>();

  /** Puts a copy of the top row on the stack. */
  static final Operator PUSH = new Operator(1, 2) {
    @Override
    public void process(double[][] s, int size, int mode) {
      // s[0] is the old top and s[1] the new row above it (a PUSH has width 2), so the copy
      // duplicates the top.
      System.arraycopy(s[0], 0, s[1], 0, count(s[0].length, size, mode));
    }

    @Override
    public void process(float[][] s, int size, int mode) {
      System.arraycopy(s[0], 0, s[1], 0, count(s[0].length, size, mode));
    }

    @Override
    public void process(int[][] s, int size, int mode) {
      System.arraycopy(s[0], 0, s[1], 0, count(s[0].length, size, mode));
    }
  };

  /** Takes the top row off the stack; at run time there is nothing to do. */
  static final Operator POP = new Operator(1, 0) {
    // POP's only effect is the depth drop recorded by ArgStack.add; its row is left as it was.
    @Override
    public void process(double[][] s, int size, int mode) {
    }

    @Override
    public void process(float[][] s, int size, int mode) {
    }

    @Override
    public void process(int[][] s, int size, int mode) {
    }
  };

  /** Swaps the two top rows. */
  static final Operator SWAP = new Operator(2, 2) {
    @Override
    public void process(double[][] s, int size, int mode) {
      for (int i = count(s[0].length, size, mode) - 1; i >= 0; i--) {
        double t = s[0][i];
        s[0][i] = s[1][i];
        s[1][i] = t;
      }
    }

    @Override
    public void process(float[][] s, int size, int mode) {
      for (int i = count(s[0].length, size, mode) - 1; i >= 0; i--) {
        float t = s[0][i];
        s[0][i] = s[1][i];
        s[1][i] = t;
      }
    }

    @Override
    public void process(int[][] s, int size, int mode) {
      for (int i = count(s[0].length, size, mode) - 1; i >= 0; i--) {
        int t = s[0][i];
        s[0][i] = s[1][i];
        s[1][i] = t;
      }
    }
  };

  static {
    binary("+", (a, b) -> a + b, null);
    binary("-", (a, b) -> a - b, null);
    binary("*", (a, b) -> a * b, null);
    // Ints divide in long, so MIN_VALUE / -1 gives 2147483648 and toInt holds it to MAX_VALUE; a
    // zero divisor goes through double, so 5/0 gives MAX_VALUE, -5/0 MIN_VALUE, and 0/0 is NaN,
    // which toInt turns to 0.
    binary("/", (a, b) -> a / b,
        (a, b) -> toInt((b == 0) ? (double) a / b : (double) ((long) a / b)));
    binary("^", Math::pow, null);
    // POW and ^ share one instance.
    OPS.put("POW", OPS.get("^"));
    unary("NEG", a -> -a);
    unary("ABS", Math::abs);
    unary("SQRT", Math::sqrt);
    unary("SIN", Math::sin);
    unary("COS", Math::cos);
    unary("TAN", Math::tan);
    unary("ASIN", Math::asin);
    unary("ACOS", Math::acos);
    unary("ATAN", Math::atan);
    unary("LOG", Math::log10);
    unary("LN", Math::log);
    unary("EXP", Math::exp);
  }

  private Operators() {
  }

  /**
   * @param name the operator's name, in any case
   * @return the operator, or null when the name is not one
   */
  public static Operator get(String name) {
    // Table keys are upper case, so sqrt and Sqrt both find SQRT.
    return (name == null) ? null : OPS.get(name.toUpperCase());
  }

  /** @return v rounded to the nearest int, held to the int range (NaN gives 0) */
  private static int toInt(double v) {
    // Math.round gives a long, clamped before the narrowing cast: 3e9 gives MAX_VALUE, 2.5 gives 3
    // and NaN rounds to 0.
    return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.round(v)));
  }

  private static void unary(String name, DoubleUnaryOperator f) {
    OPS.put(name, new Operator(1, 1) {
      @Override
      public void process(double[][] s, int size, int mode) {
        double[] a = s[0];
        int n = count(a.length, size, mode);
        for (int i = 0; i < n; i++) a[i] = f.applyAsDouble(a[i]);
      }

      @Override
      public void process(float[][] s, int size, int mode) {
        float[] a = s[0];
        int n = count(a.length, size, mode);
        // Float values are widened to double for f and the result narrowed back.
        for (int i = 0; i < n; i++) a[i] = (float) f.applyAsDouble(a[i]);
      }

      @Override
      public void process(int[][] s, int size, int mode) {
        int[] a = s[0];
        int n = count(a.length, size, mode);
        for (int i = 0; i < n; i++) a[i] = toInt(f.applyAsDouble(a[i]));
      }
    });
  }

  /** Adds a binary operator; g is its int form, null to round the result of f. */
  private static void binary(String name, DoubleBinaryOperator f, IntBinaryOperator g) {
    // Without an int form the int path applies f to the operands as doubles and rounds, e.g. 7 ^ 2
    // gives 49 and 2 ^ -1 gives 1 (0.5 rounded up).
    IntBinaryOperator h = (g != null) ? g : (a, b) -> toInt(f.applyAsDouble(a, b));
    OPS.put(name, new Operator(2, 1) {
      @Override
      public void process(double[][] s, int size, int mode) {
        // s[0] is the deeper row and the left operand, and it takes the result, becoming the top
        // once the step drops the depth by one: 6 3 - gives s[0] = 3.
        double[] a = s[0];
        double[] b = s[1];
        int n = count(a.length, size, mode);
        for (int i = 0; i < n; i++) a[i] = f.applyAsDouble(a[i], b[i]);
      }

      @Override
      public void process(float[][] s, int size, int mode) {
        float[] a = s[0];
        float[] b = s[1];
        int n = count(a.length, size, mode);
        for (int i = 0; i < n; i++) a[i] = (float) f.applyAsDouble(a[i], b[i]);
      }

      @Override
      public void process(int[][] s, int size, int mode) {
        int[] a = s[0];
        int[] b = s[1];
        int n = count(a.length, size, mode);
        for (int i = 0; i < n; i++) a[i] = h.applyAsInt(a[i], b[i]);
      }
    });
  }
}
