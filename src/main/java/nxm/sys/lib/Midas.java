/*
 * Holds what a running command needs from its shell: the results table, the file names, the
 * dictionary and the terminal through which every printed line goes. The print methods all end in
 * terminal.print, with warning, info and deprecate adding only a prefix; error never returns,
 * because it throws a MidasException that ends the command. A paged listing is kept in two fields:
 * more(int) resets them, more(String) counts lines and asks the user at each page, and more()
 * tells a listing loop whether to stop.
 */
package nxm.sys.lib;

/**
 * The context of a command: its results, its terminal, its file names, the command dictionary
 * and the messages it prints.
 */
public class Midas {
  /** The results table. */
  public Results results;
  /** The file names of the options. */
  public FileIO io;
  /** The terminal the user types at. */
  public Terminal terminal;
  /** The command dictionary. */
  public Dictionary dictionary;
  /** The macro that runs the command; this shell runs no macros, so it is null. */
  public Macro macro;
  /** The time to wait when a primitive has nothing to do, in seconds. */
  public double pause = 0.0125;
  /** The pipe mode, 0 in the plain shell. */
  public int pipeMode;

  /**
   * The format and its text are set together by setResultsFloatingPointFormat, so the two always
   * agree.
   */
  private MFormat resultsFormat;
  private String resultsFormatStr;

  /** The lines of a page of a paged listing. */
  private static final int MORE_PAGE = 22;
  /**
   * The lines printed so far in the current listing, and whether the user has stopped it.
   */
  private int moreLines;
  private boolean moreStopped;

  /** A running macro. */
  public interface Macro {
    /** @return true if the macro is a text macro */
    boolean isTxt();
  }

  /** Creates a context that prints to the standard output and reads the standard input. */
  public Midas() {
    this(new Terminal(System.in, System.out));
  }

  /**
   * Creates a context.
   * @param terminal the terminal to read and print through
   */
  public Midas(Terminal terminal) {
    this.terminal = terminal;
    this.results = new Results();
    this.io = new FileIO();
    this.dictionary = new Dictionary();
  }

  /**
   * Ends the command with an error.
   * @param msg the message
   * @throws MidasException always
   */
  public void error(String msg) {
    throw new MidasException(msg);
  }

  /**
   * Ends the command with an error.
   * @param msg the message
   * @param cause the exception that caused it
   * @throws MidasException always
   */
  public void error(String msg, Throwable cause) {
    throw new MidasException(msg, cause);
  }

  /** @param msg the warning to print */
  public void warning(String msg) {
    println("WARNING: " + msg);
  }

  /** @param msg the deprecation to print */
  public void deprecate(String msg) {
    println("DEPRECATED: " + msg);
  }

  /** @param msg the information to print */
  public void info(String msg) {
    println("INFO: " + msg);
  }

  /** @param text the text to print, without a new line */
  public void print(String text) {
    terminal.print(text);
  }

  /** @param text the text to print, with a new line */
  public void println(String text) {
    terminal.print(text + "\n");
  }

  /** @param obj the object to print, with a new line */
  public void type(Object obj) {
    println(String.valueOf(obj));
  }

  /** @param e the exception to print with its stack trace */
  public void printStackTrace(Throwable e) {
    printStackTrace(null, e);
  }

  /**
   * @param msg the message to print first, may be null
   * @param e the exception to print with its stack trace
   */
  public void printStackTrace(String msg, Throwable e) {
    if (msg != null) println("ERROR: " + msg);
    // The trace goes to the terminal's output stream, not to the standard error, so it lands among
    // the command's other output.
    e.printStackTrace(terminal.out);
  }

  /** @return the number format of results listings, or null when none is set */
  public MFormat getResultsFloatingPointFormat() {
    return resultsFormat;
  }

  /** @return the number format of results listings as text, or null when none is set */
  public String getResultsFloatPtFormatStr() {
    return resultsFormatStr;
  }

  /**
   * Sets the number format of results listings.
   * @param format a number pattern such as "0.00" or "%.3f"; null or "" for none
   */
  public void setResultsFloatingPointFormat(String format) {
    // An empty pattern is turned into null first, so "" and null clear the format the same way.
    resultsFormatStr = (format == null || format.isEmpty()) ? null : format;
    resultsFormat = MFormat.getNumberFormatFor(resultsFormatStr);
  }

  /** @return the name of the host the shell runs on */
  public String getServer() {
    try {
      return java.net.InetAddress.getLocalHost().getHostName();
    } catch (java.net.UnknownHostException e) {
      // When the local host name cannot be resolved, "localhost" is returned instead of an error.
      return "localhost";
    }
  }

  /** @return true when the command runs in a pipe section */
  public boolean isPiped() {
    return pipeMode != 0;
  }

  /** @return the results table */
  public Results getResults() {
    return results;
  }

  /**
   * Begins or ends a paged listing ({@link #more(String)}); either starts its page afresh.
   * @param mode 1 to begin a listing, 9 to end it
   */
  public void more(int mode) {
    // The mode is not read: beginning and ending both clear the count and the stop flag, so a
    // listing that was quit does not silence the next one.
    moreLines = 0;
    moreStopped = false;
  }

  /**
   * Prints a line of a paged listing. Before each page after the first it asks the user to go on;
   * an answer starting with Q stops the listing, and the lines after it are not printed.
   * @param line the line
   */
  public void more(String line) {
    // The prompt comes when 22, 44, ... lines have been printed; for example the 23rd call finds
    // moreLines at 22 and asks before printing. The moreLines > 0 test keeps the first page from
    // asking.
    if (!moreStopped && moreLines > 0 && moreLines % MORE_PAGE == 0) {
      moreStopped = terminal.getInput("-- More -- (Q to quit) ", "").toUpperCase().startsWith("Q");
    }
    // Once the listing is stopped, the line is neither counted nor printed until more(int) resets
    // it.
    if (moreStopped) return;
    moreLines++;
    println(line);
  }

  /** @return false once the user has stopped the paged listing */
  public boolean more() {
    return !moreStopped;
  }
}
