/*
 * Holds a run of typed elements as raw bytes, together with format fields that must agree: bpe is
 * spa*bps and buf holds at least size*bpe bytes. The constructors make a zeroed buffer and then
 * fill it from arrays. Numeric access goes through Convert at scalar index i*bps, and text access
 * works on whole elements at i*bpe. setFormatType, setSPA and setRecLength change the fields over
 * the same bytes without converting them. All text output passes through toText and scalarText,
 * and the static helpers at the end describe any value for a results listing.
 */
package nxm.sys.lib;

import java.lang.reflect.Array;
import java.util.Map;

/**
 * A typed data buffer: {@link #size} elements of a two-letter format, held as bytes in
 * {@link #buf} in the host's native byte order.
 * <p>
 * A format is a mode letter followed by a type letter, such as {@code SD} or {@code CF}. The
 * mode gives the scalars per element ({@link #getSPA(char)}): S 1, C 2 (complex), V 3, Q 4,
 * M 9 (3x3 matrix), X 10, T 16 (4x4 matrix), or a digit 1-9 for that count. The type gives the
 * bytes per scalar ({@link #getBPS(char)}): B int8 (1), I int16 (2), L int32 (4), X int64 (8),
 * F float32 (4), D float64 (8), A 8 ASCII characters, Z 256 ASCII characters. An element of a
 * text type is one string of all its scalars' characters ("2A" is a 16-character string).
 */
public class Data {
  /** The bytes of the elements, in native order; it holds at least {@code size*bpe} bytes. */
  public byte[] buf;
  /** The number of elements (change it with {@link #setSize(int)}). */
  public int size;
  /** The scalars per element. */
  public int spa;
  /** The bytes per scalar. */
  public int bps;
  /** The bytes per element, {@code spa*bps}. */
  public int bpe;
  /** The mode letter of the format, such as 'S' or 'C'. */
  public byte mode;
  /** The type letter of the format, such as 'D' or 'A'. */
  public byte type;

  /**
   * This reference is opaque to the buffer, and copy passes the same reference on instead of
   * cloning it.
   */
  private Object header;

  /** Creates an empty buffer of format SB. */
  public Data() {
    this("SB", 0);
  }

  /**
   * Creates a buffer of zeros.
   * @param format the two-letter format, such as "SD"
   * @param n the number of elements
   * @throws MidasException if the format does not have two letters
   */
  public Data(String format, int n) {
    // The format is upper-cased after this check, so "sd" is accepted; a negative n gives an empty
    // buffer.
    if (format == null || format.length() != 2) {
      throw new MidasException("Bad data format: " + format);
    }
    format = format.toUpperCase();
    mode = (byte) format.charAt(0);
    type = (byte) format.charAt(1);
    // Letters that getSPA and getBPS do not know count as 1, so a format such as "NB" makes 1-byte
    // elements instead of failing.
    spa = getSPA((char) mode);
    bps = getBPS((char) type);
    bpe = spa * bps;
    size = Math.max(n, 0);
    buf = new byte[size * bpe];
  }

  /**
   * Creates an SD buffer holding the values.
   * @param values the values, one per element
   */
  public Data(double[] values) {
    // The buffer is sized for all values before fromArray runs, so every value is stored,
    // converted to the type.
    this("SD", values.length);
    fromArray(values);
  }

  /**
   * Creates an SF buffer holding the values.
   * @param values the values, one per element
   */
  public Data(float[] values) {
    this("SF", values.length);
    fromArray(values);
  }

  /**
   * Creates an SL buffer holding the values.
   * @param values the values, one per element
   */
  public Data(int[] values) {
    this("SL", values.length);
    fromArray(values);
  }

  /**
   * Creates an SB buffer holding the values.
   * @param values the values, one per element
   */
  public Data(byte[] values) {
    this("SB", values.length);
    fromArray(values);
  }

