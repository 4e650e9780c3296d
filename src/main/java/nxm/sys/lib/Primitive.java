/*
 * Drives a Command through its life: run opens it, calls process in a loop until it returns 9 or a
 * waiting message ends it, and closes it on every way out, keeping state in step with each stage.
 * A process status below 0 makes the loop sleep M.pause seconds before the next call. setState(7),
 * made while process runs, makes the loop close and reopen the primitive.
 */
package nxm.sys.lib;

/**
 * A command that processes data until it is done. Its process method is called until it
 * returns 9; -1 means that there is nothing to do yet, so the shell waits {@code M.pause}
 * seconds before calling it again.
 */
public abstract class Primitive extends Command {
  /** The number of elements moved in one process call. */
  public int xfer;
  /** The default buffer size, in bytes. */
  public int bufSize = 32768;
  /** The state: 1 opening, 2 running, 7 restart requested, 0 done. */
  public int state;
  /** The file whose position tells how far the primitive has come, and its label. */
  DataFile progressFeed;
  String progressLabel;

  /**
   * Sets the state. State 7 makes the run loop close and open the primitive again, keeping its
   * settings.
   * @param state the new state
   */
  public void setState(int state) {
    this.state = state;
  }

  /**
   * Tells whether the primitive has input ready.
   * @return 1 when ready
   */
  public int processReady() {
    return 1;
  }

  /**
   * Names the file whose position tells how far the primitive has come.
   * @param df the file
   * @param label what the primitive does, such as "NOOP in to out"
   */
  public void setProgressFeed(DataFile df, String label) {
    progressFeed = df;
    progressLabel = label;
  }

  /**
   * Names one more file whose position tells how far the primitive has come; the primitive keeps
   * one such file, the last named, and the label it has.
   * @param df the file
   */
  public void addProgressFeed(DataFile df) {
    progressFeed = df;
  }

  /**
   * Takes the messages that wait for the primitive, between calls of process.
   * @return 9 when a message ends the primitive, else 0; a primitive without a window has none
   */
  int takeMessages() {
    return 0;
  }

  @Override
  public int run() {
    runThread = Thread.currentThread();
    state = 1;
    int status;
    try {
      // An open that fails is handled apart from the loop, because the finally below is not yet in
      // force; close still runs once here.
      status = open();
    } catch (RuntimeException e) {
      // A failed open closes what it opened, such as its window, and its error stays the one told.
      try {
        close();
      } catch (RuntimeException x) {
        e.addSuppressed(x);
      }
      state = 0;
      throw e;
    }
    try {
      state = 2;
      while (status != 9) {
        // Messages are taken before each process call, so a message that ends the primitive stops
        // it without another call; the status returned is then the last one that process or open
        // gave.
        if (takeMessages() == 9) break;
        status = process();
        // The restart check comes before the sleep, so a restart is done at once; if the new open
        // returns 9 the loop ends and close runs in the finally.
        if (state == 7) {
          close();
          state = 1;
          status = open();
          state = 2;
        }
        else if (status < 0) {
          sleep(M.pause);
        }
      }
    } finally {
      // close runs here on every way out of the loop, including an exception from process or from
      // a reopen.
      close();
      state = 0;
    }
    return status;
  }
}
