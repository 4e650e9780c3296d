/*
 * Parses the keyword records of an extended header into an ordered list of Key objects, and
 * rebuilds the bytes from that list. init reads the records into Key objects, and toBytes writes
 * them back and stores the result in ibuf. setScope moves a window, scopeStart to scopeLimit(),
 * and find, get, put, add, makeTable and the Iterator all work inside that window. removeAll and
 * copyFrom always act on the whole list, whatever the scope.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The keywords of a data file's extended header: named values in file order, where a name may
 * appear more than once. A scope ({@link #setScope(String)}) restricts lookups and iteration to
 * one section of them.
 * <p>
 * In the file each keyword is a record, its numbers in the header's byte order:
 * <pre>
 *   int32  lkey   bytes of the whole record, a multiple of 8
 *   int16  lext   bytes of the record that are not the value
 *   int8   ltag   bytes of the name
 *   char   type   type of the value: A text, B, I, L, X, F or D numbers
 *   value         lkey - lext bytes
 *   name          ltag bytes
 *   padding       to a multiple of 8
 * </pre>
 */
public class Keywords {
  /** The raw bytes of the keywords, as last read or written. */
  public byte[] ibuf;

  /**
   * Every keyword in file order, including those outside the scope.
   */
  private final List<Key> keys = new ArrayList<>();
  /**
   * The index of the first keyword in scope; 0 means from the start.
   */
  private int scopeStart = 0;
  /**
   * The name that ends the scope at its next occurrence at or after scopeStart, compared
   * case-sensitively; null means the scope runs to the end.
   */
  private String scopeEnd = null;

  /** One keyword: its name and value. */
  public static class Key {
    /** The name. */
    public String name;
    /** The value: a String, a Number or a Data. */
    public Object value;

    Key(String name, Object value) {
      this.name = name;
      this.value = value;
    }
  }

  /** An iterator over the keywords in scope, in file order. */
  public class Iterator implements java.util.Iterator<Key> {
    /**
     * The start is captured when the iterator is made, so a later setScope does not move an
     * iterator that is already running.
     */
    private int i = scopeStart;

    @Override
    public boolean hasNext() {
      // The limit is computed again on every call, so a matching name added during iteration ends
      // it early.
      return i < scopeLimit();
    }

    @Override
    public Key next() {
      return keys.get(i++);
    }
  }

  /**
   * Reads keywords from their bytes in a file.
   * @param buf the bytes
   * @param len the number of bytes that hold keywords
   * @param rep the byte order: 'I' big-endian, 'E' little-endian
   */
  public void init(byte[] buf, int len, byte rep) {
    ibuf = buf;
    keys.clear();
    int off = 0;
    // Reading stops when fewer than 8 bytes are left, the size of a record header.
    while (off + 8 <= len) {
      int lkey = Convert.unpackL(buf, off, rep);
      int lext = Convert.unpackI(buf, off + 4, rep);
      int ltag = buf[off + 6] & 0xFF;
      char type = (char)buf[off + 7];
      // A record shorter than its header, or one that runs past len, ends reading quietly; the
      // keywords read so far are kept.
      if (lkey < 8 || off + lkey > len) break;
      // For one double named FOO, lkey is 24 and lext is 16, so nval is 8 and the name starts at
      // byte 16 of the record.
      int nval = lkey - lext;
      String name = new String(buf, off + 8 + nval, ltag, java.nio.charset.StandardCharsets.ISO_8859_1);
      keys.add(new Key(name, unpackValue(buf, off + 8, nval, type, rep)));
      off += lkey;
    }
  }

  private static Object unpackValue(byte[] buf, int off, int nval, char type, byte rep) {
    if (type == 'A') return new String(buf, off, nval, java.nio.charset.StandardCharsets.ISO_8859_1);
    int bps = Data.getBPS(type);
    // Integer division drops any trailing bytes that do not fill a whole element.
    int n = nval / bps;
    Data d = new Data("S" + type, n);
    for (int i = 0; i < n; i++) {
      int at = off + i * bps;
      switch (type) {
        // Each element is read in the file's byte order and repacked with the two-argument pack
        // methods into the Data buffer, whose order is then the one those methods use.
        case 'B': d.buf[i] = buf[at]; break;
        case 'I': Convert.packI(d.buf, i * bps, Convert.unpackI(buf, at, rep)); break;
        case 'L': Convert.packL(d.buf, i * bps, Convert.unpackL(buf, at, rep)); break;
        case 'X': Convert.packX(d.buf, i * bps, Convert.unpackX(buf, at, rep)); break;
        case 'F': Convert.packF(d.buf, i * bps, Convert.unpackF(buf, at, rep)); break;
        default: Convert.packD(d.buf, i * bps, Convert.unpackD(buf, at, rep)); break;
      }
    }
    // A single element is returned as a boxed scalar of its type, so a one-value keyword reads
    // like a plain Number; longer arrays stay a Data.
    if (n != 1) return d;
    switch (type) {
      case 'B': return d.buf[0];
      case 'I': return Convert.unpackI(d.buf, 0);
      case 'L': return Convert.unpackL(d.buf, 0);
      case 'X': return Convert.unpackX(d.buf, 0);
      case 'F': return Convert.unpackF(d.buf, 0);
      default: return Convert.unpackD(d.buf, 0);
    }
  }