  /**
   * Creates an SL buffer holding one value.
   * @param value the value
   */
  public Data(int value) {
    this(new int[] {value});
  }

  // ---------------------------------------------------------------- formats

  /**
   * Gets the bytes per scalar of a type letter.
   * @param type the type letter: B 1, I 2, L 4, X 8, F 4, D 8, A 8, Z 256; any other letter is
   *     taken as a byte (1)
   * @return the bytes per scalar
   */
  public static int getBPS(char type) {
    // The lookup is case-insensitive. The letter X means int64 (8 bytes) here but 10 scalars in
    // getSPA; the two tables are separate.
    switch (Character.toUpperCase(type)) {
      case 'I': return 2;
      case 'L': case 'F': return 4;
      case 'X': case 'D': case 'A': return 8;
      case 'Z': return 256;
      default: return 1;
    }
  }

  /**
   * Gets the scalars per element of a mode letter.
   * @param mode the mode letter: S 1, C 2, V 3, Q 4, M 9, X 10, T 16, a digit 1-9 for that
   *     count; any other letter (such as N, a record) counts 1
   * @return the scalars per element
   */
  public static int getSPA(char mode) {
    // Digits are tested first, and '0' falls through to the default of 1.
    if (mode >= '1' && mode <= '9') return mode - '0';
    switch (Character.toUpperCase(mode)) {
      case 'C': return 2;
      case 'V': return 3;
      case 'Q': return 4;
      case 'M': return 9;
      case 'X': return 10;
      case 'T': return 16;
      default: return 1;
    }
  }

  /**
   * Gets the bytes per element of a format, for example 8 for "SD", 16 for "2A", 24 for "VD",
   * 80 for "XA" and 256 for "1Z".
   * @param format the two-letter format
   * @return the bytes per element
   * @throws MidasException if the format has fewer than two letters
   */
  public static int getBPA(String format) {
    if (format == null || format.length() < 2) {
      throw new MidasException("Bad data format: " + format);
    }
    // Worked example: "XA" is 10 scalars of 8 bytes, 80 in all. Letters after the second are
    // ignored.
    return getSPA(format.charAt(0)) * getBPS(format.charAt(1));
  }

  /**
   * Tells if a type letter is a text type.
   * @param type the type letter
   * @return true for A and Z
   */
  public static boolean isString(byte type) {
    // This compares exact upper-case bytes, so 'a' is false; the constructor and setFormatType
    // store type upper-cased.
    return type == 'A' || type == 'Z';
  }

  /** @return true if the buffer's type is a text type (A or Z) */
  public boolean isString() {
    return isString(type);
  }

  /** @return the two-letter format, such as "SD" */
  public String getFormat() {
    return "" + (char) mode + (char) type;
  }

  /**
   * Changes the type letter, keeping the number of elements; the buffer is resized and its
   * bytes are not converted.
   * @param type the new type letter
   */
  public void setFormatType(byte type) {
    // Example: an SD buffer of 4 elements becomes SF with bpe 4. setSize keeps 4 elements and buf
    // keeps its 32 bytes, so the first 16 bytes of the old doubles are now read as four floats.
    this.type = (byte) Character.toUpperCase((char) type);
    bps = getBPS((char) this.type);
    bpe = spa * bps;
    setSize(size);
  }

  /** @return the number of elements */
  public int getSize() {
    return size;
  }

  /**
   * Changes the number of elements. The buffer grows when it is too small (keeping its bytes);
   * it never shrinks.
   * @param n the number of elements
   */
  public void setSize(int n) {
    // Example: 2 SD elements (16 bytes) set to 5 makes a 40-byte array with zeros appended.
    // Setting a smaller size leaves the array length alone.
    size = Math.max(n, 0);
    int need = size * bpe;
    if (buf.length < need) buf = java.util.Arrays.copyOf(buf, need);
  }

