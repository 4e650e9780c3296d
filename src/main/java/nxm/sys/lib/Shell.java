/*
 * Runs a line-by-line command interpreter: each typed line is parsed into Args against the command
 * dictionary, and a command class is found by reflection from the entry's option and support
 * letters, then set up and run. The constructor seeds the results with OPT and ENV values and
 * publishes the shell and its context in static fields. The static helpers here therefore print
 * through the context of the shell built most recently, or through a fallback context.
 * parseCommand resolves an alias by rewriting the line and parsing it again. When the dictionary
 * has no entry, the SYS option is asked directly, which lets the CONFIGURE that startup runs be
 * found before anything is loaded.
 */
package nxm.sys.lib;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The command shell: it loads the SYS command table, then reads command lines at a prompt and
 * runs each one. A line is a command name, optionally followed by switches ({@code NAME/SW}),
 * then its arguments separated by blanks or commas: values, {@code TAG=value} and
 * {@code /SWITCH[=value]}. The name is looked up in the command dictionary, abbreviations
 * included; an intrinsic (support I) is the class {@code nxm.<option>.intr.<Name>} and a
 * primitive (support P) the class {@code nxm.<option>.prim.<name>}.
 */
public class Shell {
  /** The prompt of the shell. */
  public static final String PROMPT = "nxm> ";

  /**
   * Both are volatile so that command threads see what a constructor published; each new shell
   * replaces them.
   */
  private static volatile Shell current;
  private static volatile Midas shared;

  /** The context of this shell. */
  public final Midas M;

  /**
   * Starts empty, until setCompletionExcludedAuxes sets it.
   */
  private String excludedAuxes = "";

  /** Creates a shell that reads the standard input and prints to the standard output. */
  public Shell() {
    this(System.in, System.out);
  }

  /**
   * Creates a shell.
   * @param in the stream the user types into
   * @param out the stream to print to
   */
  public Shell(InputStream in, PrintStream out) {
    M = new Midas(new Terminal(in, out));
    // Attribute 16 is the FORCE bit of Results, needed because OPT and ENV are restricted sets.
    M.results.put("OPT.PATH", "", 16);
    M.results.put("OPT.CLASSPATH", new Table(), 16);
    M.results.put("ENV.HOSTNAME", getHostName(), 16);
    // Published after the results are seeded, so a thread that reads shared sees them in place.
    current = this;
    shared = M;
  }

  private static String getHostName() {
    try {
      // Any failure, not only an unknown host, falls back to "localhost", so building a shell does
      // not fail here.
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      return "localhost";
    }
  }

  /** Loads the SYS command table. */
  public void startup() {
    // Goes through execute, so a failure is printed rather than thrown.
    execute("CONFIGURE KC SYS");
  }

  /**
   * Reads and runs command lines until EXIT, QUIT or the end of the input.
   */
  public void loop() {
    String line;
    // A null line, which marks the end of the input, ends the loop as EXIT and QUIT do; those two
    // match in any case, but only as the whole trimmed line.
    while ((line = M.terminal.readLine(PROMPT)) != null) {
      line = line.trim();
      if (line.isEmpty()) continue;
      if (line.equalsIgnoreCase("EXIT") || line.equalsIgnoreCase("QUIT")) break;
      execute(line);
    }
  }

  /**
   * Runs one command line and prints its error, if any.
   * @param line the command line
   * @return the command's last status, or -1 after an error
   */
  public int execute(String line) {
    try {
      // Only runtime exceptions are caught; an Error passes up to the caller.
      return runCommand(M, line);
    } catch (MidasException e) {
      // A MidasException shows its message alone; any other runtime exception is printed with its
      // stack trace.
      M.println("ERROR: " + e.getMessage());
    } catch (RuntimeException e) {
      M.printStackTrace("Command failed: " + line, e);
    }
    return -1;
  }

