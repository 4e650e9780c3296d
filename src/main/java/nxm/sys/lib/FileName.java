package nxm.sys.lib;

/**
 * The name of a file: a path or URL with a folder, a root name and an extension.
 */
public class FileName {
  private final String name;

  /** @param name the path or URL of the file */
  public FileName(String name) {
    this.name = name;
  }

  /** @return the folder part of the name, ending in '/', or "" when there is none */
  public String getPath() {
    int i = name.lastIndexOf('/');
    return (i < 0) ? "" : name.substring(0, i + 1);
  }

  /** @return the file name without its folder and extension */
  public String getRoot() {
    String base = name.substring(name.lastIndexOf('/') + 1);
    int dot = base.lastIndexOf('.');
    return (dot < 0) ? base : base.substring(0, dot);
  }

  /** @return the extension, in lower case, or "" when there is none */
  public String getExt() {
    String base = name.substring(name.lastIndexOf('/') + 1);
    int dot = base.lastIndexOf('.');
    return (dot < 0) ? "" : base.substring(dot + 1).toLowerCase();
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Joins a folder, a root name and an extension into a file name.
   * @param path the folder, with or without its final '/'; may be empty
   * @param root the root name
   * @param ext the extension, may be empty
   * @return the file name
   */
  public static String addPathRootExt(String path, String root, String ext) {
    if (!path.isEmpty() && !path.endsWith("/") && !path.endsWith(":")) path += "/";
    return path + root + ((ext == null || ext.isEmpty()) ? "" : "." + ext);
  }
}