  /**
   * Changes the scalars per element, keeping the bytes: the number of elements is computed
   * again, so a CF buffer of n elements becomes an SF buffer of 2n elements with setSPA(1). The
   * mode letter becomes S, C, V or Q for 1 to 4, a digit for 5 to 9, X for 10 and T for 16.
   * @param spa the scalars per element
   * @throws MidasException if no mode letter stands for spa
   */
  public void setSPA(int spa) {
    byte m;
    // The check throws before any field changes, so a bad spa leaves the buffer as it was.
    if (spa >= 1 && spa <= 4) m = (byte) "SCVQ".charAt(spa - 1);
    else if (spa <= 9 && spa > 0) m = (byte) ('0' + spa);
    else if (spa == 10) m = 'X';
    else if (spa == 16) m = 'T';
    else throw new MidasException("No format mode has " + spa + " scalars per element");
    // The byte count is taken before bpe changes, so size is computed again over the same bytes.
    // Integer division drops any remainder: 5 CF elements (40 bytes) with setSPA(3) give 3 VF
    // elements of 12 bytes, and the last 4 bytes are left unused.
    int bytes = size * bpe;
    mode = m;
    this.spa = spa;
    bpe = spa * bps;
    size = bytes / bpe;
  }

  /**
   * Makes the mode scalar (S), keeping the bytes: each scalar becomes an element, as
   * {@code setSPA(1)}, so a CF buffer of n elements becomes an SF buffer of 2n.
   */
  public void resetMode() {
    setSPA(1);
  }

  // ---------------------------------------------------------------- arrays

  /**
   * Gets the scalars as doubles. Pair it with {@link #uncast(double[],boolean)}.
   * @param copyIn true to fill the array with the buffer's scalars; false gives zeros (for an
   *     array that is only written)
   * @return a new array of {@code size*spa} values
   * @throws MidasException if the type is not numeric
   */
  public double[] castD(boolean copyIn) {
    // The type is checked before the array is made, so a text buffer throws without allocating.
    checkNumeric();
    double[] a = new double[size * spa];
    if (copyIn) toArray(a);
    return a;
  }

  /**
   * Gets the scalars as floats. Pair it with {@link #uncast(float[],boolean)}.
   * @param copyIn true to fill the array with the buffer's scalars; false gives zeros
   * @return a new array of {@code size*spa} values
   * @throws MidasException if the type is not numeric
   */
  public float[] castF(boolean copyIn) {
    checkNumeric();
    float[] a = new float[size * spa];
    if (copyIn) toArray(a);
    return a;
  }

  /**
   * Ends a {@link #castD(boolean)}: writes the values back into the buffer when asked.
   * @param values the array castD returned
   * @param copyBack true to store the values (converted to the buffer's type)
   */
  public void uncast(double[] values, boolean copyBack) {
    if (copyBack) fromArray(values);
  }

  /**
   * Ends a {@link #castF(boolean)}: writes the values back into the buffer when asked.
   * @param values the array castF returned
   * @param copyBack true to store the values (converted to the buffer's type)
   */
  public void uncast(float[] values, boolean copyBack) {
    if (copyBack) fromArray(values);
  }

