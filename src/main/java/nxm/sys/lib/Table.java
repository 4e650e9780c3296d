/*
 * Holds named values in insertion order; keys are upper-cased unless CaseSensitive is set, and a
 * dotted key walks into nested tables unless AllowDotsInKeys is set. norm and splitAt apply these
 * rules and read the flags at every call. Text from the constructors, fromTextFile and fromBytes
 * goes through LiteralParser, which stores each entry with put, so parsed keys follow the same
 * rules. toString and appendEntry quote text so the literal reads back, and the typed getters
 * convert stored text on each call. merge, keys2UC and addIfNotPresent(Table) store through putRaw
 * or the superclass, so their dotted keys stay whole. The default mode and flags are static and
 * shared by all tables made afterwards.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nxm.sys.inc.Keyable;
import nxm.sys.inc.MapKBT;

/**
 * An ordered map of named values, written as {@code {KEY=value,SUB={A=1},S="a, b"}}.
 *
 * <p>Keys are case-insensitive (stored in upper case) unless the {@code CaseSensitive} flag is
 * set. A dotted key {@code "A.B"} addresses the key {@code B} of the nested table {@code A}, unless
 * the {@code AllowDotsInKeys} flag is set, in which case the dot is part of the key.
 *
 * <p>Values read from a literal stay text; the typed getters ({@link #getD(String)},
 * {@link #getL(String)}, {@link #getZ(String,boolean)}, ...) convert them when asked.
 *
 * <p>Flag bits: 1 = {@code CaseSensitive}, 2 = {@code AutoReadPrev}, 0x40 =
 * {@code AllowDotsInKeys}. Other bits are kept but have no effect here. The mode (for example
 * {@code "SLHM"}) is recorded only: every mode keeps the keys in insertion order.
 */
public class Table extends LinkedHashMap<String,Object> implements Keyable, MapKBT {
  private static final long serialVersionUID = 1L;

  /** Flag bit: keys keep their case. */
  private static final int CASE_SENSITIVE = 0x1;
  /** Flag bit: a dot is part of a key, not a path separator. */
  private static final int ALLOW_DOTS = 0x40;

  /** The names of the flags and their bits. */
  private static final String[] FLAG_NAMES = {"CaseSensitive", "AutoReadPrev", "AllowDotsInKeys"};
  /**
   * Kept parallel to FLAG_NAMES: the bit at index i belongs to the name at index i. 0x2 is only
   * named here and is read nowhere else in this class.
   */
  private static final int[] FLAG_BITS = {CASE_SENSITIVE, 0x2, ALLOW_DOTS};

  /** The names of the modes; the mode number is the 1-based index in this list. */
  private static final String[] MODE_NAMES = {"LHM", "SLHM", "HM", "SHM", "TM", "STM"};

  /**
   * Static, so once set they apply to every table made afterwards by the constructors that take no
   * mode or flags.
   */
  private static int defaultFlags = 0;
  private static int defaultMode = 1;

  /**
   * Read by norm and splitAt on every access, so changing the flags changes how later keys are
   * stored and found, not the keys already stored.
   */
  private int flags;
  private int mode;

  /** Creates an empty table with the default mode and flags. */
  public Table() {
    this(defaultMode, defaultFlags);
  }

  /**
   * Creates an empty table.
   * @param mode the mode number (see {@link #getModeInt()})
   * @param flags the flag bits
   */
  public Table(int mode, int flags) {
    super();
    this.mode = mode;
    this.flags = flags;
  }

  /**
   * Creates an empty table.
   * @param mode the mode name, for example {@code "SLHM"}
   * @param flags the flag names, separated by {@code |} or {@code ,}, for example
   *     {@code "AutoReadPrev|CaseSensitive"}
   */
  public Table(String mode, String flags) {
    // parseFlags starts from 0 here, so "+CaseSensitive" gives just that bit and any leading "-"
    // gives 0.
    this(parseMode(mode), parseFlags(flags, 0));
  }

  /**
   * Creates a table from a literal, with the default mode and flags.
   * @param literal the entries, as {@code {K=V,...}}; the outer braces may be left out
   * @throws MidasException if the literal is malformed
   */
  public Table(String literal) {
    this(literal, defaultFlags);
  }

  /**
   * Creates a table from a literal.
   * @param literal the entries, as {@code {K=V,...}}; the outer braces may be left out
   * @param flags the flag bits
   * @throws MidasException if the literal is malformed
   */
  public Table(String literal, int flags) {
    this(defaultMode, flags);
    if (literal != null) {
      // The parser stores entries with put, so literal keys are upper-cased and split at dots as
      // these flags say.
      new LiteralParser(literal).parseInto(this);
    }
  }

  /**
   * Creates a table from a text file of {@code KEY=value} lines (or a literal), with the default
   * mode and flags.
   * @param tf the file; it is opened, read and closed
   * @throws MidasException if the file can't be read or its text is malformed
   */
  public Table(TextFile tf) {
    this(defaultMode, defaultFlags);
    fromTextFile(tf);
  }

  /**
   * Creates a table from a text file of {@code KEY=value} lines (or a literal).
   * @param tf the file; it is opened, read and closed
   * @param flags the flag bits
   */
  public Table(TextFile tf, int flags) {
    this(defaultMode, flags);
    fromTextFile(tf, flags);
  }

