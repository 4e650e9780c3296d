/*
 * Keeps command entries as raw text lines in a list and searches them one by one, so list order
 * decides which match wins. findMatch splits each line at its first ';', the next ':' and the next
 * ',' to get name, option and abbreviation. It returns an exact name match at once and otherwise
 * the first abbreviation match. findParser and getEntry then parse the chosen line. Every method
 * that touches the list is synchronized on the instance, so a lookup never runs alongside an
 * append or insert.
 */
package nxm.sys.lib;

import java.util.ArrayList;
import java.util.List;

/**
 * The command dictionary that CONFIGURE fills from the options' commands.cnf files. Each entry
 * is a line {@code NAME;OPTION:ABBREV,SUPPORT,NARGS,default1,default2,...}, where ABBREV is the
 * least number of characters a user must type. Entries of later options are inserted in front,
 * so they are found first.
 */
public class Dictionary {
  private final List<String> lines = new ArrayList<>();

  /** Removes every entry. */
  public synchronized void clear() {
    lines.clear();
  }

  /** @param line the entry to add at the end */
  public synchronized void append(String line) {
    lines.add(line);
  }

  /** @param line the entry to add at the front */
  public synchronized void insert(String line) {
    lines.add(0, line);
  }

  /** Rebuilds the name index; the lookup is by order of entry, so there is none to build. */
  public void genAlpha() {
  }

  /**
   * Finds the entry of a typed command name: the first entry of that full name, else the first
   * entry that starts with it when it is at least the entry's abbreviation long.
   * @param name the typed name, optionally followed by ";OPTION" to restrict the option
   * @return the index of the entry, -1 when none matches
   */
  public synchronized int findMatch(String name) {
    // Upper-casing the typed name makes the match ignore case only for entries written in upper
    // case.
    name = name.toUpperCase();
    String opt = null;
    int semi = name.indexOf(';');
    if (semi >= 0) {
      opt = name.substring(semi + 1);
      name = name.substring(0, semi);
    }
    int abbrevMatch = -1;
    for (int i = 0; i < lines.size(); i++) {
      String line = lines.get(i);
      int semiAt = line.indexOf(';');
      // Each separator is sought from the one before it, so colon lies after the ';' and comma
      // after the ':'; a line missing either of the first two is skipped below.
      int colon = line.indexOf(':', semiAt);
      int comma = line.indexOf(',', colon);
      if (semiAt < 0 || colon < 0) continue;
      String entryName = line.substring(0, semiAt);
      // When ';OPTION' is given, entries of other options are skipped before any name test.
      if (opt != null && !opt.equals(line.substring(semiAt + 1, colon))) continue;
      // An exact name returns at once, even when an earlier line already matched as an
      // abbreviation.
      if (entryName.equals(name)) return i;
      int abbrev = Integer.parseInt(line.substring(colon + 1, (comma < 0) ? line.length() : comma));
      // Only the first abbreviation match is kept; e.g. for an entry PLOT;X:2,... the name PL
      // matches and P, shorter than 2, does not.
      if (abbrevMatch < 0 && name.length() >= abbrev && entryName.startsWith(name)) abbrevMatch = i;
    }
    return abbrevMatch;
  }

  /**
   * Gets an entry by its parts.
   * @param index the index of the entry
   * @return a Table of NAME, OPTION, ABBREV, SUPPORT, NARGS and DEFAULTS (the comma list of
   *         defaults), or null when there is no such entry
   */
  public synchronized Table getEntry(int index) {
    if (index < 0 || index >= lines.size()) return null;
    Parser p = new Parser(lines.get(index));
    // The first element holds NAME;OPTION:ABBREV and is split by the same ';' and ':' that
    // findMatch uses.
    String first = p.get(1);
    int semi = first.indexOf(';');
    int colon = first.indexOf(':', semi);
    Table t = new Table();
    t.put("NAME", first.substring(0, semi));
    t.put("OPTION", first.substring(semi + 1, colon));
    t.put("ABBREV", first.substring(colon + 1));
    t.put("SUPPORT", p.get(2));
    // An alias's line counts the aliased name among its arguments; its own count is one less.
    String nargs = p.get(3);
    if (p.get(2).equals("A")) {
      nargs = (CommandLine.nargsStringToInt(nargs) - 1) + (nargs.endsWith("+") ? "+" : "");
    }
    t.put("NARGS", nargs);
    StringBuilder defs = new StringBuilder();
    // The defaults are the elements from the fourth on, joined again with commas; an entry with
    // none gives empty text.
    for (int i = 4; i <= p.elements(); i++) {
      if (i > 4) defs.append(',');
      defs.append(p.get(i));
    }
    t.put("DEFAULTS", defs.toString());
    return t;
  }

  /**
   * Gets the parsed entry of a typed command name.
   * @param name the typed name, as for {@link #findMatch(String)}
   * @return a Parser over the entry line, or null when none matches
   */
  public synchronized Parser findParser(String name) {
    int i = findMatch(name);
    return (i < 0) ? null : new Parser(lines.get(i));
  }
}
