package nxm.sys.lib;

/**
 * The privileges of the shell, a bit mask.
 */
public class Privileges {
  /** The privilege mask. */
  static int mask;

  private Privileges() {
  }
}
