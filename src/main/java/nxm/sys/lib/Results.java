/*
 * Adds a write guard and the storing of typed input on top of Table, for a shell's named result
 * values. The three-argument put rejects any label whose first dotted part names a restricted set
 * unless bit 0x10 is set, then stores through Table's unchecked two-argument put. The
 * four-argument put strips a level prefix, converts typed text and then hands over to the
 * three-argument put. Shell's constructor seeds its OPT and ENV entries with attribute 16, which
 * is that same bit. toString writes the whole table back as KEY=value lines.
 */
package nxm.sys.lib;

import java.util.Map;

/**
 * The results of a shell: a table of named values, where a dotted label {@code "ENV.HOSTNAME"}
 * addresses a value in a nested table (see {@link Table#put(String,Object)}, which stores without
 * any check). The sets AUX, ENV, OPT, RAM and REG are restricted: a
 * {@link #put(String,Object,int)} into them needs the FORCE attribute.
 */
public class Results extends Table {
  private static final long serialVersionUID = 1L;

  /** The put attribute that allows storing into a restricted set. */
  private static final int FORCE = 0x10;

  /** The restricted sets. */
  private static final String[] RESTRICTED = {"AUX", "ENV", "OPT", "RAM", "REG"};

  /** Creates empty results, with the default table mode and flags. */
  public Results() {
    super();
  }

  /**
   * Stores a value, checking the restricted sets.
   * @param label the label; a dotted label creates the nested tables it names
   * @param value the value
   * @param attr attribute bits: 0x10 (FORCE) allows storing into a restricted set (AUX, ENV, OPT,
   *     RAM, REG, named by the first part of the label)
   * @return the value stored before under the label, or null
   * @throws MidasException if the label is in a restricted set and FORCE is not given
   */
  public Object put(String label, Object value, int attr) {
    // Only the part before the first dot is checked, trimmed and upper-cased, so " env .x" gives
    // "ENV" and is refused like "ENV.X".
    if ((attr & FORCE) == 0) {
      String top = label;
      int dot = top.indexOf('.');
      if (dot >= 0) {
        top = top.substring(0, dot);
      }
      top = top.trim().toUpperCase();
      for (String r : RESTRICTED) {
        if (r.equals(top)) {
          throw new MidasException("Result " + label + " is in the restricted set " + r
              + " and can only be set with FORCE");
        }
      }
    }
    // Once the check passes, the value is stored by Table's put, which creates any nested tables
    // the dotted label names.
    return put(label, value);
  }

  /**
   * Stores a value a user typed, as the RESULTS command does.
   * @param label the label, after an optional level prefix such as "_:" (this level)
   * @param value the value as typed: a number, a list in parentheses or a table literal is
   *     stored as the value it stands for
   * @param attr attribute bits: 0x10 (FORCE) as for {@link #put(String,Object,int)}; 0x20
   *     (ADDROOT) stores it in the top level too
   * @param args the arguments of the command that stores it
   * @return the value stored before under the label, or null
   */
  public Object put(String label, Object value, int attr, Args args) {
    // Any label whose second character is a colon loses its first two characters, so "_:X" becomes
    // "X"; a one-character label is left as it is.
    if (label.length() >= 2 && label.charAt(1) == ':') label = label.substring(2);
    // Only String values are converted; a value that is already an object is stored unchanged.
    if (value instanceof String) value = Convert.s2o((String)value, args);
    // With getRoot as defined here returning this object, the ADDROOT branch is skipped; where it
    // runs, the root gets the already converted value.
    if ((attr & 0x20) != 0 && getRoot() != this) ((Results)getRoot()).put(label, value, attr);
    // The converted value still passes the restricted-set check, so typed input into ENV or OPT
    // needs FORCE too.
    return put(label, value, attr);
  }

  /**
   * Stores a value, as {@link #put(String,Object)}.
   * @param label the label
   * @param value the value
   * @return the value now stored under the label
   */
  @Override
  public Object setKey(String label, Object value) {
    // Returns what get now finds under the label, not the old value that put returns.
    put(label, value);
    return get(label);
  }

  /** @return the top level of the results; there is one level, so this object */
  public Table getRoot() {
    return this;
  }

  /** @return the parent level of the results; there is one level, so this object */
  public Table getPrevious() {
    return this;
  }

  /**
   * Writes the results as text, one {@code KEY=value} line per entry, with values in table
   * literal form, so that a table reads it back.
   * @return the text
   */
  @Override
  public String toString() {
    // Entries are written in the order entrySet gives them, each ended by a newline, so an empty
    // table gives an empty string.
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String,Object> e : entrySet()) {
      appendEntry(sb, e.getKey(), e.getValue());
      sb.append('\n');
    }
    return sb.toString();
  }
}