  /**
   * Copies the scalars into an array, as many as both hold. Integer arrays get values rounded
   * and clipped.
   * @param array a double[], float[], int[] or byte[]
   * @throws MidasException if the array type is not one of these or the buffer is not numeric
   */
  public void toArray(Object array) {
    checkNumeric();
    // The copy stops at the shorter count: a 3-element CF buffer has 6 scalars, so a double[4]
    // gets the first 4. The scalar index runs across element boundaries.
    int n = Math.min(Array.getLength(array), size * spa);
    if (array instanceof double[]) {
      double[] a = (double[]) array;
      for (int i = 0; i < n; i++) a[i] = Convert.getDouble(buf, i * bps, type);
    } else if (array instanceof float[]) {
      float[] a = (float[]) array;
      for (int i = 0; i < n; i++) a[i] = (float) Convert.getDouble(buf, i * bps, type);
    } else if (array instanceof int[]) {
      int[] a = (int[]) array;
      // For int[] the whole run is first converted to int32 in a scratch array, and then each
      // 4-byte value is read back with unpackL.
      byte[] tmp = new byte[n * 4];
      Convert.type(buf, 0, type, tmp, 0, (byte) 'L', n);
      for (int i = 0; i < n; i++) a[i] = Convert.unpackL(tmp, i * 4);
    } else if (array instanceof byte[]) {
      // A byte[] target is filled directly by one conversion to type B, with no scratch array.
      Convert.type(buf, 0, type, (byte[]) array, 0, (byte) 'B', n);
    } else {
      throw new MidasException("Cannot copy data to " + array.getClass().getSimpleName());
    }
  }

  /**
   * Copies values from an array into the scalars, as many as both hold, converted to the
   * buffer's type. The number of elements does not change.
   * @param array a double[], float[], int[] or byte[]
   * @throws MidasException if the array type is not one of these or the buffer is not numeric
   */
  public void fromArray(Object array) {
    checkNumeric();
    // The element count never changes: values past size*spa are ignored, and a shorter array
    // leaves the remaining scalars as they were.
    int n = Math.min(Array.getLength(array), size * spa);
    if (array instanceof double[]) {
      double[] a = (double[]) array;
      for (int i = 0; i < n; i++) Convert.putDouble(buf, i * bps, type, a[i]);
    } else if (array instanceof float[]) {
      float[] a = (float[]) array;
      for (int i = 0; i < n; i++) Convert.putDouble(buf, i * bps, type, a[i]);
    } else if (array instanceof int[]) {
      int[] a = (int[]) array;
      byte[] tmp = new byte[n * 4];
      // The ints are packed as int32 into a scratch array, and one Convert.type call then converts
      // them all to the buffer's type.
      for (int i = 0; i < n; i++) Convert.packL(tmp, i * 4, a[i]);
      Convert.type(tmp, 0, (byte) 'L', buf, 0, type, n);
    } else if (array instanceof byte[]) {
      Convert.type((byte[]) array, 0, (byte) 'B', buf, 0, type, n);
    } else {
      throw new MidasException("Cannot copy data from " + array.getClass().getSimpleName());
    }
  }

  /** @return the first scalar as a double (NaN when empty, or for text that is not a number) */
  public double toD() {
    // An empty buffer returns NaN before buf is read.
    if (size == 0) return Double.NaN;
    if (isString()) {
      // For text, the first element's full bpe bytes are read as one string and given to
      // Convert.o2n; a null result becomes NaN.
      Number n = Convert.o2n(unpackS(0, bpe));
      return (n == null) ? Double.NaN : n.doubleValue();
    }
    // Only the first scalar is read, so a complex buffer gives its real part.
    return Convert.getDouble(buf, 0, type);
  }

  /**
   * Stores one scalar, converted to the buffer's type.
   * @param i the scalar's index, counting every scalar of every element from 0
   * @param value the value
   * @throws MidasException if the type is not numeric
   */
  public void setF(int i, float value) {
    checkNumeric();
    // The index counts scalars, so for CF the imaginary part of element k is at 2k+1.
    Convert.putDouble(buf, i * bps, type, value);
  }

  /**
   * @param i the scalar's index, counting every scalar of every element from 0
   * @return the scalar as a number of the buffer's type: a Float for F, a Double for D, an
   *     Integer for L, a Short for I, a Long for X, a Byte for B
   */
  public Number getNumber(int i) {
    // The default branch serves D and every other type letter, reading 8 bytes as a float64.
    int off = i * bps;
    switch (type) {
      case 'B': return unpackB(off);
      case 'I': return unpackI(off);
      case 'L': return unpackL(off);
      case 'X': return unpackX(off);
      case 'F': return unpackF(off);
      default: return unpackD(off);
    }
  }

