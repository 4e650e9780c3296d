/*
 * Holds the shell's privilege mask in one static field, which Shell.setPriv sets and
 * getPrivMaskString prints as hexadecimal.
 */
package nxm.sys.lib;

/**
 * The privileges of the shell, a bit mask.
 */
public class Privileges {
  /** The privilege mask. */
  static int mask;

  private Privileges() {
  }

  /** @return the privilege mask as eight hexadecimal digits after 0x, such as 0x00000002 */
  public static String getPrivMaskString() {
    return String.format("0x%08X", mask);
  }
}
