/*
 * Formats and parses either dates or numbers, each instance working in only one mode. The
 * factories rewrite the pattern, test it once, and return null when the pattern is null or cannot
 * be used. A date format keeps a printer and a parser built from the same rewritten pattern, plus
 * the fraction digits used for rounding. A number format keeps a DecimalFormat, or, when decimal
 * is null and there is no printer, uses pattern with String.format. format and parseObject choose
 * the mode by checking printer first, then decimal.
 */
package nxm.sys.lib;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQueries;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A format of the shell's values, made by {@link #getDateFormatFor(String,int)} or
 * {@link #getNumberFormatFor(String)}.
 *
 * <p>A date format writes a {@link Time}, or a Number of seconds since 1950, in UTC through a
 * {@code java.time.format.DateTimeFormatter} pattern in which a run of n 'S' is n digits of the
 * fraction of the second (up to 9). The time is rounded to the digits written (to the whole
 * second when the pattern has no 'S'). It parses text back to a Time; a run of 'S' then takes 1
 * to 9 digits, and fields the pattern lacks default to 1950-01-01 00:00:00 UTC. A pattern
 * written for {@code java.text.SimpleDateFormat} goes through
 * {@link Time#createHighPrecisionSimpleDateFormat(String)} first.
 *
 * <p>A number format writes a Number through a {@code java.text.DecimalFormat} pattern, such as
 * {@code 0.000} or {@code #,##0.0}, or through a {@code String.format} pattern with one
 * conversion, such as {@code %8.3f} (an upper-case F or D counts as lower-case; d, o, x and X
 * round the number to an integer). It parses text back to a Double.
 */
public class MFormat extends Format {
  private static final long serialVersionUID = 1L;
  /** A number in text, as a number format parses it. */
  private static final Pattern NUMBER = Pattern.compile(
      "\\s*[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
  /** The conversion of a String.format pattern; group 1 is its letter. */
  private static final Pattern CONVERSION =
      Pattern.compile("%[-#+ 0,(]*\\d*(?:\\.\\d+)?([a-zA-Z])");

  /**
   * The names of the date formats, which {@link #getDateFormatFor(String,int)} takes in place of
   * a pattern; {@link Time#format(double,int,int)} numbers them from 1.
   */
  static final String DATE_FORMAT_NAMES =
      "Std,Acq,Epoch,Norad,TCR,Vax,Filename,HMS,YMD,ISO8601,Full_Std,AcqDate,AcqTime";
  /**
   * The patterns of the named date formats; Epoch (seconds since 1950) and Norad (day of the
   * year with a fraction) are not dates of a pattern, and only {@link Time#format} writes them.
   */
  private static final String[] DATE_FORMAT_PATTERNS = {"yyyy:MM:dd::HH:mm:ss.SSS",
    "yyyy:MM:dd HH:mm:ss.SSS", null, null, "DDD:HH:mm:ss.SSS", "dd-MMM-yyyy HH:mm:ss.SS",
    "yyyyMMdd_HHmmss", "HH:mm:ss.SSS", "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
    "yyyy:MM:dd::HH:mm:ss.SSSSSSSSS", "yyyy:MM:dd", "HH:mm:ss.SSSSSS"};

  /**
   * The rewritten pattern, which toString returns: S runs resized, or a String.format conversion
   * in lower case.
   */
  private final String pattern;
  /** The date printer and parser, or null for a number format. */
  private final transient DateTimeFormatter printer;
  /**
   * Parses case-insensitively and takes 1 to 9 fraction digits, whatever the width of the run.
   */
  private final transient DateTimeFormatter parser;
  /** The fraction digits a date format writes. */
  private final int digits;
  /** The decimal format, or null. */
  private final DecimalFormat decimal;
  /** True when a String.format pattern takes an integer. */
  private final boolean integral;

  /**
   * Only the factories call this, so each instance has either both date formatters or neither.
   */
  private MFormat(String pattern, DateTimeFormatter printer, DateTimeFormatter parser, int digits,
      DecimalFormat decimal, boolean integral) {
    this.pattern = pattern;
    this.printer = printer;
    this.parser = parser;
    this.digits = digits;
    this.decimal = decimal;
    this.integral = integral;
  }

  /**
   * @param pattern a date pattern (see the class comment)
   * @return its format, or null when the pattern is null or not usable
   */
  public static MFormat getDateFormatFor(String pattern) {
    return getDateFormatFor(pattern, -1);
  }

  /**
   * @param pattern a date pattern (see the class comment)
   * @param decimals the fraction digits that each run of 'S' becomes (0 drops the run and a '.'
   *     or ',' just before it); -1 keeps the runs as they are
   * @return its format, or null when the pattern is null or not usable
   */
  public static MFormat getDateFormatFor(String pattern, int decimals) {
    if (pattern == null) return null;
    int named = indexOfName(pattern);
    // A name such as ISO8601 or acq stands in for its pattern; the name list and the pattern array
    // must stay in the same order.
    if (named >= 0) pattern = DATE_FORMAT_PATTERNS[named];
    // Epoch and Norad have no pattern, so asking for them by name gives null.
    if (pattern == null) return null;
    StringBuilder p = new StringBuilder();
    boolean quoted = false;
    int digits = 0;
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      // Quote marks are copied as they are, and any S between them stays literal text.
      if (c == '\'') quoted = !quoted;
      if (quoted || c != 'S') {
        p.append(c);
        continue;
      }
      int n = 1;
      while (i + n < pattern.length() && pattern.charAt(i + n) == 'S') n++;
      i += n - 1;
      // With decimals 6, "HH:mm:ss.SSS" becomes "HH:mm:ss.SSSSSS"; any width is capped at 9, the
      // nanosecond digits.
      n = Math.min(decimals < 0 ? n : decimals, 9);
      int last = p.length() - 1;
      // With decimals 0, "HH:mm:ss.SSS" becomes "HH:mm:ss", so no stray separator is left behind.
      if (n == 0 && last >= 0 && ".,".indexOf(p.charAt(last)) >= 0) p.setLength(last);
      p.append("S".repeat(n));
      // With several runs, the widest one sets the rounding used by format.
      digits = Math.max(digits, n);
    }
    try {
      MFormat f = new MFormat(p.toString(), build(p.toString(), false), build(p.toString(), true),
          digits, null, false);
      // Formatting Time(0) once makes a pattern that builds but cannot print a time fail here, so
      // null is returned instead of failing later.
      f.format(new Time(0));
      return f;
    } catch (IllegalArgumentException | DateTimeException e) {
      return null;
    }
  }

  /** @return the index of a date format's name (in any case) in the list, or -1 */
  private static int indexOfName(String name) {
    String[] names = DATE_FORMAT_NAMES.split(",");
    for (int i = 0; i < names.length; i++) {
      if (names[i].equalsIgnoreCase(name.trim())) return i;
    }
    return -1;
  }

  /** @return a formatter of the pattern; runs of 'S' are fractions of the second */
  private static DateTimeFormatter build(String p, boolean parse) {
    DateTimeFormatterBuilder b = new DateTimeFormatterBuilder();
    // Only the parser ignores case, so "jan" parses under MMM while the printer still writes
    // "Jan".
    if (parse) b.parseCaseInsensitive();
    int from = 0;
    boolean quoted = false;
    for (int i = 0; i < p.length(); i++) {
      char c = p.charAt(i);
      if (c == '\'') quoted = !quoted;
      if (quoted || c != 'S') continue;
      int n = 1;
      while (i + n < p.length() && p.charAt(i + n) == 'S') n++;
      // The pattern is cut only at unquoted S runs, so each piece passed to appendPattern keeps
      // its quotes balanced.
      b.appendPattern(p.substring(from, i));
      // The decimal point is not added by the fraction, so any '.' must already be in the pattern
      // text.
      b.appendFraction(ChronoField.NANO_OF_SECOND, parse ? 1 : n, parse ? 9 : n, false);
      i += n - 1;
      from = i + 1;
    }
    // Locale.US fixes month and day names, whatever the default locale.
    return b.appendPattern(p.substring(from)).toFormatter(Locale.US);
  }

  /**
   * @param pattern a number pattern (see the class comment)
   * @return its format, or null when the pattern is null or not usable
   */
  public static MFormat getNumberFormatFor(String pattern) {
    if (pattern == null) return null;
    Matcher m = CONVERSION.matcher(pattern);
    // Any '%' chooses the String.format branch, even when the pattern also holds 0 or #.
    if (pattern.indexOf('%') >= 0) {
      if (!m.find()) return null;
      char c = m.group(1).charAt(0);
      // Only the first conversion is changed, so "%8.3F" becomes "%8.3f" and "%5D" becomes "%5d".
      if (c == 'F' || c == 'D') {
        pattern = pattern.substring(0, m.end(1) - 1) + Character.toLowerCase(c)
            + pattern.substring(m.end(1));
      }
      boolean integral = "doxX".indexOf(c == 'D' ? 'd' : c) >= 0;
      try {
        // A test format rejects patterns that reject the argument type, or that need a second
        // argument, before any instance is made.
        String.format(Locale.US, pattern, integral ? (Object) 1L : (Object) 1.0);
      } catch (IllegalFormatException e) {
        return null;
      }
      return new MFormat(pattern, null, null, 0, null, integral);
    }
    // A pattern with no digit symbol, such as plain text, is refused here, since DecimalFormat
    // would accept it.
    if (pattern.indexOf('0') < 0 && pattern.indexOf('#') < 0) return null;
    try {
      // US symbols fix '.' as the decimal point and ',' as the grouping mark, whatever the default
      // locale.
      DecimalFormat df = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
      return new MFormat(pattern, null, null, 0, df, false);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Writes a value.
   * @param obj a Time or a Number (seconds since 1950) for a date format; a Number for a number
   *     format
   * @param toAppendTo where the text goes
   * @param pos not used; may be null
   * @return toAppendTo
   * @throws IllegalArgumentException when obj is not a value of this format
   */
  @Override
  public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
    if (printer != null) {
      // A Number counts as seconds since 1950 and is wrapped in a Time; anything else must already
      // be a Time.
      Time t = (obj instanceof Number) ? new Time(((Number) obj).doubleValue())
          : (Time) cast(obj, Time.class);
      // The time is rounded to the digits the pattern writes, so with three S digits 0.9996
      // seconds prints as 1.000.
      return toAppendTo.append(printer.format(t.toInstant(digits).atZone(ZoneOffset.UTC)));
    }
    double d = ((Number) cast(obj, Number.class)).doubleValue();
    if (decimal != null) return toAppendTo.append(decimal.format(d));
    // An integral pattern gets a rounded Long, so "%d" turns 2.5 into 3.
    Object arg = integral ? (Object) Math.round(d) : (Object) d;
    return toAppendTo.append(String.format(Locale.US, pattern, arg));
  }

  private static Object cast(Object obj, Class<?> type) {
    if (type.isInstance(obj)) return obj;
    throw new IllegalArgumentException("Cannot format " + obj + " as a " + type.getSimpleName());
  }

  /**
   * Reads a value.
   * @param source the text
   * @param pos where to start; it is moved past the text read, or its error index is set
   * @return a Time for a date format, a Double for a number format; null when the text does not
   *     match
   */
  @Override
  public Object parseObject(String source, ParsePosition pos) {
    int start = pos.getIndex();
    try {
      // A failed date parse throws a DateTimeException; the index is put back and the error index
      // is set below.
      if (printer != null) return toTime(parser.parse(source, pos));
      if (decimal != null) {
        // DecimalFormat updates pos itself, setting its error index on a failure, so this path
        // returns without reaching the lines below.
        Number n = decimal.parse(source, pos);
        return (n == null) ? null : n.doubleValue();
      }
      // The match is anchored at pos, and leading spaces are allowed: " -1.5e3x" yields -1500.0,
      // with the index left at the x.
      Matcher m = NUMBER.matcher(source).region(start, source.length());
      if (m.lookingAt()) {
        pos.setIndex(m.end());
        return Double.valueOf(m.group().trim());
      }
    } catch (DateTimeException e) {
      pos.setIndex(start);
    }
    pos.setErrorIndex(start);
    return null;
  }

  /** @return the time of parsed date fields, with the defaults of the class comment */
  private static Time toTime(TemporalAccessor ta) {
    LocalDate d = ta.query(TemporalQueries.localDate());
    // A day-of-year pattern such as TCR gets its date from the day number in 1950, unless a year
    // was parsed.
    if (d == null && ta.isSupported(ChronoField.DAY_OF_YEAR)) {
      d = LocalDate.ofYearDay(field(ta, ChronoField.YEAR, 1950), ta.get(ChronoField.DAY_OF_YEAR));
    }
    // Each missing field takes its default, so parsing "12:00:00.5" with "HH:mm:ss.SSS" gives
    // 1950-01-01 12:00:00.5 UTC.
    if (d == null) {
      d = LocalDate.of(field(ta, ChronoField.YEAR, 1950), field(ta, ChronoField.MONTH_OF_YEAR, 1),
          field(ta, ChronoField.DAY_OF_MONTH, 1));
    }
    LocalTime t = ta.query(TemporalQueries.localTime());
    ZoneId z = ta.query(TemporalQueries.zone());
    // A zone parsed from the text is used; otherwise the fields are read as UTC.
    Instant i = LocalDateTime.of(d, (t == null) ? LocalTime.MIDNIGHT : t)
        .atZone((z == null) ? ZoneOffset.UTC : z).toInstant();
    return Time.of(i);
  }

  /**
   * Gives def when the parsed fields do not hold f.
   */
  private static int field(TemporalAccessor ta, ChronoField f, int def) {
    return ta.isSupported(f) ? ta.get(f) : def;
  }

  /** @return the pattern */
  @Override
  public String toString() {
    // This is the pattern after rewriting, not always the text passed to the factory.
    return pattern;
  }
}
