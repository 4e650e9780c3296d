/*
 * An AWT Container with no members of its own; its type alone marks a display that several windows
 * share.
 */
package nxm.sys.libg;

import java.awt.Container;

/**
 * A container that holds the panels of several windows in one display; a window finds the
 * display it is in by walking up its panel's parents.
 */
public class MidasDisplay extends Container {
  private static final long serialVersionUID = 1L;
}
