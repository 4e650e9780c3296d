/*
 * Drives a Shell as a user would, from scripted input, and captures all its output in one buffer.
 * The constructor joins the given lines into the shell's input stream and starts the shell. After
 * that, loop consumes those lines, while run executes single lines directly. Both append to the
 * same buffer, and run returns only the part its own call added.
 */
package nxm.sys.lib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/** Runs typed lines through a started shell, as a user at its prompt, and keeps what it printed. */
public class ShellRun {
  /** The shell. */
  public final Shell shell;
  /**
   * Shared by startup, loop and every run; its size marks where each call's output begins.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();

  /** @param input what the user types after the start, one line each */
  public ShellRun(String... input) {
    // A trailing newline ends the last typed line; with no lines the input is empty.
    String typed = String.join("\n", input) + (input.length > 0 ? "\n" : "");
    shell = new Shell(new ByteArrayInputStream(typed.getBytes(StandardCharsets.UTF_8)),
        new PrintStream(out, true));
    shell.startup();
  }

  /** Reads the typed lines at the prompt until EXIT, QUIT or their end. */
  public ShellRun loop() {
    shell.loop();
    return this;
  }

  /**
   * @param line a command line to run
   * @return what the shell printed for it
   */
  public String run(String line) {
    // The byte count before the call is used as a char index into the decoded text. The two match
    // while the earlier output is single-byte text.
    int from = out.size();
    shell.execute(line);
    return text().substring(from);
  }

  /** @return all the shell printed so far */
  public String text() {
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  /** @return the shell's results */
  public Results results() {
    return shell.M.results;
  }

  /**
   * Waits up to 10 s for a condition that another thread makes true, such as a window opening.
   * @param ok the condition
   */
  public static void waitFor(BooleanSupplier ok) throws InterruptedException {
    // 200 polls of 50 ms give the 10 s limit. The condition is tested once more so that a success
    // on the last poll still passes.
    for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) Thread.sleep(50);
    if (!ok.getAsBoolean()) throw new AssertionError("timed out");
  }
}
