/*
 * Holds a command's arguments after parsing. The constructor lays out the default slots and
 * switches and then places each typed argument. Every getter goes through slot and value, which
 * decide whether a key is absent, present but empty, or has a value. The typed flag separates user
 * input from defaults, so an untyped empty default reads as absent while a typed empty tag reads
 * as present. put changes values afterwards without marking them typed.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The arguments of a command, as the shell parsed them from the typed line and the command's
 * defaults. The arguments are slots in order: each has a key, the tag of its default
 * ({@code TAG=value}) or {@code P<n>} for the n-th slot, and a value. A typed value goes to the
 * next slot, a typed {@code TAG=value} to the slot of that tag, or, for a tag the command does
 * not declare, to a new slot where it was typed. Switches
 * ({@code /NAME} or {@code /NAME=value}) are kept apart. Keys are matched in upper case and a
 * trailing '=' on a key is ignored. A value typed in double quotes keeps its case; any other
 * value is upper-cased by {@link #getS(String)}, while {@link #getCS(String)} gives it as typed.
 */
public class Args {
  /**
   * Wrapped in commas so a value matches only a whole word: F is false, but FA is not.
   */
  private static final String FALSE_WORDS = ",FALSE,F,NO,OFF,0,";

  /** The full name of the command. */
  public String name;
  /** The option the command is defined in. */
  String option;
  /** The support code of the command, such as I or P. */
  String support;

  /**
   * Slots in argument order; getKey and numberOf follow this order, which an undeclared typed tag
   * can shift by being inserted.
   */
  private final List<Slot> slots = new ArrayList<>();
  /**
   * Keyed by the upper-cased name with its leading '/'; a later put of the same name replaces the
   * entry but keeps its place in the order.
   */
  private final Map<String,Slot> switches = new LinkedHashMap<>();
  private final Midas M;

  /** One argument: its key, its value and whether the user typed it. */
  private static final class Slot {
    final String key;
    String value;
    /**
     * Set only for user input; defaults and put leave it false.
     */
    boolean typed;

    Slot(String key, String value, boolean typed) {
      this.key = key;
      this.value = value;
      this.typed = typed;
    }
  }

  /**
   * Builds the arguments of a command.
   * @param M the context, whose results give the tables named by an argument
   * @param name the full command name
   * @param nargs the number of declared arguments
   * @param defaults the defaults of the declared arguments, {@code TAG=value} or a value; a
   *        default starting with '/' is a switch
   * @param typed the typed arguments after the command name
   * @param typedSwitches the switches typed on the command name
   */
  Args(Midas M, String name, int nargs, List<String> defaults, List<String> typed,
      List<String> typedSwitches) {
    this.M = M;
    this.name = name;
    for (String def : defaults) {
      // Defaults are laid out first so typed values can overwrite them by tag or by position;
      // declared arguments without a default are then padded with P<n> slots.
      if (def.startsWith("/")) addSwitch(def, false);
      else addSlot(def);
    }
    while (slots.size() < nargs) slots.add(new Slot("P" + (slots.size() + 1), "", false));
    // Switches typed on the command name go in before the arguments, so the same switch typed
    // among the arguments replaces them.
    for (String sw : typedSwitches) addSwitch(sw, true);
    // next is the slot the next plain value fills. Example with defaults IN=, OUT=, N=10 and typed
    // a, N=5, b: a fills IN, N=5 sets N and moves next past it, and b finds no slot left, so a new
    // slot P4 takes it while OUT keeps its default.
    int next = 0;
    for (String arg : typed) {
      // A lone '/' is a plain value, not a switch.
      if (arg.startsWith("/") && arg.length() > 1) {
        addSwitch(arg, true);
        continue;
      }
      // A tag finds the first slot with that key.
      int at = (tagOf(arg) != null) ? index(tagOf(arg)) : -1;
      if (at >= 0) {
        slots.get(at).value = arg.substring(arg.indexOf('=') + 1);
        slots.get(at).typed = true;
        // Plain values continue from the slot after the tagged one, not from where they were.
        next = at + 1;
      }
      else if (tagOf(arg) != null) {
        // A tag the command does not declare takes a slot of its own where it was typed.
        slots.add(Math.min(next, slots.size()), new Slot(tagOf(arg), arg.substring(arg.indexOf('=') + 1), true));
        next++;
      }
      else {
        // A value past the last slot gets a new slot keyed by its place, P plus its number.
        if (next >= slots.size()) slots.add(new Slot("P" + (next + 1), "", false));
        // An empty typed value, as between two commas, keeps the slot's default and leaves it
        // untyped.
        if (!arg.isEmpty()) {
          slots.get(next).value = arg;
          slots.get(next).typed = true;
        }
        next++;
      }
    }
  }

