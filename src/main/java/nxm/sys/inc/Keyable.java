package nxm.sys.inc;

/**
 * An object whose state can be read and set by key name, as from a macro.
 */
public interface Keyable {
  /** @return the names of the keys this object supports */
  String[] getKeys();

  /**
   * Gets the value of a key.
   * @param key the key name
   * @return its value, or null if not known
   */
  Object getKey(String key);

  /**
   * Sets the value of a key.
   * @param key the key name
   * @param value the new value
   * @return the value set, or null if the key is not supported
   */
  Object setKey(String key, Object value);
}
