/*
 * Holds the part of a line that falls inside a visible area, and hands the same Line2D back
 * through its one getter.
 */
package nxm.sys.libg;

import java.awt.geom.Line2D;

/**
 * The part of a line that lies in a visible area, as clipped by
 * GeometricUtil.adjustToVisibleLine.
 */
public class IntersectingLine {

  private final Line2D.Double line;

  /**
   * @param line the visible part of the line
   */
  public IntersectingLine(Line2D.Double line) {
    this.line = line;
  }

  /** @return the visible part of the line */
  public Line2D.Double getLine() {
    return line;
  }
}