  /**
   * Reads entries from a text file of {@code KEY=value} lines (or a literal) into this table.
   * @param tf the file; it is opened, read and closed
   * @param flags the flag bits this table takes first
   */
  public void fromTextFile(TextFile tf, int flags) {
    // The flags are set before parsing so that they govern the keys being read.
    setFlags(flags);
    fromTextFile(tf);
  }

  /**
   * Reads entries from a text file of {@code KEY=value} lines (or a literal) into this table.
   * @param tf the file; it is opened, read and closed
   */
  public void fromTextFile(TextFile tf) {
    tf.open();
    try {
      // tf.close runs in finally, so the file is closed even when the text is malformed and the
      // parser throws.
      new LiteralParser(tf.readAll()).parseInto(this);
    } finally {
      tf.close();
    }
  }

  /**
   * Writes the entries to a text file, one {@code KEY=value} line each, which
   * {@link #Table(TextFile)} reads back.
   * @param tf the file; it is opened, written and closed
   */
  public void toTextFile(TextFile tf) {
    tf.open(BaseFile.OUTPUT);
    for (Map.Entry<String,Object> e : entrySet()) {
      StringBuilder sb = new StringBuilder();
      // Each line holds one entry with no braces. The parser reads it back because line ends
      // separate entries and the outer braces are optional.
      appendEntry(sb, e.getKey(), e.getValue());
      tf.writeln(sb.toString());
    }
    tf.close();
  }

  /**
   * @param key the key
   * @return the value as Data: numbers for a number, a list of numbers or the text of one; else
   *     text (format SA)
   */
  public Data getData(String key) {
    Object v = get(key);
    if (v instanceof Data || v == null) return (Data)v;
    // Each element of a list becomes one number through Convert.o2d.
    if (v instanceof java.util.List) {
      java.util.List<?> l = (java.util.List<?>)v;
      double[] d = new double[l.size()];
      for (int i = 0; i < d.length; i++) d[i] = Convert.o2d(l.get(i));
      return new Data(d);
    }
    // Text is handed to Convert.s2o, and the branch is chosen by the type it returns; a number
    // ends up as a one-element Data.
    Object o = (v instanceof Number) ? v : Convert.s2o(v.toString(), null);
    if (o instanceof Number) return new Data(new double[] {((Number)o).doubleValue()});
    if (o instanceof Data) return (Data)o;
    if (!(o instanceof String)) throw new MidasException("Value of " + key + " is not data: " + v);
    // Text is held in 8-character units.
    String text = (String)o;
    // Text of 10 characters needs (10 + 7) / 8 = 2 units, and empty text still gets 1.
    Data d = new Data("SA", Math.max(1, (text.length() + 7) / 8));
    d.packS(0, d.buf.length, text);
    return d;
  }

  /**
   * Copies the entries into another table with numbers, lists of numbers and numeric text as
   * Data; tables are copied the same way, other values as they are.
   * @param dst the table to fill
   */
  public void values2Data(Table dst) {
    for (Map.Entry<String,Object> e : entrySet()) {
      Object v = e.getValue();
      if (v instanceof Table) {
        // The nested copy goes into a new table with the default mode and flags, not those of the
        // source.
        Table t = new Table();
        ((Table)v).values2Data(t);
        v = t;
      }
      else if (v instanceof Number || v instanceof java.util.List
          || (v instanceof String && Convert.s2o((String)v, null) instanceof Number)) {
        try {
          v = getData(e.getKey());
        } catch (MidasException ex) {
          // A list that holds text stays as it is.
        }
      }
      // dst.put applies dst's own key rules, so a stored key with a dot is split there unless dst
      // allows dots.
      dst.put(e.getKey(), v);
    }
  }

  /**
   * Reads a table file of {@code KEY=value} lines (or a literal), found on disk, under NMROOT or
   * on the class path.
   * @param ref the command or context that reads it
   * @param name the file name, or an area name such as {@code nxm.sys.dat.table.tbl}
   * @return the table
   * @throws MidasException if the file can't be read or its text is malformed
   */
  public static Table fromTableFile(Object ref, String name) {
    return new Table(new TextFile(ref, name));
  }

  /**
   * Reads a table file of {@code KEY=value} lines (or a literal).
   * @param ref the command or context that reads it
   * @param name the file name
   * @return the table
   * @throws MidasException if the file can't be read or its text is malformed
   */
  public static Table fromTableFile(Object ref, FileName name) {
    return new Table(new TextFile(ref, name));
  }

  // ---------------------------------------------------------------- flags and modes

  /** @return the flag bits of this table */
  public int getFlagsInt() {
    return flags;
  }

  /**
   * Sets the flag bits. Keys already stored keep the form they have.
   * @param flags the new flag bits
   */
  public void setFlags(int flags) {
    this.flags = flags;
  }

  /**
   * Sets the flags by name. A leading {@code +} adds the named flags, a leading {@code -} removes
   * them; otherwise they replace the current flags.
   * @param flags the flag names separated by {@code |} or {@code ,}, for example
   *     {@code "+AllowDotsInKeys"}
   * @throws MidasException for an unknown flag name
   */
  public void setFlags(String flags) {
    this.flags = parseFlags(flags, this.flags);
  }

  /** @return the mode number of this table */
  public int getModeInt() {
    return mode;
  }

  /** @return the flag names used for new tables, separated by {@code |} */
  public static String getDefaultFlags() {
    return flagsToString(defaultFlags);
  }

