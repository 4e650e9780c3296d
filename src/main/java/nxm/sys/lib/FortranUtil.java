/*
 * Reads a fixed-form Fortran file into a list of packed fields and writes Java source that reads
 * and writes those fields in a ByteBuffer, plus a C file for the JNI case. statements turns the
 * file into joined upper-case statements. parse finds the wanted block in them and gives each
 * Field its byte offset, and javaClass turns the fields into getter and setter text. A COMMON's
 * member types are resolved only after the whole file is read, so a member may be declared before
 * or after its COMMON statement. The C function's buffer and the Java class's SIZE both use the
 * same size(fields) byte count.
 */
package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes Java wrappers of Fortran data: a class whose getters and setters read and write the
 * fields of a Fortran STRUCTURE or COMMON block in a {@link java.nio.ByteBuffer}, and, for a
 * structure in Fortran memory, the C (JNI) file that gives the class its bytes.
 * <p>
 * The Fortran source is read in fixed form: a line with C, c, * or ! in column 1 is a comment,
 * one with other than a blank or 0 in column 6 goes on with the line before, columns past 72
 * and text after a '!' are left out. The fields are those declared between
 * {@code STRUCTURE /NAME/} and {@code END STRUCTURE}, or those {@code COMMON /NAME/} lists, in
 * their order and without padding. The declarations are INTEGER (*1, *2, *4, *8), BYTE, REAL (*4,
 * *8), DOUBLE PRECISION, LOGICAL (*1, *2, *4) and CHARACTER*n (or NAME*n), with array bounds
 * such as A(10), B(2,3) or C(0:9); a COMMON member with no declaration takes the implicit type
 * (INTEGER for I to N, else REAL).
 * <p>
 * For a field NAME the class has {@code getName()} and {@code setName(value)}, and for an array
 * {@code getName(i)} and {@code setName(i,value)}, with i from 0 in the array's storage order. A
 * CHARACTER field is a String (blank-padded in the bytes, without its trailing blanks when
 * read), a LOGICAL a boolean (not 0). The class is named after its file; its package is the
 * file's folder from the last folder named nxm (none when there is no such folder).
 */
public class FortranUtil {
  /**
   * Matches a declaration: group 1 the type keyword, group 2 an optional length after '*'
   * (parentheses allowed, as CHARACTER*(20)), group 3 the list of names. The keyword must be
   * followed by a blank or the end, so REALLY = 1 is not taken for REAL.
   */
  private static final Pattern DECL = Pattern.compile(
      "(INTEGER|REAL|LOGICAL|BYTE|DOUBLE\\s*PRECISION|CHARACTER)\\s*(?:\\*\\s*\\(?\\s*(\\d+)\\s*\\)?)?(?:\\s|$)(.*)");
  /**
   * Matches one declared or listed name: group 1 the name, groups 2 and 4 a length written before
   * or after the bounds (NAME*8(3) or NAME(3)*8), group 3 the bounds without their parentheses.
   */
  private static final Pattern ITEM = Pattern.compile(
      "(\\w+)\\s*(?:\\*\\s*(\\d+))?\\s*(?:\\(([^)]*)\\))?\\s*(?:\\*\\s*(\\d+))?");
  /**
   * Group 1 is STRUCTURE or COMMON, group 2 the block name, group 3 what follows the second slash,
   * which for COMMON is the member list.
   */
  private static final Pattern BLOCK = Pattern.compile("(STRUCTURE|COMMON)\\s*/\\s*(\\w+)\\s*/(.*)");

  /** One field: its name, Java type, ByteBuffer method, bytes per element and elements. */
  private static final class Field {
    String name;
    String type;
    /**
     * Suffix of the ByteBuffer get and put methods, such as Int or Double; empty for one-byte
     * fields, which use plain get and put, and unset for CHARACTER.
     */
    String method;
    int size;
    int count;
    /**
     * Byte offset from the start of the block, set by parse once all fields are known.
     */
    int offset;

