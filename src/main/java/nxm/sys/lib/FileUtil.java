/*
 * Static helpers that copy files and lists of files, convert data files to renamed keywords or to
 * JSON, and find or delete files under folders. Every BaseFile copy goes through one private loop.
 * It reads a buffer at a time from the input's current position until a read returns nothing, so
 * the input must be open and in place before copying. DataFile and DataFileHeader supply the
 * record and scalar views that decide the shape of the JSON values.
 */
package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * File operations of the FILE command and the test helpers.
 */
public class FileUtil {
  /** Copy the files a list file names along with it. */
  public static final Object PROPAGATE = "PROPAGATE";

  private FileUtil() {
  }

  /**
   * Copies a file's bytes; a data file's data alone goes to a plain output, a whole data file to
   * a data file.
   * @param M the context
   * @param in the file to copy
   * @param out the copy
   * @param xfer the bytes moved at a time
   */
  public static void copyBaseFile(Midas M, FileName in, FileName out, int xfer) {
    BaseFile bfi = new BaseFile(M, in);
    BaseFile bfo = new BaseFile(M, out);
    // The input opens with default flags and the output with OUTPUT, and the output is closed
    // before the input.
    bfi.open();
    bfo.open(BaseFile.OUTPUT);
    copy(bfi, bfo, xfer);
    bfo.close();
    bfi.close();
  }

  /**
   * Copies a file's bytes, as {@link #copyBaseFile(Midas,FileName,FileName,int)} does.
   * @param M the context
   * @param in the file to copy
   * @param out the copy
   */
  public static void copyBaseFile(Midas M, FileName in, FileName out) {
    copyBaseFile(M, in, out, BaseFile.BUFFER_SIZE);
  }

  /**
   * Copies the bytes of an open file from its position to an open file, such as the data of a
   * data file to a plain file.
   * @param M the context
   * @param in the file to copy, open
   * @param out the copy
   */
  public static void copyBaseFile(Midas M, BaseFile in, BaseFile out) {
    // The output is opened only when the caller has not already opened it, so an output opened
    // with its own header, as in convertKeywords, keeps that header.
    if (!out.isOpen) out.open(BaseFile.OUTPUT);
    copy(in, out, BaseFile.BUFFER_SIZE);
  }

  /**
   * Copies a file over another.
   * @param src the file to copy
   * @param dst the copy, replaced when it exists
   * @throws IOException when the copy fails
   */
  public static void copy(File src, File dst) throws IOException {
    java.nio.file.Files.copy(src.toPath(), dst.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
  }

  private static void copy(BaseFile in, BaseFile out, int xfer) {
    // The buffer holds at least one byte, so an xfer of 0 or less cannot make an empty buffer
    // whose first read ends the loop.
    byte[] buf = new byte[Math.max(1, xfer)];
    int n;
    while ((n = in.read(buf, 0, buf.length)) > 0) out.write(buf, 0, n);
  }

  /**
   * Copies a list file: a text file that names a file on each line. With PROPAGATE the named
   * files are copied beside the new list too, and the new list names the copies.
   * @param M the context
   * @param in the list file
   * @param out the copy
   * @param propagate PROPAGATE, or null to copy the list alone
   * @param propMask the extensions (joined by '|') of named files that are not copied, or NONE
   */
  public static void copyListFile(Midas M, FileName in, FileName out, Object propagate, String propMask) {
    TextFile tin = new TextFile(M, in);
    TextFile tout = new TextFile(M, out);
    tin.open();
    String[] lines = tin.readAllLines();
    tin.close();
    tout.open(BaseFile.OUTPUT);
    // Bars around the mask and around each extension make the test match whole extensions: with
    // the mask tmp|prm, the extension tm does not match.
    String skip = "|" + propMask.toLowerCase() + "|";
    for (String line : lines) {
      String name = line.trim();
      // KeepCase keeps the line's own case for the parts that name the copy.
      FileName fn = new FileName(name, FileName.FNCase.KeepCase);
      // A named file is copied only when it exists on disk, relative to the input list's folder;
      // lines for missing or masked files are written as they were.
      if (propagate != null && !name.isEmpty() && !skip.contains("|" + fn.getExt().toLowerCase() + "|")
          && new File(toLocalFileName(new FileName(in.getPath() + name, FileName.FNCase.KeepCase).toString())).exists()) {
        // The copy drops the named file's folder and lands beside the output list, e.g. sub/a.tmp
        // becomes a.tmp there, and that bare name replaces the line.
        String copy = fn.getRoot() + (fn.getExt().isEmpty() ? "" : "." + fn.getExt());
        copyBaseFile(M, new FileName(in.getPath() + name, FileName.FNCase.KeepCase),
            new FileName(out.getPath() + copy, FileName.FNCase.KeepCase), BaseFile.BUFFER_SIZE);
        line = copy;
      }
      tout.writeln(line);
    }
    tout.close();
  }

  /**
   * @param path a path
   * @return true if it starts at the root folder
   */
  public static boolean startsWithRootDir(String path) {
    return path.startsWith("/") || path.startsWith(File.separator);
  }

  /**
   * @param url a file name or file: URL
   * @return the path of the file on disk
   */
  public static String toLocalFileName(String url) {
    // A file: URL is turned into a disk path through java.net.URI; anything else comes back as
    // given, and a malformed URL throws IllegalArgumentException.
    return url.startsWith("file:") ? new File(java.net.URI.create(url)).getPath() : url;
  }

  /**
   * @param path a path
   * @param separator the separator to use
   * @return the path with its separators ('/' or '\') replaced
   */
  public static String changePathSeparator(String path, String separator) {
    // Backslashes are replaced before slashes; e.g. a\b/c with the separator / gives a/b/c.
    return path.replace("\\", separator).replace("/", separator);
  }

  /**
   * Cuts a file to a length.
   * @param path the file
   * @param length its new length, in bytes
   */
  public static void truncateBinaryFile(String path, long length) {
    // The rw mode creates the file when it is missing, so a path that did not exist becomes a file
    // of the given length.
    try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
      raf.setLength(length);
    } catch (IOException e) {
      // An I/O failure is thrown again as an unchecked MidasException, with the cause attached.
      throw new MidasException("Unable to truncate " + path, e);
    }
  }
  /**
   * Copies a data file with its keywords renamed through a conversion table: a keyword whose
   * name is a key of the table (lines {@code OLDNAME=NEWNAME}) takes the name the key gives;
   * the others, the header and the data are copied as they are.
   * @param cmd the command that converts
   * @param in the data file to convert
   * @param out the converted copy
   * @param t the conversion table
   */
  public static void convertKeywords(Command cmd, FileName in, FileName out, Table t) {
    DataFile dfi = new DataFile(cmd, in);
    dfi.open();
    // The output is built from the input and opened before the copy, so copyBaseFile finds it open
    // and moves the data from the input's position.
    DataFile dfo = new DataFile(cmd, out, dfi, 2);
    dfo.open();
    copyBaseFile(cmd.M, dfi, dfo);
    // Names are changed only on the output's keywords, after the data copy; the name itself is the
    // default to getS, so a name the table lacks stays as it was.
    for (Keywords.Iterator it = dfo.keywords.iterator(); it.hasNext();) {
      Keywords.Key key = it.next();
      key.name = t.getS(key.name, key.name);
    }
    dfo.close();
    dfi.close();
  }

