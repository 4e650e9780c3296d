/*
 * Splits a line into numbered fields and maps names in comma or bar lists to indexes and bit
 * masks. An instance keeps the text, its fields and the last field number asked for; the
 * constructors and clean both end in split, which rebuilds the fields and resets that number, so
 * get and more always see the current text. split and clean track quotes and bracket depth the
 * same way, so a delimiter counts only outside both. The static methods share names, which splits
 * a list, and lookup, which finds a name exactly or by prefix.
 */
package nxm.sys.lib;

import java.util.ArrayList;

/**
 * Splits a line of text into fields, and looks names up in lists of names.
 *
 * <p>An instance splits its text on delimiters. The default delimiters are the comma and the
 * blank (a tab counts as a blank). Each delimiter ends a field, so {@code "a  b"} has an empty
 * middle field and {@code "a,"} has one field. Delimiters inside {@code "..."} quotes or inside
 * (nested) {@code (...)}, {@code [...]} and {@code {...}} brackets do not split; those parts are
 * kept as written, quotes and brackets included. Fields are numbered from 1.
 *
 * <p>The static methods work on a list of names separated by {@code ','} or {@code '|'}, such as
 * {@code "Data,Screen,Pixel"}. Names are matched without regard to case, and the k-th name has the
 * index k (and the mask bit k-1).
 */
public class Parser {
  /** The delimiter characters; the first one joins fields again. */
  private final String delims;
  /** The current text. */
  private String text;
  /** The fields of the current text. */
  private String[] fields;
  /** The index given to the last call of get(int). */
  private int last = 0;

  /**
   * Creates a parser with the default delimiters, the comma and the blank.
   *
   * @param text the text to split
   */
  public Parser(String text) {
    this(text, ", \t");
  }

  /**
   * Creates a parser with a single delimiter.
   *
   * @param text the text to split
   * @param delim the delimiter
   */
  public Parser(String text, char delim) {
    this(text, String.valueOf(delim));
  }

  private Parser(String text, String delims) {
    this.delims = delims;
    // A null text is treated as empty, which gives no fields at all, so elements returns 0 and get
    // gives "" for any number.
    this.text = (text == null) ? "" : text;
    split();
  }

  /**
   * Normalizes the delimiters. The text is trimmed; each run of blanks and delimiters outside
   * quotes and brackets becomes one delimiter per delimiter character in the run (so blanks next
   * to a comma vanish, a run of blanks alone becomes one comma, and {@code ",,"} still holds an
   * empty field); one leading delimiter is then dropped. For example {@code "NAME  I,2   ,d1,d2,"}
   * gives the fields NAME, I, 2, d1 and d2.
   */
  public void clean() {
    char d = delims.charAt(0);
    String s = text.trim();
    StringBuilder out = new StringBuilder(s.length());
    int n = s.length();
    int depth = 0;
    boolean quote = false;
    int i = 0;
    // Quotes are checked before brackets, so a bracket inside quotes does not change the depth; a
    // closing bracket with no open one is copied and leaves the depth at 0.
    while (i < n) {
      char c = s.charAt(i);
      if (quote) {
        if (c == '"') {
          quote = false;
        }
      } else if (c == '"') {
        quote = true;
      } else if (c == '(' || c == '[' || c == '{') {
        depth++;
      } else if ((c == ')' || c == ']' || c == '}') && depth > 0) {
        depth--;
      } else if (depth == 0 && (isBlank(c) || isDelim(c))) {
        // Blanks in the run are skipped without counting and each other delimiter adds one, so " ,
        // " counts 1 and "   " counts 0; at least one delimiter is always written.
        int count = 0;
        while (i < n && (isBlank(s.charAt(i)) || isDelim(s.charAt(i)))) {
          if (!isBlank(s.charAt(i))) {
            count++;
          }
          i++;
        }
        for (int k = Math.max(count, 1); k > 0; k--) {
          out.append(d);
        }
        continue;
      }
      out.append(c);
      i++;
    }
    // Only the first character is checked, so a text that began with delimiters loses just one;
    // ",,a" becomes ",a", which keeps one empty field before a.
    if (out.length() > 0 && out.charAt(0) == d) {
      out.deleteCharAt(0);
    }
    text = out.toString();
    split();
  }