    Field(String name, String kind, int len, int count) {
      this.name = name;
      this.count = count;
      // Blanks are removed so DOUBLE PRECISION and DOUBLEPRECISION compare alike.
      String k = kind.replaceAll("\\s", "");
      if (k.equals("CHARACTER")) {
        type = "String";
        size = (len > 0) ? len : 1;
        return;
      }
      // BYTE is always 1 byte and DOUBLE PRECISION 8; otherwise the given length is used, or 4
      // when none is given, so INTEGER*2 gives 2 and a bare LOGICAL 4.
      size = k.equals("BYTE") ? 1 : k.equals("DOUBLEPRECISION") ? 8 : (len > 0) ? len : 4;
      type = (size == 1) ? "byte" : (size == 2) ? "short" : (size == 8) ? "long" : "int";
      // REAL and DOUBLE replace the integer type chosen by size, so REAL gives float and REAL*8
      // double.
      if (k.startsWith("REAL") || k.startsWith("DOUBLE")) type = (size == 8) ? "double" : "float";
      method = (size == 1) ? "" : Character.toUpperCase(type.charAt(0)) + type.substring(1);
      // The method suffix was set before this, so a LOGICAL keeps the integer access of its size
      // (getInt for LOGICAL*4); javaClass turns the number into true or false.
      if (k.equals("LOGICAL")) type = "boolean";
    }
  }

  private FortranUtil() {
  }

  /**
   * Makes the Java wrapper of the first STRUCTURE or COMMON block of a Fortran file: a class that
   * reads and writes it in a ByteBuffer, written beside the file with its root name and the
   * extension java.
   * @param f the Fortran file
   * @throws IOException when a file can't be read or written
   */
  public static void wrapperByteBuffer(File f) throws IOException {
    // Only the last extension is dropped: params.inc gives params, a.b.f gives a.b.
    String root = f.getName().replaceFirst("\\.[^.]*$", "");
    // The absolute form is needed because getParentFile of a bare name such as x.f is null.
    File out = new File(f.getAbsoluteFile().getParentFile(), root + ".java");
    List<Field> fields = parse(f, null);
    Files.writeString(out.toPath(), javaClass(out, fields, null, false, false));
  }

  /**
   * Makes the Java wrapper of a Fortran STRUCTURE or COMMON block, and the C file (JNI) whose
   * function gives the wrapper's no-argument constructor the bytes of the block in Fortran memory,
   * the COMMON block VAR.
   * @param in the Fortran file
   * @param out the Java file to write
   * @param c the C file to write
   * @param struct the name of the STRUCTURE or COMMON block, or null for the first in the file
   * @param var the COMMON block that holds the data at its start (its C name is its name in lower
   *        case with '_' added), or null for the same name as struct
   * @param classSub the class the wrapper extends, or null for none
   * @param includes the headers the C file includes, separated by ',', or null for none; when
   *        given they declare the C name of VAR
   * @param pkg true to make the class and its members package-private, false public
   * @throws IOException when a file can't be read or written
   */
  public static void wrapFortranStruct(File in, File out, File c, String struct, String var, String classSub,
      String includes, boolean pkg) throws IOException {
    // Parsing comes first, so a missing block throws before any file is written.
    List<Field> fields = parse(in, struct);
    Files.writeString(out.toPath(), javaClass(out, fields, classSub, pkg, true));
    String cls = out.getName().replaceFirst("\\.java$", "");
    String pkgName = packageOf(out);
    // JNI name mangling: '_' becomes _1 before '.' becomes '_', an order that keeps the
    // underscores made from dots from being escaped; nxm.sys.lib.My_S gives nxm_sys_lib_My_1S.
    String jni = ((pkgName.isEmpty() ? "" : pkgName + ".") + cls).replace("_", "_1").replace('.', '_');
    // Var BLK gives the C symbol blk_. With neither var nor struct, the first block's name is
    // used, the same block that parse read.
    String sym = ((var != null) ? var : (struct != null) ? struct : blockName(in)).toLowerCase() + "_";
    StringBuilder sb = new StringBuilder("#include <jni.h>\n");
    if (includes != null) {
      for (String h : includes.split(",")) sb.append("#include \"").append(h.trim()).append("\"\n");
    }
    else {
      // Without headers, the symbol is declared here as a char array so its address can be taken.
      sb.append("\nextern char ").append(sym).append("[];\n");
    }
    // The function takes a jclass to match the static native getBuffer of the class, and wraps the
    // Fortran memory in a direct buffer whose capacity is the packed size of the fields.
    sb.append("\nJNIEXPORT jobject JNICALL Java_").append(jni).append("_getBuffer(JNIEnv *env, jclass cls) {\n")
        .append("  return (*env)->NewDirectByteBuffer(env, (void *) &").append(sym).append(", ")
        .append(size(fields)).append(");\n}\n");
    Files.writeString(c.toPath(), sb.toString());
  }