  /**
   * Writes chosen parts of a data file as a JSON object. Each entry {@code SOURCE=name} of the
   * table gives the key name, in the table's order, the value of SOURCE: a header field (TYPE,
   * SIZE, DATASTART, DATAREP, FORMAT, XSTART, XDELTA, YSTART, YDELTA or TIMECODE), else the
   * keyword SOURCE of the file (null when it has none); FILEDATA gives the data, as
   * {@link #getRecordDataAsList(DataFile)} gives it for a record file, else as one list of all
   * the scalars (a list an atom for a complex or vector format, text for a text format).
   * @param M the context
   * @param in the data file
   * @param out the JSON file to write
   * @param t the entries
   */
  public static void convertBlue2JSON(Midas M, FileName in, FileName out, Table t) {
    DataFile df = new DataFile(M, in);
    df.open();
    DataFileHeader h = new DataFileHeader(df);
    Table head = h.getHeaderValues();
    // Keywords come from the FileKeywordsExt part of the combined header-and-keywords table.
    Table keys = h.getHeaderAndKeywordsAsTableCS().getTable("FileKeywordsExt");
    java.util.Map<String,Object> json = new java.util.LinkedHashMap<>();
    // The entries are walked in the table's order into a LinkedHashMap, so the JSON keys keep that
    // order; two entries with the same value as key leave only the later one.
    for (java.util.Map.Entry<String,Object> e : t.entrySet()) {
      String src = e.getKey();
      Object v;
      // FILEDATA is matched in any case; other sources look up header fields first, so a header
      // field hides a keyword of the same name.
      if (!src.equalsIgnoreCase("FILEDATA")) {
        v = head.containsKey(src) ? head.get(src) : keys.get(src);
      }
      else if (df.isRecordBased()) {
        v = getRecordDataAsList(df);
      }
      else {
        // The buffer is sized from df.size so the whole data is read in one call.
        Data d = df.getDataBuffer((int)df.size);
        df.read(d);
        // The text test comes first; after it, only an spa of 1 takes the flat toList.
        v = d.isString() ? d.toStringList() : (df.spa == 1) ? d.toList() : d.toListSPA();
      }
      // The key is the entry's value as text, so a value that is not a string is written through
      // String.valueOf.
      json.put(String.valueOf(e.getValue()), v);
    }
    df.close();
    TextFile tf = new TextFile(M, out);
    tf.open(BaseFile.OUTPUT);
    // The whole JSON text is written in one call, with no line end after it.
    tf.write(JsonUtilities.toJSON(json).toString());
    tf.close();
  }