  /**
   * Sets the flags used for new tables; {@code +}/{@code -} add or remove as in
   * {@link #setFlags(String)}.
   * @param flags the flag names
   * @throws MidasException for an unknown flag name
   */
  public static void setDefaultFlags(String flags) {
    defaultFlags = parseFlags(flags, defaultFlags);
  }

  /** @return the flag bits used for new tables */
  public static int getDefaultFlagsInt() {
    return defaultFlags;
  }

  /** @return the name of the mode used for new tables */
  public static String getDefaultMode() {
    // A mode number outside the named range is shown as the number itself.
    if (defaultMode >= 1 && defaultMode <= MODE_NAMES.length) {
      return MODE_NAMES[defaultMode - 1];
    }
    return String.valueOf(defaultMode);
  }

  /**
   * Sets the mode used for new tables.
   * @param mode a mode name (LHM, SLHM, HM, SHM, TM, STM) or number
   * @throws MidasException for an unknown mode
   */
  public static void setDefaultMode(String mode) {
    defaultMode = parseMode(mode);
  }

  /** @return the mode number used for new tables */
  public static int getDefaultModeInt() {
    return defaultMode;
  }

  // ---------------------------------------------------------------- map access

  /**
   * Gets a value. A dotted key {@code "A.B"} is looked up in the nested table {@code A}.
   * @param key the key (a String; other objects are looked up as they are)
   * @return the value, or null if there is none
   */
  @Override
  public Object get(Object key) {
    if (!(key instanceof String)) {
      // Keys that are not text skip the case rule and the path lookup.
      return super.get(key);
    }
    String k = norm((String) key);
    // A whole stored key wins over the path, so "A.B" stored as one key is found before table A is
    // tried.
    if (super.containsKey(k)) {
      return super.get(k);
    }
    int dot = splitAt(k);
    if (dot < 0) {
      return null;
    }
    // Only the first dot splits; the rest goes to the nested table's own get. So "a.b.c" becomes
    // "B.C" in table A and then "C" in table B. With no table under A, the result is null.
    Object sub = super.get(k.substring(0, dot));
    if (sub instanceof Map) {
      return ((Map<?,?>) sub).get(k.substring(dot + 1));
    }
    return null;
  }

  /**
   * Stores a value. A dotted key {@code "A.B"} stores {@code B} in the nested table {@code A},
   * which is created when missing.
   * @param key the key
   * @param value the value
   * @return the value stored before under the key, or null
   * @throws MidasException if a part of a dotted key holds a value that is not a table
   */
  @Override
  public Object put(String key, Object value) {
    String k = norm(key);
    int dot = splitAt(k);
    // A key already stored whole with its dot is replaced in place rather than nested.
    if (dot < 0 || super.containsKey(k)) {
      return super.put(k, value);
    }
    String head = k.substring(0, dot);
    Object sub = super.get(head);
    // The missing head is created as a table with this table's mode and flags.
    if (sub == null) {
      sub = new Table(mode, flags);
      super.put(head, sub);
    }
    if (sub instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String,Object> map = (Map<String,Object>) sub;
      return map.put(k.substring(dot + 1), value);
    }
    // For example, with A=1 stored, put("A.B", 2) throws here.
    throw new MidasException("Cannot store " + key + ": " + head + " is not a table");
  }

  /**
   * Tells if a key is present. A dotted key {@code "A.B"} is looked up in the nested table
   * {@code A}.
   * @param key the key
   * @return true if the key is present
   */
  @Override
  public boolean containsKey(Object key) {
    if (!(key instanceof String)) {
      return super.containsKey(key);
    }
    String k = norm((String) key);
    if (super.containsKey(k)) {
      return true;
    }
    int dot = splitAt(k);
    if (dot < 0) {
      return false;
    }
    Object sub = super.get(k.substring(0, dot));
    // As in get, the whole stored key is checked before the path.
    return (sub instanceof Map) && ((Map<?,?>) sub).containsKey(k.substring(dot + 1));
  }

  /**
   * Removes a key. A dotted key {@code "A.B"} removes {@code B} from the nested table {@code A}.
   * @param key the key
   * @return the value removed, or null
   */
  @Override
  public Object remove(Object key) {
    if (!(key instanceof String)) {
      return super.remove(key);
    }
    String k = norm((String) key);
    if (super.containsKey(k)) {
      return super.remove(k);
    }
    int dot = splitAt(k);
    if (dot < 0) {
      return null;
    }
    // Removes the entry from the nested table and leaves that table in place, even if it becomes
    // empty.
    Object sub = super.get(k.substring(0, dot));
    if (sub instanceof Map) {
      return ((Map<?,?>) sub).remove(k.substring(dot + 1));
    }
    return null;
  }

  /**
   * Gets a value, as {@link #get(Object)} (Keyable).
   * @param key the key
   * @return the value, or null
   */
  @Override
  public Object getKey(String key) {
    return get(key);
  }

  /**
   * Stores a value, as {@link #put(String,Object)} (Keyable).
   * @param key the key
   * @param value the value
   * @return the value stored before under the key, or null
   */
  @Override
  public Object setKey(String key, Object value) {
    return put(key, value);
  }

  /** @return the keys of this table, in order */
  @Override
  public String[] getKeys() {
    // Keys come out in their stored form, so upper case unless CaseSensitive was set when they
    // were stored.
    return keySet().toArray(new String[0]);
  }

