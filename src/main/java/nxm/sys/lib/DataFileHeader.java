/*
 * Reads a data file's header and keywords through BlueFileLite, opened by the file's local name,
 * with lower-case getters that forward to the unit getters.
 */
package nxm.sys.lib;

/**
 * The header and keywords of an open data file, read as {@link BlueFileLite} reads them.
 */
public class DataFileHeader extends BlueFileLite {
  /** @param df the data file, on disk */
  public DataFileHeader(DataFile df) {
    super(FileUtil.toLocalFileName(df.getURL()));
  }

  /** @return the abscissa units, as {@link #getXUnits()} */
  public int getxUnits() {
    return getXUnits();
  }

  /** @return the secondary units, as {@link #getYUnits()} */
  public int getyUnits() {
    return getYUnits();
  }
}
