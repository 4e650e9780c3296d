/*
 * Wraps an input stream and a print stream as a line-based console. readLine prints a prompt, then
 * reads one line, and getInput builds on it to trim the answer and fall back to a default. A read
 * failure is handled like the end of input, so callers see null or the default rather than an
 * exception.
 */
package nxm.sys.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

/**
 * The terminal a user types at: it prints prompts and text and reads typed lines.
 */
public class Terminal {
  private final BufferedReader in;
  /** The stream the terminal prints to. */
  final PrintStream out;

  /**
   * @param in the stream the user types into
   * @param out the stream to print to
   */
  public Terminal(InputStream in, PrintStream out) {
    // The reader is made once and kept, so text it buffers beyond one line is not lost between
    // calls to readLine.
    this.in = new BufferedReader(new InputStreamReader(in));
    this.out = out;
  }

  /** @param text the text to print */
  public void print(String text) {
    out.print(text);
    // The flush makes a prompt without a newline show before the read blocks.
    out.flush();
  }

  /**
   * Prints a prompt and reads a line.
   * @param prompt the prompt
   * @return the line, or null at the end of the input
   */
  public String readLine(String prompt) {
    print(prompt);
    try {
      return in.readLine();
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Asks the user for a value.
   * @param prompt the prompt
   * @param def the value to give when the user types nothing
   * @return the typed line without its outer blanks, def when it is empty, "" at the end of
   *         the input when def is null
   */
  public String getInput(String prompt, String def) {
    String s = readLine(prompt);
    if (s == null || s.trim().isEmpty()) return (def != null) ? def : "";
    return s.trim();
  }

  /**
   * Asks the user for a value.
   * @param prompt the prompt
   * @param def the value to give when the user types nothing
   * @param flags input flags (not used)
   * @return as {@link #getInput(String,String)}
   */
  public String getInput(String prompt, String def, int flags) {
    return getInput(prompt, def);
  }

  /**
   * @return the interrupts the user gave since the last read: always 0, as this terminal takes
   *     none
   */
  public int getInterrupt() {
    return 0;
  }
}
