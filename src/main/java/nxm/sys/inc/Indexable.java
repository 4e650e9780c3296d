package nxm.sys.inc;

/**
 * An object whose values can be read and set by index.
 */
public interface Indexable {
  /**
   * @param index the index, starting at 0
   * @return the value at that index
   */
  Object getIndex(int index);

  /**
   * @param index the index, starting at 0
   * @param value the new value
   */
  void setIndex(int index, Object value);

  /** @return the number of indexed values */
  int getSize();
}