  /**
   * @return the number of fields
   */
  public int elements() {
    return fields.length;
  }

  /**
   * Returns a field.
   *
   * @param i the field number, from 1
   * @return the field; the literal {@code ""} for an empty field or a number out of range
   */
  public String get(int i) {
    last = i;
    // The field number is kept even when it is out of range, so a later more() reports the fields
    // after it, or none.
    if (i < 1 || i > fields.length || fields[i - 1].isEmpty()) {
      return "";
    }
    return fields[i - 1];
  }

  /**
   * @return the fields joined by the first delimiter (a comma for the default delimiters); a
   *     trailing empty field keeps its delimiter
   */
  public String getAll() {
    char d = delims.charAt(0);
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fields.length; i++) {
      if (i > 0) {
        sb.append(d);
      }
      sb.append(fields[i]);
    }
    // A trailing empty field exists only when the text ends in two delimiters, as "a,," which
    // splits into a and an empty field; the extra delimiter makes the joined text "a,," again
    // rather than "a,".
    if (fields.length > 0 && fields[fields.length - 1].isEmpty()) {
      sb.append(d);
    }
    return sb.toString();
  }

  /**
   * @return true while fields remain after the one asked for by the last {@link #get(int)} (before
   *     any call, while there is a field at all)
   */
  public boolean more() {
    return last < fields.length;
  }

  /**
   * Finds a name in a list. Only a full name matches.
   *
   * @param list the names, separated by ',' or '|'
   * @param v the name to find, in any case
   * @param def the result when v is null or empty
   * @return the index of the name (from 1), def, or -1 when it is not in the list
   */
  public static int find(String list, String v, int def) {
    // No name can be Integer.MAX_VALUE characters long, so this minMatch lets only exact matches
    // count.
    return find(list, v, def, 0, Integer.MAX_VALUE);
  }

  /**
   * Finds a name, or an abbreviation of one, in a list. A full name wins; otherwise the first name
   * that starts with v matches, if v has at least minMatch characters.
   *
   * @param list the names, separated by ',' or '|'
   * @param v the name to find, in any case
   * @param def the result when v is null or empty
   * @param offset added to the index of a name found
   * @param minMatch the fewest characters an abbreviation may have
   * @return the index of the name (from 1) plus offset, def, or -1 when it is not in the list
   */
  public static int find(String list, String v, int def, int offset, int minMatch) {
    if (v == null || v.isEmpty()) {
      return def;
    }
    int k = lookup(names(list), v, minMatch);
    // A 0 from lookup becomes -1, and the offset is added only to a real index; for example v
    // "scr" in "Data,Screen,Pixel" with minMatch 3 and offset 10 gives 2 + 10 = 12.
    return (k > 0) ? k + offset : -1;
  }

  /**
   * Returns a name from a list.
   *
   * @param list the names, separated by ',' or '|'
   * @param i the index of the name, from 1
   * @return the name, or {@code ""} when i is out of range
   */
  public static String get(String list, int i) {
    String[] names = names(list);
    if (i < 1 || i > names.length) {
      return "";
    }
    return names[i - 1];
  }

  /**
   * Turns names from a list into a bit mask, where the k-th name is bit k-1. The names in v are
   * separated by '|', ',' or blanks, in any case, and may be abbreviated. A name may carry an
   * operator, which also applies to the names after it until the next operator: '+' sets the bits,
   * '-' clears them and '~' toggles them. When the first name carries an operator, the result
   * starts from cur; otherwise it starts from 0, so plain names replace cur. Unknown names (such
   * as "NONE") are ignored.
   *
   * @param list the names, separated by ',' or '|'
   * @param v the names to apply; null leaves cur unchanged
   * @param cur the current mask
   * @return the new mask
   */
  public static int mask(String list, String v, int cur) {
    if (v == null) {
      return cur;
    }
    String[] names = names(list);
    // A run of separators splits only once, but a leading separator still gives an empty first
    // token, which the loop skips.
    String[] tokens = v.split("[|, \t]+");
    int m = 0;
    boolean first = true;
    char op = '+';
    for (String t : tokens) {
      if (t.isEmpty()) {
        continue;
      }
      char c = t.charAt(0);
      boolean hasOp = (c == '+' || c == '-' || c == '~');
      if (first) {
        // Only the first non-empty token decides the start. With list "Data,Screen,Pixel" and cur
        // 1, v "+P" starts from 1 and sets bit 2, giving 5, while "Screen" starts from 0 and gives
        // 2.
        m = hasOp ? cur : 0;
        first = false;
      }
      if (hasOp) {
        // The operator stays in force for later tokens that have none, so "-Data Screen" clears
        // both bits.
        op = c;
        t = t.substring(1);
      }
      int k = t.isEmpty() ? 0 : lookup(names, t, 1);
      // An unknown name, or a bare operator, gives 0 and is passed over; indexes past 32 have no
      // bit in an int.
      if (k < 1 || k > 32) {
        continue;
      }
      int bit = 1 << (k - 1);
      if (op == '-') {
        m &= ~bit;
      } else if (op == '~') {
        m ^= bit;
      } else {
        m |= bit;
      }
    }
    // When v held only separators, no token was seen and the result is 0, not cur.
    return first ? 0 : m;
  }

  /**
   * Turns a bit mask into names from a list.
   *
   * @param list the names, separated by ',' or '|'
   * @param m the mask; bit k-1 stands for the k-th name
   * @return the names of the set bits joined by '|', or {@code "|"} when none is set
   */
  public static String mask2s(String list, int m) {
    String[] names = names(list);
    StringBuilder sb = new StringBuilder();
    // Names past the 32nd, and bits past the last name, are ignored; for example m 5 over
    // "Data,Screen,Pixel" gives "Data|Pixel".
    for (int k = 0; k < names.length && k < 32; k++) {
      if ((m & (1 << k)) != 0) {
        if (sb.length() > 0) {
          sb.append('|');
        }
        sb.append(names[k]);
      }
    }
    return (sb.length() == 0) ? "|" : sb.toString();
  }

  /** Splits the text into fields. */
  private void split() {
    ArrayList<String> list = new ArrayList<>();
    int n = text.length();
    int start = 0;
    int depth = 0;
    boolean quote = false;
    for (int i = 0; i < n; i++) {
      char c = text.charAt(i);
      if (quote) {
        if (c == '"') {
          quote = false;
        }
      } else if (c == '"') {
        quote = true;
      } else if (c == '(' || c == '[' || c == '{') {
        depth++;
      } else if ((c == ')' || c == ']' || c == '}') && depth > 0) {
        // The depth > 0 test keeps a stray closing bracket from driving the depth below zero,
        // which would stop every later delimiter from splitting.
        depth--;
      } else if (depth == 0 && isDelim(c)) {
        list.add(text.substring(start, i));
        start = i + 1;
      }
    }
    // Text after the last delimiter becomes the final field; when the text ends in a delimiter
    // nothing is added, which is why "a," has one field.
    if (start < n) {
      list.add(text.substring(start));
    }
    fields = list.toArray(new String[0]);
    last = 0;
  }

  private boolean isDelim(char c) {
    return delims.indexOf(c) >= 0;
  }

  private static boolean isBlank(char c) {
    return c == ' ' || c == '\t';
  }

  /** Splits a list of names on ',' and '|'. */
  private static String[] names(String list) {
    if (list == null || list.isEmpty()) {
      return new String[0];
    }
    // The limit of -1 keeps empty names, trailing ones included, so each name's index always
    // matches its place in the list; in "a,,b" the name b has index 3.
    return list.split("[,|]", -1);
  }

  /** Returns the index (from 1) of v in names, a full name first, else an abbreviation; 0 if none. */
  private static int lookup(String[] names, String v, int minMatch) {
    // The exact pass runs over the whole list before any prefix is tried, so in "Screens,Screen"
    // the text "screen" finds 2 rather than matching Screens at 1.
    for (int i = 0; i < names.length; i++) {
      if (names[i].equalsIgnoreCase(v)) {
        return i + 1;
      }
    }
    if (v.length() >= minMatch) {
      for (int i = 0; i < names.length; i++) {
        if (names[i].regionMatches(true, 0, v, 0, v.length())) {
          return i + 1;
        }
      }
    }
    return 0;
  }
}
