package nxm.sys.libg;

import java.awt.GraphicsEnvironment;
import java.util.Map;

import javax.swing.UIManager;

import nxm.sys.lib.MidasException;
import nxm.sys.lib.Table;

/**
 * The look of the windows: the graphics options and the Swing UI settings.
 */
public class Theme {
  private static int options;

  private Theme() {
  }

  /**
   * @param opts the graphics options, a bit mask as a number (decimal, or hexadecimal after 0x)
   * @throws MidasException when it is not a number
   */
  public static void setOptions(String opts) {
    try {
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
      UIManager.put(e.getKey(), e.getValue());
    }
    return tab;
  }
}