  /** @return the number of entries */
  public int getSize() {
    return size();
  }

  /**
   * Stores a value only if the key is not present yet. A dotted key is split as in
   * {@link #put(String,Object)}.
   * @param key the key
   * @param value the value
   */
  public void addIfNotPresent(String key, Object value) {
    // Both calls apply the path rule, so "A.B" is tested and stored inside table A.
    if (!containsKey(key)) {
      put(key, value);
    }
  }

  /**
   * Adds every entry of another table whose key is not present here yet. Keys are taken as they
   * are stored there (a dot in them is not split).
   * @param t the table to add from (may be null)
   */
  public void addIfNotPresent(Table t) {
    if (t == null) {
      return;
    }
    for (Map.Entry<String,Object> e : t.entrySet()) {
      // Keys take this table's case rule but are looked up and stored whole, never split at a dot.
      String k = norm(e.getKey());
      if (!super.containsKey(k)) {
        super.put(k, e.getValue());
      }
    }
  }

  // ---------------------------------------------------------------- typed getters

  /**
   * Gets a value (same as {@link #get(Object)}).
   * @param key the key
   * @return the value, or null
   */
  public Object getO(String key) {
    return get(key);
  }

  /**
   * Gets a value as text.
   * @param key the key
   * @return the value as text (a table gives its literal), or null if absent
   */
  public String getS(String key) {
    return getS(key, null);
  }

  /**
   * Gets a value as text.
   * @param key the key
   * @param def the value to return when the key is absent (may be null)
   * @return the value as text, or def
   */
  public String getS(String key, String def) {
    Object v = get(key);
    return (v == null) ? def : v.toString();
  }

  /**
   * Gets a value as text (same as {@link #getS(String)}).
   * @param key the key
   * @return the value as text, or null if absent
   */
  public String getString(String key) {
    return getS(key, null);
  }

  /**
   * Gets a value as a number.
   * @param key the key
   * @return the value, or 0.0 when absent
   * @throws MidasException if the value is not a number
   */
  public double getD(String key) {
    // An absent key gives 0.0 while a present value that is not a number throws. The overloads
    // with a default below differ: they return the default in both cases.
    Object v = get(key);
    if (v == null) {
      return 0.0;
    }
    Double d = toDouble(v);
    if (d == null) {
      throw new MidasException("Table value " + key + "=" + v + " is not a number");
    }
    return d;
  }

  /**
   * Gets a value as a number.
   * @param key the key
   * @param def the value to return when the key is absent or not a number (may be null)
   * @return the value, or def
   */
  public Double getD(String key, Double def) {
    Double d = toDouble(get(key));
    return (d == null) ? def : d;
  }

  /**
   * Gets a value as a number.
   * @param key the key
   * @param def the value to return when the key is absent or not a number
   * @return the value, or def
   */
  public double getD(String key, double def) {
    Double d = toDouble(get(key));
    return (d == null) ? def : d;
  }

  /**
   * Gets a value as an integer (fractions are rounded).
   * @param key the key
   * @return the value, or 0 when absent
   * @throws MidasException if the value is not a number
   */
  public int getL(String key) {
    // Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
    return (int) Math.round(getD(key));
  }

  /**
   * Gets a value as an integer (fractions are rounded).
   * @param key the key
   * @param def the value to return when the key is absent or not a number
   * @return the value, or def
   */
  public int getL(String key, int def) {
    Double d = toDouble(get(key));
    // Rounds as getL(String) does, but an absent or non-numeric value gives def instead of 0 or an
    // exception.
    return (d == null) ? def : (int) Math.round(d);
  }

  /**
   * Gets a value as an integer (same as {@link #getL(String)}).
   * @param key the key
   * @return the value, or 0 when absent
   * @throws MidasException if the value is not a number
   */
  public int getI(String key) {
    return getL(key);
  }

  /**
   * Gets a value as a byte (fractions are rounded).
   * @param key the key
   * @param def the value to return when the key is absent or not a number
   * @return the value, or def
   */
  public byte getB(String key, byte def) {
    Double d = toDouble(get(key));
    // The value is rounded before narrowing, so 1.6 gives 2.
    return (d == null) ? def : (byte) Math.round(d);
  }

  /**
   * Gets a value as a boolean. Text TRUE/T/YES/ON/1 is true and FALSE/F/NO/OFF/0 is false (any
   * case); a number is true when not 0.
   * @param key the key
   * @param def the value to return when the key is absent or not a boolean
   * @return the value, or def
   */
  public boolean getZ(String key, boolean def) {
    // Text that is neither a listed word nor a number gives null here, so def is returned.
    Boolean z = toBoolean(get(key));
    return (z == null) ? def : z;
  }

  /**
   * Gets a value as a boolean, as {@link #getZ(String,boolean)}, except that a key present with
   * an empty value (as {@code {CTHRU}}) is true.
   * @param key the key
   * @param def the value to return when the key is absent or not a boolean
   * @return the value, or def
   */
  public boolean getState(String key, boolean def) {
    Object v = get(key);
    // The parser stores "" for a key written without '=', as in {CTHRU}; getZ would give def for
    // it, since "" is not a boolean.
    if (v != null && v.toString().trim().isEmpty()) {
      return true;
    }
    Boolean z = toBoolean(v);
    return (z == null) ? def : z;
  }