  /**
   * @param df an open record file (type 3000 and up)
   * @return one map a record, of subrecord name to value: a number, a list of numbers when it
   *     holds more than one, or text
   */
  public static java.util.List<Object> getRecordDataAsList(DataFile df) {
    java.util.List<Object> rows = new java.util.ArrayList<>();
    String[] names = df.getRecordDefs().getKeys();
    for (int row = 0; row < df.getNumberOfRows(); row++) {
      java.util.Map<String,Object> rec = new java.util.LinkedHashMap<>();
      for (String name : names) {
        Data d = df.getData(row, name);
        if (d.isString()) {
          // A text subrecord is read from its whole buffer, as unpackS gives it.
          rec.put(name, Convert.unpackS(d.buf, 0, d.buf.length));
        }
        else {
          java.util.List<Number> l = d.toList();
          // A one-element list is unwrapped, so a scalar subrecord becomes a JSON number and a
          // vector one an array; an empty list stays a list.
          rec.put(name, (l.size() == 1) ? l.get(0) : l);
        }
      }
      rows.add(rec);
    }
    return rows;
  }

  /**
   * Makes the definition of a subrecord, as an entry of the Table that
   * {@link DataFile#setRecordDefs(Table)} takes.
   * @param name its name
   * @param fmt its format, such as "SD" or "VD"
   * @param type its coordinate type, such as CARTESIAN, or null for none
   * @param units its units code, such as 1 for seconds
   * @param size its number of atoms
   * @return a Table of NAME, FORMAT, TYPE, UNITS and SIZE
   */
  public static Table recDef(String name, String fmt, String type, int units, int size) {
    Table t = new Table();
    t.put("NAME", name);
    t.put("FORMAT", fmt);
    // A null type is stored as empty text, so every key is always present.
    t.put("TYPE", (type == null) ? "" : type);
    t.put("UNITS", units);
    t.put("SIZE", size);
    return t;
  }

  /** Accepts the files whose names match one of a list of wildcard patterns. */
  public static class FnFilter implements java.io.FileFilter {
    private final String[] patterns;

    private FnFilter(String[] patterns) {
      this.patterns = patterns;
    }

    /**
     * @param f a file
     * @return true if its name matches one of the patterns, case aside
     */
    @Override
    public boolean accept(File f) {
      for (String p : patterns) {
        // Each pattern is trimmed first, so "*.txt | *.html" works, and it is matched against the
        // file's name alone, not its folder.
        if (StringUtil.isWildcardMatch(p.trim(), f.getName())) return true;
      }
      return false;
    }
  }

  /**
   * Makes a file filter.
   * @param patterns the patterns of the names, separated by '|', such as "*.html|*.txt", where
   *     '*' stands for any run of characters and '?' for any one; null or "" to take def
   * @param def the patterns to take when none are given
   * @return the filter
   */
  public static FnFilter createFnFilter(String patterns, String def) {
    if (patterns == null || patterns.isEmpty()) patterns = def;
    // The text is split on '|' only; when patterns is null or empty, def must not be null.
    return new FnFilter(patterns.split("\\|"));
  }

  /**
   * Finds the files of a folder and its sub-folders that a filter accepts.
   * @param dir the folder
   * @param filter the filter
   * @return the files, in the order of their names in each folder; none when the folder does
   *     not exist
   */
  public static File[] findFiles(File dir, FnFilter filter) {
    java.util.List<File> found = new java.util.ArrayList<>();
    // listFiles gives null for a missing folder or a plain file, which yields an empty result.
    File[] files = dir.listFiles();
    if (files != null) {
      // Sorting orders each folder by name; a sub-folder's files are inserted at the sub-folder's
      // place, and folders themselves are never passed to the filter.
      java.util.Arrays.sort(files);
      for (File f : files) {
        if (f.isDirectory()) found.addAll(java.util.Arrays.asList(findFiles(f, filter)));
        else if (filter.accept(f)) found.add(f);
      }
    }
    return found.toArray(new File[0]);
  }

  /**
   * Deletes what a folder holds, its sub-folders included.
   * @param file the folder (or a file)
   * @param deleteSelf true to delete the folder itself too
   */
  public static void recursiveDelete(File file, boolean deleteSelf) {
    // Children go first because File.delete removes only an empty folder; for a plain file
    // listFiles gives null, so only that file is deleted, when deleteSelf is true.
    File[] files = file.listFiles();
    if (files != null) {
      for (File f : files) recursiveDelete(f, true);
    }
    if (deleteSelf) file.delete();
  }
}