  /**
   * This is the shared guard for castD, castF, toArray, fromArray and setF; it relies on
   * Convert.isNumeric.
   */
  private void checkNumeric() {
    if (!Convert.isNumeric(type)) {
      throw new MidasException("Data of format " + getFormat() + " is not numeric");
    }
  }

  // ---------------------------------------------------------------- copies and headers

  /** @return a copy of the buffer: format, elements, bytes and header */
  public Data copy() {
    // The constructor sets mode, type and bps from the format. size, spa and bpe are copied after
    // it, so a shape made by setSPA or setRecLength carries over. buf is cloned, so writes to the
    // copy do not reach this buffer.
    Data d = new Data(getFormat(), 0);
    d.size = size;
    d.spa = spa;
    d.bpe = bpe;
    d.buf = buf.clone();
    d.header = header;
    return d;
  }

  /** @return the header object attached to this buffer (such as its time), or null */
  public Object getHeader() {
    return header;
  }

  /**
   * Attaches a header object to this buffer.
   * @param header the header (opaque to the buffer), or null
   */
  public void setHeader(Object header) {
    this.header = header;
  }

  // ---------------------------------------------------------------- pack and unpack

  /**
   * Stores text at a byte offset, cut or padded with blanks to len bytes.
   * @param off the byte offset in buf
   * @param len the number of bytes
   * @param text the text
   */
  public void packS(int off, int len, String text) {
    Convert.packS(buf, off, len, text);
  }

  /**
   * Stores an int8 value at a byte offset.
   * @param off the byte offset in buf
   * @param value the value
   */
  public void packB(int off, byte value) {
    // An int8 has no byte order, so it is written straight into buf, while the wider types go
    // through Convert.
    buf[off] = value;
  }

  /**
   * Stores an int16 value at a byte offset.
   * @param off the byte offset in buf
   * @param value the value
   */
  public void packI(int off, short value) {
    Convert.packI(buf, off, value);
  }

  /**
   * Stores an int32 value at a byte offset.
   * @param off the byte offset in buf
   * @param value the value
   */
  public void packL(int off, int value) {
    Convert.packL(buf, off, value);
  }

  /**
   * Stores an int64 value at a byte offset.
   * @param off the byte offset in buf
   * @param value the value
   */
  public void packX(int off, long value) {
    Convert.packX(buf, off, value);
  }

  /**
   * Stores a float32 value at a byte offset.
   * @param off the byte offset in buf
   * @param value the value
   */
  public void packF(int off, float value) {
    Convert.packF(buf, off, value);
  }

  /**
   * Stores a float64 value at a byte offset.
   * @param off the byte offset in buf
   * @param value the value
   */
  public void packD(int off, double value) {
    Convert.packD(buf, off, value);
  }

  /**
   * Gets text at a byte offset (see {@link Convert#unpackS(byte[],int,int)}).
   * @param off the byte offset in buf
   * @param len the number of bytes
   * @return the text, without trailing blanks
   */
  public String unpackS(int off, int len) {
    return Convert.unpackS(buf, off, len);
  }

  /**
   * @param off the byte offset in buf
   * @return the int8 value there
   */
  public byte unpackB(int off) {
    return buf[off];
  }

  /**
   * @param off the byte offset in buf
   * @return the int16 value there
   */
  public short unpackI(int off) {
    return Convert.unpackI(buf, off);
  }

  /**
   * @param off the byte offset in buf
   * @return the int32 value there
   */
  public int unpackL(int off) {
    return Convert.unpackL(buf, off);
  }

  /**
   * @param off the byte offset in buf
   * @return the int64 value there
   */
  public long unpackX(int off) {
    return Convert.unpackX(buf, off);
  }

  /**
   * @param off the byte offset in buf
   * @return the float32 value there
   */
  public float unpackF(int off) {
    return Convert.unpackF(buf, off);
  }