  /**
   * Parses a command line.
   * @param M the context, whose dictionary knows the commands
   * @param line the command line
   * @return the arguments, with the command's full name
   * @throws MidasException when the command is not known
   */
  public static Args parseCommand(Midas M, String line) {
    Parser p = new Parser(line.trim());
    p.clean();
    // Element 1 is the command word with its switches attached: for "CMD/A/B=1 X" it is
    // "CMD/A/B=1", and element 2 is X.
    String first = p.get(1);
    List<String> switches = new ArrayList<>();
    int slash = first.indexOf('/');
    String name = (slash < 0) ? first : first.substring(0, slash);
    // The switches are cut off from the first slash on, so the name never holds a slash.
    if (slash >= 0) splitSwitches(first.substring(slash), switches);
    List<String> typed = new ArrayList<>();
    for (int i = 2; i <= p.elements(); i++) typed.add(p.get(i));

    // The dictionary is asked first, abbreviations included; the direct SYS lookup runs only when
    // the dictionary finds nothing.
    Parser entry = M.dictionary.findParser(name);
    if (entry == null) entry = findSystemCommand(name);
    if (entry == null) throw new MidasException("Unknown command " + name.toUpperCase());
    // Element 1 has the form NAME;OPTION:n: the full name is the text before the semicolon, and
    // the option, taken below, is the text between the semicolon and the colon. Element 2 is the
    // support, element 3 the argument count and the rest are the defaults.
    String full = entry.get(1).substring(0, entry.get(1).indexOf(';'));
    String nargs = entry.get(3);
    List<String> defaults = new ArrayList<>();
    for (int i = 4; i <= entry.elements(); i++) defaults.add(entry.get(i));

    if (entry.get(2).equals("A")) {
      // An alias runs its aliased command, its defaults filling the slots not typed.
      StringBuilder sb = new StringBuilder(defaults.isEmpty() ? "" : defaults.get(0));
      for (String sw : switches) sb.append(sw);
      // The slots run to the longer of the alias's remaining defaults and the typed arguments, so
      // extra typed arguments are kept.
      int n = Math.max(defaults.size() - 1, typed.size());
      for (int i = 0; i < n; i++) {
        String t = (i < typed.size()) ? typed.get(i) : "";
        // Worked: defaults [CMD,A,B] and typed [X] give "CMD,X,B", because slot 1 takes the typed
        // X and slot 2 falls back to B; an empty typed slot beyond the defaults stays empty.
        sb.append(',').append(!t.isEmpty() || i + 1 >= defaults.size() ? t : defaults.get(i + 1));
      }
      // The rewritten line is parsed again, so an alias whose target is itself an alias resolves
      // too.
      return parseCommand(M, sb.toString());
    }
    // The defaults and the typed values reach Args as separate lists.
    Args MA = new Args(M, full, CommandLine.nargsStringToInt(nargs), defaults, typed, switches);
    // For "CONFIGURE;SYS:9" the option is "SYS".
    MA.option = entry.get(1).substring(entry.get(1).indexOf(';') + 1, entry.get(1).indexOf(':'));
    MA.support = entry.get(2);
    return MA;
  }

  /**
   * Finds a command of the system option by its full name, as its commands.cnf defines it, so
   * that the system's commands answer while the dictionary is empty: at the start, before
   * CONFIGURE has loaded it, and after CONFIGURE K.
   * @return the command's entry in dictionary form, or null
   */
  private static Parser findSystemCommand(String name) {
    CommandLine cl = new CommandLine(name.toUpperCase(), "SYS");
    if (cl.getRawName() == null) return null;
    // Rebuilds the dictionary's entry form from CommandLine's fields,
    // NAME;SYS:length,support,nargs,defaults, so parseCommand reads both sources the same way.
    return new Parser(cl.getName() + ";SYS:" + cl.getName().length() + "," + cl.getSupport() + ","
        + cl.getNargsString() + "," + cl.getDefaults());
  }

