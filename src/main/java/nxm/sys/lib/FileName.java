/*
 * Splits a name into folder, root and extension once, in the constructor, and builds the text
 * again from those parts on demand. Qualifiers in a trailing brace block are cut off first and
 * kept in a Table. A dotted nxm. area name becomes a slash path before the split. The default case
 * is one static setting shared by every name built without an explicit case, so changing it
 * affects only names built later.
 */
package nxm.sys.lib;

/**
 * The name of a file: a path or URL with a folder, a root name and an extension, and optional
 * qualifiers written after it in braces, as in {@code data.tmp{PROT=0}}. The root name and
 * extension are put in the default case ({@link #setDefaultFNCase(String)}), lower case unless
 * set otherwise; the folder keeps its case.
 */
public class FileName {
  /** The case a file name is put in. */
  public enum FNCase {
    /** Lower case. */
    LowerCase,
    /** Upper case. */
    UpperCase,
    /** The case as given. */
    KeepCase
  }

  /** The prefix that marks a folder as local to the current one. */
  public static final String LOCAL_PATH_DELIM = "./";

  /**
   * Shared by all instances; setDefaultFNCase changes it for every later one-argument
   * construction.
   */
  private static FNCase defaultCase = FNCase.LowerCase;

  private String path;
  private String root;
  private String ext;
  private Table quals;

  /** @param name the path or URL of the file, with optional qualifiers */
  public FileName(String name) {
    this(name, defaultCase);
  }

  /**
   * @param name the path or URL of the file, with optional qualifiers
   * @param fnCase the case to put its root name and extension in
   */
  public FileName(String name, FNCase fnCase) {
    // Qualifiers are taken only when the name ends in '}'; the text from the first '{' goes to
    // Table, e.g. data.tmp{PROT=0} leaves data.tmp.
    if (name.endsWith("}") && name.indexOf('{') >= 0) {
      quals = new Table(name.substring(name.indexOf('{')));
      name = name.substring(0, name.indexOf('{'));
    }
    // Only a name with no '/' counts as an area name, so a real path that starts with nxm. is left
    // alone.
    if (name.startsWith("nxm.") && name.indexOf('/') < 0) {
      // An area name, such as nxm.sys.dat or nxm.sys.dat.table.tbl: its parts are folders, but
      // for a last part that is a file extension.
      int dot = name.lastIndexOf('.');
      String ext = name.substring(dot + 1).toLowerCase();
      boolean file = DataFile.isDataExt(ext) || BaseFile.isTextExt(ext);
      // E.g. with x an extension those tests accept, nxm.a.b.x becomes nxm/a/b.x; otherwise every
      // dot becomes a folder, so nxm.a.b becomes nxm/a/b.
      name = file ? name.substring(0, dot).replace('.', '/') + name.substring(dot) : name.replace('.', '/');
    }
    // With no '/', slash is -1, so the path is empty and the whole name is the base; the case is
    // applied to the base only.
    int slash = name.lastIndexOf('/');
    path = name.substring(0, slash + 1);
    String base = toCase(name.substring(slash + 1), fnCase);
    // The last dot divides root from extension: a.tar.gz gives root a.tar and extension gz, and
    // .cfg gives an empty root.
    int dot = base.lastIndexOf('.');
    root = (dot < 0) ? base : base.substring(0, dot);
    ext = (dot < 0) ? "" : base.substring(dot + 1);
  }

  /**
   * @param path the folder, may be empty
   * @param root the root name
   * @param ext the extension, may be empty
   */
  public FileName(String path, String root, String ext) {
    this(addPathRootExt(path, root, ext));
  }

  /**
   * @param path the folders; the first one is the file's
   * @param root the root name
   * @param ext the extension, may be empty
   */
  public FileName(String[] path, String root, String ext) {
    // Only the first folder is used; an empty array throws.
    this(path[0], root, ext);
  }

  private static String toCase(String s, FNCase fnCase) {
    if (fnCase == FNCase.LowerCase) return s.toLowerCase();
    if (fnCase == FNCase.UpperCase) return s.toUpperCase();
    return s;
  }

  /** @return the default case of file names: LowerCase, UpperCase or KeepCase */
  public static String getDefaultFNCase() {
    return defaultCase.name();
  }

  /** @param fnCase the default case of file names, by name (LOWER, UPPER or KEEP will do) */
  public static void setDefaultFNCase(String fnCase) {
    // Every constant whose name starts with the text is taken in turn, so the last match wins;
    // e.g. K picks KeepCase, empty text ends on KeepCase, and text that matches none leaves the
    // default unchanged.
    for (FNCase c : FNCase.values()) {
      if (c.name().toUpperCase().startsWith(fnCase.toUpperCase())) defaultCase = c;
    }
  }

  /** @return the folder part of the name, ending in '/', or "" when there is none */
  public String getPath() {
    return path;
  }

  /** @return the file name without its folder and extension */
  public String getRoot() {
    return root;
  }

  /** @return the extension, or "" when there is none */
  public String getExt() {
    return ext;
  }

  /** @param ext the new extension */
  public void setExt(String ext) {
    // The extension is stored as given, without the case the constructor applies.
    this.ext = ext;
  }

  /** @return the full name: folder, root name and extension */
  public String getFullName() {
    return path + root + (ext.isEmpty() ? "" : "." + ext);
  }

  /**
   * @param name the qualifier's name
   * @return its value, or null
   */
  public Object getQualifier(String name) {
    return (quals == null) ? null : quals.get(name);
  }

  /** @return the qualifiers, a Table that changes with them */
  public Table getQualifiers() {
    // The Table is created on the first call, so qualifiers put into the returned Table stay with
    // this name.
    if (quals == null) quals = new Table();
    return quals;
  }

  /** @return the file name without its folder */
  public String getBasename() {
    return root + (ext.isEmpty() ? "" : "." + ext);
  }

  /**
   * @param name the qualifier's name
   * @param value its value
   */
  public void setQualifier(String name, Object value) {
    if (quals == null) quals = new Table();
    quals.put(name, value);
  }

  @Override
  public String toString() {
    return getFullName();
  }

  /**
   * Joins a folder, a root name and an extension into a file name.
   * @param path the folder, with or without its final '/'; may be empty
   * @param root the root name
   * @param ext the extension, may be empty
   * @return the file name
   */
  public static String addPathRootExt(String path, String root, String ext) {
    // A path that ends in ':' gets no '/', so a prefix such as file: joins directly; e.g. (dir,
    // data, tmp) gives dir/data.tmp.
    if (!path.isEmpty() && !path.endsWith("/") && !path.endsWith(":")) path += "/";
    return path + root + ((ext == null || ext.isEmpty()) ? "" : "." + ext);
  }
}
