/*
 * Holds per-instance colours picked by theme name from a table row, plus process-wide static
 * graphics options that getOption tests. The constructor fills the window colours from one row and
 * derives the plot colours from them. The static methods need no Theme instance.
 */
package nxm.sys.libg;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.util.Map;

import javax.swing.UIManager;

import nxm.sys.lib.MidasException;
import nxm.sys.lib.Table;

/**
 * The look of the windows: the colours of a named theme, the graphics options and the Swing UI
 * settings.
 */
public class Theme {
  /** The theme names, each with its colours below. */
  private static final String NAMES = "DESKTOP,DEFAULT,WOB,GOB,BOW,MNM,BROWSER,GEAR1,GEAR2,GEAR3,GEAR4,NAK";
  /** Per theme: the window surface, the window background, the text and the highlight. */
  private static final int[][] COLORS = {
    {0x3C4650, 0x1E232A, 0xE6E6E6, 0xFFD700},
    {0x404040, 0x000000, 0xFFFFFF, 0xFFFF00},
    {0x303030, 0x000000, 0xFFFFFF, 0x00FFFF},
    {0x203020, 0x000000, 0x00FF00, 0xFFFF00},
    {0xC0C0C0, 0xFFFFFF, 0x000000, 0x0000FF},
    {0x5A2D0C, 0x2B1500, 0xF5DEB3, 0xFF6347},
    {0xE8E8E8, 0xFFFFFF, 0x202020, 0x0645AD},
    {0x50504A, 0x2E2E2A, 0xDCDCC8, 0xFFA500},
    {0x2F4F4F, 0x102020, 0xB0E0E6, 0xFF4500},
    {0x4B3B2B, 0x231B12, 0xEEDDBB, 0x7FFF00},
    {0x3B3B5B, 0x151530, 0xC8C8FF, 0xFF69B4},
    {0x000000, 0x000000, 0x808080, 0xFFFFFF}
  };
  /** Option bit: paint through a double buffer. */
  private static final int DOUBLE_BUFFER = 32;
  /**
   * Shared by every theme and window; it starts with only double buffering set.
   */
  private static int options = DOUBLE_BUFFER;
  /** The seconds to wait before a new frame is shown. */
  public static double graphicsDelay = 0;
  /** White, the background of API pages in the help window. */
  public static final Color WHITE = Color.WHITE;

  /** The colour of a window's surface. */
  public Color cwms;
  /** The colour of a window's background. */
  public Color cwbs;
  /** The colour of a window's text. */
  public Color cwts;
  /** The colour of highlighted text. */
  public Color cwfh;
  /** The colour of a window's foreground: values and text in popups. */
  public Color cwfg;
  /** The background of a plot. */
  public Color cbg;
  /** The foreground of a plot: axes, labels and marks. */
  public Color cfg;

  /**
   * Makes the colours of a theme.
   * @param name one of DeskTop, Default, WoB, GoB, BoW, MnM, Browser, Gear1..Gear4, Nak (any
   *     case); another name gives Default
   */
  public Theme(String name) {
    // The whole name, upper-cased, is looked up in NAMES, and its position picks the row of
    // COLORS, so the two lists must stay in the same order. "gear1" gives row 7; a null or unknown
    // name gives row 1, DEFAULT.
    int i = (name == null) ? -1 : java.util.Arrays.asList(NAMES.split(",")).indexOf(name.toUpperCase());
    int[] c = COLORS[(i < 0) ? 1 : i];
    cwms = new Color(c[0]);
    cwbs = new Color(c[1]);
    cwts = new Color(c[2]);
    cwfh = new Color(c[3]);
    // Taken from the Swing defaults when the theme is made, not from the table; UIManager.getColor
    // returns null when the key holds no Color.
    cwfg = UIManager.getColor("Label.foreground");
    // The plot colours are the same objects as the window background and text colours.
    cbg = cwbs;
    cfg = cwts;
  }

  /**
   * @param name a colour name or value, as {@link MColor#getColor(Object)} reads it
   * @return the colour, or the theme's text colour when the name is not one
   */
  public Color getColor(String name) {
    Color c = MColor.getColor(name);
    return (c != null) ? c : cwts;
  }

  /**
   * @param bit an option bit: 4 (Swing rendering of plots), 8 (direct painting of plots, without
   *     waiting for a refresh) or 32 (double buffering)
   * @return true if it is set
   */
  public static boolean getOption(int bit) {
    // With a mask of several bits, true when any one of them is set.
    return (options & bit) != 0;
  }

  /**
   * @param opts the graphics options, a bit mask as a number (decimal, or hexadecimal after 0x)
   * @throws MidasException when it is not a number
   */
  public static void setOptions(String opts) {
    try {
      // Integer.decode also takes 0X and # for hexadecimal, a leading 0 for octal ("010" is 8) and
      // a sign; opts must not be null. On a bad number the exception comes before the assignment,
      // so the old options stay.
      options = Integer.decode(opts.trim());
    } catch (NumberFormatException e) {
      throw new MidasException("Graphics options must be a number: " + opts);
    }
  }

  /** @return the graphics options, a bit mask */
  public static int getOptions() {
    return options;
  }

  /** @return true when there is no screen, keyboard or mouse */
  public static boolean isHeadless() {
    return GraphicsEnvironment.isHeadless();
  }

  /**
   * Puts each entry of a table into the Swing UI defaults.
   * @param tab the settings, UI key to value
   * @return the table
   */
  public static Table updateUIManager(Table tab) {
    for (Map.Entry<String,Object> e : tab.entrySet()) {
      // Each value replaces the Swing default for the whole process.
      UIManager.put(e.getKey(), e.getValue());
    }
    return tab;
  }
}