  /** Splits "/A/B=1" into "/A" and "/B=1"; a '/' after a '=' belongs to the value. */
  private static void splitSwitches(String text, List<String> switches) {
    // Worked: "/A/B=1/C" gives "/A", then "/B=1/C" stays whole, since its '=' comes before the
    // next '/'.
    while (!text.isEmpty()) {
      int eq = text.indexOf('=');
      // The search starts at index 1 to skip the text's own leading slash.
      int next = text.indexOf('/', 1);
      if (next < 0 || (eq >= 0 && eq < next)) {
        switches.add(text);
        return;
      }
      switches.add(text.substring(0, next));
      text = text.substring(next);
    }
  }

  /**
   * Parses and runs a command line in this thread.
   * @param M the context
   * @param line the command line
   * @return the command's last status
   * @throws MidasException when the command fails
   */
  public static int runCommand(Midas M, String line) {
    Args MA = parseCommand(M, line);
    Command cmd = newCommand(M, MA);
    // Runs on the caller's thread, so any exception from run reaches the caller.
    return cmd.run();
  }

  /**
   * Parses a command line and runs the command on a thread of its own.
   * @param M the context
   * @param line the command line
   * @return the command, running
   * @throws MidasException when the command is not known
   */
  public static Command execBackgroundCommand(Midas M, String line) {
    // Parsing and construction happen on the caller's thread, so an unknown command throws here
    // before any thread starts.
    Command cmd = newCommand(M, parseCommand(M, line));
    // The thread is named after the command line; only a MidasException is printed here, and any
    // other exception ends the thread through Java's uncaught-exception handling.
    Thread t = new Thread(() -> {
      try {
        cmd.run();
      } catch (MidasException e) {
        M.println("ERROR: " + e.getMessage());
      }
    }, line);
    t.start();
    // The command may still be running when it is returned; the caller gets no handle on its
    // thread.
    return cmd;
  }

  /** Makes the command object that the arguments name. */
  private static Command newCommand(Midas M, Args MA) {
    String support = MA.support;
    // Worked: option SYS and name CONFIGURE give nxm.sys.intr.Configure with support I, or
    // nxm.sys.prim.configure with support P.
    String pkg = "nxm." + MA.option.toLowerCase();
    String cls;
    if (support.indexOf('I') >= 0) {
      cls = pkg + ".intr." + MA.name.charAt(0) + MA.name.substring(1).toLowerCase();
    }
    else if (support.indexOf('P') >= 0) {
      cls = pkg + ".prim." + MA.name.toLowerCase();
    }
    else {
      throw new MidasException("Command " + MA.name + " has support " + support
          + ", which this shell does not run");
    }
    Command cmd;
    try {
      // The class needs an accessible no-argument constructor; any other reflective failure, or a
      // class that is not a Command, becomes a MidasException with its cause.
      cmd = (Command)Class.forName(cls).getDeclaredConstructor().newInstance();
    } catch (ClassNotFoundException e) {
      throw new MidasException("Command " + MA.name + " is not in the build yet (no class " + cls + ")");
    } catch (ReflectiveOperationException | ClassCastException e) {
      throw new MidasException("Command " + MA.name + " can not be started: " + e, e);
    }
    // init hands the command its context and arguments before the caller runs it.
    cmd.init(M, MA);
    return cmd;
  }

  /** @return the context of the running shell; a new context when no shell runs */
  public static Midas getMidasContext() {
    // The volatile read avoids the lock once a context exists; the lock ensures that only one
    // fallback context is made when no shell has been built.
    Midas m = shared;
    if (m == null) {
      synchronized (Shell.class) {
        if (shared == null) shared = new Midas();
        m = shared;
      }
    }
    return m;
  }

  /** @return the context shared by the commands: the one of the running shell */
  public static Midas getSharedMidasContext() {
    return getMidasContext();
  }

