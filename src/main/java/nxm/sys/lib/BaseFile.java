/*
 * Gives one file's bytes a read and write interface based on a position. The constructor settles
 * the context and the name, setName resolves the name to an IOResource, and openBytes chooses
 * between a RandomAccessFile for a disk file and an in-memory copy of a resource that is not on
 * disk. readAt and writeAt work on absolute offsets, read and write move pos along, and close
 * drops both back ends. The plot methods give a plain numbered abscissa, and the listing methods
 * hand data files to DataFile and BlueFileLite.
 */
package nxm.sys.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A file a command reads or writes as bytes. A file on disk is read and written in place; a
 * file given by URL (a class path resource, say) is read only. A data file (a file that starts
 * with a data file header) can also list its header and elements.
 */
public class BaseFile {
  /** The default transfer size, in bytes. */
  public static final int BUFFER_SIZE = 32768;
  /** Open flag: read. */
  static final int INPUT = 1;
  /** Open flag: write. */
  static final int OUTPUT = 2;
  /** Open flag: add to the end. */
  static final int APPEND = 8;

  /** The full name of the file. */
  public String filename;
  /** True while the file is open. */
  public boolean isOpen;
  /** The context. */
  public Midas M;
  /** The file name. */
  protected FileName fn;
  /** Where the file's bytes are. */
  protected IOResource res;
  /** The read/write position, in bytes. */
  protected long pos;

  /**
   * Set for a disk file; disk reads and all writes go through it.
   */
  private RandomAccessFile raf;
  /**
   * The whole content of a read-only resource that is not on disk; only readAt and length use it.
   */
  private byte[] mem;
  /**
   * Used by open(); it stays INPUT until setFlags changes it.
   */
  private int flags = INPUT;

  /**
   * @param ref the command or context that uses the file; null for the shell's context
   * @param name the file name, a String or FileName
   */
  public BaseFile(Object ref, Object name) {
    // The context comes from the command, from the context passed in, or else from the shell.
    if (ref instanceof Command) M = ((Command)ref).M;
    else if (ref instanceof Midas) M = (Midas)ref;
    if (M == null) M = Shell.getMidasContext();
    FileName f = (name instanceof FileName) ? (FileName)name : new FileName(String.valueOf(name));
    // A name with a root but no extension takes the default one, so data gets the extension tmp; a
    // subclass returning null keeps the name bare, and an empty name stays as it is.
    if (f.getExt().isEmpty() && !f.getRoot().isEmpty() && defaultExt() != null) f.setExt(defaultExt());
    setName(f);
  }

  /**
   * @return the extension of a name given without one: "tmp", as for a data file; null to leave
   *     it without one
   */
  String defaultExt() {
    // Package-private so subclasses here can change or drop the default extension.
    return "tmp";
  }

  /** Makes a file with no name, for a subclass that reads its content from elsewhere. */
  public BaseFile() {
    this(null, "");
  }

  /** @param fn the new name of the file */
  void setName(FileName fn) {
    this.fn = fn;
    filename = fn.toString();
    // The resource is found again for every new name, so res always matches filename after the
    // constructor or rename.
    res = IOResource.getInstance(M, 0, filename, 0, null);
  }

  /**
   * Makes the file object for a file name by its extension: a DataFile for a data file (tmp,
   * prm, det or none), a TextFile for text, a ShapeFile for shp, else a BaseFile.
   * @param ref the command or context that uses the file
   * @param fn the file name
   * @return the file object, not opened
   */
  public static BaseFile getInstanceFor(Object ref, FileName fn) {
    String ext = fn.getExt();
    // The data check comes first, so an extension that passed both checks would open as data.
    if (DataFile.isDataExt(ext)) return new DataFile(ref, fn);
    if (isTextExt(ext)) return new TextFile(ref, fn);
    if (ext.equals("shp")) return new ShapeFile(ref, fn);
    return new BaseFile(ref, fn);
  }

  /**
   * @param ref the command or context that uses the file
   * @param name the file name, with its qualifiers
   * @return the file object, not opened, as {@link #getInstanceFor(Object,FileName)} makes it
   */
  public static BaseFile getInstanceFor(Object ref, String name) {
    return getInstanceFor(ref, new FileName(name));
  }

  /**
   * @param name the name of a qualifier of the file name, such as {@code PRESCALE}
   * @return its value, or null
   */
  public Object getQualifier(String name) {
    return fn.getQualifier(name);
  }