  /**
   * @param off the byte offset in buf
   * @return the float64 value there
   */
  public double unpackD(int off) {
    return Convert.unpackD(buf, off);
  }

  /**
   * @param off the byte offset in buf
   * @return the signed 4-bit (nibble) value in the high half of the byte there, -8 to 7
   */
  public byte getN(int off) {
    // The signed shift keeps the sign and drops the low 4 bits: 0xF0 gives -1 and 0x70 gives 7.
    return (byte)(buf[off] >> 4);
  }

  /**
   * @param off the byte offset in buf
   * @return the packed bit in the high bit of the byte there, 0 or 1
   */
  public byte getP(int off) {
    // The mask follows the shift because sign extension would turn 0x80 into -1; with the mask it
    // gives 1.
    return (byte)((buf[off] >> 7) & 1);
  }

  // ---------------------------------------------------------------- text

  /**
   * Writes the values: one scalar as a number that reads back as a double ("1.5", "3"), one
   * text element as its text, and anything else as a list of all scalars (or text elements)
   * in parentheses, "(1.0,2.0,3.0)", which {@link Convert#s2o(String,Object)} reads back.
   * @return the text
   */
  @Override
  public String toString() {
    // Radix -1 and no number format mean plain decimal output.
    return toText(-1, null);
  }

  /**
   * Makes each element a record of bytes.
   * @param len the bytes of a record
   */
  public void setRecLength(int len) {
    // bpe becomes len exactly, even when len is not a multiple of bps, so spa*bps may no longer
    // equal bpe. An SF buffer with len 10 gets spa 2 and bpe 10; mode, bps and size are not
    // changed.
    bpe = len;
    spa = Math.max(1, len / Math.max(1, bps));
    // Like setSize, this only grows the array, and it keeps the bytes already there.
    if (buf.length < size * len) buf = java.util.Arrays.copyOf(buf, size * len);
  }

  /**
   * @param i an element, from 0
   * @return a new Data of that element alone
   */
  public Data getIndex(int i) {
    Data d = new Data(getFormat(), 1);
    // Matching the record length makes the new buffer's bpe, and its array, as large as this
    // one's, which may differ from the format's after setRecLength.
    d.setRecLength(bpe);
    System.arraycopy(buf, i * bpe, d.buf, 0, bpe);
    return d;
  }

  /** @return the scalars, as numbers */
  public java.util.List<Number> toList() {
    java.util.List<Number> list = new java.util.ArrayList<>();
    // Going through castD means a text buffer throws. Integer types come back rounded to Long, and
    // the others as Double.
    double[] d = castD(true);
    for (double x : d) list.add(isInteger() ? (Number)Math.round(x) : (Number)x);
    return list;
  }

  /** @return the scalars of each element, as one list of numbers an element */
  public java.util.List<java.util.List<Number>> toListSPA() {
    java.util.List<Number> all = toList();
    java.util.List<java.util.List<Number>> list = new java.util.ArrayList<>();
    // Each element gets spa scalars in a row: a 2-element CF buffer gives [[r0,i0],[r1,i1]].
    for (int i = 0; i < size; i++) list.add(new java.util.ArrayList<>(all.subList(i * spa, (i + 1) * spa)));
    return list;
  }

  /** @return the text of each element */
  public java.util.List<String> toStringList() {
    java.util.List<String> list = new java.util.ArrayList<>();
    // Each element's whole bpe bytes make one string, so a 2A element is read as 16 characters.
    for (int i = 0; i < size; i++) list.add(Convert.unpackS(buf, i * bpe, bpe));
    return list;
  }

  private boolean isInteger() {
    // Lists the integer type letters, used by toList to pick Long over Double.
    return "BILX".indexOf((char)type) >= 0;
  }

