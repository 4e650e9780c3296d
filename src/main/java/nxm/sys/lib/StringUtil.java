/*
 * Static text helpers for padding, wildcard matching, number and version tests, word splitting,
 * turning HTML into plain text and folding to ASCII. The methods share only the compiled,
 * immutable patterns at the top. Apart from the padding overloads, html2Text calling entity and
 * compareVersions calling digits, they do not call each other. Each handles null on its own terms,
 * some returning false, some null and some an empty result.
 */
package nxm.sys.lib;

import java.math.BigInteger;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Static string helpers. */
public class StringUtil {
  /**
   * Whole-string match of an optional sign, then digits with an optional point and fraction or a
   * point and digits, then an optional exponent: "12.", ".5" and "-3e8" pass, while ".", "e8" and
   * "0x10" fail.
   */
  private static final Pattern NUMBER =
      Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");
  /**
   * Comments come first in the alternation, so "<!-- a > b -->" is removed whole instead of ending
   * at its first '>'; DOTALL lets a comment span lines.
   */
  private static final Pattern TAG = Pattern.compile("<!--.*?-->|<[^>]*>", Pattern.DOTALL);
  /**
   * Matches opening or closing tags in any case; the word boundary keeps "<pre>" from matching as
   * p, while "<br/>" still matches.
   */
  private static final Pattern BLOCK_TAG = Pattern.compile(
      "(?i)</?(br|p|div|li|ul|ol|dl|dt|dd|tr|td|th|table|h[1-6]|hr)\\b[^>]*>");
  private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

  /**
   * Pads a string with blanks on the right. A longer string is not cut.
   *
   * @param s the string
   * @param n the width
   * @return the padded string
   */
  public static String padRight(String s, int n) {
    return padRight(s, n, ' ');
  }

