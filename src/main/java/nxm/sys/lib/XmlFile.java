/*
 * Converts between XML text and Tables, and between XML and data files. parse turns the text into
 * a tree of Node objects with a SAX handler. A Reader built with one form's choices then walks
 * that tree into Tables, and writeElement walks a Table back into XML. The file methods write a
 * data file's header, keywords, subrecords and data as elements and read them back. xmlToFile must
 * set the header and record definitions before opening the file, and write keywords and data only
 * after it.
 */
package nxm.sys.lib;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import nxm.sys.inc.MapKBT;

/**
 * XML text to and from tables, maps and files, read with the JDK's SAX parser.
 * <p>
 * An element becomes a Table of its attributes (in document order), its child elements and its
 * text, trimmed, under a text key such as CDATA. An element that holds text alone may become that
 * text instead (compression). Keys are upper case, as in any Table; a dot in an element or
 * attribute name stays part of the key. Three forms differ in how they treat the root and
 * repeated child names:
 * <ul>
 * <li>{@link #fromXML(String,Table,String)}: each top-level element goes into the given table
 * under its name; text alone is compressed; a repeated name NAME gets NAME + delimiter + 1, 2,
 * ... This reads what TBL2XML writes: {@code <XML A="1"><B C="2"/></XML>} gives
 * {@code {XML={A=1,B={C=2}}}}.
 * <li>{@link #fastXmlToTable}: the table is the root element's content; repeated names are
 * numbered from a base; compression and the root's name (ROOTNAME) are options; an XML schema
 * map can type the values.
 * <li>{@link #fromXML(String)}: a map of the root element's content and its name under ROOTNAME;
 * text alone is compressed and a repeated name holds a List of its values.
 * </ul>
 * A data file is written as {@code <DATAFILE TYPE= FORMAT= ...>} with its KEYWORDS,
 * SUBRECORDS and DATA (see {@link #fileToXml(BaseFile,Table)}), which
 * {@link #xmlToFile(String,DataFile,Table)} reads back.
 */
public class XmlFile {
  /** The key of a table that holds the name of the root element. */
  private static final String ROOTNAME = "ROOTNAME";
  /** The scalars or elements read from a data file at a time. */
  private static final int CHUNK = 1024;

  /** The options of {@link XmlFile#fastXmlToTable}. */
  public enum Xml2TblConversionOptions {
    /** An element holding text alone becomes that text, not a table of it. */
    Compression,
    /** The table holds the root element's name under ROOTNAME, as its first entry. */
    IncludeRootName
  }

  /** An element as read: its name, attributes, text and child elements. */
  private static final class Node {
    final String name;
    /**
     * Each entry is {qualified name, value}, kept in document order so that tables receive
     * attributes in that order.
     */
    final List<String[]> attrs = new ArrayList<>();
    /**
     * SAX may deliver text in several pieces, and text between child elements lands here as well,
     * so <a>x<b/>y</a> gives a the text "xy".
     */
    final StringBuilder text = new StringBuilder();
    final List<Node> kids = new ArrayList<>();

    Node(String name) {
      this.name = name;
    }

    /** @return the element's own text, trimmed */
    String text() {
      return text.toString().trim();
    }

    /** @return the value of an attribute, by name in any case, or null */
    String attr(String key) {
      // The scan is linear and case-insensitive, and the first match wins; names that fileToXml
      // writes in upper case are still found when a file spells them in lower case.
      for (String[] a : attrs) {
        if (a[0].equalsIgnoreCase(key)) {
          return a[1];
        }
      }
      return null;
    }

    /** @return the first child element of a name, in any case, or null */
    Node kid(String key) {
      for (Node k : kids) {
        if (k.name.equalsIgnoreCase(key)) {
          return k;
        }
      }
      return null;
    }
  }

  /** How elements become tables: the choices of one of the table forms. */
  private static final class Reader {
    /**
     * delim and base make the keys of repeated names when lists is false; cname is the key of an
     * element's text.
     */
    final String delim;
    final String cname;
    final int base;
    final boolean comp;
    /**
     * lists collects the values of a repeated name into one List instead of numbering them;
     * javaType chooses Java numbers over Data for typed numbers.
     */
    final boolean lists;
    final boolean javaType;

    Reader(String delim, String cname, int base, boolean comp, boolean lists, boolean javaType) {
      this.delim = delim;
      this.cname = cname;
      this.base = base;
      this.comp = comp;
      this.lists = lists;
      this.javaType = javaType;
    }

