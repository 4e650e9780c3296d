package nxm.sys.inc;

import nxm.sys.lib.Data;

/**
 * A file that can be plotted: it has a size, an abscissa and a data buffer.
 */
public interface PlotFile {
  /** @return the number of elements in the file */
  double getSize();

  /**
   * @param size the number of elements the buffer holds
   * @return a new data buffer for this file's elements
   */
  Data getDataBuffer(int size);

  /** @return the units code of the abscissa (1 = time) */
  int getXUnits();

  /** @return the abscissa value of the first element */
  double getXStart();

  /** @return the abscissa step between elements */
  double getXDelta();

  /** @return the start of the file's abscissa, or of its time */
  double getStart();

  /**
   * @param element the element index
   * @return the time of that element
   */
  double getTimeAt(double element);

  /** @return true if the file is open */
  boolean isOpen();

  /** Closes the file. */
  void close();
}