  /**
   * Gets the bytes of the keywords for a file.
   * @param rep the byte order: 'I' big-endian, 'E' little-endian
   * @return the bytes
   */
  byte[] toBytes(byte rep) {
    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
    for (Key k : keys) {
      Object v = k.value;
      char type;
      byte[] val;
      if (v instanceof Number || v instanceof Data) {
        Data d = (v instanceof Data) ? (Data)v : null;
        // A Data uses the second character of its format. Otherwise the boxed type chooses the
        // code: Double D, Float F, Long X, Integer L, Short I, Byte B. Any other Number falls back
        // to D.
        type = (d != null) ? d.getFormat().charAt(1) : (v instanceof Double) ? 'D'
            : (v instanceof Float) ? 'F' : (v instanceof Long) ? 'X' : (v instanceof Integer) ? 'L'
            : (v instanceof Short) ? 'I' : (v instanceof Byte) ? 'B' : 'D';
        // A Data whose type Data.isString accepts is written as text from String.valueOf.
        if (Data.isString((byte)type)) {
          type = 'A';
          val = String.valueOf(v).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        }
        else {
          int bps = Data.getBPS(type);
          // A plain Number is written as one element, and a Data as all the whole elements in its
          // buffer.
          int n = (d != null) ? d.buf.length / bps : 1;
          val = new byte[n * bps];
          for (int i = 0; i < n; i++) {
            Number x = (d != null) ? number(d, i, type) : (Number)v;
            switch (type) {
              case 'B': val[i] = x.byteValue(); break;
              case 'I': Convert.packI(val, i * bps, x.shortValue(), rep); break;
              case 'L': Convert.packL(val, i * bps, x.intValue(), rep); break;
              case 'X': Convert.packX(val, i * bps, x.longValue(), rep); break;
              case 'F': Convert.packF(val, i * bps, x.floatValue(), rep); break;
              default: Convert.packD(val, i * bps, x.doubleValue(), rep); break;
            }
          }
        }
      }
      else {
        type = 'A';
        val = String.valueOf(v).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
      }
      byte[] tag = k.name.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
      // The record size rounds up to a multiple of 8: an 8-byte value with a 3-byte name gives
      // (8+8+3+7)/8*8 = 24.
      int lkey = (8 + val.length + tag.length + 7) / 8 * 8;
      byte[] rec = new byte[lkey];
      Convert.packL(rec, 0, lkey, rep);
      // lext counts the header, the name and the padding, so lkey minus lext gives back the value
      // length that init computes.
      Convert.packI(rec, 4, (short)(lkey - val.length), rep);
      // The name length is stored in one byte, so a name longer than 255 bytes loses its high bits
      // here.
      rec[6] = (byte)tag.length;
      rec[7] = (byte)type;
      System.arraycopy(val, 0, rec, 8, val.length);
      System.arraycopy(tag, 0, rec, 8 + val.length, tag.length);
      out.write(rec, 0, lkey);
    }
    // ibuf is replaced by the new bytes, so it always matches the last read or write.
    ibuf = out.toByteArray();
    return ibuf;
  }

  /**
   * Reads element i of a Data through the two-argument unpack methods, the same order unpackValue
   * uses when packing.
   */
  private static Number number(Data d, int i, char type) {
    int bps = Data.getBPS(type);
    switch (type) {
      case 'B': return d.buf[i];
      case 'I': return Convert.unpackI(d.buf, i * bps);
      case 'L': return Convert.unpackL(d.buf, i * bps);
      case 'X': return Convert.unpackX(d.buf, i * bps);
      case 'F': return Convert.unpackF(d.buf, i * bps);
      default: return Convert.unpackD(d.buf, i * bps);
    }
  }

  /** @return the index past the last keyword in scope */
  private int scopeLimit() {
    if (scopeEnd != null) {
      for (int i = scopeStart; i < keys.size(); i++) {
        // Unlike find, this compares names case-sensitively, and the marker keyword itself lies
        // just before scopeStart, so the search begins past it.
        if (keys.get(i).name.equals(scopeEnd)) return i;
      }
    }
    return keys.size();
  }