  /**
   * @param ext a file name extension
   * @return true if it is one of a text file
   */
  static boolean isTextExt(String ext) {
    // Commas around the extension make it match whole: txt is text, but tx and the empty extension
    // are not.
    return ",txt,tbl,cnf,csv,xml,json,html,htm,kml,mm,".contains("," + ext + ",");
  }

  /** @return true if the file exists */
  public boolean exists() {
    return res.exists();
  }

  /**
   * @param dir the direction it is wanted for (not used)
   * @return true if the file exists
   */
  public boolean find(int dir) {
    return exists();
  }

  /** @return true if the file is open */
  public boolean isOpen() {
    return isOpen;
  }

  /** @return the file name */
  public FileName getFileName() {
    return fn;
  }

  /** @return the full name of the file */
  public String getURL() {
    return filename;
  }

  /**
   * Opens the file with the flags last set, for reading unless set.
   * @return true if it is open
   */
  public boolean open() {
    return open(flags);
  }

  /** @param flags the flags of {@link #open()}, as for {@link #open(int)} */
  public void setFlags(int flags) {
    this.flags = flags;
  }

  /**
   * Opens the file.
   * @param flags 1 read, 2 write (a new file), 3 read and write, 8 write at the end
   * @return true if it is open
   */
  public boolean open(int flags) {
    // fresh is true here, so writing without reading always starts a new file.
    openBytes(flags, true);
    return isOpen;
  }

  /**
   * Opens the bytes of the file.
   * @param flags as for {@link #open(int)}
   * @param fresh true to make a new file when writing without reading
   */
  void openBytes(int flags, boolean fresh) {
    File file = res.getFile();
    try {
      // Flag examples: 1 reads; 2 writes a fresh file; 3 writes but keeps the content; 8 writes
      // after the existing bytes and keeps them.
      if ((flags & (OUTPUT | APPEND)) == 0) {
        if (file != null) {
          raf = new RandomAccessFile(file, "r");
        }
        else {
          // A resource off disk, such as one on the class path, is read whole into memory and can
          // only be read.
          try (InputStream in = res.getInputStream()) {
            mem = in.readAllBytes();
          }
        }
      }
      else {
        // Writing needs a disk file; for a URL resource this is reported through M.error.
        if (file == null) throw new IOException("it is not a file on disk");
        File dir = file.getAbsoluteFile().getParentFile();
        // Missing parent folders are made first, so writing into a new folder works.
        if (dir != null) dir.mkdirs();
        // A new file replaces the old one rather than reuse it, so a reader of the old one keeps it.
        if (fresh && (flags & (INPUT | APPEND)) == 0) Files.deleteIfExists(file.toPath());
        raf = new RandomAccessFile(file, "rw");
      }
    } catch (IOException e) {
      M.error("Unable to open file " + filename + ": " + e.getMessage(), e);
    }
    // With APPEND, writing starts at the current end; otherwise at byte 0.
    pos = ((flags & APPEND) != 0) ? length() : 0;
    isOpen = true;
  }

  /** @return the length of the file's bytes */
  long length() {
    try {
      // Zero when neither back end is held.
      return (raf != null) ? raf.length() : (mem != null) ? mem.length : 0;
    } catch (IOException e) {
      throw new MidasException("Unable to read file " + filename, e);
    }
  }

  /** @param length the new length of the file's bytes */
  void setLength(long length) {
    try {
      raf.setLength(length);
    } catch (IOException e) {
      throw new MidasException("Unable to write file " + filename, e);
    }
  }

  /**
   * Reads bytes at a place in the file.
   * @param at the place, in bytes from the start of the file
   * @param b the buffer
   * @param off the offset in the buffer
   * @param len the number of bytes
   * @return the number read, -1 at the end of the file
   */
  int readAt(long at, byte[] b, int off, int len) {
    if (mem != null) {
      // Example: with 10 bytes held, reading 5 at offset 8 gives 2, and reading at 10 gives -1.
      if (at >= mem.length) return -1;
      int n = (int)Math.min(len, mem.length - at);
      System.arraycopy(mem, (int)at, b, off, n);
      return n;
    }
    try {
      raf.seek(at);
      int total = 0;
      // RandomAccessFile.read may return fewer bytes than asked, so it loops until len bytes are
      // read or the end is reached.
      while (total < len) {
        int n = raf.read(b, off + total, len - total);
        if (n < 0) break;
        total += n;
      }
      // -1 only when nothing came and something was asked; a short read near the end returns its
      // count, and len 0 returns 0.
      return (total == 0 && len > 0) ? -1 : total;
    } catch (IOException e) {
      throw new MidasException("Unable to read file " + filename, e);
    }
  }

