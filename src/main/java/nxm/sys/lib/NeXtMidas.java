/*
 * Builds and starts a Shell. With arguments, it joins them with blanks into one line, runs it and
 * exits with 1 for a negative status and 0 otherwise; without arguments, it enters the shell's
 * prompt loop.
 */
package nxm.sys.lib;

/**
 * The main class: it starts the command shell. With arguments, they are run as one command
 * line and the program ends; without, the shell reads command lines at its prompt until EXIT,
 * QUIT or the end of the input.
 */
public class NeXtMidas {

  private NeXtMidas() {
  }

  /**
   * Starts the shell.
   * @param args a command line to run, or none
   */
  public static void main(String[] args) {
    Shell sh = new Shell();
    sh.startup();
    if (args.length > 0) {
      int status = sh.execute(String.join(" ", args));
      System.exit((status < 0) ? 1 : 0);
    }
    sh.loop();
  }
}
