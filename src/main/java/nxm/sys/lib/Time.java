/*
 * Holds an absolute time as two doubles, whole seconds and a fraction, so the fraction keeps full
 * double precision that one seconds value of this size would lose. Every constructor and mutator
 * goes through set, which normalises the pair. floor, modulo and round work in exact BigDecimal
 * arithmetic through steps and total. At the edges, toTime and toString handle the colon text
 * form, toInstant and of bridge to java.time, and the from and to pairs move the time in and out
 * of a DataFile's time code, keywords or quadwords. format handles Epoch and Norad itself and
 * hands the other numbered styles to MFormat.
 */
package nxm.sys.lib;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParsePosition;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An absolute time: whole seconds and a fraction of a second since the epoch 1950-01-01
 * 00:00:00 UTC, the epoch of a data file's time code. Every day has 86400 seconds (leap seconds
 * are not counted), as in {@code java.time}. The fraction is always at least 0 and below 1.
 *
 * <p>The text form is {@code yyyy:MM:dd::HH:mm:ss.fff} in UTC, for example
 * {@code 2001:02:03::04:05:06.500}; {@link #toString()} writes it with 3 decimals and
 * {@link #toTime(Object)} reads it back with any number of decimals (or none).
 *
 * <p>In a data file, a time lives in the header time code ({@link #toTimeCode(DataFile)}), in
 * the keywords ACQDATE ({@code yyyy:MM:dd}) and ACQTIME ({@code HH:mm:ss.ffffff})
 * ({@link #toAcqDate(DataFile)}), or in the header quadwords 9 (the year) and 10 (seconds of the
 * year) ({@link #toQuadwords(DataFile)}).
 */
public class Time {
  /** The epoch, 1950-01-01, in seconds after 1970-01-01. */
  private static final long UNIX_1950 = -631152000L;
  /** The epoch, 1950-01-01, in days after 1970-01-01. */
  private static final long DAY_1950 = -7305;
  /** The Julian date of the epoch. */
  private static final double JD_1950 = 2433282.5;
  /** The decimals of {@link #toString()}. */
  private static final int DEF_PREC = 3;
  /** The decimals of the ACQTIME keyword. */
  private static final int ACQ_PREC = 6;
  /** The text form: date, "::", time of day, with an optional fraction. */
  private static final Pattern TEXT = Pattern.compile(
      "(-?\\d{1,4}):(\\d{1,2}):(\\d{1,2})::(\\d{1,2}):(\\d{1,2}):(\\d{1,2})(\\.\\d*)?");

  /**
   * Holds an integral value after every set; fs holds the rest, so getSec is ws + fs.
   */
  private double ws;
  private double fs;

  /** @param sec the seconds since 1950 */
  public Time(double sec) {
    set(sec, 0);
  }

  /**
   * @param ws the whole seconds since 1950
   * @param fs the fractional seconds; any value, the sum is what counts
   */
  public Time(double ws, double fs) {
    set(ws, fs);
  }

  /** @param t the time to copy */
  public Time(Time t) {
    ws = t.ws;
    fs = t.fs;
  }

  /**
   * Parses a time with a date pattern, as {@link #createHighPrecisionSimpleDateFormat(String)}
   * takes it; fields the pattern lacks default to 1950-01-01 00:00:00 UTC.
   * @param text the text, which the pattern must take up to its end
   * @param fmt the date pattern, such as {@code yyyy-MM-dd'T'HH:mm:ss.SSS}
   * @throws MidasException when the pattern is not usable or the text does not match it
   */
  public Time(String text, String fmt) {
    // The pattern is converted to the high-precision form before MFormat sees it, so a caller
    // writes it in SimpleDateFormat style.
    MFormat f = MFormat.getDateFormatFor(highPrecisionPattern(fmt), -1);
    if (f == null) throw new MidasException("Illegal date pattern: " + fmt);
    ParsePosition pos = new ParsePosition(0);
    // The text is trimmed both for parsing and for the end check, so surrounding blanks are
    // allowed but any unparsed trailing character fails.
    Object t = f.parseObject(text.trim(), pos);
    if (!(t instanceof Time) || pos.getIndex() != text.trim().length()) {
      throw new MidasException("Unable to parse '" + text + "' with date pattern '" + fmt + "'");
    }
    set(((Time) t).ws, ((Time) t).fs);
  }

  /** @return the current time */
  public static Time currentTime() {
    return of(Instant.now());
  }

  /** @return the current time, in seconds since 1950 */
  public static double current() {
    return currentTime().getSec();
  }

  /**
   * @param obj a Time, a Number of seconds since 1950, or text in the form of {@link #toString()}
   *     or holding a number of seconds
   * @return the Time (obj itself when it is one), or null when obj is not a time
   */
  public static Time toTime(Object obj) {
    // A Time argument is returned itself, not copied, so changing the result changes the caller's
    // object.
    if (obj instanceof Time) return (Time) obj;
    if (obj instanceof Data) obj = ((Data) obj).toD();
    if (obj instanceof Number) {
      double d = ((Number) obj).doubleValue();
      // NaN and the infinities give null rather than a Time.
      return Double.isFinite(d) ? new Time(d) : null;
    }
    if (!(obj instanceof String)) return null;
    String s = ((String) obj).trim();
    Matcher m = TEXT.matcher(s);
    // Example: 2001:02:03::04:05:06.500 gives the day 2001-02-03, second of the day 14706 and
    // fraction 0.5. The date goes through LocalDate, so 2001:02:30 throws and gives null.
    if (m.matches()) {
      try {
        LocalDate d = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
            Integer.parseInt(m.group(3)));
        LocalTime t = LocalTime.of(Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
            Integer.parseInt(m.group(6)));
        // Prefixing 0 turns .5 into 0.5, and a bare point into 0., which parses as 0.
        double f = (m.group(7) == null) ? 0 : Double.parseDouble("0" + m.group(7));
        // Days since 1950 times 86400, plus the second of the day. The fraction is passed
        // separately, so set keeps it at full precision.
        return new Time((d.toEpochDay() - DAY_1950) * 86400. + t.toSecondOfDay(), f);
      } catch (DateTimeException e) {
        return null;
      }
    }
    // Text that is not in the colon form may still be a number, such as 1.5e9, and is read as
    // seconds.
    try {
      return toTime(Double.valueOf(s));
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** @param seconds the time to wait; the wait ends early when the thread is interrupted */
  public static void sleep(double seconds) {
    // The negated test also returns for NaN, which a plain seconds <= 0 test would let through.
    if (!(seconds > 0)) return;
    long ns = Math.round(seconds * 1e9);
    try {
      // Thread.sleep takes milliseconds plus a nanosecond remainder below 1000000; 1.0000025
      // seconds gives 1000 ms and 2500 ns.
      Thread.sleep(ns / 1000000, (int) (ns % 1000000));
    } catch (InterruptedException e) {
      // Restores the interrupt flag, so code further up still sees the interrupt.
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Goes back to a whole multiple of a step since 1950 (86400 gives the start of the day).
   * @param sec the step, in seconds
   */
  public void floor(double sec) {
    set(steps(sec, 0));
  }

  /**
   * Keeps what is left after the last whole multiple of a step since 1950 (86400 gives the
   * seconds since midnight, as a time on 1950-01-01).
   * @param sec the step, in seconds
   */
  public void modulo(double sec) {
    set(total().subtract(steps(sec, 0)));
  }

  /**
   * Goes to the nearest whole multiple of a step since 1950; a half step goes up.
   * @param sec the step, in seconds
   */
  public void round(double sec) {
    set(steps(sec, 0.5));
  }

  /**
   * @param sec the step, taken as the decimal number it prints as (0.001 is one millisecond)
   * @param add the steps to add before going down to a whole number of steps
   * @return the whole steps since 1950 in this time, as seconds
   */
  private BigDecimal steps(double sec, double add) {
    // Rejects zero, negative, NaN and infinite steps before BigDecimal.valueOf, which would throw
    // on NaN or an infinity.
    if (!(sec > 0) || Double.isInfinite(sec)) throw new MidasException("Illegal time step: " + sec);
    // valueOf goes through the double's shortest decimal string, so 0.001 is exactly one
    // thousandth, not its binary approximation.
    BigDecimal step = BigDecimal.valueOf(sec);
    BigDecimal t = total().add(step.multiply(BigDecimal.valueOf(add)));
    // Example: round(0.5) on 100.7 adds 0.25 to give 100.95. That is 201 whole steps after the
    // floor, and the result is 100.5.
    return t.divide(step, 0, RoundingMode.FLOOR).multiply(step);
  }

  /** @return the seconds since 1950, exactly */
  private BigDecimal total() {
    // new BigDecimal(double) keeps each double's exact binary value, so the sum loses nothing.
    return new BigDecimal(ws).add(new BigDecimal(fs));
  }

  /** Stores a number of seconds since 1950. */
  private void set(BigDecimal sec) {
    // Splitting at the floor keeps the fraction non-negative for times before 1950 as well.
    BigDecimal w = sec.setScale(0, RoundingMode.FLOOR);
    set(w.doubleValue(), sec.subtract(w).doubleValue());
  }

  /** Stores ws + fs, as whole seconds and a fraction in [0,1). */
  private void set(double w, double f) {
    // Example: w = -1.5, f = 0.2 gives fw = -2, f = 0.7 and ff = 0, so ws = -2 and fs = 0.7, which
    // is -1.3 in all.
    double fw = Math.floor(w);
    f += w - fw;
    double ff = Math.floor(f);
    w = fw + ff;
    f -= ff;
    // Rounding can make f - ff exactly 1.0: f = -1e-20 floors to -1, and -1e-20 + 1 rounds to 1.
    // The carry keeps the fraction below 1.
    if (f >= 1) {
      w += 1;
      f -= 1;
    }
    ws = w;
    fs = f;
  }

  /** @return the seconds since 1950 */
  public double getSec() {
    return ws + fs;
  }

  /** @param seconds the time to wait */
  public static void pause(double seconds) {
    sleep(seconds);
  }

  /**
   * Moves this time.
   * @param sec the seconds to add
   * @return this time
   */
  public Time addSec(double sec) {
    set(ws, fs + sec);
    return this;
  }

  /**
   * @param other another time
   * @return the seconds from the other time to this one
   */
  public double diff(Time other) {
    // Subtracting the parts separately keeps the fraction's precision, which forming ws + fs first
    // would lose for large whole seconds.
    return (ws - other.ws) + (fs - other.fs);
  }

  /** @return the seconds since 1950, as the key MJS */
  public double getMJS() {
    return getSec();
  }

  /** @return the Julian date: days since 4713 BC January 1, 12:00 */
  public double getJD() {
    return JD_1950 + ws / 86400 + fs / 86400;
  }

  /** @return the year */
  public int getYear() {
    return date().getYear();
  }

  /** @return the seconds since the start of the year */
  public double getSoY() {
    // Whole days before this day in the year, plus the seconds into the day taken from ws, plus
    // the fraction.
    return (date().getDayOfYear() - 1) * 86400. + (ws - Math.floor(ws / 86400) * 86400) + fs;
  }

  /** @return the day of this time */
  private LocalDate date() {
    // floor rather than a cast, so ws = -1 falls on 1949-12-31, not on 1950-01-01.
    return LocalDate.ofEpochDay((long) Math.floor(ws / 86400) + DAY_1950);
  }

  /** @return the time as a file name part, {@code yyyyMMdd_HHmmss}, in whole seconds */
  public String toFileName() {
    // Removing the colons from the 0-decimal text leaves yyyyMMddHHmmss, and the underscore goes
    // after the 8 date digits. new Time(ws) drops the fraction, so the seconds are cut, not
    // rounded.
    String s = new Time(ws).toString(0).replace(":", "");
    return s.substring(0, 8) + "_" + s.substring(8);
  }

  /** @return the time in the text form {@code yyyy:MM:dd::HH:mm:ss.fff} */
  @Override
  public String toString() {
    return toString(DEF_PREC);
  }

  /**
   * @param prec the decimals of the seconds, rounded; -1 (or less) for 3
   * @return the time in the text form {@code yyyy:MM:dd::HH:mm:ss.fff}
   */
  public String toString(int prec) {
    if (prec < 0) prec = DEF_PREC;
    // Rounding first lets a carry reach the seconds: 59.9996 at 3 decimals prints as the next
    // minute, not as 60.000.
    Time t = rounded(prec);
    long days = (long) Math.floor(t.ws / 86400);
    // Second of the day, 0 to 86399, from which hours, minutes and seconds are split by division.
    long sod = (long) (t.ws - days * 86400.);
    LocalDate d = LocalDate.ofEpochDay(days + DAY_1950);
    // frac looks like 0.500, and substring(1) drops the leading 0 to leave .500. At prec 0 it is
    // 0, so nothing is appended, not even a point.
    String frac = new BigDecimal(t.fs).setScale(prec, RoundingMode.HALF_UP).toPlainString();
    return String.format(Locale.ROOT, "%04d:%02d:%02d::%02d:%02d:%02d%s", d.getYear(),
        d.getMonthValue(), d.getDayOfMonth(), sod / 3600, sod / 60 % 60, sod % 60,
        frac.substring(1));
  }

  /**
   * Converts a date pattern written as for {@code java.text.SimpleDateFormat} into the high
   * precision form that {@link MFormat#getDateFormatFor(String,int)} reads: the letters keep
   * their meaning, except that a run of n 'S' is n digits of the fraction of the second (up to
   * 9, nanoseconds) rather than a count of milliseconds, and the characters [ ] { } #, which
   * SimpleDateFormat writes as they are, are quoted (each run of quoted text becomes one quoted
   * section). Converting twice changes nothing.
   * @param pattern the pattern, or null
   * @return the converted pattern, or null for null
   */
  public String createHighPrecisionSimpleDateFormat(String pattern) {
    return highPrecisionPattern(pattern);
  }

  /**
   * Walks the pattern once. Unquoted letters and other characters are copied to sb, while literal
   * text collects in text, which quote writes out as one quoted section whenever an unquoted
   * character or the end is reached. Example: yyyy[MM] becomes yyyy'['MM']'.
   */
  private static String highPrecisionPattern(String pattern) {
    if (pattern == null) return null;
    StringBuilder sb = new StringBuilder();
    StringBuilder text = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < pattern.length(); i++) {
      char c = pattern.charAt(i);
      boolean letter = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
      // A doubled quote is a literal quote both inside and outside quotes, and it is consumed as
      // one unit.
      if (c == '\'' && i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
        text.append(c);
        i++;
      } else if (c == '\'') {
        quoted = !quoted;
      } else if ((quoted && letter) || "[]{}#".indexOf(c) >= 0) {
        text.append(c);
      } else {
        quote(sb, text);
        sb.append(c);
      }
    }
    quote(sb, text);
    return sb.toString();
  }

  /** Appends literal text as one quoted section ('' alone for a quote), and empties it. */
  private static void quote(StringBuilder sb, StringBuilder text) {
    String t = text.toString().replace("'", "''");
    // A lone literal quote is written as '' unwrapped, since wrapping it would give four quotes.
    // Any other text is wrapped, with its inner quotes doubled.
    if (t.equals("''")) sb.append(t);
    else if (!t.isEmpty()) sb.append('\'').append(t).append('\'');
    text.setLength(0);
  }

  /**
   * @param prec the decimals to keep
   * @return a copy of this time, rounded to prec decimals
   */
  private Time rounded(int prec) {
    // A fraction that rounds up to 1.0 is carried into ws by the constructor's set.
    return new Time(ws, new BigDecimal(fs).setScale(prec, RoundingMode.HALF_UP).doubleValue());
  }

  /**
   * @param digits the decimals to keep, 0 to 9
   * @return this time rounded to digits decimals, as an Instant
   */
  Instant toInstant(int digits) {
    Time t = rounded(digits);
    // Adding UNIX_1950 moves the 1950-based whole seconds onto the 1970 epoch that Instant counts
    // from; the rounded fraction gives the nanoseconds.
    return Instant.ofEpochSecond((long) t.ws + UNIX_1950, Math.round(t.fs * 1e9));
  }

  /**
   * @param i an Instant
   * @return the time it gives
   */
  static Time of(Instant i) {
    // Subtracting the negative UNIX_1950 adds the seconds from 1950 to 1970.
    return new Time(i.getEpochSecond() - UNIX_1950, i.getNano() / 1e9);
  }

  /** @param df an open data file, whose header time code (seconds since 1950) this takes */
  public void fromTimeCode(DataFile df) {
    set(df.getTimeCode(), 0);
  }

  /** @param df a data file open for writing, whose header time code is set to this time */
  public void toTimeCode(DataFile df) {
    df.setTimeCode(getSec());
  }

  /**
   * Takes the time of the keywords ACQDATE ({@code yyyy:MM:dd}) and ACQTIME
   * ({@code HH:mm:ss[.f]}, midnight when absent).
   * @param df an open data file
   * @throws MidasException when ACQDATE is missing or the keywords are not a time
   */
  public void fromAcqDate(DataFile df) {
    Keywords kw = df.getKeywordsObject();
    String date = kw.getS("ACQDATE", null);
    String time = kw.getS("ACQTIME", "00:00:00");
    if (date == null) throw new MidasException("No ACQDATE keyword in " + df.getFileName());
    // The keywords are joined into the colon form so that toTime does the parsing and range
    // checks; the ACQTIME fraction goes through as the fraction.
    Time t = toTime(date + "::" + time);
    if (t == null) throw new MidasException("Illegal ACQDATE/ACQTIME: " + date + " " + time);
    set(t.ws, t.fs);
  }

  /**
   * Sets the keywords ACQDATE ({@code yyyy:MM:dd}) and ACQTIME ({@code HH:mm:ss.ffffff}).
   * @param df a data file open for writing
   */
  public void toAcqDate(DataFile df) {
    // Six decimals give ACQTIME in microseconds; splitting at :: separates the date from the time
    // of day.
    String s = toString(ACQ_PREC);
    int i = s.indexOf("::");
    df.getKeywordsObject().put("ACQDATE", s.substring(0, i));
    df.getKeywordsObject().put("ACQTIME", s.substring(i + 2));
  }

  /** @param df an open data file, whose quadwords 9 (the year) and 10 (seconds of the year) this takes */
  public void fromQuadwords(DataFile df) {
    // January 1 of quadword 9's year, in seconds since 1950. Quadword 10 is passed as the fraction
    // part, and set normalises it even when it spans many days.
    double start = (LocalDate.of((int)df.getQuadword(9), 1, 1).toEpochDay() - DAY_1950) * 86400.;
    set(start, df.getQuadword(10));
  }

  /** @param df a data file open for writing, whose quadwords 9 and 10 get the year and seconds of the year */
  public void toQuadwords(DataFile df) {
    df.setQuadword(9, getYear());
    df.setQuadword(10, getSoY());
  }

  /**
   * @return the Greenwich hour angle of the vernal equinox (Greenwich mean sidereal time) at this
   *     time, taken as UT1, in degrees from 0 to 360, by the IAU 1982 formula: 280.46061837 +
   *     360.98564736629 d + 0.000387933 T^2 - T^3/38710000, with d the days since 2000-01-01
   *     12:00 and T = d/36525
   */
  public double getGHA() {
    // 2000-01-01 12:00 is 18262.5 days after the epoch.
    double d = ((ws - 18262.5 * 86400) + fs) / 86400;
    double t = d / 36525;
    // The T^2 and T^3 terms are factored as t*t*(...). Java's % keeps the sign of d, so times
    // before 2000 can give a negative remainder, which the next line lifts into 0 to 360.
    double gha = (280.46061837 + 360.98564736629 * d + t * t * (0.000387933 - t / 38710000)) % 360;
    return (gha < 0) ? gha + 360 : gha;
  }

  /**
   * Writes a time in a named format, as {@link MFormat#getDateFormatFor(String,int)} names
   * them: 1 Std, 2 Acq, 3 Epoch (seconds since 1950), 4 Norad ({@code yyDDD.dddddddd}: the year
   * of the century and the day of the year with its fraction, January 1 being day 1), 5 TCR,
   * 6 Vax, 7 Filename, 8 HMS, 9 YMD, 10 ISO8601, 11 Full_Std, 12 AcqDate, 13 AcqTime; any other
   * number is Std.
   * @param sec the time, in seconds since 1950
   * @param fmt the format's number
   * @param dp the decimals of the seconds (of the day for Norad), or -1 for the format's own
   *     (6 for Epoch, 8 for Norad)
   * @return the text
   */
  public static String format(double sec, int fmt, int dp) {
    // new BigDecimal(sec) uses the double's exact value before rounding to dp decimals, 6 by
    // default.
    if (fmt == 3) return new BigDecimal(sec).setScale((dp < 0) ? 6 : dp, RoundingMode.HALF_UP).toPlainString();
    if (fmt == 4) {
      LocalDate d = LocalDate.ofEpochDay((long)Math.floor(sec / 86400) + DAY_1950);
      // Day of the year plus the fraction of the day: 1950-01-01 12:00 gives 1.5.
      double day = d.getDayOfYear() + (sec - Math.floor(sec / 86400) * 86400) / 86400;
      String s = new BigDecimal(day).setScale((dp < 0) ? 8 : dp, RoundingMode.HALF_UP).toPlainString();
      int whole = (s.indexOf('.') < 0) ? s.length() : s.indexOf('.');
      // The day is padded to three whole digits: 1.5 at 8 decimals is 1.50000000 with whole = 1,
      // so two zeros go in, giving 50001.50000000 for 1950.
      return String.format(Locale.ROOT, "%02d", d.getYear() % 100) + "0".repeat(3 - whole) + s;
    }
    String[] names = MFormat.DATE_FORMAT_NAMES.split(",");
    // Names count from 1 in DATE_FORMAT_NAMES; any number outside the list falls back to the first
    // name.
    String name = (fmt >= 1 && fmt <= names.length) ? names[fmt - 1] : names[0];
    return MFormat.getDateFormatFor(name, dp).format(new Time(sec));
  }

  /**
   * @param sec a time, in seconds since 1950
   * @param fmt a format's number, as {@link #format(double,int,int)} takes it
   * @return the time in that format, with the format's own decimals
   */
  public static String toString(double sec, int fmt) {
    return format(sec, fmt, -1);
  }

  /**
   * @param sec a time, in seconds since 1950
   * @param fmt a format's number, as {@link #format(double,int,int)} takes it
   * @param dp the decimals of the seconds, or -1 for the format's own
   * @return the time in that format
   */
  public static String toString(double sec, int fmt, int dp) {
    return format(sec, fmt, dp);
  }
}
