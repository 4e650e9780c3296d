package nxm.sys.libg;

import java.awt.Color;
import java.lang.reflect.Field;

import nxm.sys.lib.MidasException;

/**
 * Colours by name and colour maps. A colour map of n colours is an array of n+1 colours: entry 0
 * is the colour of values below the range, entries 1 to n run through the map.
 */
public class MColor {
  /** The colour maps by name, each given by the colours it runs through. */
  private static final String[] MAP_NAMES = {"GREY", "RAMP"};
  private static final Color[][] MAP_STOPS = {
    {Color.BLACK, Color.WHITE},
    {Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED}
  };
  /** The colours of a map when none are asked for. */
  private static final int DEF_COLORS = 256;

  private MColor() {
  }

  /**
   * Makes a colour map.
   * @param name the map's name: GREY (or GRAY) or RAMP
   * @param n the number of colours, -1 for the default (256)
   * @param alpha the alpha of the colours, 0 (transparent) to 255 (opaque)
   * @return n+1 colours; entry 0 is the map's first colour
   */
  public static Color[] getColorMap(String name, int n, int alpha) {
    int m = -1;
    String s = name.toUpperCase().replace("GRAY", "GREY");
    for (int i = 0; i < MAP_NAMES.length; i++) {
      if (MAP_NAMES[i].equals(s)) m = i;
    }
    if (m < 0) throw new MidasException("Unknown colour map " + name);
    if (n <= 0) n = DEF_COLORS;
    Color[] stops = MAP_STOPS[m];
    Color[] map = new Color[n + 1];
    for (int i = 1; i <= n; i++) {
      double x = (n == 1) ? 0 : (double)(i - 1) / (n - 1) * (stops.length - 1);
      int k = Math.min((int)x, stops.length - 2);
      double f = x - k;
      Color a = stops[k];
      Color b = stops[k + 1];
      map[i] = new Color((int)Math.round(a.getRed() + f * (b.getRed() - a.getRed())),
          (int)Math.round(a.getGreen() + f * (b.getGreen() - a.getGreen())),
          (int)Math.round(a.getBlue() + f * (b.getBlue() - a.getBlue())), alpha);
    }
    map[0] = map[1];
    return map;
  }

  /**
   * Makes a colour map whose entry 0, the colour of values below the range, is given.
   * @param name the map's name
   * @param n the number of colours, -1 for the default
   * @param alpha the alpha of the colours
   * @param under the colour of values below the range
   * @return n+1 colours
   */
  public static Color[] getColorMap(String name, int n, int alpha, Color under) {
    Color[] map = getColorMap(name, n, alpha);
    map[0] = under;
    return map;
  }

  /**
   * Gets a colour.
   * @param obj a Color; a name such as RED; "0X" and 8 hexadecimal digits of ARGB; "#" and 6 of
   *     RGB; or an ARGB number
   * @return the colour, or null when obj is none of these
   */
  public static Color getColor(Object obj) {
    if (obj instanceof Color) return (Color)obj;
    if (obj instanceof Number) return new Color(((Number)obj).intValue(), true);
    if (obj == null) return null;
    String s = obj.toString().trim();
    try {
      if (s.toUpperCase().startsWith("0X")) return new Color((int)Long.parseLong(s.substring(2), 16), true);
      if (s.startsWith("#")) return new Color(Integer.parseInt(s.substring(1), 16));
    } catch (NumberFormatException e) {
      return null;
    }
    try {
      Field f = Color.class.getField(s.toUpperCase());
      return (f.getType() == Color.class) ? (Color)f.get(null) : null;
    } catch (ReflectiveOperationException e) {
      return null;
    }
  }
}
