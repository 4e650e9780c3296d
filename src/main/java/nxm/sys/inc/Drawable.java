package nxm.sys.inc;

import nxm.sys.lib.Position;
import nxm.sys.libg.Line;
import nxm.sys.libg.MPlot;

/**
 * An object that draws itself on an MPlot, such as a layer or a feature.
 */
public interface Drawable {
  /** @return true if this needs to be drawn again */
  boolean getNeedRefresh();

  /** Clears the need to be drawn again. */
  void clearNeedRefresh();

  /**
   * Draws this object.
   * @param mode the drawing mode (0 = full)
   */
  void draw(int mode);

  /** Marks this object to be drawn again. */
  void refresh();

  /** @return true if this was reset for a full drawing */
  boolean reset();

  /** @param value the enable bits (1 = visible) */
  void setEnable(int value);

  /** @param value the enable setting by name */
  void setEnable(String value);

  /** @return the enable bits */
  int getEnable();

  /** @return the enable setting by name */
  String getEnableString();

  /**
   * @param mode the enable bits to test
   * @return true if all of them are set
   */
  boolean isEnabled(int mode);

  /** @return the name of this object */
  String getName();

  /** @return the line this object is drawn with */
  Line getLine();

  /** @return the plot this object is drawn on */
  MPlot getMPlot();

  /** @param plot the plot to draw on */
  void setMPlot(MPlot plot);

  /** Finds the range of this object's values. */
  void findRange();

  /** @return the least X value */
  double getXMin();

  /** @return the greatest X value */
  double getXMax();

  /** @return the least Y value */
  double getYMin();

  /** @return the greatest Y value */
  double getYMax();

  /** @return the least Z value */
  double getZMin();

  /** @return the greatest Z value */
  double getZMax();

  /**
   * @param pos the position in plot coordinates
   * @param dpx the tolerance in X pixels
   * @param dpy the tolerance in Y pixels
   * @return true if this object is drawn at that position
   */
  boolean isAtPosition(Position pos, int dpx, int dpy);
}
