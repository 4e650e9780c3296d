package nxm.sys.inc;

import nxm.sys.lib.Table;

/**
 * A file of rows that each hold the same named fields, such as a CSV or DBF file.
 */
public interface ListFile {
  /** @return the number of fields in a row */
  int getRecordDefCount();

  /**
   * @param index the field index, starting at 0
   * @return the field's definition: NAME, FORMAT and OFFSET
   */
  Table getRecordDef(int index);

  /** @return the number of rows */
  int getNumberOfRows();

  /**
   * @param row the row, starting at 0
   * @return a table of the row's values, keyed by field name
   */
  Table getDataTable(double row);
}