  /** @return the tag of a {@code TAG=value} argument, in upper case, or null */
  private static String tagOf(String arg) {
    int eq = arg.indexOf('=');
    // The part before '=' must look like an identifier, so X=1 tags X, while =1, A B=1 and a
    // quoted "A=B" stay plain values.
    if (eq <= 0 || !arg.substring(0, eq).matches("[A-Za-z_][A-Za-z0-9_]*")) return null;
    return arg.substring(0, eq).toUpperCase();
  }

  private void addSlot(String def) {
    String tag = tagOf(def);
    // A default without a tag is keyed by its place, P1 for the first.
    if (tag == null) slots.add(new Slot("P" + (slots.size() + 1), def, false));
    else slots.add(new Slot(tag, def.substring(def.indexOf('=') + 1), false));
  }

  private void addSwitch(String sw, boolean typed) {
    int eq = sw.indexOf('=');
    // The key keeps its '/', so /opt=x is stored under /OPT with the value x; a switch without '='
    // gets a null value.
    String key = ((eq < 0) ? sw : sw.substring(0, eq)).toUpperCase();
    switches.put(key, new Slot(key, (eq < 0) ? null : sw.substring(eq + 1), typed));
  }

  /** @return the index of the slot of a key, or -1 */
  private int index(String key) {
    for (int i = 0; i < slots.size(); i++) {
      // Keys compare exactly, so callers must pass them normalized, as slot does.
      if (slots.get(i).key.equals(key)) return i;
    }
    return -1;
  }

  /** @return the slot or switch of a key, or null when there is none */
  private Slot slot(String key) {
    // Normalizes the key the same way the constructor stored it: upper case and no trailing '='; a
    // leading '/' selects the switches.
    key = key.toUpperCase();
    if (key.endsWith("=")) key = key.substring(0, key.length() - 1);
    if (key.startsWith("/")) return switches.get(key);
    int i = index(key);
    return (i < 0) ? null : slots.get(i);
  }

  /** @return the value of a slot or switch that is present, or null */
  private String value(String key) {
    Slot s = slot(key);
    if (s == null) return null;
    // A switch given without '=' is present with an empty value.
    if (s.value == null) return "";
    // An untyped empty default counts as absent, but a typed TAG= is present and empty.
    return (s.typed || !s.value.isEmpty()) ? s.value : null;
  }