  /** @return the statements of a Fortran file in upper case, continuations joined */
  private static List<String> statements(File f) throws IOException {
    List<String> st = new ArrayList<>();
    for (String line : Files.readAllLines(f.toPath())) {
      // Empty lines and lines with a comment mark in column 1 are dropped first.
      if (line.isEmpty() || "Cc*!".indexOf(line.charAt(0)) >= 0) continue;
      if (line.length() > 72) line = line.substring(0, 72);
      // Text from the first '!' on is cut, wherever it stands in the line.
      if (line.indexOf('!') >= 0) line = line.substring(0, line.indexOf('!'));
      // A continuation needs blanks in columns 1 to 5, a mark other than blank or 0 in column 6,
      // and text after it.
      boolean more = line.length() > 6 && line.substring(0, 5).isBlank() && " 0".indexOf(line.charAt(5)) < 0;
      // The text from column 7 is appended as it is; a continuation with no statement before it is
      // kept as a statement of its own.
      if (more && !st.isEmpty()) st.set(st.size() - 1, st.get(st.size() - 1) + line.substring(6));
      else if (!line.isBlank()) st.add(line.trim());
    }
    // Upper case is applied after joining, so the patterns and the wanted block name match
    // regardless of case in the source.
    st.replaceAll(s -> s.trim().toUpperCase());
    return st;
  }

  /** @return the name of the first STRUCTURE or COMMON block of a Fortran file */
  private static String blockName(File f) throws IOException {
    // Any block type counts, so whichever STRUCTURE or COMMON comes first wins.
    for (String s : statements(f)) {
      Matcher m = BLOCK.matcher(s);
      if (m.matches()) return m.group(2);
    }
    throw new MidasException("No STRUCTURE or COMMON block in " + f);
  }

  /**
   * Reads the fields of a STRUCTURE or COMMON block.
   * @param f the Fortran file
   * @param name the name of the block, or null for the first
   * @return the fields, their offsets set
   */
  private static List<Field> parse(File f, String name) throws IOException {
    List<String> st = statements(f);
    String want = (name != null) ? name.toUpperCase() : blockName(f);
    // Declarations outside the wanted structure, by name; a later declaration of a name replaces
    // the earlier one, and a COMMON takes its members' types from here.
    Map<String,Field> declared = new LinkedHashMap<>();
    List<Field> fields = null;
    List<String> common = null;
    boolean inStruct = false;
    for (String s : st) {
      Matcher b = BLOCK.matcher(s);
      Matcher d = DECL.matcher(s);
      // Only the first statement naming the wanted block starts it; a later one with the same name
      // is ignored.
      if (b.matches() && b.group(2).equals(want) && fields == null && common == null) {
        if (b.group(1).equals("STRUCTURE")) {
          fields = new ArrayList<>();
          inStruct = true;
        }
        else {
          // For COMMON only the member names are kept now; their types are resolved after the
          // loop, since declarations may come later.
          common = split(b.group(3));
        }
      }
      else if (s.replaceAll("\\s", "").equals("ENDSTRUCTURE")) {
        inStruct = false;
      }
      else if (d.matches()) {
        int len = (d.group(2) != null) ? Integer.parseInt(d.group(2)) : 0;
        for (String item : split(d.group(3))) {
          Matcher i = ITEM.matcher(item);
          if (!i.matches()) continue;
          // A length on the name overrides the keyword's: in CHARACTER*8 A, B*16 A gets 8 and B
          // 16.
          int n = (i.group(2) != null) ? Integer.parseInt(i.group(2)) : (i.group(4) != null) ? Integer.parseInt(i.group(4)) : len;
          Field fd = new Field(i.group(1), d.group(1), n, count(i.group(3)));
          if (inStruct) fields.add(fd);
          else declared.put(fd.name, fd);
        }
      }
    }
    if (common != null) {
      fields = new ArrayList<>();
      for (String item : common) {
        Matcher i = ITEM.matcher(item);
        if (!i.matches()) continue;
        String v = i.group(1);
        // An undeclared member takes the implicit type by its first letter: KOUNT is a 4-byte
        // INTEGER, X a 4-byte REAL.
        Field fd = declared.getOrDefault(v, new Field(v, (v.charAt(0) >= 'I' && v.charAt(0) <= 'N') ? "INTEGER" : "REAL", 0, 1));
        // Bounds written in the COMMON list set the element count, as in COMMON /B/ A(10).
        if (i.group(3) != null) fd.count = count(i.group(3));
        fields.add(fd);
      }
    }
    if (fields == null) throw new MidasException("No STRUCTURE or COMMON /" + want + "/ in " + f);
    // Fields are packed with no alignment: INTEGER*2 A, REAL*8 B(3), CHARACTER*5 C get offsets 0,
    // 2 and 26, and 31 bytes in all.
    int off = 0;
    for (Field fd : fields) {
      fd.offset = off;
      off += fd.size * fd.count;
    }
    return fields;
  }

