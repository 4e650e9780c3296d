/*
 * Reads or writes a file a line at a time through the resource that BaseFile provides. open
 * chooses a UTF-8 writer or reader from its flags and sets isOpen; the read methods pull lines
 * from the reader, write and writeln print to the writer, and close shuts both and passes on to
 * BaseFile. Each open sets only one of the two, so a file opened for output reads as already at
 * its end, and writing needs an output open first.
 */
package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A text file, read or written a line at a time.
 */
public class TextFile extends BaseFile {
  /**
   * The open flag bit that makes a failed open quietly return false instead of reporting an error.
   */
  private static final int QUIET = 32;

  private String extDefault = "txt";

  private BufferedReader reader;
  private PrintWriter writer;

  /**
   * @param ref the command or context that uses the file
   * @param name the file name, a String or FileName
   */
  public TextFile(Object ref, Object name) {
    super(ref, name);
  }

  /** @param name the file name, a String or FileName */
  public TextFile(Object name) {
    this(null, name);
  }

  /** A text file's name gets its extension when it is opened. */
  @Override
  String defaultExt() {
    return null;
  }

  /** @param ext the extension to give the name at open when it has none ("txt" unless set) */
  public void setExtDefault(String ext) {
    extDefault = ext;
  }

  /** @return the file name */
  public FileName getName() {
    return fn;
  }

  /**
   * @param ref not used
   * @param name a file name
   * @return the MIME type its extension gives, such as text/plain; application/octet-stream
   *     when it is not known
   */
  public static String getMimeType(Object ref, String name) {
    String ext = new FileName(name).getExt();
    // txt maps to plain and htm to html; any other text extension becomes the subtype as it
    // stands.
    if (isTextExt(ext)) return "text/" + (ext.equals("txt") ? "plain" : ext.equals("htm") ? "html" : ext);
    return "application/octet-stream";
  }

  /** @return the MIME type of the file's extension, such as text/html for .html or .htm */
  public String getMimeType() {
    return getMimeType(M, fn.toString());
  }

  /**
   * Opens the file for input.
   * @return true if it is open
   */
  public boolean open() {
    return open(1);
  }

  /**
   * Opens the file.
   * @param flags 2 to write a new file, 8 to write at its end (else read); 32 to give false, not
   *        an error, when it can't be opened
   * @return true if it is open
   */
  public boolean open(int flags) {
    // A name with a root but no extension gets extDefault, so notes opens as notes.txt unless
    // setExtDefault changed it.
    if (fn.getExt().isEmpty() && !fn.getRoot().isEmpty()) fn.setExt(extDefault);
    setName(fn);
    try {
      // Either OUTPUT or APPEND means writing. getOutputStream gets true only for APPEND, so
      // OUTPUT alone writes a new file.
      if ((flags & (OUTPUT | APPEND)) != 0) {
        writer = new PrintWriter(new OutputStreamWriter(res.getOutputStream((flags & APPEND) != 0),
            StandardCharsets.UTF_8));
      }
      else {
        reader = new BufferedReader(new InputStreamReader(res.getInputStream(), StandardCharsets.UTF_8));
      }
      isOpen = true;
    } catch (IOException e) {
      // A failed open leaves isOpen as it was, and that value is what the method returns.
      if ((flags & QUIET) == 0) M.error("Unable to open file " + fn, e);
    }
    return isOpen;
  }

  /** @return the next line, or null at the end of the file */
  public String read() {
    try {
      return (reader == null) ? null : reader.readLine();
    } catch (IOException e) {
      throw new MidasException("Unable to read file " + fn, e);
    }
  }

  /** @return the next line that is not blank and not a comment ('!' or '#'), or null at the end */
  public String readProper() {
    String line;
    while ((line = read()) != null) {
      String s = line.trim();
      // The test uses the trimmed line but returns the line untrimmed, so an indented '# note' is
      // skipped while a kept line keeps its leading blanks.
      if (!s.isEmpty() && !s.startsWith("!") && !s.startsWith("#")) return line;
    }
    return null;
  }

  /** @return the remaining lines of the file */
  public String[] readAllLines() {
    List<String> lines = new ArrayList<>();
    String line;
    while ((line = read()) != null) lines.add(line);
    return lines.toArray(new String[0]);
  }

  /** @return the rest of the file, its lines ended by new lines */
  public String readAll() {
    StringBuilder sb = new StringBuilder();
    // Every line gets a newline, the last one included, so text without a final newline gains one.
    for (String line : readAllLines()) sb.append(line).append('\n');
    return sb.toString();
  }

  /** @param text the text to write, without a new line */
  public void write(String text) {
    writer.print(text);
  }

  /** @param line the line to write */
  public void writeln(String line) {
    writer.println(line);
  }

  @Override
  public void close() {
    try {
      // A failed reader close only warns, so the writer is still closed and both fields are
      // cleared before BaseFile closes.
      if (reader != null) reader.close();
    } catch (IOException e) {
      M.warning("Unable to close file " + fn);
    }
    if (writer != null) writer.close();
    reader = null;
    writer = null;
    super.close();
  }
}