  /**
   * Gets a nested table. A value that is a table literal (text starting with {@code {}) is
   * parsed into a new table with the flags of this one.
   * @param key the key
   * @return the table, or null if absent or not a table
   * @throws MidasException if a table literal is malformed
   */
  public Table getTable(String key) {
    return getTable(key, null);
  }

  /**
   * Gets a nested table, as {@link #getTable(String)}.
   * @param key the key
   * @param def the table to return when the key is absent or not a table (may be null)
   * @return the table, or def
   * @throws MidasException if a table literal is malformed
   */
  public Table getTable(String key, Table def) {
    Object v = get(key);
    if (v instanceof Table) {
      return (Table) v;
    }
    // The literal is parsed again on each call and the result is not stored back, so changes to
    // the returned table do not reach this one.
    if (v instanceof String && ((String) v).trim().startsWith("{")) {
      Table t = new Table(mode, flags);
      new LiteralParser((String) v).parseInto(t);
      return t;
    }
    return def;
  }

  // ---------------------------------------------------------------- copies

  /**
   * Copies the entries into another table with upper-case keys, descending into nested tables
   * (also those held in lists), which are copied the same way.
   * @param dst the table to fill
   */
  public void keys2UC(Table dst) {
    for (Map.Entry<String,Object> e : entrySet()) {
      // putRaw also applies dst's case rule and never splits, so dotted keys stay whole.
      dst.putRaw(e.getKey().toUpperCase(), copyUC(e.getValue()));
    }
  }

  /** Copies a value for keys2UC. */
  private static Object copyUC(Object v) {
    if (v instanceof Table) {
      Table t = (Table) v;
      // A nested copy keeps the mode and flags of the table it copies.
      Table c = new Table(t.mode, t.flags);
      t.keys2UC(c);
      return c;
    }
    if (v instanceof List) {
      // Lists are rebuilt as new lists so that nested tables in them are copied too; other
      // elements are shared.
      List<Object> c = new ArrayList<>();
      for (Object o : (List<?>) v) {
        c.add(copyUC(o));
      }
      return c;
    }
    return v;
  }

  /**
   * Makes the keys that contain a dot usable: every table (this one or a nested one) that holds
   * such a key gets the {@code AllowDotsInKeys} flag, so that the key is looked up as it is
   * instead of as a path.
   * @param name the name the table is stored under in the results; it does not change what is
   *     done
   * @return true if a key with a dot was found
   */
  public boolean hasDotsInKeys(String name) {
    boolean found = false;
    for (Map.Entry<String,Object> e : entrySet()) {
      if (e.getKey().indexOf('.') >= 0) {
        // The flag goes on the table that holds the key, not on its parents.
        flags |= ALLOW_DOTS;
        found = true;
      }
      if (e.getValue() instanceof Table) {
        // |= on booleans does not short-circuit, so every nested table is visited and flagged even
        // after a dot is found.
        found |= ((Table) e.getValue()).hasDotsInKeys(name);
      }
    }
    return found;
  }

  /**
   * Merges two tables into a new one: the entries of {@code a}, then those of {@code b}, which
   * replace entries of {@code a} with the same key.
   * @param a the base table (may be null)
   * @param b the overriding table (may be null)
   * @param deep true to merge nested tables present in both key by key (recursively), false to
   *     let a nested table of {@code b} replace the one of {@code a} as a whole
   * @return the merged table, with the mode and flags of {@code a} (or {@code b} if a is null)
   */
  public static Table merge(Table a, Table b, boolean deep) {
    Table base = (a != null) ? a : b;
    // With both tables null, the result is an empty table with the defaults.
    Table out = (base != null) ? new Table(base.mode, base.flags) : new Table();
    if (a != null) {
      for (Map.Entry<String,Object> e : a.entrySet()) {
        // The entries of a go in by their stored keys, with no path split.
        out.putRaw(e.getKey(), e.getValue());
      }
    }
    if (b != null) {
      for (Map.Entry<String,Object> e : b.entrySet()) {
        // A key of b takes out's case rule, so "x" in b meets "X" from a when out is not
        // case-sensitive.
        String k = out.norm(e.getKey());
        Object old = out.getRaw(k);
        Object v = e.getValue();
        if (deep && old instanceof Table && v instanceof Table) {
          v = merge((Table) old, (Table) v, true);
        }
        // A LinkedHashMap keeps a re-inserted key in its first place, so the keys of a keep a's
        // order and new keys of b follow them.
        out.putRaw(k, v);
      }
    }
    return out;
  }

  /**
   * Parses a table literal and adds its entries to this table.
   * @param buf the bytes holding the literal (platform character set)
   * @param off the offset of the literal in buf
   * @param len the number of bytes
   * @throws MidasException if the literal is malformed
   */
  public void fromBytes(byte[] buf, int off, int len) {
    // new String(buf, off, len) decodes with the platform's default charset.
    new LiteralParser(new String(buf, off, len)).parseInto(this);
  }

  // ---------------------------------------------------------------- output

