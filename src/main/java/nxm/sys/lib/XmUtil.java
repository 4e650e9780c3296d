/*
 * Reads an option's message configuration into a Table, then writes it beside the source either as
 * that Table's own text file or as Fortran declarations. The configuration path comes from the
 * option's cfg folder or from the given disk. Symbol names come from indexing a fixed array by
 * code.
 */
package nxm.sys.lib;

/**
 * Makes the message table or the message include of an option from its message configuration.
 * <p>
 * The message configuration of an option OPT is the text file {@code messages.cfg} in the
 * option's cfg folder ({@code nxm/opt/cfg/}, as {@link FileIO#name} finds it), or in
 * {@code XMDISK/opt/cfg/} for an option on a disk of the older layout. Each of its lines that is
 * not blank or a comment ('!' or '#') gives a message's name and number: {@code NAME NUMBER}.
 * From it are made, beside it:
 * <pre>
 *   messages.tbl   the table file, a line {@code NAME=NUMBER} for each message
 *   messages.inc   the include, the numbers as Fortran constants:
 *                        INTEGER NAME
 *                        PARAMETER (NAME=NUMBER)
 * </pre>
 * It also names the plot symbol of a symbol code, as a FLAG record of a track gives it.
 */
public class XmUtil {
  /** The symbol names of the symbol codes, from 0; "NULL" draws no symbol. */
  private static final String[] SYMBOL_NAMES = {"NULL", "DOT", "CROSS", "PLUS", "CIRCLE", "SQUARE",
    "TRIANGLE", "DIAMOND", "ARROW"};

  private XmUtil() {
  }

  /**
   * @param code a symbol code: 0 none, 1 dot, 2 cross, 3 plus, 4 circle, 5 square, 6 triangle,
   *        7 diamond, 8 arrow
   * @return the symbol's name, as {@code Symbol.get} takes it, "NULL" for code 0, or null for a
   *         code that names no symbol
   */
  public static String getXmSymbolName(byte code) {
    // The range check turns negative bytes and codes past the array into null instead of an index
    // error; for example, code 4 gives CIRCLE and code 9 gives null.
    return (code >= 0 && code < SYMBOL_NAMES.length) ? SYMBOL_NAMES[code] : null;
  }

  /**
   * Makes the message table or the message include of an option.
   * @param M the context
   * @param xmdisk the folder of the older-layout disk that holds the option, or null for the
   *        option's own folder
   * @param opt the option
   * @param path the option path (not used: the option is found by its name)
   * @param fmt 1 for the table, 2 for the include
   */
  public static void genmsg(Midas M, String xmdisk, String opt, String path, int fmt) {
    // On an older-layout disk the path is built from the option name in lower case, under the disk
    // folder, so xmdisk D and option FOO look in D/foo/cfg.
    String cfg = (xmdisk == null) ? M.io.name("CFG", "MESSAGES", "CFG", opt)
        : FileName.addPathRootExt(xmdisk + "/" + opt.toLowerCase() + "/cfg", "messages", "cfg");
    TextFile in = new TextFile(M, cfg);
    Table tbl = new Table();
    in.open();
    String line;
    while ((line = in.readProper()) != null) {
      // Only the first two blank-separated words count, and the name is stored in upper case, so
      // two lines naming one message in different case keep the number read last.
      String[] w = line.trim().split("\\s+");
      tbl.put(w[0].toUpperCase(), w[1]);
    }
    in.close();
    FileName fn = in.getName();
    // The output keeps the input's folder and base name and changes only the extension, which is
    // what puts messages.tbl or messages.inc beside messages.cfg.
    fn.setExt((fmt == 1) ? "tbl" : "inc");
    TextFile out = new TextFile(M, fn);
    // Only fmt 1 writes the table, and Table writes it itself; any other fmt value falls through
    // to the include.
    if (fmt == 1) {
      tbl.toTextFile(out);
      return;
    }
    out.open(BaseFile.OUTPUT);
    for (String name : tbl.getKeys()) {
      // The six leading blanks put each statement at the start of the statement field of
      // fixed-form Fortran.
      out.writeln("      INTEGER " + name);
      out.writeln("      PARAMETER (" + name + "=" + tbl.getS(name) + ")");
    }
    out.close();
  }
}
