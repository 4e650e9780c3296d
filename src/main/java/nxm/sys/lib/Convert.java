/*
 * Converts values between the shell's forms: objects and text into numbers, arrays, states and
 * tables; angles into degree-minute-second text; and scalars into and out of byte buffers. The
 * text parsers s2o, s2n and o2da feed the numeric converters, and o2d is the common path that the
 * integer and float forms round or cast from. Buffer access goes through byte-array VarHandles
 * built once per type and byte order, and order() picks among them from a representation letter.
 * type(), getDouble and putDouble build whole-buffer conversions on the single-scalar pack and
 * unpack methods.
 */
package nxm.sys.lib;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Conversions between the value types of the shell.
 * <p>
 * The pack and unpack methods put values into and take them out of byte buffers. Without a
 * byte-order argument they use the host's native order, the order in which {@link Data} buffers
 * hold their values. With one, {@code rep} is the first letter of a representation name:
 * {@code 'I'} (IEEE) is big-endian, {@code 'E'} (EEEI) and {@code 'V'} (VAX) are little-endian,
 * and any other value means the native order. VAX floating-point values are not converted: they
 * are read and written as little-endian IEEE values.
 * <p>
 * Type letters: B int8, I int16, L int32, X int64, F float32, D float64; A (8-character ASCII)
 * and Z (256-character ASCII) are text (see {@link Data}).
 */
public class Convert {

  /**
   * Each handle reads or writes a whole scalar at any byte offset, with no alignment needed, and
   * throws IndexOutOfBoundsException when the scalar would run past the array.
   */
  private static final VarHandle I16 = view(short[].class, ByteOrder.nativeOrder());
  private static final VarHandle I32 = view(int[].class, ByteOrder.nativeOrder());
  private static final VarHandle I64 = view(long[].class, ByteOrder.nativeOrder());
  private static final VarHandle F32 = view(float[].class, ByteOrder.nativeOrder());
  private static final VarHandle F64 = view(double[].class, ByteOrder.nativeOrder());
  /**
   * Big-endian handles, which order() returns for rep 'I'.
   */
  private static final VarHandle I16_BE = view(short[].class, ByteOrder.BIG_ENDIAN);
  private static final VarHandle I32_BE = view(int[].class, ByteOrder.BIG_ENDIAN);
  private static final VarHandle I64_BE = view(long[].class, ByteOrder.BIG_ENDIAN);
  private static final VarHandle F32_BE = view(float[].class, ByteOrder.BIG_ENDIAN);
  private static final VarHandle F64_BE = view(double[].class, ByteOrder.BIG_ENDIAN);
  /**
   * Little-endian handles, which order() returns for rep 'E' or 'V'.
   */
  private static final VarHandle I16_LE = view(short[].class, ByteOrder.LITTLE_ENDIAN);
  private static final VarHandle I32_LE = view(int[].class, ByteOrder.LITTLE_ENDIAN);
  private static final VarHandle I64_LE = view(long[].class, ByteOrder.LITTLE_ENDIAN);
  private static final VarHandle F32_LE = view(float[].class, ByteOrder.LITTLE_ENDIAN);
  private static final VarHandle F64_LE = view(double[].class, ByteOrder.LITTLE_ENDIAN);

  /** A decimal number: digits with an optional fraction and exponent. */
  private static final Pattern DECIMAL =
      Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
  /** A hexadecimal integer, such as 0x1F. */
  private static final Pattern HEX = Pattern.compile("[+-]?0[xX][0-9a-fA-F]+");

  private Convert() {
  }

  /**
   * Called only from the static fields above, so each handle is built once and no lookup happens
   * per call.
   */
  private static VarHandle view(Class<?> arrayClass, ByteOrder order) {
    return MethodHandles.byteArrayViewVarHandle(arrayClass, order);
  }

  /** Picks the big-endian, little-endian or native handle for a representation letter. */
  private static VarHandle order(byte rep, VarHandle be, VarHandle le, VarHandle nat) {
    // Any other rep, 0 included, falls through to the native handle.
    if (rep == 'I') return be;
    if (rep == 'E' || rep == 'V') return le;
    return nat;
  }