  /** @return the format, preceded by the number of elements when it is not 1 ("SD", "3SD") */
  public String getSpecs() {
    // An empty buffer gives "0SD".
    return (size == 1) ? getFormat() : size + getFormat();
  }

  /**
   * Writes some elements as {@link #toString()} does, each integer-valued scalar in a radix.
   * @param off the first element
   * @param n the number of elements (those past the end are left out)
   * @param radix the radix, 2 to 36; any other value writes decimal numbers
   * @return the text: one scalar alone, else all in parentheses, "(FF,10)"
   */
  public String toString(int off, int n, int radix) {
    // A radix outside 2 to 36 becomes -1, which scalarText writes as decimal.
    if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) radix = -1;
    boolean text = isString();
    // For text, one element is one string; otherwise it is spa scalars. off and n count elements
    // and are turned into scalar indices with per: CF with off 1 and n 2 covers scalars 2 to 5.
    int per = text ? 1 : spa;
    int end = Math.min(off + n, size) * per;
    StringBuilder sb = new StringBuilder();
    for (int i = off * per; i < end; i++) {
      sb.append((i > off * per) ? "," : "").append(scalarText(i, text, radix, null));
    }
    // Exactly one scalar is written bare. When nothing is selected, as when off is at or past
    // size, the result is "()".
    return (end - off * per == 1) ? sb.toString() : "(" + sb + ")";
  }

  /**
   * Writes the values as {@link #toString()} does, each floating-point scalar through a number
   * format.
   * @param fmt a number pattern of {@link MFormat#getNumberFormatFor(String)}, such as "0.00";
   *     null, or a pattern it can not use, writes as toString()
   * @return the text
   */
  public String toString(String fmt) {
    return toText(-1, MFormat.getNumberFormatFor(fmt));
  }

  /**
   * Writes the values as {@link #toString()} does, each integer-valued scalar in a radix and
   * each floating-point one through a number format.
   */
  private String toText(int radix, MFormat mf) {
    boolean text = isString();
    // This counts strings for text and scalars otherwise, so an empty buffer gives "()".
    int n = text ? size : size * spa;
    if (n == 1) return scalarText(0, text, radix, mf);
    StringBuilder sb = new StringBuilder("(");
    for (int i = 0; i < n; i++) {
      if (i > 0) sb.append(',');
      sb.append(scalarText(i, text, radix, mf));
    }
    return sb.append(')').toString();
  }

  private String scalarText(int i, boolean text, int radix, MFormat mf) {
    // For text, i is an element index, and the string takes that element's whole bpe bytes.
    if (text) return unpackS(i * bpe, bpe);
    int off = i * bps;
    // An int64 is read as a long directly, so its digits do not pass through a double.
    if (type == 'X') {
      long v = Convert.unpackX(buf, off);
      return (radix > 0) ? radixText(v, radix) : Long.toString(v);
    }
    double v = Convert.getDouble(buf, off, type);
    boolean floating = (type == 'F' || type == 'D');
    // The radix applies to any whole-valued scalar, float types included: 255.0 in radix 16 gives
    // "FF". The 9.2e18 bound keeps the long cast within range.
    if (radix > 0 && v == Math.rint(v) && Math.abs(v) < 9.2e18) return radixText((long) v, radix);
    // The number format is used only for F and D, so integer types ignore it.
    if (floating && mf != null) return mf.format(v).trim();
    // Float.toString is used so the float's own shortest digits are printed: 0.1f gives "0.1" and
    // not the widened double's digits.
    if (type == 'F') return Float.toString((float) v);
    if (type == 'D') return Double.toString(v);
    return Long.toString((long) v);
  }

  private static String radixText(long v, int radix) {
    // Letter digits are upper-cased and a minus sign stays: -255 in radix 16 gives "-FF".
    return Long.toString(v, radix).toUpperCase();
  }

  // ---------------------------------------------------------------- result display

  /**
   * Formats a value's floating-point numbers with a number format: a Double or Float, or a
   * Data of type F or D, gives text. Other values come back unchanged.
   * @param mf the number format (null leaves the value unchanged)
   * @param obj the value (may be null)
   * @return the formatted text, or obj
   */
  public static Object toMForm(MFormat mf, Object obj) {
    if (mf == null || obj == null) return obj;
    if (obj instanceof Double || obj instanceof Float) {
      return mf.format(((Number) obj).doubleValue()).trim();
    }
    if (obj instanceof Data) {
      Data d = (Data) obj;
      // A Data of another type falls through and is returned unchanged.
      if (d.type == 'F' || d.type == 'D') return d.toText(-1, mf);
    }
    return obj;
  }

  /**
   * Writes a value's integers in a radix: an integer Number, an integer-valued Double or
   * Float, or a numeric Data (its integer-valued scalars) gives text such as "FF" or
   * "(1010,11)". Other values come back unchanged.
   * @param radix the radix, 2 to 36 (-1, or any other value, leaves the value unchanged)
   * @param obj the value (may be null)
   * @return the text, or obj
   */
  public static Object toRadix(int radix, Object obj) {
    // The radix is checked before the type, so an invalid radix returns any value unchanged.
    if (obj == null || radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) return obj;
    if (obj instanceof Long || obj instanceof Integer || obj instanceof Short
        || obj instanceof Byte) {
      return radixText(((Number) obj).longValue(), radix);
    }
    if (obj instanceof Double || obj instanceof Float) {
      double v = ((Number) obj).doubleValue();
      // A value that is not whole, such as 2.5, is returned unchanged instead of being cut.
      if (v == Math.rint(v) && Math.abs(v) < 9.2e18) return radixText((long) v, radix);
      return obj;
    }
    // A text Data is not matched here and is returned unchanged; a numeric Data goes through
    // toText with no number format.
    if (obj instanceof Data && Convert.isNumeric(((Data) obj).type)) {
      return ((Data) obj).toText(radix, null);
    }
    return obj;
  }

  /**
   * Gets the type letter that describes a value in a results listing.
   * @param obj the value
   * @return A for text (String[] too), D Double, F Float, X Long, L Integer, I Short, B Byte,
   *     Z Boolean, T a table (any Map), the type letter of a Data or of a numeric array, and O
   *     for anything else (null included)
   */
  public static char getDataTypeLetter(Object obj) {
    // Data is tested first, so it reports its own type letter rather than falling to O.
    if (obj instanceof Data) return (char) ((Data) obj).type;
    if (obj instanceof CharSequence || obj instanceof Character || obj instanceof String[]) {
      return 'A';
    }
    if (obj instanceof Double || obj instanceof double[]) return 'D';
    if (obj instanceof Float || obj instanceof float[]) return 'F';
    if (obj instanceof Long || obj instanceof long[]) return 'X';
    if (obj instanceof Integer || obj instanceof int[]) return 'L';
    if (obj instanceof Short || obj instanceof short[]) return 'I';
    if (obj instanceof Byte || obj instanceof byte[]) return 'B';
    if (obj instanceof Boolean || obj instanceof boolean[]) return 'Z';
    // The boxed types are tested first, so this catches the other Number types, such as
    // BigDecimal, as D.
    if (obj instanceof Number) return 'D';
    if (obj instanceof Map) return 'T';
    return 'O';
  }

  /**
   * Gets the count shown before the type letter in a results listing.
   * @param obj the value
   * @return the length of an array, the number of elements of a Data, or -1 (none) otherwise
   */
  public static int getMultiplier(Object obj) {
    if (obj instanceof Data) return ((Data) obj).size;
    // Data is tested before arrays, so its count is its element count. Any array, Object[]
    // included, gives its length, and null gives -1.
    if (obj != null && obj.getClass().isArray()) return Array.getLength(obj);
    return -1;
  }
}
