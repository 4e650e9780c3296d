package nxm.sys.lib;

/**
 * Conversions between the value types of the shell.
 */
public class Convert {

  private Convert() {
  }

  /**
   * Converts an object to a number.
   * @param obj a Number, or text holding one
   * @return the number, or null when obj is not numeric
   */
  public static Number o2n(Object obj) {
    if (obj instanceof Number) return (Number)obj;
    if (obj == null) return null;
    try {
      return Double.valueOf(obj.toString().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