  /** @return the items of a list separated by commas outside parentheses */
  private static List<String> split(String list) {
    List<String> items = new ArrayList<>();
    int depth = 0;
    int from = 0;
    for (int i = 0; i <= list.length(); i++) {
      // The loop runs one past the end and treats that point as a comma, so the last item is added
      // too; "A(2,3), B" gives A(2,3) and B, and blank items are skipped.
      char ch = (i < list.length()) ? list.charAt(i) : ',';
      if (ch == '(') depth++;
      if (ch == ')') depth--;
      if (ch == ',' && depth == 0) {
        if (!list.substring(from, i).isBlank()) items.add(list.substring(from, i).trim());
        from = i + 1;
      }
    }
    return items;
  }

  /** @return the number of elements of array bounds such as "2,3" or "0:9", 1 for none */
  private static int count(String dims) {
    int n = 1;
    if (dims == null) return n;
    for (String dim : dims.split(",")) {
      String[] lohi = dim.trim().split(":");
      // One number is an upper bound from 1, and lo:hi counts hi - lo + 1, so "2,3" gives 6 and
      // "0:9" gives 10.
      n *= (lohi.length == 1) ? Integer.parseInt(lohi[0].trim())
          : Integer.parseInt(lohi[1].trim()) - Integer.parseInt(lohi[0].trim()) + 1;
    }
    return n;
  }

  /** @return the bytes of the fields */
  private static int size(List<Field> fields) {
    // The last field ends the block, since offsets rise in list order; the list must not be empty.
    Field last = fields.get(fields.size() - 1);
    return last.offset + last.size * last.count;
  }

  /** @return the package of a Java file: its folders from the last one named nxm, or "" */
  private static String packageOf(File f) {
    String pkg = "";
    // Walks up from the file's folder, putting each folder name in front, and stops at the nearest
    // folder named nxm: /src/nxm/sys/lib/X.java gives nxm.sys.lib.
    for (File d = f.getAbsoluteFile().getParentFile(); d != null; d = d.getParentFile()) {
      pkg = d.getName() + (pkg.isEmpty() ? "" : "." + pkg);
      if (d.getName().equals("nxm")) return pkg;
    }
    return "";
  }

  /** @return a field name as the part of a method name, such as NumItems for NUM_ITEMS */
  private static String camel(String name) {
    StringBuilder sb = new StringBuilder();
    // Empty parts from doubled underscores are skipped.
    for (String w : name.toLowerCase().split("_")) {
      if (!w.isEmpty()) sb.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
    }
    return sb.toString();
  }