  /** @param e the exception to print with its stack trace */
  public static void printStackTrace(Throwable e) {
    getMidasContext().printStackTrace(e);
  }

  /**
   * @param msg the message to print first
   * @param e the exception to print with its stack trace
   */
  public static void printStackTrace(String msg, Throwable e) {
    getMidasContext().printStackTrace(msg, e);
  }

  /** @return the shell that runs, or null */
  public static Shell getCurrent() {
    return current;
  }

  /** @param auxes the AUX names that completion leaves out, comma separated */
  public void setCompletionExcludedAuxes(String auxes) {
    excludedAuxes = auxes;
  }

  /** @return the AUX names that completion leaves out, comma separated */
  public String getExcludedAuxes() {
    return excludedAuxes;
  }

  /** @param msg the warning to print */
  public static void warning(String msg) {
    getMidasContext().warning(msg);
  }

  /**
   * @param msg the warning to print
   * @param e the exception to print with its stack trace
   */
  public static void warnStackTrace(String msg, Throwable e) {
    warning(msg);
    printStackTrace(e);
  }

  /** @param msg the information to print */
  public static void info(String msg) {
    getMidasContext().info(msg);
  }

  /**
   * Records that an option's classes are on the class path.
   * @param opt the option name
   * @param front true to put it in front (not used: the order of a table is its insertion)
   */
  public static void addOptToClasspath(String opt, boolean front) {
    // The name is stored straight into the nested table, so Results' restricted-set check does not
    // apply; when OPT.CLASSPATH holds no table, nothing is recorded.
    Table t = getMidasContext().results.getTable("OPT.CLASSPATH");
    if (t != null) t.put(opt, OptionTree.getOptionHome(opt));
  }

  /** @param priv the privilege mask of the shell */
  public static void setPriv(int priv) {
    // Changes the one process-wide mask that Privileges holds, whichever shell is running.
    Privileges.mask = priv;
  }

  /**
   * @return true when a closed window must also give up its native peer (removeNotify) for the
   *     JVM to exit; false here, since dispose already releases it on the Java versions this runs on
   */
  public static boolean needRemoveNotifyToAvoidJVMHang() {
    return false;
  }

  /** @return the major version of the running Java, such as 17 (8 for "1.8") */
  public static int getJavaMajorVersion() {
    String v = System.getProperty("java.specification.version");
    // Older Java reports "1.8" and newer Java reports "17"; dropping "1." gives 8 and 17.
    if (v.startsWith("1.")) v = v.substring(2);
    return Integer.parseInt(v);
  }

  /** @return true when this class was loaded from a jar file */
  public static boolean isRunningFromJarFile() {
    // The code source location is the jar when the class is loaded from one, and a class folder
    // otherwise; only the ".jar" ending of its path is tested.
    return Shell.class.getProtectionDomain().getCodeSource().getLocation().getPath().endsWith(".jar");
  }

  /**
   * @param aux the name of an AUX, such as WRITE (all name the same folder here)
   * @return the folder of the AUX, the folder of temporary files, ending in a separator
   */
  public static String getAuxPath(String aux) {
    // java.io.tmpdir may or may not end in a separator, so one is added when missing: "/tmp"
    // becomes "/tmp/".
    String dir = System.getProperty("java.io.tmpdir");
    return dir.endsWith(File.separator) ? dir : dir + File.separator;
  }

  /** @return the root folder of the options (NMROOT), ending in '/', or null when not set */
  public static String getNmRoot() {
    // The system property wins over the environment variable, and an empty value counts as not
    // set.
    String root = System.getProperty("NMROOT", System.getenv("NMROOT"));
    if (root == null || root.isEmpty()) return null;
    return root.endsWith("/") ? root : root + "/";
  }

  /**
   * @param name the name of a system property
   * @return its value, or null
   */
  public static String getProperty(String name) {
    return System.getProperty(name);
  }
}