  /**
   * Writes the table as a literal, {@code {K=V,SUB={A=1},S="a, b"}}, which
   * {@link #Table(String)} reads back.
   * @return the literal
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append('{');
    boolean first = true;
    for (Map.Entry<String,Object> e : entrySet()) {
      if (!first) {
        sb.append(',');
      }
      first = false;
      appendEntry(sb, e.getKey(), e.getValue());
    }
    return sb.append('}').toString();
  }

  /**
   * Appends {@code KEY=value} in literal form.
   * @param sb the buffer
   * @param key the key
   * @param value the value
   */
  static void appendEntry(StringBuilder sb, String key, Object value) {
    appendText(sb, key);
    sb.append('=');
    // A null value writes "KEY=" with nothing after it, which reads back as "", not as null.
    if (value == null) {
      return;
    }
    if (value instanceof Map) {
      if (value instanceof Table) {
        // Nested Tables write themselves, and other maps are written in braces the same way, so
        // both read back as Tables.
        sb.append(value.toString());
      } else {
        sb.append('{');
        boolean first = true;
        for (Map.Entry<?,?> e : ((Map<?,?>) value).entrySet()) {
          if (!first) {
            sb.append(',');
          }
          first = false;
          appendEntry(sb, String.valueOf(e.getKey()), e.getValue());
        }
        sb.append('}');
      }
    } else {
      // Other values are written by toString, so a list written as "[1, 2]" holds a blank and is
      // quoted, and reads back as that text.
      appendText(sb, value.toString());
    }
  }

