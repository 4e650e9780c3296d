/*
 * Formats numbers by dividing them by a power of ten and adding a prefix and units. The
 * constructor splits the pattern at the first '?' into a DecimalFormat with US symbols and the
 * units text. exp, set through either setExp, then drives both the divisor in format and the
 * prefix from getCmult. It is 0 until set.
 */
package nxm.sys.lib;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A number format with units and a power-of-ten multiplier. The pattern is a
 * {@code java.text.DecimalFormat} pattern, optionally followed by a blank, '?' and the units,
 * such as {@code ###0.### ?Hz}. With an exponent of 3 the value 12345 is written
 * {@code 12.345 kHz}: the value is divided by 10^exp and '?' becomes the SI prefix of exp (for an
 * exponent that is not a multiple of 3, or beyond the prefixes, "e" and the exponent and a
 * blank, as in {@code 1.5 e2 Hz}).
 */
public class Format {
  /** The SI prefixes of the exponents -24, -21, ..., 24. */
  private static final String[] PREFIXES =
      {"y", "z", "a", "f", "p", "n", "u", "m", "", "k", "M", "G", "T", "P", "E", "Z", "Y"};

  private final DecimalFormat number;
  private final String units;
  private int exp;

  /** @param pattern the number pattern, and optionally " ?" and the units */
  public Format(String pattern) {
    int q = pattern.indexOf('?');
    // Without '?' the whole pattern is numeric and the units are empty, so format adds no suffix;
    // US symbols keep '.' as the decimal point in any default locale.
    String num = (q < 0) ? pattern : pattern.substring(0, q).trim();
    units = (q < 0) ? "" : pattern.substring(q + 1).trim();
    number = new DecimalFormat(num, DecimalFormatSymbols.getInstance(Locale.US));
  }

  /** @return the SI prefix of the exponent (see the class comment) */
  public String getCmult() {
    // The index exp/3+8 puts exponent 0 at the empty prefix: e.g. exp 3 gives index 9, k; exp -6
    // gives index 6, u; exp 2 falls through and gives "e2 ".
    if (exp % 3 == 0 && Math.abs(exp) <= 24) return PREFIXES[exp / 3 + 8];
    return "e" + exp + " ";
  }

  /** @return the units */
  public String getUnits() {
    return units;
  }

  /** @return the power of ten values are divided by */
  public int getExp() {
    return exp;
  }

  /** @param exp the power of ten values are divided by */
  public void setExp(int exp) {
    this.exp = exp;
  }

  /**
   * @param obj the exponent: a number, text holding one, or an SI prefix ("k", "M", "m", "u"
   *     ...); an empty prefix is 0
   */
  public void setExp(Object obj) {
    String s = String.valueOf(obj).trim();
    // Prefixes are matched by exact case, so "m" and "M" differ; blank or empty text matches the
    // empty prefix and gives 0, and any other text goes to Convert.o2l as a number.
    for (int i = 0; i < PREFIXES.length; i++) {
      if (PREFIXES[i].equals(s)) {
        exp = (i - 8) * 3;
        return;
      }
    }
    exp = Convert.o2l(obj);
  }

  /**
   * @param value a value
   * @return the value divided by 10^exp, in the number pattern, then " ", the prefix and the
   *     units when there are units
   */
  public String format(double value) {
    // E.g. with exp -3 and units s, 0.0025 is divided to 2.5 and written 2.5 ms; the blank and the
    // prefix are added only when there are units.
    String s = number.format(value / Math.pow(10, exp));
    return units.isEmpty() ? s : s + " " + getCmult() + units;
  }
}