  /**
   * Converts an object to a number.
   * @param obj a Number, or text holding one
   * @return the number, or null when obj is not numeric
   */
  public static Number o2n(Object obj) {
    // Numbers pass through unchanged and a Time gives its getSec value. Anything else is parsed
    // from its trimmed text by Double.valueOf, so "1e3" gives 1000.0 and "abc" gives null rather
    // than an exception.
    if (obj instanceof Number) return (Number)obj;
    if (obj instanceof Time) return ((Time)obj).getSec();
    if (obj == null) return null;
    try {
      return Double.valueOf(obj.toString().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /**
   * Converts an object to a double.
   * @param obj a Number, a Data (its first value), or text holding a number
   * @return the number
   * @throws MidasException when obj is not numeric
   */
  public static double o2d(Object obj) {
    // A Data is first reduced to its first value by toD; a null or unparsable value ends in
    // MidasException, unlike o2n, which returns null.
    Number n = o2n((obj instanceof Data) ? ((Data)obj).toD() : obj);
    if (n == null) throw new MidasException("Not a number: " + obj);
    return n.doubleValue();
  }

  /**
   * @param obj a list of numbers, as {@link #o2da(Object)} takes it
   * @param index the number's index, from 0
   * @param def the value when the list is null or shorter
   * @return the number at that index
   */
  public static double o2d(Object obj, int index, double def) {
    double[] d = o2da(obj);
    // A null list or an index past the end falls back to def: "(1,2)" with index 5 gives def.
    return (d != null && index < d.length) ? d[index] : def;
  }

  /**
   * @param obj a double[], a number, a Table (its values in key order), or text of numbers
   *     split by commas (and inside optional braces or parentheses)
   * @return the numbers, or null for null
   * @throws MidasException when a value is not numeric
   */
  public static double[] o2da(Object obj) {
    if (obj == null) return null;
    if (obj instanceof double[]) return (double[])obj;
    if (obj instanceof Number) return new double[] {((Number)obj).doubleValue()};
    // A Table gives its values in the order getKeys returns them, each converted by o2d.
    if (obj instanceof Table) {
      Table t = (Table)obj;
      String[] keys = t.getKeys();
      double[] d = new double[keys.length];
      for (int i = 0; i < d.length; i++) d[i] = o2d(t.get(keys[i]));
      return d;
    }
    // Removes one leading { or ( and one trailing } or ), each independently, so "(1,2,3)" and
    // "{1,2,3}" both become 1,2,3; text without brackets passes as it is.
    String text = obj.toString().trim().replaceAll("^[{(]|[})]$", "").trim();
    // Empty or bracket-only text gives an empty array, not null.
    if (text.isEmpty()) return new double[0];
    // split drops trailing empty parts, so "1,2," gives two numbers, while an empty part inside,
    // as in "1,,2", reaches o2d and throws.
    String[] parts = text.split(",");
    double[] d = new double[parts.length];
    for (int i = 0; i < d.length; i++) d[i] = o2d(parts[i]);
    return d;
  }

  /**
   * @param text a state: TRUE, T, YES, ON or 1, or FALSE, F, NO, OFF or 0, in any case
   * @param def the state for any other text
   * @return the state
   */
  public static boolean s2state(String text, boolean def) {
    // The commas on both sides make only whole words match: "on" becomes ",ON,", which is found,
    // while "TRU" becomes ",TRU,", which is not. Empty text becomes ",," and so gives def.
    String s = "," + text.trim().toUpperCase() + ",";
    if (",TRUE,T,YES,ON,1,".contains(s)) return true;
    if (",FALSE,F,NO,OFF,0,".contains(s)) return false;
    return def;
  }

  /**
   * @param deg an angle, in degrees
   * @param secFormat the DecimalFormat pattern of the seconds, such as "00.00"
   * @return it as degrees, minutes and seconds, "-D:MM:SS.ss", as -12:30:05.00 for -12.50139
   */
  public static String deg2dms(double deg, String secFormat) {
    return dms(deg, secFormat, ":", ":", "");
  }

  /**
   * @param deg an angle, in degrees
   * @param hemis the letters of a positive and a negative angle, such as "NS" or "EW"
   * @return it as degrees, minutes and seconds with two decimals and the letter, as
   *     12°30'05.00"S for -12.50139
   */
  public static String deg2dmsUnicode(double deg, String hemis) {
    // The sign is removed before formatting and shown only as a letter: hemis.charAt(1) for a
    // negative angle and charAt(0) otherwise, so hemis needs two characters.
    return dms(Math.abs(deg), "00.00", "\u00b0", "'", "\"") + hemis.charAt((deg < 0) ? 1 : 0);
  }

  private static String dms(double deg, String secFormat, String d, String m, String s) {
    // Locale.US keeps the decimal separator a dot whatever the host locale is.
    java.text.DecimalFormat f = new java.text.DecimalFormat(secFormat,
        java.text.DecimalFormatSymbols.getInstance(java.util.Locale.US));
    int dot = secFormat.indexOf('.');
    // scale is 10 to the number of digits after the dot in secFormat: "00.00" has its dot at index
    // 2 and length 5, giving 10^2 = 100; a pattern with no dot gives 1, which rounds to whole
    // seconds.
    double scale = Math.pow(10, (dot < 0) ? 0 : secFormat.length() - dot - 1);
    // Rounds once, in seconds, so 59.999 seconds carries into the minutes.
    double sec = Math.round(Math.abs(deg) * 3600 * scale) / scale;
    // Worked example for -12.50139 with scale 100: 12.50139 * 3600 = 45005.004, which rounds to
    // 45005.00. That is 750 whole minutes, giving 750/60 = 12 degrees, 750%60 = 30 minutes and
    // 45005.00 - 45000 = 5.00 seconds.
    long whole = (long)Math.floor(sec / 60);
    // The minus sign depends on the rounded seconds, so an angle that rounds to zero, such as
    // -0.000001, prints without one; degrees are not padded, while minutes are padded to two
    // digits.
    return ((deg < 0 && sec > 0) ? "-" : "") + whole / 60 + d + String.format("%02d", whole % 60) + m
        + f.format(sec - whole * 60) + s;
  }

  /**
   * @param text text holding a number
   * @return the number, rounded to an integer
   * @throws MidasException when it is not a number
   */
  public static int s2l(String text) {
    return o2l(text);
  }

  /**
   * @param text text holding a number
   * @return the number
   * @throws MidasException when it is not a number
   */
  public static double s2d(String text) {
    return o2d(text);
  }

  /**
   * @param obj a number, a Data or numeric text
   * @return it as an int, rounded
   */
  public static int o2l(Object obj) {
    // Math.round rounds half up, so 2.5 gives 3 and -2.5 gives -2; the long result is then cast to
    // int.
    return (int)Math.round(o2d(obj));
  }

  /**
   * @param obj a number, a Data or numeric text
   * @return it as a short, rounded
   */
  public static short o2i(Object obj) {
    // Narrowed by a cast that keeps the low 16 bits, with no clipping: 40000 becomes -25536.
    return (short)o2l(obj);
  }

  /**
   * @param obj a number, a Data or numeric text
   * @return it as a byte, rounded
   */
  public static byte o2b(Object obj) {
    // The cast keeps the low 8 bits: 200 becomes -56.
    return (byte)o2l(obj);
  }

  /**
   * @param obj a number, a Data or numeric text
   * @return it as a float
   */
  public static float o2f(Object obj) {
    return (float)o2d(obj);
  }

  /**
   * @param obj a Boolean, a number (true when not 0), or text (TRUE, T, YES, ON or 1 in any
   *     case is true)
   * @return it as a boolean; false for null or any other text
   */
  public static boolean o2z(Object obj) {
    // Booleans and numbers are decided directly. Other objects use the same word list as the true
    // list of s2state, so "yes" is true while "maybe" and "no" are both false.
    if (obj instanceof Boolean) return (Boolean)obj;
    if (obj instanceof Number) return ((Number)obj).doubleValue() != 0;
    return obj != null && ",TRUE,T,YES,ON,1,".contains("," + obj.toString().trim().toUpperCase() + ",");
  }

  /**
   * @param value an integer
   * @return it as an object
   */
  public static Object l2o(int value) {
    return Integer.valueOf(value);
  }

  /**
   * @param obj any object
   * @return its text, or null for null
   */
  public static String o2s(Object obj) {
    return (obj == null) ? null : obj.toString();
  }

  /**
   * @param obj a Table, a Map, or the text of a table
   * @return it as a Table
   * @throws MidasException when it is none of these
   */
  public static Table o2t(Object obj) {
    if (obj instanceof Table) return (Table)obj;
    if (obj instanceof java.util.Map) {
      Table t = new Table();
      // Each key is turned into text by String.valueOf, so a null key becomes "null"; the values
      // are stored as they are.
      for (java.util.Map.Entry<?,?> e : ((java.util.Map<?,?>)obj).entrySet()) t.put(String.valueOf(e.getKey()), e.getValue());
      return t;
    }
    // Only text whose trimmed form starts with { goes to the Table constructor; any other text
    // falls through to the exception.
    if (obj instanceof String && ((String)obj).trim().startsWith("{")) return new Table((String)obj);
    throw new MidasException("Not a table: " + obj);
  }

  /**
   * @param obj a Table, a Map, the text of a table, or the name of a table file
   * @param cmd the command that reads the file
   * @return it as a Table
   * @throws MidasException when it is none of these, or the file can't be read
   */
  public static Table o2t(Object obj, Command cmd) {
    // Text that does not start with { is taken as a file name and read through cmd; every other
    // form goes to o2t(Object).
    if (obj instanceof String && !((String)obj).trim().startsWith("{")) {
      return Table.fromTableFile(cmd, (String)obj);
    }
    return o2t(obj);
  }

  /**
   * Converts text, as typed or as stored in a file, to the value it stands for:
   * <ul>
   * <li>a number ({@code 12}, {@code -1.5e3}, {@code 0x1F}) gives a Double;</li>
   * <li>a list of numbers in parentheses, {@code (1,2,3)}, gives a {@link Data} of format SD
   *     holding them (an empty list gives an empty SD);</li>
   * <li>a table literal, {@code {A=1,B=2}}, gives a {@link Table};</li>
   * <li>text in double quotes gives the text inside the quotes;</li>
   * <li>anything else, a list holding text included, gives the text as it is.</li>
   * </ul>
   * @param text the text (null gives null)
   * @param ref the caller's context (a command or the shell context); no name in the text is
   *     looked up in it, so null is allowed
   * @return the value
   * @throws MidasException if a table literal is malformed
   */
  public static Object s2o(String text, Object ref) {
    if (text == null) return null;
    // The checks run in a fixed order: number, then quoted text, then table literal, then
    // parenthesized list. Because quotes do not match the number patterns, "\"12\"" gives the text
    // 12, not a number.
    String s = text.trim();
    Double d = s2n(s);
    if (d != null) return d;
    int n = s.length();
    if (n >= 2 && s.charAt(0) == '"' && s.charAt(n - 1) == '"') return s.substring(1, n - 1);
    if (n >= 2 && s.charAt(0) == '{' && s.charAt(n - 1) == '}') return new Table(s);
    if (n >= 2 && s.charAt(0) == '(' && s.charAt(n - 1) == ')') {
      String inner = s.substring(1, n - 1).trim();
      // Empty parentheses, "()" or "( )", give an empty SD rather than text.
      if (inner.isEmpty()) return new Data("SD", 0);
      // The -1 limit keeps empty parts, so in "(1,,2)" the empty middle part reaches s2n, which
      // rejects it.
      String[] parts = inner.split(",", -1);
      double[] values = new double[parts.length];
      for (int i = 0; i < parts.length; i++) {
        Double v = s2n(parts[i].trim());
        // A single non-numeric element makes the whole list plain text, returned untrimmed:
        // "(1,a)" stays the string "(1,a)".
        if (v == null) return text;
        values[i] = v;
      }
      return new Data(values);
    }
    // Returns the caller's untrimmed text, not s.
    return text;
  }

  /**
   * Converts text to numbers of one type: a number or a list of numbers, as
   * {@link #s2o(String,Object)} reads them, or the name of a result holding a number, a numeric
   * Data or text that reads as one of these.
   * @param text the text
   * @param type the type letter of the numbers, such as 'D', 'F' or 'L'
   * @param ref the command or context whose results give the named values (null for none)
   * @return a Data of format S followed by type, one element per number
   * @throws MidasException if the text gives no numbers, or the type is not numeric
   */
  public static Object s2o(String text, char type, Object ref) {
    Object v = s2o(text, ref);
    // Results come from a Command's M or from a Midas itself; any other ref, null included, means
    // names are not looked up.
    Midas m = (ref instanceof Command) ? ((Command)ref).M
        : (ref instanceof Midas) ? (Midas)ref : null;
    // A string is taken as the name of a result. Text found there is parsed again by s2o, and any
    // other value, null included, is used directly and then checked below.
    if (v instanceof String && m != null) {
      Object r = m.results.get(((String)v).trim());
      v = (r instanceof String) ? s2o((String)r, ref) : r;
    }
    double[] values;
    // A single number gives one element, and a numeric Data gives all its values through
    // castD(true). For example, "(1,2,3)" with type 'L' gives an SL Data of three elements.
    if (v instanceof Number) values = new double[] {((Number)v).doubleValue()};
    else if (v instanceof Data && isNumeric(((Data)v).type)) values = ((Data)v).castD(true);
    else throw new MidasException("Not a number or a numeric result: " + text);
    Data d = new Data("S" + type, values.length);
    d.fromArray(values);
    return d;
  }

  /** @return the number the trimmed text holds, or null if it is not a number */
  private static Double s2n(String s) {
    // DECIMAL accepts forms such as 12, -1.5e3, 3. and .5 but not words like NaN or Infinity, so
    // those stay text in s2o.
    if (DECIMAL.matcher(s).matches()) return Double.valueOf(s);
    if (HEX.matcher(s).matches()) {
      boolean neg = s.charAt(0) == '-';
      // Skips the sign and the 0x prefix: the digits of "-0x1F" start at index 3, those of "0x1F"
      // at index 2.
      int start = (s.charAt(0) == '-' || s.charAt(0) == '+') ? 3 : 2;
      try {
        // The digits are read as an unsigned 64-bit pattern and then widened from the signed long,
        // so 0xFFFFFFFFFFFFFFFF gives -1.0; values beyond 64 bits throw and give null.
        double v = Long.parseUnsignedLong(s.substring(start), 16);
        return neg ? -v : v;
      } catch (NumberFormatException e) {
        return null;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------- text

  /**
   * Takes text out of a buffer. The text ends at the first NUL byte, and trailing blanks are
   * removed; each byte is one character (ISO-8859-1).
   * @param buf the buffer
   * @param off the offset of the text
   * @param len the number of bytes (the part past the end of buf is ignored)
   * @return the text
   */
  public static String unpackS(byte[] buf, int off, int len) {
    // end is clipped to the buffer length, so len may run past the end of buf.
    int end = Math.min(off + len, buf.length);
    int i = off;
    while (i < end && buf[i] != 0) i++;
    while (i > off && buf[i - 1] == ' ') i--;
    // Example: the bytes "AB  ", a NUL and "x", read with len 6, give "AB"; the scan stops at the
    // NUL and the two blanks are trimmed. Leading blanks are kept.
    return new String(buf, off, i - off, StandardCharsets.ISO_8859_1);
  }

  /**
   * Puts text into a buffer, cut to len bytes or padded with blanks to len bytes; each
   * character is one byte (ISO-8859-1, other characters become '?').
   * @param buf the buffer
   * @param off the offset of the text
   * @param len the number of bytes to fill
   * @param text the text (null is written as blanks)
   */
  public static void packS(byte[] buf, int off, int len, String text) {
    // A null text copies no bytes, so the whole field becomes blanks.
    byte[] b = (text == null) ? new byte[0] : text.getBytes(StandardCharsets.ISO_8859_1);
    // Text longer than len is cut to its first len bytes.
    int n = Math.min(b.length, len);
    System.arraycopy(b, 0, buf, off, n);
    // Shorter text is padded with blanks, not NULs, which matches the trailing-blank trim in
    // unpackS.
    for (int i = n; i < len; i++) buf[off + i] = ' ';
  }

  // ---------------------------------------------------------------- numbers, native order

  /**
   * @param buf the buffer
   * @param off the byte offset
   * @return the int8 value at off
   */
  public static byte unpackB(byte[] buf, int off) {
    return buf[off];
  }

  /**
   * @param buf the buffer
   * @param off the byte offset
   * @return the int16 value at off, in native order
   */
  public static short unpackI(byte[] buf, int off) {
    // The offset counts bytes, not elements: this reads the two bytes at off and off+1.
    return (short) I16.get(buf, off);
  }

  /**
   * @param buf the buffer
   * @param off the byte offset
   * @return the int32 value at off, in native order
   */
  public static int unpackL(byte[] buf, int off) {
    return (int) I32.get(buf, off);
  }

  /**
   * @param buf the buffer
   * @param off the byte offset
   * @return the int64 value at off, in native order
   */
  public static long unpackX(byte[] buf, int off) {
    return (long) I64.get(buf, off);
  }

  /**
   * @param buf the buffer
   * @param off the byte offset
   * @return the float32 value at off, in native order
   */
  public static float unpackF(byte[] buf, int off) {
    return (float) F32.get(buf, off);
  }

  /**
   * @param buf the buffer
   * @param off the byte offset
   * @return the float64 value at off, in native order
   */
  public static double unpackD(byte[] buf, int off) {
    return (double) F64.get(buf, off);
  }

  /**
   * Stores an int8 value.
   * @param buf the buffer
   * @param off the byte offset
   * @param value the value
   */
  public static void packB(byte[] buf, int off, byte value) {
    buf[off] = value;
  }

  /**
   * Stores an int16 value in native order.
   * @param buf the buffer
   * @param off the byte offset
   * @param value the value
   */
  public static void packI(byte[] buf, int off, short value) {
    I16.set(buf, off, value);
  }

  /**
   * Stores an int32 value in native order.
   * @param buf the buffer
   * @param off the byte offset
   * @param value the value
   */
  public static void packL(byte[] buf, int off, int value) {
    I32.set(buf, off, value);
  }

  /**
   * Stores an int64 value in native order.
   * @param buf the buffer
   * @param off the byte offset
   * @param value the value
   */
  public static void packX(byte[] buf, int off, long value) {
    I64.set(buf, off, value);
  }

  /**
   * Stores a float32 value in native order.
   * @param buf the buffer
   * @param off the byte offset
   * @param value the value
   */
  public static void packF(byte[] buf, int off, float value) {
    F32.set(buf, off, value);
  }

  /**
   * Stores a float64 value in native order.
   * @param buf the buffer
   * @param off the byte offset
   * @param value the value
   */
  public static void packD(byte[] buf, int off, double value) {
    F64.set(buf, off, value);
  }

  // ---------------------------------------------------------------- numbers, given order

  /**
   * @param buf the buffer
   * @param off the byte offset
   * @param rep the byte order: 'I' big-endian, 'E' or 'V' little-endian, else native
   * @return the int16 value at off
   */
  public static short unpackI(byte[] buf, int off, byte rep) {
    // order() picks the handle on each call. With rep 'I' the bytes 01 02 read as 258; with 'E'
    // they read as 513.
    return (short) order(rep, I16_BE, I16_LE, I16).get(buf, off);
  }

  /**
   * @param buf the buffer
   * @param off the byte offset
   * @param rep the byte order: 'I' big-endian, 'E' or 'V' little-endian, else native
   * @return the int32 value at off
   */
  public static int unpackL(byte[] buf, int off, byte rep) {
    return (int) order(rep, I32_BE, I32_LE, I32).get(buf, off);
  }

  /**
   * @param buf the buffer
   * @param off the byte offset
   * @param rep the byte order: 'I' big-endian, 'E' or 'V' little-endian, else native
   * @return the int64 value at off
   */
  public static long unpackX(byte[] buf, int off, byte rep) {
    return (long) order(rep, I64_BE, I64_LE, I64).get(buf, off);
  }

  /**
   * @param buf the buffer
   * @param off the byte offset
   * @param rep the byte order: 'I' big-endian, 'E' or 'V' little-endian, else native
   * @return the float32 value at off
   */
  public static float unpackF(byte[] buf, int off, byte rep) {
    return (float) order(rep, F32_BE, F32_LE, F32).get(buf, off);
  }

  /**
   * @param buf the buffer
   * @param off the byte offset
   * @param rep the byte order: 'I' big-endian, 'E' or 'V' little-endian, else native
   * @return the float64 value at off
   */
  public static double unpackD(byte[] buf, int off, byte rep) {
    return (double) order(rep, F64_BE, F64_LE, F64).get(buf, off);
  }

  /**
   * Stores an int16 value.
   * @param buf the buffer
   * @param off the byte offset
   * @param value the value
   * @param rep the byte order: 'I' big-endian, 'E' or 'V' little-endian, else native
   */
  public static void packI(byte[] buf, int off, short value, byte rep) {
    // Writing and reading with the same rep gives the value back; with the other order, the bytes
    // come back reversed.
    order(rep, I16_BE, I16_LE, I16).set(buf, off, value);
  }

  /**
   * Stores an int32 value.
   * @param buf the buffer
   * @param off the byte offset
   * @param value the value
   * @param rep the byte order: 'I' big-endian, 'E' or 'V' little-endian, else native
   */
  public static void packL(byte[] buf, int off, int value, byte rep) {
    order(rep, I32_BE, I32_LE, I32).set(buf, off, value);
  }

  /**
   * Stores an int64 value.
   * @param buf the buffer
   * @param off the byte offset
   * @param value the value
   * @param rep the byte order: 'I' big-endian, 'E' or 'V' little-endian, else native
   */
  public static void packX(byte[] buf, int off, long value, byte rep) {
    order(rep, I64_BE, I64_LE, I64).set(buf, off, value);
  }

  /**
   * Stores a float32 value.
   * @param buf the buffer
   * @param off the byte offset
   * @param value the value
   * @param rep the byte order: 'I' big-endian, 'E' or 'V' little-endian, else native
   */
  public static void packF(byte[] buf, int off, float value, byte rep) {
    order(rep, F32_BE, F32_LE, F32).set(buf, off, value);
  }

  /**
   * Stores a float64 value.
   * @param buf the buffer
   * @param off the byte offset
   * @param value the value
   * @param rep the byte order: 'I' big-endian, 'E' or 'V' little-endian, else native
   */
  public static void packD(byte[] buf, int off, double value, byte rep) {
    order(rep, F64_BE, F64_LE, F64).set(buf, off, value);
  }

  // ---------------------------------------------------------------- whole buffers

  /**
   * Reverses the bytes of each scalar, turning big-endian values into little-endian ones and
   * back.
   * @param buf the buffer
   * @param off the byte offset of the first scalar
   * @param bps the bytes per scalar (1 leaves the buffer as it is)
   * @param count the number of scalars
   */
  public static void swap(byte[] buf, int off, int bps, int count) {
    // One-byte scalars have no byte order to reverse.
    if (bps <= 1) return;
    for (int k = 0; k < count; k++, off += bps) {
      // Swaps from both ends of each scalar: with bps 4, the bytes 01 02 03 04 become 04 03 02 01,
      // and off advances by bps per scalar.
      for (int i = off, j = off + bps - 1; i < j; i++, j--) {
        byte t = buf[i];
        buf[i] = buf[j];
        buf[j] = t;
      }
    }
  }

  /**
   * Converts scalars from one type to another, in native order. Equal types are copied byte
   * for byte (text types included). A conversion to an integer type rounds to the nearest
   * integer and clips to the type's range (NaN gives 0). The input and output may be the same
   * buffer.
   * @param in the input buffer
   * @param inOff the byte offset of the first input scalar
   * @param inType the input type letter (B, I, L, X, F, D, A or Z)
   * @param out the output buffer
   * @param outOff the byte offset of the first output scalar
   * @param outType the output type letter
   * @param count the number of scalars
   * @throws MidasException if one type is text and the other is not, or a type is unknown
   */
  public static void type(byte[] in, int inOff, byte inType, byte[] out, int outOff,
      byte outType, int count) {
    // A zero or negative count writes nothing.
    if (count <= 0) return;
    int bpsIn = Data.getBPS((char) inType);
    int bpsOut = Data.getBPS((char) outType);
    // Equal types, text included, are a raw copy; System.arraycopy handles overlapping ranges
    // within one buffer.
    if (inType == outType) {
      System.arraycopy(in, inOff, out, outOff, count * bpsIn);
      return;
    }
    if (outType == 'P' && isNumeric(inType)) {
      // Packed bits, the first value in the high bit of the first byte: 1 for a value that is
      // not 0.
      for (int i = 0; i < count; i++, inOff += bpsIn) {
        // Value i goes into byte i/8 under mask 0x80 >> i%8, so value 9 lands in byte 1 with mask
        // 0x40; other bits of a last partial byte keep what they held.
        int bit = 0x80 >> (i % 8);
        out[outOff + i / 8] = (byte)((getDouble(in, inOff, inType) != 0) ? out[outOff + i / 8] | bit
            : out[outOff + i / 8] & ~bit);
      }
      return;
    }
    if (inType == 'P' && isNumeric(outType)) {
      // The packed bytes are copied first, so wider outputs written into the same buffer cannot
      // overwrite bits not yet read. (count+7)/8 is the number of bytes that hold count bits: 10
      // bits need 2.
      byte[] bits = java.util.Arrays.copyOfRange(in, inOff, inOff + (count + 7) / 8);
      for (int i = 0; i < count; i++, outOff += bpsOut) {
        putDouble(out, outOff, outType, ((bits[i / 8] & (0x80 >> (i % 8))) != 0) ? 1 : 0);
      }
      return;
    }
    // After the bit cases, only numeric-to-numeric conversions remain; text paired with any other
    // type is refused here.
    if (!isNumeric(inType) || !isNumeric(outType)) {
      throw new MidasException("Cannot convert type " + (char) inType + " to " + (char) outType);
    }
    // When in and out are the same array, the input range is copied first. Otherwise a widening
    // conversion such as B to D, whose outputs are larger, would overwrite inputs before reading
    // them.
    if (in == out) {
      in = java.util.Arrays.copyOfRange(in, inOff, inOff + count * bpsIn);
      inOff = 0;
    }
    // Integer-to-integer conversions stay in long arithmetic, so int64 values above 2^53 keep
    // every digit; a float type on either side sends the value through double.
    boolean integers = isInteger(inType) && isInteger(outType);
    for (int i = 0; i < count; i++, inOff += bpsIn, outOff += bpsOut) {
      if (integers) putLong(out, outOff, outType, getLong(in, inOff, inType));
      else putDouble(out, outOff, outType, getDouble(in, inOff, inType));
    }
  }

  /**
   * Reads one scalar of a buffer as a double.
   * @param data the buffer
   * @param off the byte offset of the scalar in its buf
   * @param type the scalar's type letter: B, I, L, X, F or D; N (4-bit) or P (packed bit), as
   *     {@link Data#getN(int)} and {@link Data#getP(int)} read them; A or Z for text holding a
   *     number, one scalar wide
   * @return the value, NaN for text that is not a number
   * @throws MidasException if the type is not one of these
   */
  public static double data2d(Data data, int off, char type) {
    switch (type) {
      case 'N': return data.getN(off);
      case 'P': return data.getP(off);
      case 'A': case 'Z':
        // A text scalar is unpacked as getBPS(type) bytes and parsed by o2n, so blank or
        // non-numeric text gives NaN rather than an exception.
        Number n = o2n(data.unpackS(off, Data.getBPS(type)));
        return (n == null) ? Double.NaN : n.doubleValue();
      default: return getDouble(data.buf, off, (byte) type);
    }
  }

  // ---------------------------------------------------------------- scalar access for Data

  /** @return true for the numeric type letters B, I, L, X, F and D */
  static boolean isNumeric(byte type) {
    // P, N, A and Z count as non-numeric here, which is what routes P and the text types to the
    // special cases in type().
    return isInteger(type) || type == 'F' || type == 'D';
  }

  /** @return true for the integer type letters B, I, L and X */
  private static boolean isInteger(byte type) {
    return type == 'B' || type == 'I' || type == 'L' || type == 'X';
  }

  /**
   * Reads one numeric scalar in native order.
   * @throws MidasException if the type is not numeric
   */
  static double getDouble(byte[] buf, int off, byte type) {
    switch (type) {
      // B is read as a signed byte, so 0xFF gives -1.
      case 'B': return buf[off];
      case 'I': return unpackI(buf, off);
      case 'L': return unpackL(buf, off);
      case 'X': return unpackX(buf, off);
      case 'F': return unpackF(buf, off);
      case 'D': return unpackD(buf, off);
      default: throw new MidasException("Type " + (char) type + " is not numeric");
    }
  }

  /**
   * Writes one numeric scalar in native order; integer types get the value rounded and clipped
   * to their range.
   * @throws MidasException if the type is not numeric
   */
  static void putDouble(byte[] buf, int off, byte type, double v) {
    switch (type) {
      case 'F': packF(buf, off, (float) v); break;
      case 'D': packD(buf, off, v); break;
      // Math.round already saturates at the long range and maps NaN to 0, so X needs no further
      // clipping.
      case 'X': packX(buf, off, Math.round(v)); break;
      default: putLong(buf, off, type, Double.isNaN(v) ? 0 : Math.round(v)); break;
    }
  }

  /** Reads one integer scalar in native order. */
  private static long getLong(byte[] buf, int off, byte type) {
    switch (type) {
      case 'B': return buf[off];
      case 'I': return unpackI(buf, off);
      case 'L': return unpackL(buf, off);
      default: return unpackX(buf, off);
    }
  }

  /** Writes one integer scalar in native order, clipped to the type's range. */
  private static void putLong(byte[] buf, int off, byte type, long v) {
    switch (type) {
      case 'B': buf[off] = (byte) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, v)); break;
      case 'I': packI(buf, off, (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v)));
        break;
      case 'L': packL(buf, off, (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v)));
        break;
      case 'X': packX(buf, off, v); break;
      default: putDouble(buf, off, type, v); break;
    }
  }
}
