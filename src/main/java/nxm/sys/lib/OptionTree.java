/*
 * Maps an option name and a sub-folder to a place to read from: a folder under the root first,
 * then a resource with the same path on the class path, returned with a classpath: prefix so
 * callers can tell the two apart. Names are lower-cased, so SYS and sys give the same path.
 */
package nxm.sys.lib;

import java.io.File;

/**
 * Finds the folders of the options. An option OPT lives in the folder {@code nxm/opt/} under
 * the root (NMROOT, or else the current folder); SYS, and any option shipped on the class
 * path, is found there when the root does not hold it.
 */
public class OptionTree {

  private OptionTree() {
  }

  /**
   * Gets the folder of an option on the file system, whether it exists or not.
   * @param opt the option name
   * @return the folder, ending in '/'
   */
  static String getOptionHome(String opt) {
    String root = Shell.getNmRoot();
    // The root is joined as it stands, so it must end in a separator; with no root the path is
    // relative, for example "nxm/sys/" for SYS.
    return ((root == null) ? "" : root) + "nxm/" + opt.toLowerCase() + "/";
  }

  /**
   * Gets a sub-folder of an option.
   * @param M the context (not used)
   * @param opt the option name
   * @param sub the sub-folder, such as "cfg"
   * @return the folder path or classpath: URL, ending in '/', or null when the option has no
   *         such folder
   */
  public static String getOptionPath(Midas M, String opt, String sub) {
    String dir = getOptionHome(opt) + sub.toLowerCase() + "/";
    if (new File(dir).isDirectory()) return dir;
    String res = "nxm/" + opt.toLowerCase() + "/" + sub.toLowerCase() + "/";
    if (Shell.class.getClassLoader().getResource(res) != null) return "classpath:" + res;
    return null;
  }

  /**
   * Removes an option from the table of option class paths.
   * @param classpath the table (OPT.CLASSPATH), may be null
   * @param opt the option name, or "*" for all
   */
  public static void removeFromOptClasspath(Table classpath, String opt) {
    if (classpath == null) return;
    // Only "*" clears the whole table; any other text removes just the one entry of that name.
    if (opt.equals("*")) classpath.clear();
    else classpath.remove(opt);
  }
}