    /** @return the value of an element: its text when compressed, else its table */
    Object value(Node n, Object type) {
      String text = n.text();
      // Only text with no attributes and no children is compressed; an empty element such as <B/>
      // always becomes an empty Table, never an empty string.
      if (comp && n.attrs.isEmpty() && n.kids.isEmpty() && !text.isEmpty()) {
        return typed(text, type);
      }
      return fill(new Table(), n, type);
    }

    /** Puts an element's attributes, text and children into a table. */
    Table fill(Table t, Node n, Object type) {
      // A schema entry that is a Map types the element's attributes and children by name; any
      // other entry, such as a type letter, applies only to the element's own text.
      Map<?,?> types = (type instanceof Map) ? (Map<?,?>) type : null;
      for (String[] a : n.attrs) {
        put(t, a[0], typed(a[1], typeOf(types, a[0])));
      }
      String text = n.text();
      if (!text.isEmpty()) {
        // The text is stored after the attributes and before the children, so a table's order is
        // attributes, text, then children.
        put(t, cname, typed(text, type));
      }
      addKids(t, n, types);
      return t;
    }

    /** Puts the child elements of a node into a table, numbering or listing repeated names. */
    void addKids(Table t, Node n, Map<?,?> types) {
      // Counting first decides, before anything is stored, whether a name is unique; names are
      // counted in upper case, as Table keys are, so <b> and <B> are one repeated name.
      Map<String,Integer> count = new HashMap<>();
      for (Node k : n.kids) {
        count.merge(k.name.toUpperCase(), 1, Integer::sum);
      }
      Map<String,Integer> seen = new HashMap<>();
      for (Node k : n.kids) {
        String uc = k.name.toUpperCase();
        Object v = value(k, typeOf(types, k.name));
        if (count.get(uc) == 1) {
          put(t, k.name, v);
        } else if (lists) {
          // The lookup must also treat a dotted name as one key, so the flag is set around the get
          // and the caller's flags are restored after it.
          int flags = t.getFlagsInt();
          t.setFlags("+AllowDotsInKeys");
          @SuppressWarnings("unchecked")
          List<Object> l = (List<Object>) t.get(k.name);
          t.setFlags(flags);
          if (l == null) {
            // The List is stored when the name is first seen, and later values are added through
            // the same reference.
            put(t, k.name, l = new ArrayList<>());
          }
          l.add(v);
        } else {
          // seen counts each name from zero, so three <B> children with delim "__" and base 1
          // become B__1, B__2 and B__3 in document order.
          int i = seen.merge(uc, 1, Integer::sum) - 1;
          put(t, k.name + delim + (base + i), v);
        }
      }
    }

    /**
     * @return the text as the schema type letter asks: B Byte, I Short, L Integer, X Long,
     *     F Float, D Double, Z Boolean (true or 1), as a Data of that type for numbers when not
     *     javaType; text for any other type, no type or text that is not a number
     */
    Object typed(String s, Object type) {
      // A schema type letter arrives as a Byte; with null, a Map or anything else the text is
      // returned unchanged.
      if (!(type instanceof Byte)) {
        return s;
      }
      char c = (char) (byte) (Byte) type;
      if (c == 'Z') {
        // Only "true" in any case, or exactly "1", gives true; any other text, such as "yes",
        // gives false.
        return s.equalsIgnoreCase("true") || s.equals("1");
      }
      if ("BILXFD".indexOf(c) < 0) {
        return s;
      }
      try {
        // All number types are parsed as double first and then narrowed, so "3.7" with type L
        // gives the Integer 3 in the Java form.
        double d = Double.parseDouble(s.trim());
        return javaType ? number(d, c) : data(new double[] {d}, c);
      } catch (NumberFormatException e) {
        return s;
      }
    }
  }

  /** @return the schema entry of a name in a schema map (null for none) */
  private static Object typeOf(Map<?,?> types, String name) {
    // Schema keys are looked up in upper case, whatever case the XML name has.
    return (types == null) ? null : types.get(name.toUpperCase());
  }

