package nxm.sys.inc;

import nxm.sys.lib.Table;

/**
 * An object that can describe itself as a Table.
 */
public interface Tablizable {
  /** @return a Table holding this object's state */
  Table toTable();
}
