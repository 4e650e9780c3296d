package nxm.sys.libg;

import java.awt.Color;
import java.lang.reflect.Field;

import nxm.sys.lib.MidasException;

/**
 * Colours by name and colour maps. A colour map of n colours is an array of n+1 colours: entry 0
 * is the colour of values below the range, entries 1 to n run through the map.
 */
public class MColor {
  /**
   * The colour maps by name, each given by the colours it runs through; a map's place in the
   * list is its number. TERRAIN is water up to its middle (green) and land above; LINE and PEN
   * are the distinct colours of lines after black, 7 and 8 entries in all by default.
   */
  private static final String[] MAP_NAMES = {"GREY", "RAMP", "TERRAIN", "HOT", "WHEEL", "BLUE", "GREEN",
    "LINE", "PEN", "RED"};
  private static final Color[][] MAP_STOPS = {
    {Color.BLACK, Color.WHITE},
    {Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED},
    {new Color(0, 0, 128), new Color(0, 96, 255), new Color(0, 192, 255), new Color(0, 160, 64),
      new Color(224, 224, 96), new Color(160, 96, 48), Color.WHITE},
    {Color.BLACK, Color.RED, Color.YELLOW, Color.WHITE},
    {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED},
    {Color.BLACK, Color.BLUE, Color.WHITE},
    {Color.BLACK, Color.GREEN, Color.WHITE},
    {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA},
    {Color.WHITE, Color.RED, Color.GREEN, Color.BLUE, Color.CYAN, Color.MAGENTA, Color.YELLOW},
    {Color.BLACK, Color.RED, Color.WHITE}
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

  /**
   * @param r the red, 0 to 255
   * @param g the green, 0 to 255
   * @param b the blue, 0 to 255
   * @return the opaque colour
   */
  public static Color getColor(int r, int g, int b) {
    return new Color(r, g, b);
  }

  /**
   * Changes a colour's contrast, brightness and alpha, as a colour map's are changed for an image
   * (see {@link GraphicsUtil#createImageFile}).
   * @param argb the colour's ARGB
   * @param contrast the contrast, 0 to 100: 50 as it is, more spreads each of red, green and
   *     blue away from the middle (100 twice as far), less draws it in (0 makes it the middle)
   * @param brightness the brightness, 0 to 100: 50 as it is, more adds up to half of the range
   *     to each of red, green and blue (at 100), less takes it away
   * @param alpha the new alpha, 0 (transparent) to 255, or -1 to keep the colour's own
   * @param gray true to give the grey of the same brightness
   * @return the ARGB of the changed colour
   */
  public static int adjustColor(int argb, int contrast, int brightness, int alpha, boolean gray) {
    int[] c = {(argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF};
    for (int i = 0; i < 3; i++) {
      double v = 127.5 + (c[i] - 127.5) * contrast / 50 + (brightness - 50) * 255 / 100.0;
      c[i] = (int)Math.round(Math.max(0, Math.min(255, v)));
    }
    if (gray) {
      int y = (int)Math.round(0.299 * c[0] + 0.587 * c[1] + 0.114 * c[2]);
      c[0] = c[1] = c[2] = y;
    }
    int a = (alpha >= 0) ? alpha : (argb >>> 24);
    return (a << 24) | (c[0] << 16) | (c[1] << 8) | c[2];
  }

  /**
   * @param percent an opaqueness, 0 (transparent) to 100 (opaque) percent
   * @return the alpha, 0 to 255
   */
  public static int pct2alpha(int percent) {
    return (int)Math.round(percent * 255 / 100.0);
  }

  /**
   * @param alpha an alpha, 0 (transparent) to 255 (opaque)
   * @return the opaqueness, 0 to 100 percent
   */
  public static int alpha2pct(int alpha) {
    return (int)Math.round(alpha * 100 / 255.0);
  }

  /**
   * Makes a colour map by its number.
   * @param map the map's number: 0 GREY, 1 RAMP, 2 TERRAIN, 3 HOT, 4 WHEEL, 5 BLUE, 6 GREEN,
   *     7 LINE, 8 PEN, 9 RED
   * @param n the number of colours, -1 for the default, as {@link #getColorMap(String,int)}
   * @return n+1 opaque colours
   */
  public static Color[] getColorMap(int map, int n) {
    return getColorMap(MAP_NAMES[map], n);
  }

  /**
   * Makes a colour map of opaque colours. By default the LINE and PEN maps have their 6 and 7
   * colours after black (7 and 8 in all), other maps 256.
   * @param map the map's name, or the colours it runs through joined by ',' or '|' (each as
   *     {@link #getColor(Object)} takes it)
   * @param n the number of colours, -1 for the default
   * @return n+1 colours; entry 0 is the map's first colour, black for LINE and PEN
   */
  public static Color[] getColorMap(String map, int n) {
    String[] list = map.split("[,|]");
    if (list.length == 1) {
      int m = map.equalsIgnoreCase("LINE") ? 7 : map.equalsIgnoreCase("PEN") ? 8 : -1;
      boolean pen = (m > 0);
      Color[] c = getColorMap(map, (pen && n <= 0) ? MAP_STOPS[m].length : n, 255);
      if (pen) c[0] = Color.BLACK;
      return c;
    }
    if (n <= 0) n = DEF_COLORS;
    Color[] c = new Color[n + 1];
    for (int i = 1; i <= n; i++) {
      double x = (n == 1) ? 0 : (double)(i - 1) / (n - 1) * (list.length - 1);
      int k = Math.min((int)x, list.length - 2);
      Color a = getColor(list[k]);
      Color b = getColor(list[k + 1]);
      if (a == null || b == null) throw new MidasException("Unknown colour in " + map);
      double f = x - k;
      c[i] = new Color((int)Math.round(a.getRed() + f * (b.getRed() - a.getRed())),
          (int)Math.round(a.getGreen() + f * (b.getGreen() - a.getGreen())),
          (int)Math.round(a.getBlue() + f * (b.getBlue() - a.getBlue())));
    }
    c[0] = c[1];
    return c;
  }

  /**
   * @param c a colour
   * @return the colour with its red and blue swapped, as the aabbggrr order of some formats wants
   */
  public static Color RGBtoBGR(Color c) {
    return new Color(c.getBlue(), c.getGreen(), c.getRed(), c.getAlpha());
  }

  /**
   * @param i a colour number under 1 of a drawing's colour list: 0 the background, -1 the
   *     foreground, any other none
   * @return black for 0, white for -1, else transparent black
   */
  public static Color getSpecialXMidasColor(int i) {
    return (i == 0) ? Color.BLACK : (i == -1) ? Color.WHITE : new Color(0, 0, 0, 0);
  }

  /**
   * @param c a colour
   * @return "0X" and the 8 hexadecimal digits of its ARGB, as {@link #getColor(Object)} reads it
   */
  public static String toString(Color c) {
    return String.format("0X%08X", c.getRGB());
  }
}