  private static boolean isQuoted(String s) {
    return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"");
  }

  private static String unquote(String s) {
    return isQuoted(s) ? s.substring(1, s.length() - 1) : s;
  }

  /**
   * A quoted value keeps its case and loses its quotes: "Ab" gives Ab, while Ab gives AB.
   */
  private static String upper(String s) {
    return isQuoted(s) ? unquote(s) : s.toUpperCase();
  }

  /**
   * @param key the argument's key
   * @return its value, upper-cased unless typed in quotes; "" when it is absent
   */
  public String getS(String key) {
    return getS(key, "");
  }

  /**
   * @param key the argument's key
   * @param def the value to give when it is absent
   * @return its value, upper-cased unless typed in quotes
   */
  public String getS(String key, String def) {
    String v = value(key);
    if (v == null) return def;
    // An empty value gives "" even when def differs, since the key is present.
    return v.isEmpty() ? "" : upper(v);
  }

  /**
   * @param key the argument's key
   * @return its value in upper case; "" when it is absent
   */
  public String getU(String key) {
    return getU(key, "");
  }

  /**
   * @param key the argument's key
   * @param def the value to give when it is absent
   * @return its value in upper case
   */
  public String getU(String key, String def) {
    String v = value(key);
    if (v == null) return def;
    // Unlike getS, the quotes are stripped before upper-casing, so "Ab" gives AB.
    return v.isEmpty() ? "" : unquote(v).toUpperCase();
  }

  /**
   * @param i the slot number, from 1
   * @return the slot's value in upper case
   */
  public String getU(int i) {
    // A number outside 1 to numberOf() becomes the key P<i> and is looked up like any other key.
    return getU(getKey(i));
  }

  /**
   * @param key the argument's key
   * @return its value as typed, without outer quotes; "" when it is absent
   */
  public String getCS(String key) {
    return getCS(key, "");
  }

  /**
   * @param key the argument's key
   * @param def the value to give when it is absent
   * @return its value as typed, without outer quotes
   */
  public String getCS(String key, String def) {
    String v = value(key);
    if (v == null) return def;
    return v.isEmpty() ? "" : unquote(v);
  }

  /**
   * @param i the slot number, from 1
   * @return the slot's value as typed
   */
  public String getCS(int i) {
    return getCS(getKey(i));
  }

  /**
   * @param key the argument's key
   * @return its value as {@link #getS(String)} gives it, or null when it is absent
   */
  public String getUQ(String key) {
    return getS(key, null);
  }

  /**
   * @param key the argument's key
   * @param def the value to give when it is absent
   * @return its value as typed, without outer quotes
   */
  public String getQ(String key, String def) {
    return getCS(key, def);
  }

  /**
   * @param key the argument's key
   * @return its value exactly as typed, or null when it is absent
   */
  public String get(String key) {
    // Unlike the other getters, quotes are kept and the case is left as typed.
    return value(key);
  }

  /**
   * @param key the argument's key
   * @return its value as typed, without its grouping quotes, or null when it is absent
   */
  public String getRaw(String key) {
    String v = value(key);
    return (v == null) ? null : unquote(v);
  }

  /**
   * @param i the slot number, from 1
   * @return the slot's key: the tag of its default or typed value, or P followed by i
   */
  public String getKey(int i) {
    return (i >= 1 && i <= slots.size()) ? slots.get(i - 1).key : "P" + i;
  }

  /** @return the number of argument slots */
  public int numberOf() {
    return slots.size();
  }

  /**
   * @param key the argument's key
   * @return true if it is present and not FALSE, F, NO, OFF or 0
   */
  public boolean getState(String key) {
    return getState(key, false);
  }

  /**
   * @param key the argument's key
   * @param def the state to give when it is absent
   * @return true if it is present and not FALSE, F, NO, OFF or 0
   */
  public boolean getState(String key, boolean def) {
    String v = value(key);
    if (v == null) return def;
    // A switch without a value, or an empty typed value, counts as true; /X=off or "No" counts as
    // false.
    return v.isEmpty() || !FALSE_WORDS.contains("," + unquote(v).toUpperCase() + ",");
  }

  /**
   * @param key the argument's key
   * @return as {@link #getState(String)}
   */
  public boolean getZ(String key) {
    return getState(key, false);
  }

  /**
   * @param key the argument's key
   * @param def the state to give when it is absent
   * @return as {@link #getState(String,boolean)}
   */
  public boolean getZ(String key, boolean def) {
    return getState(key, def);
  }

  /**
   * @param key the argument's key
   * @return true if it is present, typed or by default
   */
  public boolean find(String key) {
    // True for defaults too; isPresent tells whether the user typed it.
    return value(key) != null;
  }

  /**
   * @param key the argument's key
   * @return true if the user typed it
   */
  public boolean isPresent(String key) {
    Slot s = slot(key);
    return s != null && s.typed;
  }

  /**
   * @param key the argument's key
   * @return the length of its value, 0 for a switch without one, -1 when it is absent
   */
  public int getLength(String key) {
    String v = value(key);
    // Measured without the quotes: "ab" gives 2.
    return (v == null) ? -1 : unquote(v).length();
  }

  /**
   * @param key the argument's key
   * @param def the number to give when it is absent
   * @return its value as a number
   */
  public double getD(String key, double def) {
    String v = value(key);
    // An empty value falls back to def, as an absent one does.
    if (v == null || v.isEmpty()) return def;
    try {
      return Double.parseDouble(unquote(v));
    } catch (NumberFormatException e) {
      // The message shows the value as typed, quotes included.
      throw new MidasException("Argument " + key + "=" + v + " is not a number");
    }
  }

  /**
   * @param key the argument's key
   * @return its value as a number, 0 when it is absent
   */
  public double getD(String key) {
    return getD(key, 0);
  }

  /**
   * @param key the argument's key
   * @param def the number to give when it is absent
   * @return its value as a number
   */
  public float getF(String key, float def) {
    return (float)getD(key, def);
  }

  /**
   * @param key the argument's key
   * @param def the number to give when it is absent
   * @return its value as an integer
   */
  public int getL(String key, int def) {
    // Math.round rounds halves up: 2.5 gives 3, and -2.5 gives -2.
    return (int)Math.round(getD(key, def));
  }

  /**
   * @param key the argument's key
   * @return its value as an integer, 0 when it is absent
   */
  public int getL(String key) {
    return getL(key, 0);
  }

  /**
   * @param key the argument's key
   * @param def the number to give when it is absent
   * @return its value as a short integer
   */
  public short getI(String key, short def) {
    // A value outside the short range keeps only its low 16 bits: 40000 gives -25536.
    return (short)getL(key, def);
  }

  /**
   * @param key the argument's key
   * @return a Table for a {@code {...}} value or a String for any other, null when absent
   */
  public Object getO(String key) {
    String v = value(key);
    // An empty value gives "", not null.
    if (v == null || v.isEmpty()) return v;
    // Only a value starting with '{' is parsed as a Table; everything else, including a results
    // name, stays a String without its quotes.
    return v.startsWith("{") ? new Table(v) : unquote(v);
  }

  /**
   * @param key the argument's key
   * @return the Table its value gives, or null when it is absent
   */
  public Table getTable(String key) {
    return getTable(key, null);
  }

  /**
   * @param key the argument's key
   * @param def the Table to give when it is absent
   * @return the Table of a {@code {...}} value, or the results table its value names
   */
  public Table getTable(String key, Table def) {
    String v = value(key);
    if (v == null || v.isEmpty()) return def;
    // A literal {...} value is parsed; any other value is looked up by name, without quotes, in
    // the context's results, and a missing name throws.
    if (v.startsWith("{")) return new Table(v);
    Table t = M.results.getTable(unquote(v));
    if (t == null) throw new MidasException("Argument " + key + "=" + v + " is not a table");
    return t;
  }

  /**
   * @param key the argument's key
   * @param list the comma list of choices
   * @param def the number to give when it is absent
   * @return the number of the chosen item, from 1, or a negative number when it is not one
   */
  public int getSelectionIndex(String key, String list, int def) {
    // An absent key passes null, leaving the default to Parser.find.
    return Parser.find(list, getS(key, null), def);
  }

  /**
   * @param key the argument's key
   * @param list the comma list of choices
   * @param def the number to give when it is absent
   * @return as {@link #getSelectionIndex(String,String,int)}
   */
  public int getChoice(String key, String list, int def) {
    return getSelectionIndex(key, list, def);
  }

  /**
   * @param key the argument's key
   * @param list the comma list of option names
   * @param def the mask to give when it is absent
   * @return the mask of the named options
   */
  public int getOptionMask(String key, String list, int def) {
    String v = getS(key, null);
    // An absent or empty value gives def without calling Parser.mask.
    return (v == null || v.isEmpty()) ? def : Parser.mask(list, v, def);
  }

  /**
   * @param key the argument's key
   * @return the file name its value gives, as typed
   */
  public FileName getFileName(String key) {
    // The value is taken as typed, without outer quotes, so the name keeps its case.
    return new FileName(getCS(key));
  }

  /**
   * @param key the argument's key
   * @param def the file name to give when it is absent
   * @return the file name its value gives, as typed
   */
  public FileName getFileName(String key, String def) {
    return new FileName(getCS(key, def));
  }

  /**
   * @param key the argument's key
   * @return the data file its value names, not opened; it is written when the key is OUT... or
   *         CROSS, else read
   */
  public DataFile getDataFile(String key) {
    return getDataFile(key, "", "", 0);
  }

  /**
   * @param key the argument's key
   * @param types the types the file may have, such as "1000,2000"
   * @param formats the formats the file may have, such as "S#,C#"
   * @param flags the flags of its open(): 1 read, 2 write, 3 both; 0 for the key's way
   * @return the data file its value names, not opened
   */
  public DataFile getDataFile(String key, String types, String formats, int flags) {
    String k = key.toUpperCase();
    // The direction follows the key's name: OUT, OUT2 and CROSS write, while IN and any other key
    // read.
    if (flags == 0) flags = (k.startsWith("OUT") || k.equals("CROSS")) ? 2 : 1;
    DataFile df = new DataFile(M, getFileName(key), types, formats, flags);
    // The key is recorded in upper case, whatever case the caller used.
    df.argKey = k;
    return df;
  }

  /**
   * @param key the argument's key
   * @param template the file whose header and keywords it takes
   * @param flags the flags of its open(); it is written
   * @return the data file its value names, not opened
   */
  public DataFile getDataFile(String key, DataFile template, int flags) {
    DataFile df = new DataFile(M, getFileName(key), template, flags);
    df.argKey = key.toUpperCase();
    return df;
  }

  /**
   * @param key the argument's key
   * @return the text file its value names, not opened
   */
  public TextFile getTextFile(String key) {
    return new TextFile(M, getFileName(key));
  }

  /**
   * @param key the argument's key
   * @param flags the flags of its open() (not kept: open(int) takes its own)
   * @return the text file its value names, not opened
   */
  public TextFile getTextFile(String key, int flags) {
    return getTextFile(key);
  }

  /**
   * @param key the argument's key
   * @return the file its value names, as its extension says (data, text or plain), not opened
   */
  public BaseFile getFile(String key) {
    return BaseFile.getInstanceFor(M, getFileName(key));
  }

  /**
   * @param key the argument's key
   * @return the plain file its value names, not opened
   */
  public BaseFile getBaseFile(String key) {
    return new BaseFile(M, getFileName(key));
  }

  /**
   * @param key the argument's key
   * @return the numbers its value gives: a list in parentheses, a number, or the Data of a
   *         result of that name
   */
  public Data getData(String key) {
    String v = getCS(key);
    // A results entry named by the value is tried before the value is converted as text.
    Object o = M.results.get(v);
    if (!(o instanceof Data)) o = Convert.s2o(v, this);
    // A Double result becomes Data of one element.
    if (o instanceof Double) o = new Data(new double[] {(Double)o});
    if (!(o instanceof Data)) throw new MidasException("Argument " + key + "=" + v + " is not numeric data");
    return (Data)o;
  }

  /**
   * @param i the slot number, from 1
   * @return the time its value gives
   */
  public Time getTime(int i) {
    return getTime(getKey(i), null);
  }

  /**
   * @param key the argument's key
   * @param def the time to give when it is absent
   * @return the time its value gives
   */
  public Time getTime(String key, Time def) {
    // An absent or empty value gives def; anything Time.toTime rejects throws.
    String v = getCS(key, null);
    if (v == null || v.isEmpty()) return def;
    Time t = Time.toTime(v);
    if (t == null) throw new MidasException("Argument " + key + "=" + v + " is not a time");
    return t;
  }

  /**
   * Checks a data format against the allowed ones.
   * @param format the format, such as "SD"
   * @param allowed the allowed formats joined by ',', '#' for any letter, such as "S#"
   * @throws MidasException when the format is not allowed
   */
  public static void testFormat(String format, String allowed) {
    // Each allowed entry must be exactly two characters, with '#' matching any letter in its
    // place: SD passes S#,C#, while SDX, or an entry padded with a blank, never matches.
    for (String a : allowed.split(",")) {
      if (a.length() == 2 && format.length() == 2 && (a.charAt(0) == '#' || a.charAt(0) == format.charAt(0))
          && (a.charAt(1) == '#' || a.charAt(1) == format.charAt(1))) return;
    }
    throw new MidasException("Format " + format + " is not one of " + allowed);
  }

  /**
   * Replaces the value of an argument, or adds it.
   * @param key the argument's key
   * @param value the new value
   */
  public void put(String key, String value) {
    // An existing value is replaced but its typed flag stays as it was, so an untyped slot set to
    // "" reads as absent; a new switch or slot is added untyped, and a new slot goes at the end.
    Slot s = slot(key);
    if (s != null) s.value = value;
    else if (key.startsWith("/")) addSwitch(key + "=" + value, false);
    else slots.add(new Slot((key.endsWith("=") ? key.substring(0, key.length() - 1) : key).toUpperCase(), value, false));
  }
}
