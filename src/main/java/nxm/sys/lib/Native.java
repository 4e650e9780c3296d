/*
 * Keeps one program-wide setting in a static field; setUse stores it in upper case, so getUse
 * gives "TRUE" after setUse("true").
 */
package nxm.sys.lib;

/**
 * Whether native code may be used. The shell has no native code of its own, so this is a
 * setting that the commands read.
 */
public class Native {
  private static String use = "FALSE";

  private Native() {
  }

  /** @param use the setting, such as TRUE or FALSE */
  public static void setUse(String use) {
    Native.use = use.toUpperCase();
  }

  /** @return the setting, FALSE unless it was set */
  public static String getUse() {
    return use;
  }
}
