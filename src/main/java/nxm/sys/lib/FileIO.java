/*
 * Holds the context's I/O options text and turns option, folder and file names into paths and
 * resources. name asks OptionTree for the option's folder and, when it knows none, builds one
 * under the option's home.
 */
package nxm.sys.lib;

/**
 * The file names of the context: where the files of each option are.
 */
public class FileIO {
  private String options = "";

  /** @param options the I/O options of the context */
  public void setOptions(String options) {
    this.options = options;
  }

  /** @return the I/O options of the context, "" unless set */
  public String getOptions() {
    return options;
  }

  /**
   * Gets the name of a file of an option, such as its commands.cnf.
   * @param dir the option's sub-folder, such as "CFG"
   * @param root the file's root name
   * @param ext the file's extension
   * @param opt the option name
   * @return the file's path or classpath: URL, in lower case
   */
  public String name(String dir, String root, String ext, String opt) {
    // When OptionTree has no path for the folder, the folder name is lower-cased and added, with a
    // '/', after the option's home.
    String path = OptionTree.getOptionPath(null, opt, dir);
    if (path == null) path = OptionTree.getOptionHome(opt) + dir.toLowerCase() + "/";
    // Only the root and extension are lower-cased here; the path keeps the case it came with.
    return FileName.addPathRootExt(path, root.toLowerCase(), ext.toLowerCase());
  }

  /**
   * @param fn a file name; one without an extension is a data file's, "tmp"
   * @param dir the direction it is wanted for (not used)
   * @return the resource of the file
   */
  public IOResource findResource(FileName fn, int dir) {
    // A BaseFile is built only to resolve the name into its resource; it is not opened here.
    return new BaseFile(null, fn.toString()).res;
  }

  /**
   * @param name a file's path or URL
   * @return true if the file exists
   */
  public boolean exists(String name) {
    // A name that no resource can serve gives null, and so false.
    IOResource res = IOResource.getInstance(null, 0, name, 0, null);
    return res != null && res.exists();
  }
}