  /** Appends text, quoted when it holds a delimiter, blank, brace, bracket or quote. */
  private static void appendText(StringBuilder sb, String s) {
    // Empty text is quoted so it shows as "" and is not lost. Text with a delimiter is quoted with
    // '"' and '\' escaped, so a"b becomes "a\"b", the form quoted() reads.
    boolean quote = s.isEmpty();
    for (int i = 0; i < s.length() && !quote; i++) {
      // Parentheses and brackets are included because the parser counts them as nesting in plain
      // text.
      quote = " \t\r\n,={}()[]\"\\".indexOf(s.charAt(i)) >= 0;
    }
    if (!quote) {
      sb.append(s);
      return;
    }
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\\') {
        sb.append('\\');
      }
      sb.append(c);
    }
    sb.append('"');
  }

  /**
   * Writes a table as HTML: one row per entry, the key in bold; nested tables become nested
   * HTML tables.
   * @param t the table
   * @param color the font color as hexadecimal RGB, for example {@code "ff0000"} (null for none)
   * @return the HTML text (without the html element)
   */
  public static String toHTMLTable(Table t, String color) {
    // color is placed into the attribute as given.
    String font = (color == null) ? "<font>" : "<font color=\"#" + color + "\">";
    StringBuilder sb = new StringBuilder();
    sb.append("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">");
    if (t != null) {
      for (Map.Entry<String,Object> e : t.entrySet()) {
        Object v = e.getValue();
        sb.append("<tr><td valign=\"top\">").append(font).append("<b>").append(html(e.getKey()))
            .append("</b></font></td><td>");
        if (v instanceof Table) {
          // Only Tables nest; any other value, maps included, is written by String.valueOf.
          sb.append(toHTMLTable((Table) v, color));
        } else {
          sb.append(font).append(html(String.valueOf(v))).append("</font>");
        }
        sb.append("</td></tr>");
      }
    }
    return sb.append("</table>").toString();
  }

  /** Escapes the HTML special characters. */
  private static String html(String s) {
    // '&' is replaced first so the '&' of the later "&lt;" and "&gt;" is not escaped again.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  // ---------------------------------------------------------------- iteration

  /** @return an iterator over a snapshot of the entries */
  public Iterator iterator() {
    return new Iterator(this);
  }

  /**
   * An iterator over a snapshot of the entries of a table. {@link #next()} gives the keys;
   * {@link #getNext()} moves to the next entry and sets {@link #key} and {@link #value}.
   */
  public static class Iterator implements java.util.Iterator<String> {
    /** The number of entries in the snapshot. */
    public int size;
    /** The values of the snapshot, in order. */
    public Object[] values;
    /** The key of the current entry (set by getNext and next). */
    public String key;
    /** The value of the current entry (set by getNext and next). */
    public Object value;

    private final String[] keys;
    private int index;

    /**
     * Takes a snapshot of a table.
     * @param t the table
     */
    Iterator(Table t) {
      // Keys and values are copied into arrays when the iterator is made, so later changes to the
      // table do not change the walk; the values themselves are the same objects.
      size = t.size();
      keys = new String[size];
      values = new Object[size];
      int i = 0;
      for (Map.Entry<String,Object> e : t.entrySet()) {
        keys[i] = e.getKey();
        values[i] = e.getValue();
        i++;
      }
    }

    /** @return true if entries remain */
    @Override
    public boolean hasNext() {
      return index < size;
    }

    /**
     * Moves to the next entry.
     * @return its key
     * @throws java.util.NoSuchElementException if no entries remain
     */
    @Override
    public String next() {
      // next and getNext share index, so mixing them walks one sequence.
      if (!getNext()) {
        throw new java.util.NoSuchElementException();
      }
      return key;
    }

    /**
     * Moves to the next entry and sets {@link #key} and {@link #value}.
     * @return false if no entries remained
     */
    public boolean getNext() {
      if (index >= size) {
        return false;
      }
      key = keys[index];
      value = values[index];
      index++;
      return true;
    }

    /** @return the key of the current entry */
    public String getKey() {
      return key;
    }

    /** @return the value of the current entry */
    public Object getValue() {
      return value;
    }
  }

  // ---------------------------------------------------------------- helpers

  /** @return the key as stored: upper case unless CaseSensitive */
  private String norm(String key) {
    // A null key is passed through unchanged.
    if (key == null || (flags & CASE_SENSITIVE) != 0) {
      return key;
    }
    return key.toUpperCase();
  }

  /** @return the index of the path dot in a stored key, or -1 if the key is not a path */
  private int splitAt(String k) {
    if (k == null || (flags & ALLOW_DOTS) != 0) {
      return -1;
    }
    int dot = k.indexOf('.');
    // The dot must have text on both sides: "A.B" gives 1, while ".B" and "A." are not paths and
    // are stored whole.
    return (dot > 0 && dot < k.length() - 1) ? dot : -1;
  }

  /** Stores under a key with only the case rule applied (no path split). */
  private void putRaw(String key, Object value) {
    super.put(norm(key), value);
  }

  /** Gets the value stored under a key as it is (no case rule, no path split). */
  private Object getRaw(String key) {
    // Callers pass a key that is already normalized, as merge does.
    return super.get(key);
  }

  /** Converts a value to a number; null if it is not one. */
  private static Double toDouble(Object v) {
    if (v == null) {
      return null;
    }
    if (v instanceof Number) {
      return ((Number) v).doubleValue();
    }
    // Booleans count as 1 and 0.
    if (v instanceof Boolean) {
      return ((Boolean) v) ? 1.0 : 0.0;
    }
    String s = v.toString().trim();
    if (s.isEmpty()) {
      return null;
    }
    try {
      // Double.valueOf takes "010" as 10, so only forms it rejects, such as "0x1F" (31) or "#1F",
      // reach Long.decode.
      return Double.valueOf(s);
    } catch (NumberFormatException e) {
      // not decimal: try hexadecimal and octal integers below
    }
    try {
      return (double) Long.decode(s);
    } catch (NumberFormatException e) {
      return null;
    }
  }

  /** Converts a value to a boolean; null if it is not one. */
  private static Boolean toBoolean(Object v) {
    if (v == null) {
      return null;
    }
    if (v instanceof Boolean) {
      return (Boolean) v;
    }
    if (v instanceof Number) {
      return ((Number) v).doubleValue() != 0;
    }
    String s = v.toString().trim().toUpperCase();
    switch (s) {
      case "TRUE": case "T": case "YES": case "ON": case "1":
        return Boolean.TRUE;
      case "FALSE": case "F": case "NO": case "OFF": case "0":
        return Boolean.FALSE;
      default:
        // Any other number decides by being non-zero: "2.5" is true and "0.0" false; other text
        // gives null.
        Double d = toDouble(s);
        return (d == null) ? null : d != 0;
    }
  }

  /**
   * Parses flag names.
   * @param s the names separated by {@code |} or {@code ,}; a leading {@code +} or {@code -} adds
   *     to or removes from cur; numbers give bits directly
   * @param cur the current flags
   * @return the new flags
   */
  private static int parseFlags(String s, int cur) {
    if (s == null) {
      return cur;
    }
    s = s.trim();
    char op = s.isEmpty() ? ' ' : s.charAt(0);
    if (op == '+' || op == '-') {
      s = s.substring(1);
    }
    int bits = 0;
    // Names are split at '|' or ',' and match in any case; empty names between separators are
    // skipped.
    for (String name : s.split("[|,]")) {
      name = name.trim();
      if (name.isEmpty()) {
        continue;
      }
      int bit = -1;
      for (int i = 0; i < FLAG_NAMES.length; i++) {
        if (FLAG_NAMES[i].equalsIgnoreCase(name)) {
          bit = FLAG_BITS[i];
        }
      }
      if (bit < 0) {
        try {
          // A name that is not a flag may be a number, such as "0x40" or "64", which
          // Integer.decode reads.
          bit = Integer.decode(name);
        } catch (NumberFormatException e) {
          throw new MidasException("Unknown table flag " + name + " (known: CaseSensitive,"
              + " AutoReadPrev, AllowDotsInKeys or a number)");
        }
      }
      bits |= bit;
    }
    // With cur 1, "+AllowDotsInKeys" gives 0x41, "-CaseSensitive" gives 0 and "AutoReadPrev" gives
    // 2.
    if (op == '+') {
      return cur | bits;
    }
    if (op == '-') {
      return cur & ~bits;
    }
    return bits;
  }

  /** @return the flag names of the bits, joined by {@code |}; unnamed bits as hex numbers */
  private static String flagsToString(int bits) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < FLAG_NAMES.length; i++) {
      if ((bits & FLAG_BITS[i]) != 0) {
        sb.append(sb.length() > 0 ? "|" : "").append(FLAG_NAMES[i]);
        // Named bits are cleared as they are written, so what is left is unnamed: 0x45 gives
        // "CaseSensitive|AllowDotsInKeys|0x4".
        bits &= ~FLAG_BITS[i];
      }
    }
    if (bits != 0) {
      sb.append(sb.length() > 0 ? "|" : "").append("0x").append(Integer.toHexString(bits));
    }
    return sb.toString();
  }

  /** @return the number of a mode name (or number) */
  private static int parseMode(String s) {
    // Null or blank text keeps the current default mode.
    if (s == null || s.trim().isEmpty()) {
      return defaultMode;
    }
    s = s.trim();
    for (int i = 0; i < MODE_NAMES.length; i++) {
      if (MODE_NAMES[i].equalsIgnoreCase(s)) {
        return i + 1;
      }
    }
    try {
      // Any number is taken as it is, with no check against the named modes.
      return Integer.decode(s);
    } catch (NumberFormatException e) {
      throw new MidasException("Unknown table mode " + s + " (known: LHM, SLHM, HM, SHM, TM, STM)");
    }
  }

  /**
   * Reads a table literal: entries {@code KEY=value} separated by commas or line ends, within
   * optional outer braces. A value is a nested literal in braces, a quoted string (where
   * {@code \"} and {@code \\} stand for a quote and a backslash), or text up to the next
   * separator outside brackets and quotes, with the outer blanks trimmed.
   */
  private static final class LiteralParser {
    private final String s;
    private int pos;

    LiteralParser(String s) {
      this.s = s;
    }

    /** Parses the whole text into t. */
    void parseInto(Table t) {
      // Line ends before the opening brace are skipped like blanks.
      skipBlanks(true);
      // Without an opening brace the text runs to its end and a '}' is an error; with one, the
      // brace must be closed.
      boolean braced = pos < s.length() && s.charAt(pos) == '{';
      if (braced) {
        pos++;
      }
      parseEntries(t, braced);
      skipBlanks(true);
      if (pos < s.length()) {
        throw error("unexpected text after the table");
      }
    }

    /** Parses entries until the closing brace (if braced) or the end. */
    private void parseEntries(Table t, boolean braced) {
      while (true) {
        // Line ends are not skipped here, because the branch below takes them as separators.
        skipBlanks(false);
        if (pos >= s.length()) {
          if (braced) {
            throw error("missing }");
          }
          return;
        }
        char c = s.charAt(pos);
        // Empty entries are skipped, so ",,A=1," reads as one entry.
        if (c == ',' || c == '\n' || c == '\r') {
          pos++;
          continue;
        }
        if (c == '}') {
          if (!braced) {
            throw error("unexpected }");
          }
          pos++;
          return;
        }
        // A plain key stops at '=', at a separator or at a '}' that closes no bracket.
        String key = (c == '"') ? quoted() : plain(true);
        if (key.isEmpty()) {
          throw error("missing key");
        }
        skipBlanks(false);
        // A key without '=' gets the empty text as its value.
        Object value = "";
        if (pos < s.length() && s.charAt(pos) == '=') {
          pos++;
          value = value(t);
        }
        // put applies the table's key rules; a key given twice keeps the later value.
        t.put(key, value);
        skipBlanks(false);
        // After a value only a separator or '}' may follow, so A="x"y is an error.
        if (pos < s.length() && ",\n\r}".indexOf(s.charAt(pos)) < 0) {
          throw error("expected , or } after " + key);
        }
      }
    }

    /** Parses a value. */
    private Object value(Table parent) {
      skipBlanks(false);
      if (pos >= s.length()) {
        return "";
      }
      char c = s.charAt(pos);
      if (c == '{') {
        pos++;
        // A nested table takes the parent's mode and flags, so its keys follow the same rules.
        Table sub = new Table(parent.mode, parent.flags);
        parseEntries(sub, true);
        return sub;
      }
      if (c == '"') {
        return quoted();
      }
      return plain(false);
    }

    /** Reads a quoted string starting at the quote. */
    private String quoted() {
      int start = pos;
      pos++;
      StringBuilder sb = new StringBuilder();
      while (pos < s.length()) {
        char c = s.charAt(pos++);
        if (c == '"') {
          return sb.toString();
        }
        // Only \" and \\ are escapes; any other backslash is kept along with the character after
        // it.
        if (c == '\\' && pos < s.length() && (s.charAt(pos) == '"' || s.charAt(pos) == '\\')) {
          c = s.charAt(pos++);
        }
        sb.append(c);
      }
      // The position goes back to the opening quote so the error points there.
      pos = start;
      throw error("missing closing quote");
    }

    /** Reads unquoted text up to a separator (or '=' for a key) outside brackets and quotes. */
    private String plain(boolean isKey) {
      int start = pos;
      int depth = 0;
      boolean inQuote = false;
      while (pos < s.length()) {
        char c = s.charAt(pos);
        // Quotes and brackets inside plain text are kept in the value and only stop separators
        // from ending it, so X=F(a,b),Y=2 gives X the text F(a,b).
        if (inQuote) {
          if (c == '"') {
            inQuote = false;
          }
        } else if (c == '"') {
          inQuote = true;
        } else if (c == '(' || c == '[' || c == '{') {
          depth++;
        } else if ((c == ')' || c == ']' || c == '}') && depth > 0) {
          depth--;
        } else if (depth == 0 && (",\n\r}".indexOf(c) >= 0 || (isKey && c == '='))) {
          break;
        }
        pos++;
      }
      if (inQuote || depth > 0) {
        // The position goes back to where the text began so the error points there.
        pos = start;
        throw error("unbalanced quote or bracket");
      }
      return s.substring(start, pos).trim();
    }

    /** Skips blanks; line ends too if lines is true. */
    private void skipBlanks(boolean lines) {
      while (pos < s.length()) {
        char c = s.charAt(pos);
        if (c == ' ' || c == '\t' || (lines && (c == '\n' || c == '\r'))) {
          pos++;
        } else {
          break;
        }
      }
    }

    /** @return an exception telling where the literal is malformed */
    private MidasException error(String what) {
      // pos is a 0-based index into the text.
      return new MidasException("Malformed table: " + what + " at position " + pos + " in " + s);
    }
  }
}
