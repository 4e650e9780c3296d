/*
 * Runs one shell command through a fixed life cycle. The shell first calls init to attach the
 * context, the parsed arguments and the results table. Then run calls open once, process
 * repeatedly until it returns 9, and close at the end. The defaults do nothing and finish on the
 * first process call.
 */
package nxm.sys.lib;

/**
 * The base of every command a user types: the intrinsics, which run once, and the primitives,
 * which process until they are done. The shell sets the context, the arguments and the results,
 * then calls {@link #run()}.
 */
public abstract class Command {
  /** The context. */
  public Midas M;
  /** The parsed arguments. */
  public Args MA;
  /** The results table, the same as {@code M.results}. */
  public Results MR;
  /** The arguments, the same object as {@link #MA}. */
  public Args args;
  /** True when the command was given the /V switch. */
  public boolean verbose;
  /** The thread that runs the command. */
  protected Thread runThread;

  /**
   * Sets up the command.
   * @return 0 to go on to process, 9 when done
   */
  public int open() {
    return 0;
  }

  /**
   * Does the command's work.
   * @return 0 for more work, -1 when there is nothing to do yet, 9 when done
   */
  public int process() {
    return 9;
  }

  /**
   * Ends the command.
   * @return 0
   */
  public int close() {
    return 0;
  }

  /**
   * Sets the context, arguments and results of this command.
   * @param M the context
   * @param MA the parsed arguments
   */
  void init(Midas M, Args MA) {
    this.M = M;
    this.MA = MA;
    this.args = MA;
    this.MR = M.results;
    // The /V switch is read once here, so verbose stays fixed for the whole run.
    this.verbose = MA.getState("/V");
  }

  /**
   * Runs the command: open, then process until it returns 9, then close.
   * @return the last status
   */
  public int run() {
    runThread = Thread.currentThread();
    // If open returns 9, the loop is skipped and process is never called.
    int status = open();
    try {
      while (status != 9) {
        status = process();
        // A negative status sleeps M.pause seconds before polling again, so a waiting command does
        // not spin; 0 calls process again at once.
        if (status < 0) sleep(M.pause);
      }
    } finally {
      // Because this is in finally, close runs whether the loop ends normally or throws; an
      // exception from open itself skips close.
      close();
    }
    return status;
  }

  /**
   * Waits.
   * @param seconds the time to wait
   */
  static void sleep(double seconds) {
    try {
      // Truncates to whole milliseconds, so 0.0005 seconds sleeps 0 ms.
      Thread.sleep((long)(seconds * 1000));
    } catch (InterruptedException e) {
      // Sets the interrupt flag again rather than dropping it, so code further up can still see
      // the interrupt.
      Thread.currentThread().interrupt();
    }
  }
}