  /**
   * Writes bytes at a place in the file.
   * @param at the place, in bytes from the start of the file
   * @param b the buffer
   * @param off the offset in the buffer
   * @param len the number of bytes
   */
  void writeAt(long at, byte[] b, int off, int len) {
    try {
      raf.seek(at);
      raf.write(b, off, len);
    } catch (IOException | NullPointerException e) {
      throw new MidasException("Unable to write file " + filename, e);
    }
  }

  /**
   * Reads bytes at the file's position.
   * @param b the buffer
   * @param off the offset in the buffer
   * @param len the number of bytes wanted
   * @return the number read, -1 at the end of the file
   */
  public int read(byte[] b, int off, int len) {
    int n = readAt(pos, b, off, len);
    // The position moves only on bytes read, so -1 leaves it at the end.
    if (n > 0) pos += n;
    return n;
  }

  /**
   * Writes bytes at the file's position.
   * @param b the buffer
   * @param off the offset in the buffer
   * @param len the number of bytes
   */
  public void write(byte[] b, int off, int len) {
    writeAt(pos, b, off, len);
    pos += len;
  }

  /** @return the size of the file in bytes */
  public double getSize() {
    // A closed file reports its length on disk, and a resource off disk reports 0 until it is
    // opened.
    return isOpen ? length() : (res.getFile() != null ? res.getFile().length() : 0);
  }

  /**
   * @param size the number of items
   * @return null: the items (shapes, rows of text) are read whole at open, and whoever plots
   *     them lays them out, not a buffer of the file
   */
  public Data getDataBuffer(int size) {
    return null;
  }

  /** @return 0: the abscissa has no units */
  public int getXUnits() {
    return 0;
  }

  /** @return 0, the abscissa of the first item */
  public double getXStart() {
    return 0;
  }

  /** @return 1: the items are numbered */
  public double getXDelta() {
    return 1;
  }

  /** @return 0, the abscissa of the first item */
  public double getStart() {
    return getXStart();
  }

  /**
   * @param element the item's index
   * @return its abscissa, as the items have no time
   */
  public double getTimeAt(double element) {
    // Example: the item at index 5 has abscissa 0 + 5 × 1 = 5; a subclass that overrides the start
    // or the step changes this too.
    return getXStart() + element * getXDelta();
  }

  /** Closes the file. */
  public void close() {
    try {
      // A failed close only warns; both back ends are dropped anyway, so the next open starts
      // clean.
      if (raf != null) raf.close();
    } catch (IOException e) {
      M.warning("Unable to close file " + filename);
    }
    raf = null;
    mem = null;
    isOpen = false;
  }

  /**
   * Renames the file; an open file stays open.
   * @param newName the new name
   * @return 1 when renamed, 0 when not
   */
  public int rename(String newName) {
    File from = res.getFile();
    // The new name is resolved the same way as the current one; both must be disk files.
    File to = IOResource.getInstance(M, 0, new FileName(newName).toString(), 0, null).getFile();
    if (from == null || to == null) return 0;
    try {
      // An existing file at the new name is overwritten.
      Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      // On failure the object keeps its old name and resource.
      return 0;
    }
    // The name and the resource follow the move only after it succeeds.
    setName(new FileName(newName));
    return 1;
  }

  /** @param name the name of a file to delete */
  public static void delete(String name) {
    // The result of File.delete is ignored, so a missing file is passed over silently.
    new File(name).delete();
  }

  /** @return the file's data file header as text, or "" when it has none */
  public String listHeader() {
    File file = res.getFile();
    // Only a disk file that DataFile.hasHeader accepts is listed.
    if (file == null || !DataFile.hasHeader(this)) return "";
    return new BlueFileLite(file.getPath()).getStatus();
  }

  /**
   * Lists elements of the file's data on one line.
   * @param start the first element
   * @param count the number of elements
   * @param form the number form, or null for the default
   * @param flags 1 hexadecimal, 2 binary
   * @return the elements; "" when the file is not a data file
   */
  public String listElements(double start, int count, String form, int flags) {
    if (!DataFile.hasHeader(this)) return "";
    // A separate DataFile over the same name does the listing, and it is closed even when the
    // listing throws.
    DataFile df = new DataFile(M, fn);
    df.open();
    try {
      return df.listElements(start, count, form, flags);
    } finally {
      df.close();
    }
  }
}
