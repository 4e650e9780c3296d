/*
 * Turns an object into a Color: a Color passes through unchanged, and anything else goes to
 * MColor.
 */
package nxm.sys.inc;

import java.awt.Color;

import nxm.sys.libg.MColor;

/**
 * Color conversions shared by the plot and data classes.
 */
public interface MidasColor {
  /**
   * Gets a color.
   * @param obj a Color, or a color name or number
   * @return the color, or null if obj is not one
   */
  static Color getColor(Object obj) {
    return getColor(obj, null);
  }

  /**
   * Gets a color.
   * @param obj a Color, or a color name or number
   * @param def the color to give when obj is not one
   * @return the color
   */
  static Color getColor(Object obj, Color def) {
    // A Color returns at once; null, or a value MColor cannot turn into a color, gives def.
    if (obj instanceof Color) return (Color)obj;
    if (obj == null) return def;
    Color c = MColor.getColor(obj);
    return (c != null) ? c : def;
  }
}
