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
    bfi.open();
    bfo.open(BaseFile.OUTPUT);
    copy(bfi, bfo, xfer);
    bfo.close();
    bfi.close();
  }

  /**
   * Copies the bytes of an open file from its position to an open file, such as the data of a
   * data file to a plain file.
   * @param M the context
   * @param in the file to copy, open
   * @param out the copy
   */
  public static void copyBaseFile(Midas M, BaseFile in, BaseFile out) {
    if (!out.isOpen) out.open(BaseFile.OUTPUT);
    copy(in, out, BaseFile.BUFFER_SIZE);
  }

  private static void copy(BaseFile in, BaseFile out, int xfer) {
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
    String skip = "|" + propMask.toLowerCase() + "|";
    for (String line : lines) {
      String name = line.trim();
      FileName fn = new FileName(name, FileName.FNCase.KeepCase);
      if (propagate != null && !name.isEmpty() && !skip.contains("|" + fn.getExt().toLowerCase() + "|")
          && new File(toLocalFileName(new FileName(in.getPath() + name, FileName.FNCase.KeepCase).toString())).exists()) {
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
    return url.startsWith("file:") ? new File(java.net.URI.create(url)).getPath() : url;
  }

  /**
   * @param path a path
   * @param separator the separator to use
   * @return the path with its separators ('/' or '\') replaced
   */
  public static String changePathSeparator(String path, String separator) {
    return path.replace("\\", separator).replace("/", separator);
  }

  /**
   * Cuts a file to a length.
   * @param path the file
   * @param length its new length, in bytes
   */
  public static void truncateBinaryFile(String path, long length) {
    try (RandomAccessFile raf = new RandomAccessFile(path, "rw")) {
      raf.setLength(length);
    } catch (IOException e) {
      throw new MidasException("Unable to truncate " + path, e);
    }
  }
}