  /**
   * Parses XML text.
   * @return a node whose child elements are the top-level elements
   * @throws Exception when the text is not well-formed XML
   */
  private static Node parse(String xml) throws Exception {
    // The empty-named top node only holds the top-level elements as its children, which is why
    // callers take kids.get(0) as the document root.
    Node top = new Node("");
    Deque<Node> stack = new ArrayDeque<>();
    stack.push(top);
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // These features stop the parser from fetching external entities or an external DTD, so it
    // reads only the given text.
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    factory.newSAXParser().parse(new InputSource(new StringReader(xml)),
        new DefaultHandler() {
          @Override
          public void startElement(String uri, String local, String qName, Attributes a) {
            Node n = new Node(qName);
            for (int i = 0; i < a.getLength(); i++) {
              n.attrs.add(new String[] {a.getQName(i), a.getValue(i)});
            }
            // The element on top of the stack is the open parent; pushing the new element makes it
            // receive its own text and children until endElement pops it.
            stack.peek().kids.add(n);
            stack.push(n);
          }

          @Override
          public void endElement(String uri, String local, String qName) {
            stack.pop();
          }

          @Override
          public void characters(char[] ch, int start, int length) {
            // Text always goes to the innermost open element, including whitespace between child
            // elements; only the ends are trimmed later.
            stack.peek().text.append(ch, start, length);
          }
        });
    return top;
  }

  /** Stores a value under a key that keeps any dot in it, leaving the table's flags as they were. */
  private static void put(Table t, String key, Object value) {
    // Saving the integer flags and setting them back leaves the caller's table with its own
    // setting for dotted keys after the call.
    int flags = t.getFlagsInt();
    t.setFlags("+AllowDotsInKeys");
    t.put(key, value);
    t.setFlags(flags);
  }

  /** @return a number of the class a type letter names: B Byte, I Short, L Integer, X Long, F Float, else Double */
  private static Number number(double d, char type) {
    // Casts truncate toward zero and can wrap when out of range; for example, 300 with B becomes
    // the Byte 44.
    switch (type) {
      case 'B': return (byte) d;
      case 'I': return (short) d;
      case 'L': return (int) d;
      case 'X': return (long) d;
      case 'F': return (float) d;
      default: return d;
    }
  }

  /** @return a Data of format S and a type letter holding the values */
  private static Data data(double[] values, char type) {
    // The format letter S with the type letter makes one scalar element per value.
    Data d = new Data("S" + type, values.length);
    d.fromArray(values);
    return d;
  }

  /** @return the text with the XML special characters as entities */
  private static String escape(Object value) {
    // The ampersand is replaced first, so the entities added by the later replacements are not
    // escaped a second time.
    return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;");
  }

  // ---------------------------------------------------------------- the legacy form

  /**
   * Reads XML into a table, each top-level element under its name; a repeated name NAME gets
   * NAME__1, NAME__2, ...
   * @param xml the XML text; an XML declaration and several top-level elements are allowed
   * @param out the table to fill
   * @throws NoSuchElementException when the text is not well-formed XML
   */
  public static void fromXML(String xml, Table out) {
    fromXML(xml, out, "__");
  }

  /**
   * Reads XML into a table, each top-level element under its name. An element becomes a table
   * of its attributes and child elements (its text under CDATA), or its text when it holds text
   * alone; a repeated name NAME gets NAME + duplicateKeyDelim + 1, 2, ...
   * @param xml the XML text; an XML declaration and several top-level elements are allowed
   * @param out the table to fill
   * @param duplicateKeyDelim the text between a repeated name and its number
   * @throws NoSuchElementException when the text is not well-formed XML
   */
  public static void fromXML(String xml, Table out, String duplicateKeyDelim) {
    // The declaration is cut off because the text is wrapped in another element next, and a
    // declaration may only stand at the start of a document.
    String body = xml.trim();
    if (body.regionMatches(true, 0, "<?xml", 0, 5)) {
      body = body.substring(body.indexOf("?>") + 2);
    }
    Node top;
    try {
      // Wrapping in <_> lets several top-level elements parse as one document; the wrapper is the
      // parsed root, and its children are the top-level elements.
      top = parse("<_>" + body + "</_>").kids.get(0);
    } catch (Exception e) {
      // Any parser or I/O failure surfaces as NoSuchElementException carrying the parser's
      // message.
      throw new NoSuchElementException("Malformed XML: " + e.getMessage());
    }
    // With no schema every value stays text, and repeats are numbered from 1; addKids is applied
    // to out directly, so text outside all elements is dropped.
    new Reader(duplicateKeyDelim, "CDATA", 1, true, false, true).addKids(out, top, null);
  }