  /**
   * Writes the wrapper class.
   * @param out the Java file, which names the class and its package
   * @param fields the fields
   * @param sup the class it extends, or null
   * @param pkg true for package-private, false for public
   * @param jni true to add the constructor that takes the bytes from the C file
   * @return the text of the class
   */
  private static String javaClass(File out, List<Field> fields, String sup, boolean pkg, boolean jni) {
    String cls = out.getName().replaceFirst("\\.java$", "");
    String pub = pkg ? "" : "public ";
    String pkgName = packageOf(out);
    StringBuilder sb = new StringBuilder();
    if (!pkgName.isEmpty()) sb.append("package ").append(pkgName).append(";\n\n");
    sb.append("import java.nio.ByteBuffer;\n");
    if (jni) sb.append("import java.nio.ByteOrder;\n");
    sb.append("\n/** The fields of Fortran data in the bytes of a ByteBuffer. */\n")
        .append(pub).append("class ").append(cls).append((sup != null) ? " extends " + sup : "").append(" {\n")
        .append("  /** The number of bytes. */\n")
        .append("  ").append(pub).append("static final int SIZE = ").append(size(fields)).append(";\n\n")
        .append("  private final ByteBuffer buf;\n\n")
        .append("  /** @param buf the bytes, from the first, in their byte order */\n")
        .append("  ").append(pub).append(cls).append("(ByteBuffer buf) {\n    this.buf = buf;\n  }\n");
    // The no-argument constructor sets native order because Fortran memory is in the machine's
    // order, while a ByteBuffer starts big-endian.
    if (jni) {
      sb.append("\n  /** Wraps the data in Fortran memory; the library of its C file must be loaded. */\n")
          .append("  ").append(pub).append(cls).append("() {\n")
          .append("    this(getBuffer().order(ByteOrder.nativeOrder()));\n  }\n\n")
          .append("  private static native ByteBuffer getBuffer();\n");
    }
    // Set when any field is CHARACTER, so the text helpers are written only when needed.
    boolean text = false;
    for (Field f : fields) {
      String name = camel(f.name);
      boolean array = f.count > 1;
      // For an array, the generated index expression, such as 8 + 4 * i for a 4-byte array at
      // offset 8.
      String at = array ? f.offset + " + " + f.size + " * i" : String.valueOf(f.offset);
      String index = array ? "int i" : "";
      String get;
      String put;
      if (f.type.equals("String")) {
        text = true;
        get = "text(" + at + ", " + f.size + ")";
        put = "text(" + at + ", " + f.size + ", value);";
      }
      else {
        String raw = "buf.get" + f.method + "(" + at + ")";
        // An empty suffix gives buf.get(at), the one-byte read; a LOGICAL reads as true when the
        // number is not 0.
        get = f.type.equals("boolean") ? raw + " != 0" : raw;
        // The 1 or 0 of a LOGICAL is an int, so byte and short stores need a cast: LOGICAL*2 gives
        // buf.putShort(at, (short) (value ? 1 : 0)).
        String cast = f.method.isEmpty() ? "(byte) " : f.method.equals("Short") ? "(short) " : "";
        String val = f.type.equals("boolean") ? cast + "(value ? 1 : 0)" : "value";
        put = "buf.put" + f.method + "(" + at + ", " + val + ");";
      }
      sb.append("\n  /**\n").append(array ? "   * @param i the element, from 0\n" : "")
          .append("   * @return ").append(f.name).append(array ? "(i)" : "").append("\n   */\n")
          .append("  ").append(pub).append(f.type).append(" get").append(name).append("(").append(index)
          .append(") {\n    return ").append(get).append(";\n  }\n");
      sb.append("\n  /**\n").append(array ? "   * @param i the element, from 0\n" : "")
          .append("   * @param value the new ").append(f.name).append(array ? "(i)" : "").append("\n   */\n")
          .append("  ").append(pub).append("void set").append(name).append("(").append(array ? "int i, " : "")
          .append(f.type).append(" value) {\n    ").append(put).append("\n  }\n");
    }
    // The helpers use ISO-8859-1, one byte per character: reading drops trailing blanks, and
    // writing pads with blanks to the length and stops there.
    if (text) {
      sb.append("\n  private String text(int off, int len) {\n")
          .append("    byte[] b = new byte[len];\n")
          .append("    for (int i = 0; i < len; i++) b[i] = buf.get(off + i);\n")
          .append("    return new String(b, java.nio.charset.StandardCharsets.ISO_8859_1).replaceFirst(\" +$\", \"\");\n")
          .append("  }\n\n")
          .append("  private void text(int off, int len, String value) {\n")
          .append("    for (int i = 0; i < len; i++) buf.put(off + i, (byte) (i < value.length() ? value.charAt(i) : ' '));\n")
          .append("  }\n");
    }
    return sb.append("}\n").toString();
  }
}
