/*
 * Declares a String-keyed map that lists its keys in order; newMap makes an empty Table for it.
 */
package nxm.sys.inc;

import java.util.Map;

import nxm.sys.lib.Table;

/**
 * A map of String keys to Object values that can list its keys.
 */
public interface MapKBT extends Map<String,Object> {
  /** @return the keys of this map, in order */
  String[] getKeys();

  /** @return a new, empty map */
  static MapKBT newMap() {
    return new Table();
  }
}