  /**
   * Reads the attributes of one tag from tokens {@code NAME="VALUE"} (or NAME=VALUE), up to
   * the token that ends the tag with {@code >} or {@code />}. Tokens without '=', such as the
   * tag's name, are skipped; a value can not hold the token delimiter.
   * @param st the tokens
   * @return the table of the attributes
   */
  public static Table makeXMLTableFromLine(StringTokenizer st) {
    Table t = new Table();
    while (st.hasMoreTokens()) {
      String tok = st.nextToken();
      // The closing > or /> is stripped before the attribute is read, so the last attribute of a
      // tag is still kept: B="2"/> gives B=2 and ends the loop.
      boolean end = tok.endsWith(">");
      if (end) {
        tok = tok.substring(0, tok.length() - (tok.endsWith("/>") ? 2 : 1));
      }
      int eq = tok.indexOf('=');
      // eq above zero needs a name before the '=', so a tag name such as <TAG, or a token starting
      // with '=', stores nothing.
      if (eq > 0) {
        String v = tok.substring(eq + 1);
        // Quotes are removed only when the value both starts and ends with one.
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
          v = v.substring(1, v.length() - 1);
        }
        put(t, tok.substring(0, eq), v);
      }
      if (end) {
        break;
      }
    }
    return t;
  }

  // ---------------------------------------------------------------- the fast form

  /**
   * Tells whether element and attribute names with a dot are kept as single keys, so that the
   * caller should mark the tables that hold them ({@link Table#hasDotsInKeys(String)}).
   * @return true: they are
   */
  public static boolean getDotKeyFixEnabled() {
    return true;
  }

  /**
   * Reads XML into a table of the root element's content.
   * @param xml the XML text
   * @param delim the text between a repeated name and its number
   * @param cname the key of an element's text
   * @param start the number of the first of a repeated name
   * @param opts the options
   * @return the table, or null when the text is not well-formed XML
   */
  public static Table fastXmlToTable(String xml, String delim, String cname, int start,
      MaskValue<Xml2TblConversionOptions> opts) {
    // No schema is used and typed numbers would be Java numbers.
    return fastXmlToTable(xml, delim, cname, start, opts, null, true);
  }

  /**
   * Reads an XML file into a table of the root element's content, as
   * {@link #fastXmlToTable(String,String,String,int,MaskValue)} does.
   * @param tf the file, not open
   * @param delim the text between a repeated name and its number
   * @param cname the key of an element's text
   * @param start the number of the first of a repeated name
   * @param opts the options
   * @return the table, or null when the text is not well-formed XML
   */
  public static Table fastXmlFileToTable(TextFile tf, String delim, String cname, int start,
      MaskValue<Xml2TblConversionOptions> opts) {
    return fastXmlFileToTable(tf, delim, cname, start, opts, null, true);
  }

  /**
   * Reads an XML file into a table of the root element's content, its values typed by a schema.
   * @param tf the file, not open
   * @param delim the text between a repeated name and its number
   * @param cname the key of an element's text
   * @param start the number of the first of a repeated name
   * @param opts the options
   * @param xsd the schema map of {@link XsdSchemaFile#getXsdMap()} (null for none)
   * @param javaType true to give typed numbers as Java numbers, false as Data
   * @return the table, or null when the text is not well-formed XML
   */
  public static Table fastXmlFileToTable(TextFile tf, String delim, String cname, int start,
      MaskValue<Xml2TblConversionOptions> opts, Map<String, Object> xsd, boolean javaType) {
    tf.open();
    // The whole file is read into memory before parsing.
    String xml = tf.readAll();
    tf.close();
    return fastXmlToTable(xml, delim, cname, start, opts, xsd, javaType);
  }

  private static Table fastXmlToTable(String xml, String delim, String cname, int start,
      MaskValue<Xml2TblConversionOptions> opts, Map<String, Object> xsd, boolean javaType) {
    Node root;
    try {
      // Any parse failure, including empty text, gives null instead of an exception.
      root = parse(xml).kids.get(0);
    } catch (Exception e) {
      return null;
    }
    boolean comp = opts.isSet(Xml2TblConversionOptions.Compression);
    Table t = new Table();
    if (opts.isSet(Xml2TblConversionOptions.IncludeRootName)) {
      // ROOTNAME is put before the root's attributes, which is what makes it the table's first
      // entry.
      t.put(ROOTNAME, root.name);
    }
    // The root's own schema entry types its content, and repeats are numbered from start because
    // lists is false.
    return new Reader(delim, cname, start, comp, false, javaType).fill(t, root, typeOf(xsd, root.name));
  }

  /**
   * Writes a table as XML: the table is the element mainKey, a nested table a child element, a
   * value under cname the element's text, and any other value a child element holding it as
   * text, or an attribute when comp is true. A key ending in delim and a number (a repeated
   * name) loses that ending.
   * @param t the table (may be null)
   * @param mainKey the name of the root element
   * @param delim the text between a repeated name and its number
   * @param cname the key of an element's text
   * @param comp true to write values as attributes
   * @param newLines true to end each element with a new line
   * @return the XML text, or null when t is null
   */
  public static String fastTableToXml(Table t, String mainKey, String delim, String cname,
      boolean comp, boolean newLines) {
    if (t == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    // With newLines false the separator is empty, so the whole document comes out on one line.
    writeElement(sb, mainKey, t, delim, cname, comp, newLines ? "\n" : "");
    return sb.toString();
  }

  /**
   * Writes a table as XML to a file, as {@link #fastTableToXml} does.
   * @param tf the file, not open; it is written and closed
   * @param t the table
   * @param mainKey the name of the root element
   * @param delim the text between a repeated name and its number
   * @param cname the key of an element's text
   * @param comp true to write values as attributes
   * @param newLines true to end each element with a new line
   * @throws MidasException when t is null
   */
  public static void fastTableToXmlFile(TextFile tf, Table t, String mainKey, String delim,
      String cname, boolean comp, boolean newLines) {
    String xml = fastTableToXml(t, mainKey, delim, cname, comp, newLines);
    if (xml == null) {
      // fastTableToXml gives null only for a null table, so a null t is reported here before the
      // file is opened.
      throw new MidasException("No table to write as XML to " + tf.getFileName());
    }
    tf.open(2);
    tf.write(xml);
    tf.close();
  }

  private static void writeElement(StringBuilder sb, String name, Object value, String delim,
      String cname, boolean comp, String nl) {
    // Attributes are appended to sb while child elements collect in body, so every attribute lands
    // inside the start tag even when it follows a child in the table.
    sb.append('<').append(name);
    // A value that is not a Table becomes a leaf element holding its escaped text.
    if (!(value instanceof Table)) {
      sb.append('>').append(escape(value)).append("</").append(name).append('>').append(nl);
      return;
    }
    StringBuilder body = new StringBuilder();
    String text = "";
    for (Map.Entry<String,Object> e : ((Table) value).entrySet()) {
      String k = e.getKey();
      Object v = e.getValue();
      // Tables always become children, and other values become children unless comp is set or the
      // key is cname: with comp false, X=1 gives <X>1</X>; with comp true it gives the attribute
      // X="1"; and CDATA=hi gives the text hi.
      if (v instanceof Table || !(comp || k.equalsIgnoreCase(cname))) {
        writeElement(body, elementName(k, delim), v, delim, cname, comp, nl);
      } else if (k.equalsIgnoreCase(cname)) {
        // Only one text is kept, so a later cname value replaces an earlier one.
        text = escape(v);
      } else {
        // Attribute names are written as the keys stand; elementName is not applied to them.
        sb.append(' ').append(k).append("=\"").append(escape(v)).append('"');
      }
    }
    // An element with neither children nor text closes itself: {A=1} as X with comp true gives <X
    // A="1"/>.
    if (body.length() == 0 && text.isEmpty()) {
      sb.append("/>").append(nl);
      return;
    }
    sb.append('>').append(text);
    if (body.length() > 0) {
      // Child elements start on a new line after the text when a separator is given.
      sb.append(nl).append(body);
    }
    sb.append("</").append(name).append('>').append(nl);
  }

  /** @return a key without an ending of delim and a number */
  private static String elementName(String key, String delim) {
    // The last delim is used, and a name must come before it; only an all-digit ending is cut, so
    // B__2 gives B and B__x stays. With an empty delim the rest is empty, fails the digit match
    // and leaves the key whole.
    int i = key.lastIndexOf(delim);
    if (i > 0 && key.substring(i + delim.length()).matches("\\d+")) {
      return key.substring(0, i);
    }
    return key;
  }

  // ---------------------------------------------------------------- the map form

  /**
   * Reads XML into a map of the root element's content and its name under ROOTNAME. An element
   * holding text alone becomes that text, any other a map (its text under CDATA); a repeated
   * name holds a List of its values.
   * @param xml the XML text
   * @return the map (a Table), or null when the text is not well-formed XML
   */
  public static MapKBT fromXML(String xml) {
    // The root is dropped in favour of ROOTNAME, text goes under CDATA, no schema is used, and
    // typed numbers would be Java numbers.
    return fromXML(xml, false, "CDATA", null, true);
  }

  /**
   * Reads XML into a map, as {@link #fromXML(String)} does, its values typed by a schema.
   * @param xml the XML text
   * @param keepRoot true to give a map holding the root's map under the root's name (and no
   *     ROOTNAME), false for the root's content and ROOTNAME
   * @param cname the key of an element's text
   * @param xsd the schema (null for none)
   * @param javaType true to give typed numbers as Java numbers, false as Data
   * @return the map (a Table), or null when the text is not well-formed XML
   */
  public static MapKBT fromXML(String xml, boolean keepRoot, String cname, XsdSchemaFile xsd,
      boolean javaType) {
    Node root;
    try {
      root = parse(xml).kids.get(0);
    } catch (Exception e) {
      return null;
    }
    Table t = new Table();
    if (!keepRoot) {
      // ROOTNAME is stored only when the root is not kept, since a kept root is already named by
      // its key.
      t.put(ROOTNAME, root.name);
    }
    Object type = (xsd == null) ? null : typeOf(xsd.getXsdMap(), root.name);
    // delim and base go unused here because lists is true, so repeats become Lists rather than
    // numbered keys.
    new Reader("", cname, 0, true, true, javaType).fill(t, root, type);
    if (keepRoot) {
      Table w = new Table();
      // put keeps a dotted root name as one key.
      put(w, root.name, t);
      return w;
    }
    return t;
  }

  // ---------------------------------------------------------------- files

  /**
   * Writes an open file as XML. A data file gives {@code <DATAFILE>} with the header
   * attributes TYPE, FORMAT, TIMECODE, XSTART, XDELTA, XUNITS (and, for type 2000, SUBSIZE,
   * YSTART, YDELTA), then {@code <KEYWORDS>} of {@code <KEYWORD NAME= TYPE=>value},
   * {@code <SUBRECORDS>} of {@code <SUBRECORD NAME= FORMAT= SIZE= TYPE= UNITS=/>} for a record
   * file, and {@code <DATA>}: the scalars separated by blanks, a {@code <VALUE>} for each text
   * element, or a {@code <RECORD>} for each record with its subrecords as attributes. Any other
   * file gives {@code <FILE NAME=>} holding its text, or for a file that is not a text file its
   * bytes in base 64 (ENCODING="BASE64").
   * @param bf the file, open for reading
   * @param options OMITDATA=true leaves the data (or the file's content) out; may be null
   * @return the XML text
   */
  public static CharSequence fileToXml(BaseFile bf, Table options) {
    // OMITDATA is off unless options holds it as true; a null options also leaves it off.
    boolean omit = options != null && options.getState("OMITDATA", false);
    StringBuilder sb = new StringBuilder();
    // Data files are tested first, so they always get the DATAFILE form.
    if (bf instanceof DataFile) {
      dataFileToXml((DataFile) bf, omit, sb);
      return sb;
    }
    sb.append("<FILE NAME=\"").append(escape(bf.getFileName())).append('"');
    // Every file that is not a TextFile is written as base 64, and the attribute is present even
    // when its content is omitted.
    if (!(bf instanceof TextFile)) {
      sb.append(" ENCODING=\"BASE64\"");
    }
    sb.append('>');
    if (!omit && bf instanceof TextFile) {
      sb.append(escape(((TextFile) bf).readAll()));
    } else if (!omit) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[BaseFile.BUFFER_SIZE];
      int n;
      // Reading stops when read returns zero or less.
      while ((n = bf.read(b, 0, b.length)) > 0) {
        out.write(b, 0, n);
      }
      // All bytes are gathered and encoded once, because encoding each buffer separately would put
      // padding in the middle of the text.
      sb.append(Base64.getEncoder().encodeToString(out.toByteArray()));
    }
    return sb.append("</FILE>\n");
  }

  private static void dataFileToXml(DataFile df, boolean omit, StringBuilder sb) {
    int type = df.getType();
    sb.append("<DATAFILE TYPE=\"").append(type).append("\" FORMAT=\"").append(df.getFormat())
        .append("\" TIMECODE=\"").append(df.getTimeCode()).append("\" XSTART=\"")
        .append(df.getXStart()).append("\" XDELTA=\"").append(df.getXDelta())
        .append("\" XUNITS=\"").append(df.getXUnits()).append('"');
    // Integer division picks the 2000 series: types 2000 and 2005 both give 2, and 1000 gives 1.
    if (type / 1000 == 2) {
      sb.append(" SUBSIZE=\"").append(df.getSubSize()).append("\" YSTART=\"")
          .append(df.getYStart()).append("\" YDELTA=\"").append(df.getYDelta()).append('"');
    }
    sb.append(">\n<KEYWORDS>\n");
    Keywords.Iterator it = df.getKeywordsObject().iterator();
    while (it.hasNext()) {
      Keywords.Key k = it.next();
      // The TYPE letter of each value is what xmlToFile passes to keywordValue to rebuild the
      // value with the same type.
      sb.append("<KEYWORD NAME=\"").append(escape(k.name)).append("\" TYPE=\"")
          .append(Data.getDataTypeLetter(k.value)).append("\">").append(escape(k.value))
          .append("</KEYWORD>\n");
    }
    sb.append("</KEYWORDS>\n");
    if (df.isRecordBased()) {
      sb.append("<SUBRECORDS>\n");
      Table defs = df.getRecordDefs();
      for (String name : defs.getKeys()) {
        Table d = defs.getTable(name);
        sb.append("<SUBRECORD");
        // Each SUBRECORD always has these five attributes, in this order; a missing entry is
        // written as an empty string.
        for (String key : new String[] {"NAME", "FORMAT", "SIZE", "TYPE", "UNITS"}) {
          sb.append(' ').append(key).append("=\"").append(escape(d.getS(key, ""))).append('"');
        }
        sb.append("/>\n");
      }
      sb.append("</SUBRECORDS>\n");
    }
    // Omitting the data leaves out the DATA element itself, and xmlToFile then writes no data.
    if (!omit) {
      sb.append("<DATA>");
      appendData(df, sb);
      sb.append("</DATA>\n");
    }
    sb.append("</DATAFILE>\n");
  }

  /** Appends the data of a data file, as fileToXml describes it. */
  private static void appendData(DataFile df, StringBuilder sb) {
    if (df.isRecordBased()) {
      sb.append('\n');
      Table row = new Table();
      // One row Table is reused for every record, and records are read until readDataTable returns
      // zero or less; each entry becomes an attribute named by its key.
      while (df.readDataTable(row) > 0) {
        sb.append("<RECORD");
        for (Map.Entry<String,Object> e : row.entrySet()) {
          sb.append(' ').append(e.getKey()).append("=\"").append(escape(e.getValue())).append('"');
        }
        sb.append("/>\n");
      }
      return;
    }
    // The file is read through one buffer of CHUNK elements, and sb grows by each chunk's text.
    Data d = df.getDataBuffer(CHUNK);
    boolean text = d.isString();
    char t = (char) d.type;
    int n;
    String sep = "";
    while ((n = df.read(d)) > 0) {
      // The string count for a chunk is the n elements read times df.ape, and the number count
      // below is that times d.spa.
      int atoms = n * df.ape;
      if (text) {
        for (String s : d.toStringList().subList(0, atoms)) {
          sb.append("\n<VALUE>").append(escape(s)).append("</VALUE>");
        }
        continue;
      }
      double[] v = d.castD(true);
      // D values are written as full doubles, F values through float so 0.1 prints as 0.1, and
      // every other type is truncated to a long.
      for (int i = 0; i < atoms * d.spa; i++) {
        sb.append(sep).append((t == 'D') ? Double.toString(v[i])
            : (t == 'F') ? Float.toString((float) v[i]) : Long.toString((long) v[i]));
        // sep starts empty and stays a blank across chunks, so all numbers, from every chunk, form
        // one blank-separated list.
        sep = " ";
      }
    }
    if (text) {
      // A new line follows the last VALUE, so the closing DATA tag starts its own line.
      sb.append('\n');
    }
  }

  /**
   * Writes a data file from its XML, as {@link #fileToXml(BaseFile,Table)} writes it.
   * @param xml the XML text; element and attribute names may be in any case
   * @param df the data file, not open; it is written and closed
   * @param options header attributes (TYPE, FORMAT, TIMECODE, XSTART, XDELTA, XUNITS, SUBSIZE,
   *     YSTART, YDELTA) that replace those of the XML; may be null
   * @throws MidasException when the text is not well-formed XML
   */
  public static void xmlToFile(String xml, DataFile df, Table options) {
    Node root;
    try {
      root = parse(xml).kids.get(0);
    } catch (Exception e) {
      // The parser's failure is wrapped with the data file's name and kept as the cause.
      throw new MidasException("Malformed XML for " + df.getFileName() + ": " + e.getMessage(), e);
    }
    Table head = new Table();
    // The root's attributes form the header whatever the root's name is; the name itself is never
    // checked.
    for (String[] a : root.attrs) {
      head.put(a[0], a[1]);
    }
    head = Table.merge(head, options, false);
    // Missing attributes take these defaults: type 1000, format SF, delta 1 and zero for the rest.
    df.setType(head.getL("TYPE", 1000));
    df.setFormat(head.getS("FORMAT", "SF"));
    df.setTimeCode(head.getD("TIMECODE", 0.0));
    df.setXStart(head.getD("XSTART", 0.0));
    df.setXDelta(head.getD("XDELTA", 1.0));
    df.setXUnits(head.getL("XUNITS", 0));
    // The type just set, which may come from options, decides whether the 2000 fields are read.
    if (df.getType() / 1000 == 2) {
      df.setSubSize(head.getL("SUBSIZE", 1));
      df.setYStart(head.getD("YSTART", 0.0));
      df.setYDelta(head.getD("YDELTA", 1.0));
    }
    // Header and record definitions are all set before the file is opened below, and keywords and
    // data are written only after opening.
    Node subs = root.kid("SUBRECORDS");
    if (subs != null) {
      Table defs = new Table();
      for (Node s : subs.kids) {
        Table d = new Table();
        for (String[] a : s.attrs) {
          d.put(a[0], a[1]);
        }
        // Definitions are keyed by their NAME attribute, so a later subrecord with the same name
        // replaces an earlier one.
        defs.put(d.getS("NAME"), d);
      }
      df.setRecordDefs(defs);
    }
    df.open(2);
    Node keys = root.kid("KEYWORDS");
    // A missing KEYWORDS element gives an empty list, so no keywords are added.
    for (Node k : (keys == null) ? new ArrayList<Node>() : keys.kids) {
      // The keyword's text is passed untrimmed, with its TYPE attribute as the type letter.
      df.keywords.add(k.attr("NAME"), keywordValue(k.text.toString(), k.attr("TYPE")));
    }
    Node data = root.kid("DATA");
    if (data != null) {
      writeData(data, df);
    }
    df.close();
  }

  /**
   * Writes a data file from an XML file, as {@link #xmlToFile(String,DataFile,Table)} does.
   * @param tf the XML file, not open
   * @param df the data file, not open; it is written and closed
   * @param options header attributes that replace those of the XML; may be null
   * @throws MidasException when the text is not well-formed XML
   */
  public static void xmlToFile(TextFile tf, DataFile df, Table options) {
    tf.open();
    String xml = tf.readAll();
    tf.close();
    xmlToFile(xml, df, options);
  }

  /** @return a keyword's value from its text and type letter: text, a number or a Data */
  private static Object keywordValue(String text, String type) {
    // A missing or empty TYPE is taken as A, and A keeps the text as it is.
    char t = (type == null || type.isEmpty()) ? 'A' : Character.toUpperCase(type.charAt(0));
    Object v = (t == 'A') ? text : Convert.s2o(text, null);
    // A Double from the conversion is narrowed to the class of the type letter, using the same
    // casts as number.
    if (v instanceof Double) {
      return number((Double) v, t);
    }
    // A Data of another type is rebuilt from its double values with the letter's type; a D Data is
    // kept as it is.
    if (v instanceof Data && t != 'D') {
      return data(((Data) v).castD(true), t);
    }
    return v;
  }

  /** Writes the DATA element of a data file's XML into the open file. */
  private static void writeData(Node data, DataFile df) {
    if (df.isRecordBased()) {
      for (Node r : data.kids) {
        Table row = new Table();
        for (String[] a : r.attrs) {
          int i = df.findRec(a[0]);
          // The second letter of a subrecord's format decides whether the value stays text; a name
          // findRec does not know (below zero) is converted like a number.
          boolean text = i >= 0 && Data.isString((byte) df.getRecFormat(i).charAt(1));
          row.put(a[0], text ? a[1] : Convert.s2o(a[1], null));
        }
        df.writeDataTable(row);
      }
      return;
    }
    String format = df.getFormat();
    // The second format letter is the type; for a string type, each child of DATA, in order and
    // whatever its name, fills one element of bpe bytes.
    if (Data.isString((byte) format.charAt(1))) {
      Data d = new Data(format, data.kids.size());
      for (int i = 0; i < d.size; i++) {
        Convert.packS(d.buf, i * d.bpe, d.bpe, data.kids.get(i).text.toString());
      }
      df.write(d);
      return;
    }
    String text = data.text();
    // Empty DATA text gives no values, so an empty Data is written; otherwise the values are split
    // on any run of whitespace.
    String[] parts = text.isEmpty() ? new String[0] : text.split("\\s+");
    double[] v = new double[parts.length];
    for (int i = 0; i < v.length; i++) {
      v[i] = Double.parseDouble(parts[i]);
    }
    // The element count is the value count divided by the SPA of the first format letter, as an
    // integer; for example, 6 values with an SPA of 2 make 3 elements.
    Data d = new Data(format, v.length / Data.getSPA(format.charAt(0)));
    d.fromArray(v);
    df.write(d);
  }
}