  private int find(String name) {
    int end = scopeLimit();
    for (int i = scopeStart; i < end; i++) {
      if (keys.get(i).name.equalsIgnoreCase(name)) return i;
    }
    return -1;
  }

  /**
   * Restricts lookups and iteration to a section of the keywords: those after the keyword
   * K=V (after K2=V2 following it, and so on), up to the next keyword named as the last marker.
   * @param scope "K=V[,K2=V2...]"; anything without '=' (such as "EXT") means all the keywords
   * @return the number of markers matched
   */
  public int setScope(String scope) {
    scopeStart = 0;
    scopeEnd = null;
    // Both fields are reset first, so a bad or empty scope always leaves every keyword in scope.
    if (scope == null || scope.indexOf('=') < 0) return 0;
    int matched = 0;
    int from = 0;
    for (String term : scope.split(",")) {
      int eq = term.indexOf('=');
      String name = term.substring(0, eq).trim();
      String value = term.substring(eq + 1).trim();
      int i = from;
      // Each marker is searched for from the keyword after the previous one, matching the name and
      // the trimmed text of the value without regard to case.
      while (i < keys.size() && !(keys.get(i).name.equalsIgnoreCase(name)
          && String.valueOf(keys.get(i).value).trim().equalsIgnoreCase(value))) i++;
      // At the first marker that is not found, the search stops, and the scope starts after the
      // last marker that was found. If none was found, scopeStart stays 0 and scopeEnd stays null.
      if (i >= keys.size()) break;
      matched++;
      from = i + 1;
      // With scope "A=1,B=2" and keywords A=1,X,B=2,Y,B=3, the scope is Y only: it starts after
      // B=2 and stops at the next B.
      scopeEnd = keys.get(i).name;
    }
    scopeStart = from;
    return matched;
  }

  /**
   * Adds a keyword at the end, even when one of that name exists.
   * @param name the name
   * @param value the value
   */
  public void add(String name, Object value) {
    // The keyword goes in at the scope limit, just before the next marker, so it stays inside the
    // current scope; with no scope it goes at the end.
    keys.add(scopeLimit(), new Key(name, value));
  }

  /**
   * Sets a keyword: the first of that name in scope gets the value, or a new one is added.
   * @param name the name
   * @param value the value
   */
  public void put(String name, Object value) {
    // The name is matched without regard to case, and only inside the scope.
    int i = find(name);
    if (i < 0) add(name, value);
    else keys.get(i).value = value;
  }

  /**
   * @param name the name
   * @return the value of the first keyword of that name in scope, or null
   */
  public Object get(String name) {
    int i = find(name);
    return (i < 0) ? null : keys.get(i).value;
  }

  /**
   * @param name the name
   * @param def the value to give when there is none
   * @return the keyword's value as text
   */
  public String getS(String name, String def) {
    Object v = get(name);
    return (v == null) ? def : v.toString().trim();
  }

  /**
   * @param name the name
   * @param def the value to give when there is none or it is not a number
   * @return the keyword's value as an integer
   */
  public int getL(String name, int def) {
    // A Data value is first turned into a number through toD; when Convert.o2n gives null, def is
    // returned.
    Number n = Convert.o2n((get(name) instanceof Data) ? ((Data)get(name)).toD() : get(name));
    return (n == null) ? def : n.intValue();
  }

  /**
   * Removes the keywords whose names start with a prefix.
   * @param prefix the prefix
   */
  void removeAll(String prefix) {
    // The prefix is matched case-sensitively against every keyword, inside the scope or not.
    keys.removeIf(k -> k.name.startsWith(prefix));
  }

  /** @return the keywords in scope as a Table of name to value (the first of each name) */
  public Table makeTable() {
    Table t = new Table();
    int end = scopeLimit();
    // addIfNotPresent keeps the first value of each name, so for duplicates the earlier keyword
    // wins.
    for (int i = scopeStart; i < end; i++) t.addIfNotPresent(keys.get(i).name, keys.get(i).value);
    return t;
  }

  /** @return an iterator over the keywords in scope */
  public Iterator iterator() {
    return new Iterator();
  }

  /**
   * Copies all the keywords of another set in place of these.
   * @param other the keywords to copy
   */
  void copyFrom(Keywords other) {
    keys.clear();
    // New Key objects are made, but each value is the same object as in other. Neither the scope
    // nor ibuf is copied.
    for (Key k : other.keys) keys.add(new Key(k.name, k.value));
  }
}