  /**
   * Pads a string on the right. A longer string is not cut.
   *
   * @param s the string
   * @param n the width
   * @param c the pad character
   * @return the padded string
   */
  public static String padRight(String s, int n, char c) {
    // String.valueOf turns null into "null", so padRight(null, 6) gives "null  ".
    StringBuilder sb = new StringBuilder(String.valueOf(s));
    while (sb.length() < n) {
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Pads a string with blanks on the left. A longer string is not cut.
   *
   * @param s the string
   * @param n the width
   * @return the padded string
   */
  public static String padLeft(String s, int n) {
    return padLeft(s, n, ' ');
  }

  /**
   * Pads a string on the left. A longer string is not cut.
   *
   * @param s the string
   * @param n the width
   * @param c the pad character
   * @return the padded string
   */
  public static String padLeft(String s, int n, char c) {
    String str = String.valueOf(s);
    StringBuilder sb = new StringBuilder();
    // Pads only the shortfall: "ab" at width 5 gets three pad characters in front, and a longer
    // string gets none.
    for (int i = str.length(); i < n; i++) {
      sb.append(c);
    }
    return sb.append(str).toString();
  }

  /**
   * @param s a string
   * @return true if s holds a '*' or '?' wildcard
   */
  public static boolean isWildcardString(String s) {
    return s != null && (s.indexOf('*') >= 0 || s.indexOf('?') >= 0);
  }

  /**
   * Matches a string against a pattern, without regard to case. In the pattern '*' stands for any
   * run of characters and '?' for any one character.
   *
   * @param pattern the pattern
   * @param s the string
   * @return true if s matches the whole pattern
   */
  public static boolean isWildcardMatch(String pattern, String s) {
    // Greedy match with backtracking to the last '*'. For "A*C" against "abxc": A matches, '*' is
    // noted at text index 1, and C fails on B and then on X, the star taking one more character
    // each time. Then C matches C, and the pattern ends with the text.
    if (pattern == null || s == null) {
      return false;
    }
    String p = pattern.toUpperCase();
    String t = s.toUpperCase();
    int pi = 0;
    int ti = 0;
    int star = -1;
    int mark = 0;
    while (ti < t.length()) {
      if (pi < p.length() && (p.charAt(pi) == '?' || p.charAt(pi) == t.charAt(ti))) {
        pi++;
        ti++;
      } else if (pi < p.length() && p.charAt(pi) == '*') {
        // star remembers where the '*' is in the pattern, and mark the text index it has taken up
        // to.
        star = pi++;
        mark = ti;
      } else if (star >= 0) {
        // The last '*' takes one more character, and the rest of the pattern is tried again from
        // there.
        pi = star + 1;
        ti = ++mark;
      } else {
        return false;
      }
    }
    // Trailing stars match nothing, so "AB*" matches "ab".
    while (pi < p.length() && p.charAt(pi) == '*') {
      pi++;
    }
    return pi == p.length();
  }

  /**
   * @param s a string
   * @return true if s is a decimal int (it parses with {@link Integer#parseInt(String)})
   */
  public static boolean isInteger(String s) {
    if (s == null) {
      return false;
    }
    try {
      // Out-of-range text such as "2147483648" fails to parse and gives false.
      Integer.parseInt(s);
      return true;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * @param s a string
   * @return true if s is a decimal number, such as "12", "-1.5" or "3e8"
   */
  public static boolean isNumber(String s) {
    return s != null && NUMBER.matcher(s).matches();
  }

  /**
   * @param s a string
   * @return true if s is null or the word "null" in any case
   */
  public static boolean isNull(String s) {
    return s == null || s.equalsIgnoreCase("null");
  }

  /**
   * Compares two dotted version strings, such as "3.10.0" and "3.9", part by part. A part
   * compares by its leading digits as a number, then by the text after them; a missing part counts
   * as 0.
   *
   * @param v1 the first version
   * @param v2 the second version
   * @return a negative number, zero or a positive number as v1 is lower than, equal to or higher
   *     than v2
   */
  public static int compareVersions(String v1, String v2) {
    // Null counts as no parts, so every part compares as "0" and compareVersions(null, "0.0") is
    // 0.
    String[] a = (v1 == null) ? new String[0] : v1.trim().split("\\.");
    String[] b = (v2 == null) ? new String[0] : v2.trim().split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      String pa = (i < a.length) ? a[i] : "0";
      String pb = (i < b.length) ? b[i] : "0";
      int na = digits(pa);
      int nb = digits(pb);
      // Leading digits compare as BigInteger, so long runs don't overflow; "3.10.0" against "3.9"
      // gives 10 > 9, so 1. With equal numbers, the rest of the part decides by String.compareTo,
      // so "1.2a" is below "1.2b". "1.0" and "1" are equal because the missing part counts as "0".
      int c = new BigInteger(na == 0 ? "0" : pa.substring(0, na))
          .compareTo(new BigInteger(nb == 0 ? "0" : pb.substring(0, nb)));
      if (c == 0) {
        c = pa.substring(na).compareTo(pb.substring(nb));
      }
      if (c != 0) {
        return (c < 0) ? -1 : 1;
      }
    }
    return 0;
  }

  /**
   * Splits a string on whitespace.
   *
   * @param s the string
   * @return the words, without empty ones (an empty array for null or blank input)
   */
  public static String[] cleanSplit(String s) {
    if (s == null || s.trim().isEmpty()) {
      return new String[0];
    }
    // Trimming first keeps split from yielding an empty first word when the text starts with
    // whitespace.
    return s.trim().split("\\s+");
  }

  /**
   * Turns HTML into plain text: comments and tags are removed (block tags such as br, p and td
   * become a blank) and character entities are decoded.
   *
   * @param html the HTML text
   * @return the plain text
   */
  public static String html2Text(String html) {
    if (html == null) {
      return null;
    }
    // Block tags become a blank before all tags are removed, so "a<br>b" gives "a b" rather than
    // "ab".
    String s = BLOCK_TAG.matcher(html).replaceAll(" ");
    s = TAG.matcher(s).replaceAll("");
    // Entities are decoded last, after the tags are gone, so "&lt;b&gt;" comes out as the text
    // "<b>" and is not stripped.
    Matcher m = ENTITY.matcher(s);
    StringBuilder sb = new StringBuilder();
    int end = 0;
    while (m.find()) {
      sb.append(s, end, m.start());
      sb.append(entity(m.group(1), m.group()));
      end = m.end();
    }
    return sb.append(s.substring(end)).toString();
  }

  /**
   * Returns the first word of a text that contains a key. Words are separated by commas and
   * whitespace.
   *
   * @param text the text
   * @param key the key
   * @return the word, or null if no word contains the key
   */
  public static String getWordByString(String text, String key) {
    if (text == null || key == null) {
      return null;
    }
    // A leading delimiter yields an empty first word, which the isEmpty test skips.
    for (String w : text.split("[,\\s]+")) {
      if (!w.isEmpty() && w.contains(key)) {
        return w;
      }
    }
    return null;
  }

  /**
   * Converts a string to ASCII. Accents are removed from letters (for example 'é' becomes 'e'),
   * and any other character outside ASCII becomes repl.
   *
   * @param s the string
   * @param repl the replacement character
   * @return the ASCII string (null for null)
   */
  public static String normalizeToAsciiString(String s, char repl) {
    if (s == null) {
      return null;
    }
    // NFD splits an accented letter into the base letter and a combining mark. The marks are
    // dropped, and any other non-ASCII character becomes repl, a surrogate pair counting once.
    // With repl '?', "é" gives "e" and one emoji gives one "?".
    String n = Normalizer.normalize(s, Normalizer.Form.NFD);
    StringBuilder sb = new StringBuilder(n.length());
    for (int i = 0; i < n.length(); i++) {
      char c = n.charAt(i);
      if (c < 128) {
        sb.append(c);
      } else if (Character.getType(c) != Character.NON_SPACING_MARK) {
        if (Character.isHighSurrogate(c) && i + 1 < n.length()
            && Character.isLowSurrogate(n.charAt(i + 1))) {
          i++;
        }
        sb.append(repl);
      }
    }
    return sb.toString();
  }

  /**
   * Joins the elements of an array with commas.
   *
   * @param a the array
   * @return the joined string ("" for null)
   */
  public static String join(Object[] a) {
    if (a == null) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < a.length; i++) {
      if (i > 0) {
        sb.append(',');
      }
      sb.append(a[i]);
    }
    return sb.toString();
  }

  /** Returns the number of leading digits of s. */
  private static int digits(String s) {
    int i = 0;
    // Only ASCII digits count, so any other Unicode digit ends the run.
    while (i < s.length() && Character.isDigit(s.charAt(i)) && s.charAt(i) < 128) {
      i++;
    }
    return i;
  }

  /** Decodes the body of a character entity; an unknown entity is kept as written. */
  private static String entity(String body, String whole) {
    try {
      // Integer.parseInt's NumberFormatException and Character.toChars's error for an out-of-range
      // code point are both IllegalArgumentException. So "&#x110000;" or an overlong number is
      // kept as written.
      if (body.startsWith("#x") || body.startsWith("#X")) {
        return new String(Character.toChars(Integer.parseInt(body.substring(2), 16)));
      }
      if (body.startsWith("#")) {
        return new String(Character.toChars(Integer.parseInt(body.substring(1))));
      }
    } catch (IllegalArgumentException e) {
      return whole;
    }
    // Names match in any case, so "&LT;" gives "<". nbsp becomes a plain space, and an unlisted
    // name such as "&copy;" stays as written.
    switch (body.toLowerCase()) {
      case "lt":
        return "<";
      case "gt":
        return ">";
      case "amp":
        return "&";
      case "quot":
        return "\"";
      case "apos":
        return "'";
      case "nbsp":
        return " ";
      default:
        return whole;
    }
  }
}
